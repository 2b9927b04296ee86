/*
 * Serves the WebView reader page: the page calls the @JavascriptInterface methods to get settings,
 * the first paragraph, and each paragraph as HTML with its reference or continuation marker, and
 * it reports clicks and scroll position back. Content comes from the BibleView's document model
 * and loadVerse, underline state from UnderlineStore, and references from a TextBuffer parser.
 * JavaScript interface methods run on a WebView background thread, not the UI thread, so every
 * callback that touches the activity is posted through runOnUiThread on the view's listener, which
 * must be a MobBibelActivity. getText renders links as onclick calls, and hyperlinkClicked turns a
 * link type name and target into a view intent.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.logging.Logger;

import no.veldatro.db.mobile.MobBibelActivity;
import no.veldatro.db.viewer.BibleView;

import app.model.DocumentModel;
import app.model.log.ModelLog;
import app.model.text.TextBuffer;
import app.dict.format.Bitmap;
import app.dict.format.Hyperlink;
import app.dict.format.LinkType;
import app.dict.format.TopicList;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndex;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.bible.index.TextInfoList;
import app.bible.index.TextStore;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;
import app.pool.PoolManager;
import app.storage.BibleConfig;

/** Webreader JavaScript interface, and callback target.
 */
public class BibleJsBridge {

	/**
	 * The reader view that every call reads: its document model, loadVerse and currentVerse, and
	 * its listener, which is cast to MobBibelActivity when UI work is posted.
	 */
	public BibleView bibleView;

	public static Logger log = Logger.getLogger(BibleJsBridge.class.getName());


	public BibleJsBridge(BibleView bibleView) {
		this.bibleView = bibleView;
	}


	/**
	 * One parser is reused by every getBcv call, so each call overwrites the previous selection;
	 * hyperlinkClicked builds a fresh parser instead.
	 */
	public app.dict.format.TextBuffer verseParser = new app.dict.format.TextBuffer();

	/**
	 * Selects the verse at the module offset in the shared parser and returns its formatted
	 * reference, which getContent puts into the VerseBridge for Bible documents.
	 */
	@JavascriptInterface
	public String getBcv(int offset) {
		verseParser.selectVerse(offset);
		return verseParser.format(256);
	}

	/** Interface for rendering text to web bibleView.
	 * @param offset The offset of the paragraph in module.
	 */
	@JavascriptInterface
	public VerseBridge getContent(final int offset) {
		// Only the non-Bible branch uses this store, cast to TextStore to ask about transitions.
		ModuleIndex set = TextStore.getInstance();
		DocumentModel document = bibleView.documentModel;
		// Bible paragraphs carry a reference and the underline flag and no marker; other modules
		// carry no reference, are never underlined, and get "B" as marker when the store reports a
		// transition at this offset.
		if (document.isBible) {
			boolean un = UnderlineStore.getInstance().underlines.contains(offset);
			return new VerseBridge(this, getBcv(offset), "", un, getText(offset));
		} else {
			String cont = ((TextStore) set).hasTransition(document, offset) ? "B" : "";
			return new VerseBridge(this, "", cont, false, getText(offset));
		}


	}

	/** Checks ordinary bible for underlines.
	 * @param offset The offset of the paragraph in module.
	 * @return "true" if the paragraph is underlined, else "false".
	 */
	@JavascriptInterface
	public String isUnderlined(int offset) {
		if (bibleView.documentModel.isBible) {
			return UnderlineStore.getInstance().underlines.contains(offset) ? "true" : "false";
		} else {
			return "false";
		}
	}


