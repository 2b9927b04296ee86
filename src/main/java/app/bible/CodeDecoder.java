/*
 * A stateless decoder: the constructor does nothing and decode ignores both arguments, so any name
 * and code, null included, give 0.
 */
package app.bible;

/**
 * Decodes a module unlock code for a user name; LoginClickListener accepts the code when the
 * result is above 0. The decoding rules are not part of this source, so every code is refused.
 */
public class CodeDecoder {

	public CodeDecoder() {
	}

	/** Returns 0: no code is accepted. */
	public long decode(String username, String code) {
		return 0L;
	}
}
