/*
 * Holds one bitmap of selected results as a public field.
 */
package app.model.text;

import app.dict.format.Bitmap;

public final class Selection {
	
	public Bitmap result;
}
