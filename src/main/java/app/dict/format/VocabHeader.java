/*
 * A plain holder of int counts; the constructor ignores both arguments, so every field is 0 until
 * assigned from outside.
 */
package app.dict.format;

/**
 * Counts of a module's vocabulary, read by WordIndex.readHeader. Word numbers run from
 * firstWordNum (0, a dummy empty word) to wordCount - 1; punctuation marks come before the words in
 * the token and hitmap numbering, so word w has token number base + w.
 */
public final class VocabHeader {
	public int wordCount, charCount, firstWordNum, lastWordNum, blockCount, usedBytes, base;

	public VocabHeader(WordIndex owner, Object unused) {
	}
}
