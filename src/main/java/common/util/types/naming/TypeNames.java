/*
 * Index 0 gives "?", and a type outside 0..5 throws ArrayIndexOutOfBoundsException instead of
 * returning a name.
 */
package common.util.types.naming;

/**
 * Names of the pool types, used in pool keys and log lines.
 */
public final class TypeNames {

	private static final String[] NAMES = { "?", "reader", "kmm", "khm", "kom", "xin" };

	/**
	 * 1 reader, 2 kmm, 3 khm, 4 kom, 5 xin.
	 */
	public static String nameOf(int poolType) {
		return NAMES[poolType];
	}
}
