/*
 * Opens a dictionary file and loads its parts in a fixed order: header, word-index header, search
 * index, then the position table, all read through one shared BinaryReader.
 */
package app.dict.format;

import app.text.io.BinaryReader;
import java.io.File;
import java.io.IOException;

public class DictionaryLoader extends SearchStep {

	public File file;
	public DictionaryInfo info = null;
	public WordIndex vocabulary = null;
	public ChunkReader index = null;
	public BinaryReader stream = null;
	public SearchIndex searchIndex = null;

	public DictionaryLoader(File file) {
		this.file = file;
	}

	@Override
	public void reset() {
		try {
			// Close errors are swallowed, and the stream field keeps its reference.
			if (stream != null) stream.raf.close();
		} catch (IOException ioe) {
		}
	}

	public void readHeader() throws IOException {
		info = new DictionaryInfo();
		info.readHeader(stream);
	}

	public void load() throws IOException {
		BinaryReader str = new BinaryReader();
		str.open(file.getAbsolutePath());

		this.stream = str;

		str.open("" + file.getAbsolutePath());
		readHeader();

		vocabulary = new WordIndex(info);
		vocabulary.readHeader(this.stream);

		// SearchIndex copies info and vocabulary when it is constructed, so it must be built after
		// both are set.
		searchIndex = new SearchIndex(this);
		searchIndex.load(this.stream);

		index = new ChunkReader(info);
		index.load(this.stream);
	}

	public Cursor createView() {
		return new Cursor(info, index, vocabulary);
	}

}
