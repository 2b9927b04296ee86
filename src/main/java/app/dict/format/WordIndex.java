/*
 * Holds a dictionary's sorted word list in memory and finds words in it. readHeader must run
 * first: it loads the word text and rebuilds each word's start offset, after which readWord,
 * readWordChars and wordOffset serve words by number. searchWord normalises a query and locates a
 * matching word with binarySearch. It then walks backward and forward to measure the run of
 * matching neighbours. Comparisons use ByteCipher normalisation under the dictionary's flags, but
 * entries that start with a digit compare by their parseCount value. matchWords separately
 * compares two byte words, with '?' and '*' wildcards.
 */
package app.dict.format;

import app.scan.ByteCipher;
import app.text.io.BinaryReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WordIndex
{
  public static Logger log = Logger.getLogger(WordIndex.class.getName());
  /**
   * Filled by readHeader; its firstWordNum shifts every readOffset position.
   */
  public final VocabHeader header = new VocabHeader(this, null);

  public DictionaryInfo dictionary = null;

  /**
   * Holds wordCount + 2 start positions into text and chars. The last entry repeats the end, so
   * every word up to lastWordNum has an end.
   */
  public int[] offsets = null;
  public byte[] text = null;
  /**
   * The word text as ISO-8859-1 chars, one per byte, so the offsets index it the same way as text.
   */
  public char[] chars = null;
  /**
   * The raw offset table, 2 bytes per word or 4 for Unicode modules, read by readOffset.
   */
  public byte[] data = null;
  /**
   * The exclusive upper bound for inRange, which readHeader sets to wordCount.
   */
  public int endIndex;
  public boolean flagged;
  /**
   * readHeader copies the punctuation marks into the first charCount slots.
   */
  public char[] charBuffer = new char[256];
  /**
   * Working buffers reused by every matchWords call; words longer than 100 bytes do not fit in
   * them.
   */
  public final byte[] keyBuf = new byte[100];
  public final byte[] wordBuf = new byte[100];
  public final byte[] scratchA = new byte[100];
  public final byte[] scratchB = new byte[100];

  /**
   * usedBytes plus the offset table length, so getRemaining gives the table's byte size.
   */
  public int totalSize;

  // returns the word number of the match, or -(left + 1) when the word is not found
  public final int binarySearch(String word, int left, int right, boolean wildcard)
  {
    // Narrows [left, right] recursively, and the range never becomes empty; at a single word it
    // decides the match. The word is expected to be normalised already, as searchWord does.
    if (log.isLoggable(Level.FINER)) {
      log.finer("      BinaryFind w=" + word + " left=" + left + " right=" + right + " wcs=" + wildcard);
    }

    byte[] buf = new byte[50];
    // With a single word left, two numeric strings compare by parseCount, and with wildcard the
    // entry is cut to the word's length, so word 12 matches entry 125. Otherwise the normalised
    // entry must equal the word.
    if (left == right) {
      if (log.isLoggable(Level.FINER)) {
        log.finer("      BinaryFind L==R");
      }
      int len = readWord(left, buf);
      String entry;
      try {
        entry = new String(buf, 0, len, "iso-8859-1");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException("internal", e);
      }

      if ((parseCount(word) != 0) && (parseCount(entry) != 0)) {
        String prefix = wildcard && (entry.length() > word.length()) ? entry.substring(0, word.length()) : entry;
        if (parseCount(word) == parseCount(prefix)) {
          return left;
        }
        return -left - 1;
      }
      if (ByteCipher.normalizeString(entry, this.dictionary.header.flags, true).equals(word)) {
        return left;
      }
      return -(left + 1);
    }

    // mid rounds up because the upper branch keeps mid. For left 4 and right 5 it picks 5 and
    // recurses on (5, 5), whereas rounding down would recurse on (4, 5) forever. Since mid > left,
    // mid - 1 never falls below left.
    int mid = (left + right) / 2;
    if ((left + right) % 2 != 0) mid++;

    int len = readWord(mid, buf);
    String entry;
    try
    {
      entry = new String(buf, 0, len, "iso-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("internal", e);
    }

    int k = parseCount(word);
    int m = parseCount(entry);

    // A numeric entry sends the search left only when the word's value is below the entry's.
    if ((k != 0) && (m != 0)) {
      if (log.isLoggable(Level.FINER)) {
        log.finer("      BinaryFind priloop numeric");
      }

      if (k < parseCount(wildcard && (entry.length() > word.length()) ? entry.substring(0, word.length()) : entry))
      {
        return binarySearch(word, left, mid - 1, wildcard);
      }
      return binarySearch(word, mid, right, wildcard);
    }

    String normalized = ByteCipher.normalizeString(entry, this.dictionary.header.flags, true);

    byte[] keyBytes;
    byte[] entryBytes;
    int keyLen;
    int entryLen;
    try
    {
      keyBytes = new byte[word.length()];
      entryBytes = new byte[normalized.length()];

      keyLen = ByteCipher.normalizeBytes(keyBytes, word.getBytes("iso-8859-1"), word.length(), this.dictionary.header.flags, true);

      entryLen = ByteCipher.normalizeBytes(entryBytes, normalized.getBytes("iso-8859-1"), normalized.length(), this.dictionary.header.flags, true);
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("internal", e);
    }

    // Compares unsigned bytes lexicographically. n is -1 when the key sorts first or is a proper
    // prefix of the entry, 0 when they are equal, and 1 otherwise; key ab against abc gives -1. A
    // tie goes right, where mid is kept.
    int i3 = 0;
    int i4 = 0;
    int n;
    while (true) {
      if ((i3 != keyLen) && (i4 != entryLen)) {
        if (keyBytes[i3] == entryBytes[i4]) {
          i3++;
          i4++;
          continue;
        }
        if ((keyBytes[i3] & 0xFF) <= (entryBytes[i4] & 0xFF)) {
          n = -1;
          break;
        }
      } else {
        if ((i3 == keyLen) && (i4 != entryLen)) {
          n = -1;
          break;
        }
        if ((i3 == keyLen) || (i4 != entryLen)) {
          n = 0;
          break;
        }
      }
      n = 1;
      break;
    }

    if (log.isLoggable(Level.FINER)) {
      log.finer("      BinaryFind cmp " + word + "<>" + normalized + " res=" + n);
    }

    if (n < 0) {
      return binarySearch(word, left, mid - 1, wildcard);
    }
    return binarySearch(word, mid, right, wildcard);
  }

  /**
   * Reads the word's entry from data, relative to firstWordNum and little-endian: 4 bytes for
   * Unicode modules, otherwise 2. Bytes 34 12 give 0x1234.
   */
  public int readOffset(int wordNum)
  {
    int high;
    int low;
    if (this.dictionary.isUnicode())
    {
      int pos = (wordNum - this.header.firstWordNum) * 4;

      high = ((this.data[(pos + 3)] & 0xFF) << 24) + ((this.data[(pos + 2)] & 0xFF) << 16) + ((this.data[(pos + 1)] & 0xFF) << 8);

      low = this.data[(pos + 0)] & 0xFF;
    }
    else {
      int pos = (wordNum - this.header.firstWordNum) * 2;

      high = (this.data[(pos + 1)] & 0xFF) << 8;

      low = (this.data[(pos + 0)] & 0xFF) << 0;
    }
    return high + low;
  }

  /**
   * Reads the vocabulary at the header's first offset: wordCount, charCount and usedBytes (LE i32),
   * the charCount punctuation marks (ISO-8859-1), the usedBytes of word text, then wordCount + 1
   * word start offsets (LE u16, u32 for Unicode modules; u16 values count modulo 0x10000). Word 0
   * is empty and the words follow in the order of their normalised forms.
   */
  public void readHeader(BinaryReader reader) throws IOException
  {
    reader.seek(this.dictionary.getFirstOffset());
    this.header.wordCount = reader.readIntLE();
    this.header.charCount = reader.readIntLE();
    this.header.usedBytes = reader.readIntLE();
    this.header.base = this.header.charCount;
    // wordOffset accepts numbers up to this value, which is the sentinel entry.
    this.header.lastWordNum = this.header.wordCount + 1;
    this.endIndex = this.header.wordCount;
    byte[] marks = new byte[this.header.charCount];
    reader.readBytes(marks);
    this.text = new byte[this.header.usedBytes];
    reader.readBytes(this.text);
    this.data = new byte[(this.header.wordCount + 1) * (this.dictionary.isUnicode() ? 4 : 2)];
    reader.readBytes(this.data);
    this.totalSize = this.header.usedBytes + this.data.length;
    for (int i = 0; i < marks.length; i++) {
      this.charBuffer[i] = (char) (marks[i] & 0xFF);
    }
    this.chars = new String(this.text, "iso-8859-1").toCharArray();
    this.offsets = new int[this.header.wordCount + 2];
    // Stored offsets are taken modulo 0x10000, so each start adds to the previous start the
    // difference masked to 16 bits. A previous start of 65530 and a raw value of 4 give 65530 + 10
    // = 65540. This holds while no word reaches 65536 bytes; offsets[0] stays 0.
    for (int i = 1; i <= this.header.wordCount; i++) {
      this.offsets[i] = this.offsets[i - 1] + ((readOffset(i) - this.offsets[i - 1]) & 0xFFFF);
    }
    // Duplicating the end gives word lastWordNum a length of zero.
    this.offsets[this.header.wordCount + 1] = this.offsets[this.header.wordCount];
  }

  /**
   * Returns the first matching word number and puts the length of the run in hits[0]. On a miss,
   * hits[0] is 0 and the number returned is near where the word would sit. An empty key gives -1.
   */
  public int searchWord(String word, int[] hits) {
    String key = ByteCipher.normalizeString(word, this.dictionary.header.flags, true);

    if (key.length() == 0) {
      hits[0] = 0;
      return -1;
    }

    // A key that starts with a digit keeps at most ten characters.
    if ((key.charAt(0) >= '0') && (key.charAt(0) <= '9') && (key.length() > 9))
    {
      key = key.substring(0, 10);
    }

    boolean wildcard;

    // A star cuts the key at that point and switches to prefix matching, so a leading star leaves
    // an empty key and returns -1.
    if ((key.indexOf('*') != -1) && (key.indexOf('*') < key.length())) {
      key = key.substring(0, key.indexOf('*'));

      wildcard = true;
    } else {
      wildcard = false;
    }

    if (key.length() == 0) {
      hits[0] = 0;
      return -1;
    }
    if (log.isLoggable(Level.FINER)) {
      log.finer("    BinaryFind");
    }
    int k = binarySearch(key, 0, this.header.wordCount - 1, wildcard);
    if (log.isLoggable(Level.FINER)) {
      log.finer("    BinaryFind word=" + k);
    }
    // a missed word still gives a place to start from, but no hits
    boolean found = k >= 0;
    // binarySearch reports a miss as -(left + 1), so negating it yields left + 1.
    if (k < 0) {
      k = -k;
    }
    readWord(k, new byte[100]);

    if (found) {
      byte[] buf = new byte[50];
      if (log.isLoggable(Level.FINER)) {
        log.finer("      backsearching wn=" + k);
      }
      // walk back to the first word that still matches
      boolean same = true;
      // first stops on the first earlier word that differs and is then moved forward one. A hit at
      // 7, with 6 and 5 matching and 4 not, gives first 5. If word 0 still matches, first stays 0.
      int first = k;
      while ((first > 0) && same) {
        first--;
        int len = readWord(first, buf);
        String entry;
        try {
          entry = new String(buf, 0, len, "iso-8859-1");
        }
        catch (UnsupportedEncodingException e) {
          throw new IllegalStateException("internal", e);
        }

        // The numeric comparison mirrors binarySearch, cutting the entry to the key length under
        // wildcard.
        if ((parseCount(key) != 0) && (parseCount(entry) != 0))
        {
          if (wildcard && (entry.length() > key.length())) {
            entry = entry.substring(0, key.length());
          }
          if (parseCount(key) == parseCount(entry)) {
            continue;
          }
        }
        else {
          String normalized = ByteCipher.normalizeString(entry, this.dictionary.header.flags, true);

          if (wildcard && (normalized.length() > key.length())) {
            normalized = normalized.substring(0, key.length());
          }
          if (normalized.equals(key)) {
            continue;
          }
        }
        same = false;
      }

      if (log.isLoggable(Level.FINER)) {
        log.finer("      backsearching RES wn=" + first);
      }
      if (!same) first++;

      if (log.isLoggable(Level.FINER)) {
        log.finer("    BinaryFind countHits");
      }
      // walk forward over the following words that still match
      boolean more = true;
      // k ends on the first following word that differs, so it is stepped back. With 8 matching
      // and 9 not, k is left at 8, giving hits of 8 - 5 + 1 = 4 for first 5. The scan never goes
      // past wordCount - 1.
      while (true)
      {
        int next = k + 1;
        if ((next >= this.header.wordCount) || !more) {
          break;
        }
        int len = readWord(next, buf);
        String entry;
        try {
          entry = new String(buf, 0, len, "iso-8859-1");
        }
        catch (UnsupportedEncodingException e) {
          throw new IllegalStateException("internal", e);
        }

        if ((parseCount(key) != 0) && (parseCount(entry) != 0))
        {
          if (wildcard && (entry.length() > key.length())) entry = entry.substring(0, key.length());

          if (parseCount(key) != parseCount(entry)) {
            more = false;
          }
        }
        else {
          String normalized = ByteCipher.normalizeString(entry, this.dictionary.header.flags, true);

          if (wildcard && (normalized.length() > key.length())) normalized = normalized.substring(0, key.length());

          if (!normalized.equals(key)) {
            more = false;
          }
        }
        k = next;
      }
      if (!more) k--;
      hits[0] = k - first + 1;
      if (log.isLoggable(Level.FINER)) {
        log.finer("    BinaryFind countHits=" + hits[0]);
      }
      // The caller receives the start of the run rather than the word binarySearch hit.
      k = first;
    }
    else {
      if (log.isLoggable(Level.FINER)) {
        log.finer("    BinaryFind countHits fail");
      }

      hits[0] = 0;
    }

    if (log.isLoggable(Level.FINER)) {
      log.finer("    BinaryFind RET=" + k);
    }
    return k;
  }

  public final int getBlockSize()
  {
    return this.header.blockCount * 16;
  }

  /**
   * Equals the offset table's byte size, for example 202 for 100 non-Unicode words.
   */
  public final int getRemaining() {
    return this.totalSize - this.header.usedBytes;
  }

  /**
   * buf must hold the whole word, or arraycopy throws. A number above wordCount gives an empty
   * word and writes a zero to buf[0].
   */
  public int readWord(int index, byte[] buf)
  {
    if (index > this.header.wordCount) {
      buf[0] = 0;
      return 0;
    }
    int length;
    int offset = wordOffset(index);
    length = wordOffset(index + 1) - offset;

    System.arraycopy(text, offset, buf, 0, length);
    return length;
  }

  /**
   * When the word exceeds maxLength, nothing is copied and the length is returned negated, so a
   * 12-char word with limit 10 gives -12.
   */
  public int readWordChars(int index, char[] dest, int destPos, int maxLength) {
    if (index > this.header.wordCount) {
      return 0;
    }
    int i = wordOffset(index);
    int j = wordOffset(index + 1) - i;
    if (j > maxLength)
    {
      return -j;
    }
    System.arraycopy(chars, i, dest, destPos, j);
    return j;
  }

  public final int wordOffset(int index) {
    // Valid numbers run from 0 to lastWordNum; any other number raises CodecException.
    if ((index < 0) || (index > this.header.lastWordNum)) {
      throw new CodecException("Invalid wordnum 0<" + index + "<" + getRemaining() / 2);
    }

    return offsets[index];
  }

  /**
   * True for firstWordNum <= index < endIndex.
   */
  public boolean inRange(int index) {
    return index >= this.header.firstWordNum && index < this.endIndex;
  }

  public boolean isFromStart(int index) {
    return index >= this.header.firstWordNum;
  }

  // returns 2 for a full match, 1 for a common prefix and 0 for no match
  public int matchWords(byte[] key, int keyLen, byte[] word, int wordLen, boolean wildcards, boolean strict, boolean raw)
  {
    // With raw, the bytes are copied as given; otherwise both are normalised under the
    // dictionary's encodingMode, loosely unless strict is set.
    if (raw) {
      System.arraycopy(key, 0, this.keyBuf, 0, keyLen);
      System.arraycopy(word, 0, this.wordBuf, 0, wordLen);
    }
    else {
      keyLen = ByteCipher.normalizeBytes(this.keyBuf, key, keyLen, this.dictionary.encodingMode, !strict);

      wordLen = ByteCipher.normalizeBytes(this.wordBuf, word, wordLen, this.dictionary.encodingMode, !strict);
    }
    if (wildcards)
    {
      int i = 0;
      int pos = 0;
      // Walks the key against the word, with pos as the position in the word; a byte matches when
      // it is equal or when the key has '?'.
      while (i < keyLen) {
        int j = this.keyBuf[i] & 0xFF;

        // 63 is '?', 42 is '*'
        if ((j != (this.wordBuf[pos] & 0xFF)) && (j != 63)) {
          if (j == 42) {
            byte[] rest = new byte[100];

            // At a star, rest holds the key after it and end the length of its literal text up to
            // the next wildcard. The zeroed tail of rest stops that scan.
            int restLen = keyLen - i - 1;

            i++;
            System.arraycopy(this.keyBuf, i, rest, 0, restLen);

            int end;
            for (end = 0; ((rest[end] & 0xFF) != 42) && ((rest[end] & 0xFF) != 63) && ((rest[end] & 0xFF) != 0); end++) {}

            // a further wildcard follows a non-empty text after the star
            boolean more = (end > 0) && ((rest[end] & 0xFF) != 0);

            rest[end] = 0;

            System.arraycopy(this.wordBuf, 0, this.scratchA, 0, wordLen);

            ByteCipher.normalizeInPlace(this.scratchA);

            System.arraycopy(rest, 0, this.scratchB, 0, restLen);

            ByteCipher.normalizeInPlace(this.scratchB);

            // When a further wildcard follows, pos moves to the last occurrence of that literal
            // text, and a trailing star consumes the rest of the word. Otherwise pos is the first
            // occurrence of the whole rest; finding no occurrence means no match.
            if (more) {
              pos = -1;
              int last = -1;
              try {
                while (true) {
                  pos = new String(this.scratchA, 0, wordLen, "iso-8859-1").indexOf(new String(this.scratchB, 0, end, "iso-8859-1"), pos + 1);
                  if ((pos == -1) && (last == -1)) {
                    break;
                  }
                  if (pos == -1) {
                    pos = last;
                    break;
                  }
                  last = pos;
                }
              }
              catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("internal", e);
              }
            } else if (restLen == 0) {
              pos = wordLen;
            } else {
              try {
                pos = new String(this.scratchA, 0, wordLen, "iso-8859-1").indexOf(new String(this.scratchB, 0, restLen, "iso-8859-1"));
              }
              catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("internal", e);
              }
            }
            if (pos != -1)
              continue;
            return 0;
          }
          return 0;
        }
        i++;
        pos++;
      }
      // The word must be consumed and the key exhausted. Key ab* against abcd matches a and b,
      // then the star sets pos to 4 and i to 3, giving 2.
      if (wordLen > pos) return 0;

      if (keyLen == i) return 2;

      return 0;
    }

    int cmp;
    try
    {
      String keyText = new String(this.keyBuf, 0, keyLen, "iso-8859-1");
      String wordText = new String(this.wordBuf, 0, wordLen, "iso-8859-1");

      // Without wildcards, equal texts give 2, and texts equal over the shorter length give 1, as
      // for cat against catalog.
      int min = Math.min(keyLen, wordLen);

      if (keyText.compareTo(wordText) == 0) {
        return 2;
      }
      cmp = keyText.substring(0, min).compareTo(wordText.substring(0, min));
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("internal", e);
    }

    if (cmp == 0) return 1;
    return 0;
  }

  // parses a leading number; a separator not followed by three digits drops the digits after it
  public final int parseCount(String text) {
    // For example, 1,234 gives 1234, 3.5 drops the 5 and gives 3, 12ab gives 12, and too many
    // digits give Integer.MAX_VALUE. Zero and non-numeric text both give 0, so callers compare
    // them as text.
    if ((text.length() == 0) || (text.charAt(0) > '9') || (text.charAt(0) < '0'))
    {
      return 0;
    }

    StringBuffer buffer = new StringBuffer();
    boolean stop = false;
    boolean separator = false;
    int digits = 0;
    for (int j = 0; (j < text.length()) && (!stop); j++) {
      char k = text.charAt(j);
      if ((k >= '0') && (k <= '9')) {
        buffer.append(k);
        digits++;
      } else if ((k != ',') && (k != '.')) {
        stop = true;
      } else {
        separator = true;
        digits = 0;
      }
    }

    if (separator && (digits != 3)) {
      while (digits != 0) {
        digits--;

        buffer.deleteCharAt(buffer.length() - 1);
      }
    }

    try {
      return Integer.parseInt(buffer.toString());
    } catch (NumberFormatException e) {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * readHeader must still run before any lookup.
   */
  public WordIndex(DictionaryInfo dictionary) {
    this.dictionary = dictionary;
  }
}