	/** Describes module page properties to the web page. Interface for JavaScript in web page.
	 */
	@JavascriptInterface
	public ReaderSettingsBridge getSettings() {
		ReaderSettingsBridge prefs = new ReaderSettingsBridge(this);
		log.info("getSettings: bm="+bibleView.documentModel.isBible+" txt="+bibleView.documentModel.module);
		// The page receives strings: bibleMode as "true" or "false", and textSize with a percent
		// sign added, so a stored 120 becomes "120%".
		prefs.bibleMode = String.valueOf(bibleView.documentModel.isBible);
		prefs.fontFace = ModuleSetting.FONT_FACE.getStringValue();
		prefs.textSize = ModuleSetting.TEXT_SIZE.getStringValue() + "%";
		prefs.colorSetup = ModuleSetting.COLOR_SETUP.getColors().value;
		return prefs;
	}

	/** Gets the paragraph to show first. Interface for JavaScript in web page.
	 */
	@JavascriptInterface
	public int getInitialParagraph() {
		// Returns the position last stored by notifyUpdatePosition, or the value the view held
		// before any update.
		return bibleView.currentVerse;
	}

	/** Renders a paragraph as HTML.
	 */
	@JavascriptInterface
	public String getText(int offset) {
		// Each buffer line becomes one HTML run. For every line of type 4 or 1, h takes the next
		// Hyperlink from buf.list, so the list must hold them in line order.
		TextBuffer buf = bibleView.loadVerse(offset);
		StringBuilder sb = new StringBuilder(250);
		int h = 0;
		for (int i = 0; i < buf.lineCount; i++) {
			int t = buf.lines[i].type;
			boolean bold = buf.lines[i].isBold();

			// A line counts as a search hit only when the buffer has a selection and the line's
			// word number is not negative and is in that selection.
			boolean hit = (buf.selection != null && buf.lines[i].wordNumber >= 0 && buf.selection
					.contains(buf.lines[i].wordNumber));
			// 4 and 1 open a link
			if (t == 4 || t == 1) {
				Hyperlink link = (Hyperlink) buf.list.get(h++);

				// Backslashes are escaped first, so the backslashes added for quotes and line
				// breaks are not doubled. The JS-escaped text is then HTML-encoded, because the
				// browser decodes the attribute before running it as JavaScript; e.g. a'b becomes
				// a\'b, written as a\&#39;b.
				String jsTarget = link.target.replace("\\", "\\\\").replace("\'", "\\\'").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r");
				sb.append("<a href='#' onclick='return OUT_hyperlink(\"" + link.linkType + "\",\"");
				for (int j = 0; j < jsTarget.length(); j++)
					appendHtml(sb, jsTarget.charAt(j));
				sb.append("\")'>");
			}
			// Tags open in the order link, bold, italic (state bit 0x20), span, and close below in
			// reverse order, so the HTML nests correctly.
			if (bold)
				sb.append("<b>");
			if ((buf.lines[i].state & 0x20) != 0)
				sb.append("<i>");
			// A search hit wins over the highlight class (state bit 0x40), so at most one span
			// opens; the closing test below covers both cases to match.
			if (hit)
				sb.append("<span class='searchHit'>");
			else if ((buf.lines[i].state & 0x40) != 0)
				sb.append("<span class='highlight'>");
			// Line-break lines write no characters, only the <br /> after any link close.
			if (!buf.lines[i].isLineBreak()) {
				for (int j = 0; j < buf.lines[i].length; j++)
					appendHtml(sb, buf.lines[i].chars[j]);
			}
			if (hit || (buf.lines[i].state & 0x40) != 0)
				sb.append("</span>");
			if ((buf.lines[i].state & 0x20) != 0)
				sb.append("</i>");
			if (bold)
				sb.append("</b>");
			// The space goes after the formatting tags close, so it is not bold, italic or
			// highlighted, but before </a>, so it stays inside the link.
			if (buf.lines[i].isSpaced())
				sb.append(' ');
			// 4 and 3 close a link
			if (t == 4 || t == 3)
				sb.append("</a>");
			if (buf.lines[i].isLineBreak())
				sb.append("<br />");
		}
		// Every paragraph, even one from an empty buffer, ends with an empty span of class
		// endspacer.
		sb.append(" <span class='endspacer'></span>");
		return sb.toString();
	}

