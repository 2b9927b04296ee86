/*
 * levelOf only subtracts one, e.g. flag 5 gives level 4, and checks no flag.
 */
package lib.text.token.util;

/**
 * Maps a search token's prefix flags (Tokenizer.tokenFlags) to the level that SearchParser turns
 * into a node kind.
 */
public final class TokenLevel {

	/**
	 * Flags 1 (plain), 2 ('+'), 3 ('|'), 5 ('|!') and 6 ('!') give levels 0, 1, 2, 4 and 5.
	 */
	public static int levelOf(int tokenFlags) {
		return tokenFlags - 1;
	}
}
