/*
 * Maps an extra-entry index to its string resource; 0 and 1 follow EnumSupport's name order, and
 * other indices throw.
 */
package common.res.strings.extra;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Titles of the extra entries of the module list, by the index EnumSupport.nameOf names.
 */
public final class ExtraTextTitles {
	private static final int[] TITLES = {R.string.extratext_transfer_from_pc, R.string.extratext_unlock_texts};

	public static int titleRes(int index) {
		return TITLES[index];
	}
}
