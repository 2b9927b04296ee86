/*
 * Kinds of link target; Hyperlink.parse never assigns hlRunProgram or hlXref.
 */
package app.dict.format;

public enum LinkType {
	hlUndefined, hlBible, hlLocal, hlImage, hlMusic, hlExternal, hlInternet, hlFootnote, hlHelp, hlRunProgram, hlXref
}
