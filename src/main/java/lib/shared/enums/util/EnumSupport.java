/*
 * Both methods are plain index arithmetic with no checks: ordinalOf subtracts one, e.g. kind 4
 * (AND NOT) gives 3, and nameOf throws outside 0..1.
 */
package lib.shared.enums.util;

/**
 * Numbering of the search node kinds, and the names of the extra entries of the module list.
 */
public final class EnumSupport {
	private static final String[] EXTRA_TEXTS = {"TRANSFER_FROM_PC", "UNLOCK_TEXTS"};

	/**
	 * Kinds 1 to 5 are the operators AND, OR, XOR, AND NOT and OR NOT, ordinals 0 to 4.
	 */
	public static int ordinalOf(int kind) {
		return kind - 1;
	}

	/**
	 * The name of the extra entry with this index, as the main screen reads it back.
	 */
	public static String nameOf(int index) {
		return EXTRA_TEXTS[index];
	}
}