	/** Appends a character of text to HTML output, encoding markup characters. */
	private static void appendHtml(StringBuilder sb, char c) {
		// Encodes the five characters that matter in HTML text and in single- or double-quoted
		// attributes; every other character is appended as is.
		switch (c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
		}
	}

	/**
	 * Acts on a clicked link by type. hlBible resolves a reference and opens bib:<position>,
	 * hlLocal jumps within the current view, hlExternal opens ext:<FILE>#<paragraph>, and
	 * hlInternet views the address itself. LinkType.valueOf throws for an unknown name. Intents
	 * start on the UI thread through IntentHandler, and links that cannot be resolved only log.
	 */
	@JavascriptInterface
	public void hyperlinkClicked(String typeStr, String dst) {
		String target = dst;
		System.out.println("hyperlinkClicked " + typeStr + " " + dst);
		BibleView view = bibleView;
		LinkType type = LinkType.valueOf(typeStr);
		BibleView.logger.fine("Hyperlink: dst='" + dst + "', type=" + type);
		if (type == LinkType.hlBible) {
			// Bible reference, either a verse number or "book chapter verse"
			BibleView.logger.info("Parsing hyperlink: '" + dst + "'");
			app.dict.format.TextBuffer ref = new app.dict.format.TextBuffer();
			boolean found;
			parse: {
				// A target that findBook rejects and that starts with a digit is a 1-based verse
				// number, so "5" selects verse index 4.
				if (ref.findBook(dst, false, new int[1]) == -1 && Character.isDigit(dst.charAt(0))) {
					found = ref.selectVerse(Integer.parseInt(dst) - 1);
				} else {
					int pos;
					// Otherwise the target is parsed as "Book chapter[,:]verse": leading blanks
					// are skipped, and the book runs to the next space and must be 3 to 40
					// characters long. With no space, bookEnd is -1, the length is negative, and
					// the parse fails.
					for (pos = 0; dst.length() != pos && (dst.charAt(pos) == ' ' || dst.charAt(pos) == '\t'); pos++) {}
					if (dst.length() != pos) {
						int bookEnd = dst.indexOf(' ', pos);
						int bookLength = bookEnd - pos;
						if (bookLength <= 40 && bookLength >= 3) {
							String book = dst.substring(pos, pos + bookLength);
							for (; dst.length() != bookEnd && (dst.charAt(bookEnd) == ' ' || dst.charAt(bookEnd) == '\t'); bookEnd++) {}
							if (dst.length() != bookEnd) {
								int chapterEnd = dst.indexOf(' ', bookEnd);
								int comma = dst.indexOf(',', bookEnd);
								// "c:v", the form the references are shown in, separates like "c,v"
								if (comma == -1) comma = dst.indexOf(':', bookEnd);
								// The chapter ends at whichever comes first, a space or the
								// separator. E.g. "John 3:16": the book is "John", bookEnd skips
								// to 5, no space follows, ':' is at 6, so the chapter is "3".
								if (chapterEnd != -1 && comma != -1) {
									chapterEnd = Math.min(chapterEnd, comma);
								} else if (comma != -1) {
									chapterEnd = comma;
								} else if (chapterEnd == -1) {
									// "Book c", a chapter alone: the chapter runs to the end
									chapterEnd = dst.length();
								}
								int chapterLength = chapterEnd - bookEnd;
								// A chapter or verse of more than four characters ends the parse
								// as not found.
								if (chapterLength <= 4) {
									String chapter = dst.substring(bookEnd, chapterLength + bookEnd);
									int verseStart;
									// The verse starts after the chapter's separator, skipping
									// blanks and commas.
									for (verseStart = chapterEnd + 1; verseStart < dst.length() && (dst.charAt(verseStart) == ' '
											|| dst.charAt(verseStart) == '\t' || dst.charAt(verseStart) == ','); verseStart++) {}
									// no verse after the chapter: its first verse
									if (verseStart >= dst.length()) {
										// Appending " 1" makes "Psalm 23" resolve as "Psalm 23 1",
										// with verseStart on the appended digit.
										dst += " 1";
										verseStart = dst.length() - 1;
									}
									if (verseStart != dst.length()) {
										int verseEnd = dst.indexOf(' ', verseStart);
										// a range "v-w" opens at its first verse
										int dash = dst.indexOf('-', verseStart);
										// "John 3:16-18" stops the verse at the dash, which gives
										// "16".
										if (dash != -1 && (verseEnd == -1 || dash < verseEnd)) verseEnd = dash;
										int verseLength = (verseEnd == -1 ? dst.length() : verseEnd) - verseStart;
										if (verseLength <= 4) {
											String verse = dst.substring(verseStart, verseLength + verseStart);
											int bookIndex;
											// Three-letter books go through findBook. Longer names
											// must equal one of the 66 book names, ignoring case,
											// or bookIndex becomes -1.
											if (bookLength != 3) {
												// Full book name, compared against all 66 books
												bookIndex = 0;
												while (true) {
													if (bookIndex >= 66) {
														bookIndex = -1;
														break;
													}
													if (ref.getBookName(bookIndex).equalsIgnoreCase(book)) {
														break;
													}
													bookIndex++;
												}
											} else {
												bookIndex = ref.findBook(book, false, new int[1]);
											}
											int chapterNo = Integer.parseInt(chapter);
											// A chapter or verse of zero falls through to not
											// found. Non-zero numbers become 0-based, so John 3:16
											// selects chapter index 2 and verse index 15.
											if (chapterNo != 0) {
												int chapterIndex = chapterNo - 1;
												int verseNo = Integer.parseInt(verse);
												if (verseNo != 0) {
													found = ref.select(bookIndex, chapterIndex, verseNo - 1);
													break parse;
												}
											}
										}
									}
								}
							}
						}
					}
					// Every path that did not break out with a selection ends here as not found.
					found = false;
				}
			}
			Integer verseOffset;
			if (!found) {
				verseOffset = null;
			} else {
				// Only a successful selection yields the parser's position, which becomes the bib:
				// URI; an unresolved reference opens nothing.
				verseOffset = ref.position;
			}
			if (verseOffset != null) {
				Uri uri = Uri.parse("bib:" + verseOffset);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MobBibelActivity mba = (MobBibelActivity) view.listener;
				mba.runOnUiThread(new IntentHandler(mba, intent));
			}
		} else if (type == LinkType.hlLocal) {
			// Paragraph in the current module
			view.gotoParagraph(Integer.parseInt(dst));
			// The view is invalidated after the jump so that it redraws at the new paragraph.
			view.invalidate();
		} else if (type == LinkType.hlExternal) {
			// Reference into a module, optionally prefixed by the module name
			DocumentModel document = view.documentModel;
			TextInfoList modules = ModuleIndexer.getTextSet();
			Object[] result = null;
			parse: {
				ModuleRecord module;
				boolean local;
				// A target without a space is either a module name, which opens that module with
				// an empty target, or a paragraph number or search term in the current module.
				if (dst.indexOf(' ') == -1) {
					module = modules.findByFilenamePart(dst);
					if (module != null) {
						target = "";
					} else {
						module = document.module;
					}
					local = true;
				} else {
					String name;
					// A name in « » is looked up first as a registry alias under its upper-case
					// key, then by scanning every module for an alias equal to that key. A plain
					// first word is matched as part of a file name.
					if (dst.charAt(0) == '\u00ab') {
						name = dst.substring(1, dst.indexOf('\u00bb'));
						String key = name.toUpperCase();
						TextInfoList all = ModuleIndexer.getTextSet();
						String alias = (String) BibleConfig.registry.modules.get(key);
						if (alias == null || (module = all.findByFilenamePart(alias)) == null) {
							module = null;
							for (int i = 0; i < all.count(); i++) {
								IndexedModule candidate = (IndexedModule) all.getItem(i);
								if (candidate.hasAlias(key)) {
									module = candidate;
									break;
								}
							}
						}
					} else {
						name = dst.substring(0, dst.indexOf(' '));
						module = modules.findByFilenamePart(name);
					}
					// The target follows the » of a « » name, which may hold spaces, else the first space
					target = dst.substring(dst.charAt(0) == '\u00ab' ? dst.indexOf('\u00bb') + 1 : dst.indexOf(' ')).trim();
					// An unknown module leaves result null, so nothing opens.
					if (module == null) {
						ModelLog.LOG.info("Hyperlink: Could not find referred module " + name);
						break parse;
					}
					local = false;
				}
				// A numeric target is used as the paragraph. Otherwise findFirst searches the
				// current document, or, for another module, its topic list is searched and the
				// first hit is taken.
				if (target.length() > 0) {
					Integer paragraph;
					try {
						paragraph = Integer.parseInt(target);
					} catch (NumberFormatException e) {
						ModelLog.LOG.fine("Parse: Could not parse " + target + " as number");
						paragraph = null;
					}
					if (paragraph == null && local) {
						paragraph = document.findFirst(target);
					} else if (paragraph == null && !local) {
						// The topic list comes from the pool and is released in finally, so it
						// goes back even when search throws. A null list or no hits leaves
						// paragraph null, which logs an error.
						TopicList topics = PoolManager.openKmm(module);
						paragraph = null;
						if (topics != null) {
							try {
								Bitmap hits = new Bitmap(((IndexedModule) module).versionNumber);
								topics.search(target, hits, true);
								if (hits.count > 0) {
									paragraph = hits.first();
								}
							} finally {
								PoolManager.release(topics);
							}
						}
					}
					if (paragraph != null) {
						result = new Object[]{paragraph, module};
					} else {
						ModelLog.LOG.warning("Error in hyperlink: " + target);
					}
				} else if (target.length() == 0 && module != null) {
					result = new Object[]{null, module};
				} else {
					ModelLog.LOG.warning("Error in hyperlink: " + target);
				}
			}
			if (result != null) {
				ModuleRecord linked = (ModuleRecord) result[1];
				Integer paragraph = (Integer) result[0];
				// E.g. "«Notes» 12", resolved to a module, opens ext: followed by that module's
				// upper-case file name and "#12".
				Uri uri = Uri.parse("ext:" + linked.getUpperFileName() + "#" + paragraph);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MobBibelActivity mba = (MobBibelActivity) view.listener;
				mba.runOnUiThread(new IntentHandler(mba, intent));
			}
		} else if (type == LinkType.hlInternet) {
			// Web address
			BibleView.logger.info("URL: \"" + dst + "\"");
			// The target is handed to the system unchanged, so whichever app handles its scheme
			// opens it.
			Uri uri = Uri.parse(dst);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			MobBibelActivity mba = (MobBibelActivity) view.listener;
			mba.runOnUiThread(new IntentHandler(mba, intent));
		}
	}

	/**
	 * Posts a MenuUpdateTask for the clicked offset to the UI thread, since this method runs on
	 * the WebView's bridge thread.
	 */
	@JavascriptInterface
	public void paragraphClicked(final int offset) {
		MobBibelActivity mba = (MobBibelActivity) bibleView.listener;
		mba.runOnUiThread(new MenuUpdateTask(mba, offset));
	}

	/**
	 * Posts a ReferencesDialogTask for the offset to the UI thread.
	 */
	@JavascriptInterface
    public void activateLinks(int offset) {
		MobBibelActivity mba = (MobBibelActivity) bibleView.listener;
        mba.runOnUiThread(new ReferencesDialogTask(mba, offset));
    }

	/**
	 * Stores the page's current paragraph so that later getInitialParagraph calls return it, then
	 * has the header refreshed on the UI thread.
	 */
	@JavascriptInterface
	public void notifyUpdatePosition(int pos) {
		bibleView.currentVerse = pos;
		MobBibelActivity mba = (MobBibelActivity) bibleView.listener;
		mba.runOnUiThread(new HeaderUpdater(mba));
	}


}
