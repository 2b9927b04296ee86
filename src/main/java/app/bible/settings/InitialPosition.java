/*
 * Decides which paragraph a freshly opened document starts at, through a lazily created shared
 * instance. A pending paragraph wins once, and a module named "Datetext" opens today's page.
 * Otherwise either the saved last position or a bookmark applies, depending on the save-on-close
 * setting.
 */
package app.bible.settings;

import app.model.DocumentModel;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleKind;
import app.scan.AppContext;

public class InitialPosition {
	public Boolean openLastBible =null;
	public Integer pendingParagraph=null;
	public String pendingName=null;
	public static InitialPosition instance;
	public static InitialPosition getInstance() {
		if (instance==null) {
			instance=new InitialPosition();
		}
		return instance;
	}

	public int computeInitialParagraph(DocumentModel model) {
		if (model==null) System.err.println("getInitPara: dm==null");
		int paragraph=-1;
		if (pendingParagraph!=null) {
			paragraph=pendingParagraph;
			pendingParagraph=null;
		} else if ("Datetext".equalsIgnoreCase(((IndexedModule)model.module).shortName)) {
			paragraph=AppContext.pageForToday(model);
		} else if (ModuleSetting.MODULES_TEXT_SAVEONCLOSE.getBooleanValue()) {
			// Every module in the Bible set shares the last-position key "bib", so switching
			// translations keeps the place; a missing entry yields -1.
			String modulename=model.module.getUpperFileName();
			if (ModuleIndexer.getBibleSet().findByName(model.module.getUpperFileName())!=null) {
				modulename="bib";
			}
			paragraph=AppSettings.lastPositions.indexOf(modulename)==-1 ? -1 : (Integer)AppSettings.lastPositions.positions.get(AppSettings.lastPositions.indexOf(modulename));
			LastPositionStore.logger.info("Got lastposition paragraph = "
					+paragraph+" for "+modulename);
		} else {
			// Bookmarks for the Bible kind share the key "BIBLE"; -1 means no saved spot.
			String key=model.module.kind==ModuleKind.BIBLE ? "BIBLE" : model.module.getUpperFileName();
			Bookmark b=(Bookmark)AppSettings.bookmarkStore.bookmarks.get(key);
			paragraph= b==null ? -1 : b.position;
		}
		return paragraph;
	}

} // class InitialPosition
