package app.model.text;

import app.dict.format.Bitmap;
import app.dict.format.TextBuffer2;

import java.util.List;

/**
 * Buffer of text lines.
 */
public final class TextBuffer {

	public TextBuffer2		lines[];

	public int		anchor;

	public int		lineCount;

	public List		list;

	public Bitmap	selection;

	/**
	 * Join the text of this buffer into a char sequence.
	 */
	public CharSequence joinText() {
		StringBuffer sb = new StringBuffer();

		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			if (!lines[lineIndex].isLineBreak())
				sb.append(lines[lineIndex].chars, 0, lines[lineIndex].length);
			
			if (lines[lineIndex].isSpaced())
				sb.append(' ');
			if (lines[lineIndex].isLineBreak())
				sb.append("\n");
		}

		return sb.toString();
	}
}
