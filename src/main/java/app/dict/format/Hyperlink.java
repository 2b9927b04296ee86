/*
 * Splits a link string into a kind, chosen case-insensitively by its first letter, and a target,
 * which is the text after the first space; for example "b Gen 1" gives hlBible with target "Gen
 * 1".
 */
package app.dict.format;

import java.util.Vector;

public class Hyperlink implements Cloneable {

	public LinkType linkType;
	public Vector history = null;
	public String target = null;

	public void parse(String hyperlink) {
		if (hyperlink == null || hyperlink.length() == 0)
			throw new CodecException("hldecod 1");
		switch (Character.toUpperCase(hyperlink.charAt(0))) {
		case 'T':
			linkType = LinkType.hlExternal;
			break;
		case 'W':
			linkType = LinkType.hlInternet;
			break;
		case 'L':
			linkType = LinkType.hlLocal;
			break;
		case 'I':
			linkType = LinkType.hlImage;
			break;
		case 'F':
			linkType = LinkType.hlFootnote;
			break;
		case 'H':
			linkType = LinkType.hlHelp;
			break;
		case 'B':
			linkType = LinkType.hlBible;
			break;
		case 'M':
			linkType = LinkType.hlMusic;
			break;
		default:
			linkType = LinkType.hlUndefined;
		}

		int pos = hyperlink.indexOf(' ');
		// With no space, the whole string becomes the target and the kind is forced to hlExternal,
		// whatever the first letter.
		if (pos == -1) {
			linkType = LinkType.hlExternal;
		} else {
			if (hyperlink.length() <= pos + 1)
				throw new CodecException("Empty hyperlink dst");
			hyperlink = hyperlink.substring(pos + 1);
		}
		target = hyperlink;
	}
	
	@Override
	public Object clone() {
		Hyperlink clone = new Hyperlink();
		clone.linkType = linkType;
		clone.target = target;
		// Vector.clone copies the list but shares its elements.
		clone.history = history == null ? null : (Vector) history.clone();
		return clone;
	}
	
}
