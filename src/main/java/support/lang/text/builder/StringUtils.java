/*
 * Holds one static factory for StringBuilders seeded with starting text.
 */
package support.lang.text.builder;

public final class StringUtils {

	/**
	 * A StringBuilder that starts with the given text.
	 */
	public static StringBuilder builder(String start) {
		return new StringBuilder(start);
	}
}
