/*
 * A TextInfoList subtype adding no members of its own.
 */
package app.bible.index;

public class CachedTextList
  extends TextInfoList
{}
