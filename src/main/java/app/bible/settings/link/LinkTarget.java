/*
 * A plain holder with two public fields, both null until set, and a shared class logger.
 */
package app.bible.settings.link;

import java.util.logging.Logger;

/**
 * A link into a module: the module's upper-case file name and the paragraph or name after '#'.
 */
public class LinkTarget {
	public static Logger logger = Logger.getLogger(LinkTarget.class.getName());
	public String moduleName;
	public String fragment;
}
