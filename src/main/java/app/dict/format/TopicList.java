/*
 * Reads a topic file through a BinaryReader: 512 bytes of header text, then an IndexHeader that
 * locates an index table, word text, an offsets table and topic data. open must run after
 * construction; it validates the header ranges and can load some tables into memory. Each accessor
 * then uses the in-memory copy, or seeks and reads the file when that copy is null. Word i spans
 * index entries i and i+1, and topic i spans offsets i and i+1. search and findTopic scan the
 * words linearly, displayTopic hands a topic's bytes to a Bitmap, and reset closes the file and
 * drops the cached tables.
 */
package app.dict.format;

import app.scan.ByteCipher;
import app.text.io.BinaryReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopicList extends SearchStep
{
  public static Logger log = Logger.getLogger(TopicList.class.getName());
  /**
   * Null until open reads it, and most methods dereference it.
   */
  public IndexHeader header;
  /**
   * Each of these four tables is null when open left it on disk, and the matching accessor then
   * reads the file instead.
   */
  public byte[] indexBytes = null;
  public byte[] textBytes = null;
  public int[] offsets = null;
  public byte[] dataBytes = null;
  public BinaryReader reader = null;
  public String path;
  /**
   * 0 for header versions 0 and 512, and 1 for version 768. Only displayTopic reads it, to pick
   * the decode mode.
   */
  public int format = 0;

  /**
   * Scratch space for readUnsignedShort, which therefore reads at most 200 bytes of a topic.
   */
  public byte[] buffer = new byte[200];

  @Override
  public void reset()
  {
    // A close failure is only logged, and the cached tables are dropped either way.
    try {
      this.reader.raf.close();
    } catch (IOException e) {
      log.log(Level.WARNING, "close failed", e);
    }
    this.indexBytes = null;
    this.textBytes = null;
    this.offsets = null;
    this.dataBytes = null;
  }

  /**
   * Decodes each word in order and returns the first index whose word starts with text, or -1. An
   * empty text matches word 0 whenever there is a word.
   */
  public int findTopic(String text)
  {
    int count = this.header.wordCount;
    for (int i = 0; i < count; i++) {
      String s = getWord(i, true);
      if (s.startsWith(text))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Maps the file's first 512 bytes through ByteCipher.decodeTable. It returns the text before the
   * first NUL, LF or CR, or all 512 bytes if none of them occurs.
   */
  public String readHeaderLine()
  {
    try {
      int nameSize = 512;
      byte[] name = new byte[nameSize];
      this.reader.seek(0);
      this.reader.raf.readFully(name, 0, nameSize);

      for (int i = 0; i < nameSize; i++) {
        name[i] = (byte)ByteCipher.decodeTable[(name[i] & 0xFF)];
      }

      int i = 0;
      for (; i < nameSize; i++) {
        if (name[i] == 0) break;
        if (name[i] == 10) break;
        if (name[i] == 13) break;
      }
      return new String(name, 0, i, "iso-8859-1");
    } catch (IOException e) {
      throw new IllegalStateException("load of header text failed", e);
    }
  }

  /**
   * Displays the first matching word and returns; when no word matches, the display is cleared.
   * With encode set, the search bytes pass through ByteCipher.encodeTable before any comparison.
   */
  public void search(String text, Bitmap display, boolean encode)
  {
    for (int i = 0; i < this.header.wordCount; i++) {
      boolean ok;
      byte[] searchBytes;
      try {
        searchBytes = text.getBytes("iso-8859-1");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }

      if (encode) {
        for (int j = 0; j < searchBytes.length; j++) {
          searchBytes[j] = (byte)ByteCipher.encodeTable[(searchBytes[j] & 0xFF)];
        }
      }

      // Without a text table, the word is read undecoded from the file and compared byte by byte.
      // The match succeeds only when a zero byte of the search text is reached before any
      // mismatch.
      if (this.textBytes == null) {
        String word = getWord(i, false);
        byte[] wordBytes;
        try {
          wordBytes = word.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
        // compare up to the terminating zero byte of the search text
        int k = 0; int l = 0;
        while (true) {
          if (searchBytes[k] == 0) {
            ok = true;
            break;
          }
          byte a2 = searchBytes[k];

          k++;
          byte b2 = wordBytes[l];

          l++;
          if (a2 != b2)
          {
            ok = false;
            break;
          }
        }
      } else {
        // For example, index entries 10 and 14 give the 4 bytes textBytes[10..13], so the text
        // must have exactly 4 characters, which is 4 bytes in ISO-8859-1.
        int k = getIndexEntry(i);

        int l = getIndexEntry(i + 1) - k;
        ok = false;
        // The first byte must match exactly; only the later positions accept 0xFF as a wildcard.
        if (searchBytes[0] == this.textBytes[k] && text.length() == l)
        {
          ok = true;
          for (int z = 1; z < l; z++) {
            // a 0xFF byte in the search text matches any byte
            if ((this.textBytes[(k + z)] != searchBytes[z]) && ((searchBytes[z] & 0xFF) != 255)) {
              ok = false;
              break;
            }
          }
        }
      }
      if (ok) {
        displayTopic(i, display);
        return;
      }
    }
    display.clear();
  }

  /**
   * Returns the topic's first two bytes as a big-endian value, so 0x01 0x02 gives 258. It returns
   * -1 when the topic has no data.
   */
  public int readUnsignedShort(int topic) {
    int j = readData(topic, this.buffer, 200);
    return j > 0 ? ((this.buffer[0] & 0xFF) << 8) + (this.buffer[1] & 0xFF) : -1;
  }

  /**
   * Each section length is the end minus the start of its header range, and open has checked that
   * this is never negative.
   */
  public int getTextLength()
  {
    return this.header.textRange[1] - this.header.textRange[0];
  }

  public int getDataLength()
  {
    return this.header.dataRange[1] - this.header.dataRange[0];
  }

  public int getOffsetLength()
  {
    return this.header.offsetRange[1] - this.header.offsetRange[0];
  }

  /**
   * Index entries are offsets relative to the start of the text section. The method returns an
   * empty string when that section is empty, and decode runs ByteCipher.decode over the copied
   * bytes.
   */
  public String getWord(int index, boolean decode) {
    try {
      if (getTextLength() == 0) {
        return "";
      }
      int i = getIndexEntry(index);
      int j = getIndexEntry(index + 1) - i;
      byte[] bytes = new byte[j];
      if (this.textBytes == null) {
        this.reader.seek(i + this.header.textRange[0]);
        this.reader.raf.readFully(bytes, 0, j);
      } else {
        System.arraycopy(this.textBytes, i, bytes, 0, j);
      }
      if (decode) ByteCipher.decode(bytes, j);

      return new String(bytes, 0, j, "iso-8859-1");
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }
  }

  /**
   * Entries are 4 bytes each. From the file they come through reader.readInt, and from the loaded
   * table they are read little-endian. Reading word i also needs entry i+1 as its end.
   */
  public int getIndexEntry(int index)
  {
    try {
      if (this.indexBytes == null) {
        this.reader.seek(4 * index + this.header.indexRange[0]);
        return this.reader.readInt();
      }
      return readIntLE(this.indexBytes, 4 * index);
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }
  }

  /**
   * Assembles the bytes low byte first, so 00 01 00 00 gives 256. A top byte of 0x80 or more
   * yields a negative int.
   */
  public static int readIntLE(byte[] bytes, int pos) {
    int i = bytes[pos] & 0xFF;
    int j = bytes[(pos + 1)] & 0xFF;
    int k = bytes[(pos + 2)] & 0xFF;
    int m = bytes[(pos + 3)] & 0xFF;

    return i + (j << 8) + (k << 16) + (m << 24);
  }

  /**
   * The length is the gap between offsets index and index+1, clipped to maxLength. dest must hold
   * that many bytes, and the count copied is returned.
   */
  public int readData(int index, byte[] dest, int maxLength) {
    try {
      int i = getOffset(index);
      int j = getOffset(index + 1) - i;
      j = Math.min(maxLength, j);
      if (this.dataBytes == null) {
        this.reader.seek(i + this.header.dataRange[0]);
        this.reader.raf.readFully(dest, 0, j);
      } else {
        System.arraycopy(this.dataBytes, i, dest, 0, j);
      }
      return j;
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }
  }

  /**
   * The in-memory table ends with an extra entry equal to the data length, which closes the last
   * topic.
   */
  public int getOffset(int index) {
    try {
      if (this.offsets == null) {
        this.reader.seek(4 * index + this.header.offsetRange[0]);
        return this.reader.readInt();
      }
      return this.offsets[index];
    }
    catch (IOException e) {
      throw new CodecException(e);
    }
  }

  /**
   * An empty topic clears the display. Because readData clips to the topic length, k equals j.
   * Format 1 passes 2 as the third decode argument and format 0 passes 0.
   */
  public void displayTopic(int index, Bitmap display) {
    int i = getOffset(index);
    int j = getOffset(index + 1) - i;
    if (j == 0) {
      display.clear();
      return;
    }
    byte[] bytes = new byte[j + 1];
    int k = readData(index, bytes, j + 1);
    if (this.format == 1)
      display.decode(bytes, k, 2, 0, 0, 0, 0, -1);
    else
      display.decode(bytes, k, 0, 0, 0, 0, 0, -1);
  }

  /**
   * Returns false when there is no reader. Otherwise it validates the header and loads the tables
   * chosen by keep: 0 loads none, 1 index and offsets, 2 adds text, 3 adds data, 4 offsets only, 5
   * offsets and data. Header failures become CodecException, while failures while loading tables
   * propagate as IOException.
   */
  public boolean open(int keep) throws IOException
  {
    this.indexBytes = (this.textBytes = null);
    this.offsets = null;
    this.dataBytes = null;
    if (this.reader == null)
    {
      return false;
    }

    try
    {
      byte[] headerBytes = new byte[512];
      this.reader.seek(0);
      this.reader.raf.readFully(headerBytes, 0, 512);
      // The IndexHeader starts right after the 512 header bytes.
      this.reader.seek(512);
      this.header = new IndexHeader(this, this.reader);
      int j = this.header.version;
      if ((j == 0) || (j == 512)) this.format = 0; else if (j == 768) this.format = 1; else
        throw new CodecException("xref headerversion");
      // Every range must lie within the file before any table is sized from it.
      long fileLength = this.reader.raf.length();
      checkRange(this.header.indexRange, fileLength);
      checkRange(this.header.textRange, fileLength);
      checkRange(this.header.offsetRange, fileLength);
      checkRange(this.header.dataRange, fileLength);
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    // each mode keeps a different set of tables in memory; the cases fall through
    switch (keep) {
    case 0:
      break;
    case 3:
      this.dataBytes = new byte[getDataLength() + 1];
    case 2:
      this.textBytes = new byte[getTextLength() + 1];
    case 1:
      this.indexBytes = new byte[this.header.indexRange[1] - this.header.indexRange[0] + 1];
      this.offsets = new int[getOffsetLength() / 4 + 1];
      break;
    case 5:
      this.dataBytes = new byte[getDataLength() + 1];
    case 4:
      this.offsets = new int[getOffsetLength() / 4 + 1];
      break;
    default:
      throw new IllegalStateException();
    }

    if (this.indexBytes != null) {
      this.reader.seek(this.header.indexRange[0]);
      this.reader.raf.readFully(this.indexBytes, 0, this.header.indexRange[1] - this.header.indexRange[0]);
    }
    if (this.textBytes != null) {
      this.reader.seek(this.header.textRange[0]);
      this.reader.raf.readFully(this.textBytes, 0, getTextLength());
    }
    if (this.offsets != null) {
      int i = 0;

      int k = 0;

      // The chunk size is a multiple of 4, so no entry straddles two chunks; a 12-byte section,
      // for example, fills offsets[0..2].
      int chunk = 1024;

      this.reader.seek(this.header.offsetRange[0]);

      byte[] buf = new byte[chunk];
      while (i < getOffsetLength()) {
        int m = Math.min(getOffsetLength() - i, chunk);

        this.reader.raf.readFully(buf, 0, m);

        for (int l = 0; l < m; l += 4) {
          this.offsets[k] = readIntLE(buf, l);
          k++;
        }
        i += m;
      }
      // Appends the data length as a sentinel end, which is why the array was sized length/4 + 1.
      this.offsets[k] = getDataLength();
    }
    if (this.dataBytes != null) {
      this.reader.seek(this.header.dataRange[0]);
      this.reader.raf.readFully(this.dataBytes, 0, getDataLength());
    }
    return true;
  }

  /**
   * Accepts only ranges with 0 <= start <= end <= file length; an empty range passes.
   */
  private static void checkRange(int[] range, long fileLength) {
    if ((range[0] < 0) || (range[1] < range[0]) || (range[1] > fileLength)) {
      throw new CodecException("xref header range");
    }
  }

  @Override
  public String toString() {
    return "GSETopicList@" + this.path;
  }

  /**
   * Opens the file only, so open(keep) must still run before any call that needs the header.
   */
  public TopicList(String path)
    throws FileNotFoundException
  {
    this.path = path;
    this.reader = new BinaryReader();
    this.reader.open(path);
  }
}
