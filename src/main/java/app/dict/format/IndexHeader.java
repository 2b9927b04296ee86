/*
 * Holds the fixed header of a topic file: a version, a word count, and start and end byte
 * positions for four sections (index, text, offsets, data). The fields are read as ten consecutive
 * ints from a reader that the caller has already positioned.
 */
package app.dict.format;

import app.text.io.BinaryReader;
import java.io.IOException;

public class IndexHeader
{
  public int[] indexRange;
  public int[] textRange;
  public int[] offsetRange;
  public int[] dataRange;
  public int version;
  public int wordCount;
  {
    indexRange = new int[2];
    textRange = new int[2];
    offsetRange = new int[2];
    dataRange = new int[2];
  }
  /**
   * Reads the ten ints in field order. A read failure is printed and then rethrown as
   * CodecException.
   */
  public IndexHeader(TopicList topicList, BinaryReader reader) {
    try {
      this.version = reader.readInt();
      this.wordCount = reader.readInt();
      this.indexRange[0] = reader.readInt();
      this.indexRange[1] = reader.readInt();
      this.textRange[0] = reader.readInt();
      this.textRange[1] = reader.readInt();
      this.offsetRange[0] = reader.readInt();
      this.offsetRange[1] = reader.readInt();
      this.dataRange[0] = reader.readInt();
      this.dataRange[1] = reader.readInt();
    } catch (IOException e) {
      e.printStackTrace();
      throw new CodecException(e.toString());
    }
  }
}
