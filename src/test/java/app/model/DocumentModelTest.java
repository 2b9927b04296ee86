/*
 * Opens a text module's DocumentModel together with its four companion topic files and checks
 * their reference counts. It also checks that findFirst resolves a name to its topic and that
 * closing releases each file and the document exactly once. The static allowed-name lists of
 * BibleFileFinder and AllowedFilesLocator are reset first, because other tests may leave them
 * filled.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.bible.index.AllowedFilesLocator;
import app.bible.index.BibleFileFinder;
import app.dict.format.DictionaryLoader;
import app.dict.format.ModuleWriter;
import app.dict.format.TopicList;
import app.module.index.IndexedModule;
import app.module.index.ModuleKind;
import app.pool.PoolManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentModelTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void textModelOpensAndReleasesItsCompanionFiles() throws IOException {
		BibleFileFinder.allowedNames = new ArrayList();
		AllowedFilesLocator.allowedNames = new ArrayList();
		File d = dir.getRoot();
		// Each companion file is set by hand on the module record, so the DocumentModel
		// constructor finds them without any indexing step.
		IndexedModule m = new IndexedModule();
		m.kind = ModuleKind.TEXT;
		m.file = new ModuleWriter("Ordbok").write(new File(d, "ORD.KXM"), 0, "Abba", "Amen", "Alfa");
		m.versionNumber = 3;
		m.tempFile = ModuleWriter.topics(new File(d, "ORD.KHM"), "Ordbok", new String[] { "A" }, new int[][] { { 0 } });
		m.auxFile = ModuleWriter.topics(new File(d, "ORD.KMM"), "Ordbok", new String[] { "Abba", "Amen" },
				new int[][] { { 0 }, { 1 } });
		m.dataFile = ModuleWriter.topics(new File(d, "ORD.KIM"), "Ordbok", null, new int[][] { { 1 } });
		// A null entry writes topic 0 with no ids, and topic 1 lists id 0.
		m.indexFile = ModuleWriter.topics(new File(d, "ORD.KOM"), "Ordbok", null, new int[][] { null, { 0 } });

		DocumentModel model = new DocumentModel(PoolManager.openReader(m), m);
		TopicList[] files = { model.pageFile, model.bibleFile, model.verseFile, model.indexFile };
		for (TopicList f : files) {
			// Each companion file is opened once by the model and nowhere else.
			assertEquals(1, f.refCount);
		}
		// "Amen" is the second name in the KMM file, so it resolves to topic 1; an unknown name
		// gives null.
		assertEquals(Integer.valueOf(1), model.findFirst("Amen"));
		assertNull(model.findFirst("Omega"));
		// findFirst does not open an extra reference on indexFile.
		assertEquals(1, model.indexFile.refCount);
		DictionaryLoader document = model.document;

		model.close();
		// A second close must not decrement the counts below zero.
		model.close();
		for (TopicList f : files) {
			assertEquals(0, f.refCount);
		}
		assertEquals(0, document.refCount);
		// The lookup still answers after close, so findFirst does not depend on the released
		// files.
		assertEquals(Integer.valueOf(1), model.findFirst("Amen"));
	}
}
