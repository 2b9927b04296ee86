package lib.shared.enums.util;

/**
 * Numbering of the search node kinds.
 */
public final class EnumSupport {

	/**
	 * Kinds 1 to 5 are the operators AND, OR, XOR, AND NOT and OR NOT, ordinals 0 to 4.
	 */
	public static int ordinalOf(int kind) {
		return kind - 1;
	}
}
