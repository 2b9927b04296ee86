/*
 * Runnable that acts on a view intent according to its URI scheme. "ext" opens a named module at a
 * paragraph number or reference, and "bib" jumps to a paragraph in a Bible. Any other scheme is
 * passed back to the system through startActivity. Both handled schemes first push the current
 * verse onto history as "MOD", and they save settings right after switching modules so the new
 * selection persists.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;
import app.bible.settings.link.LinkTarget;
import app.model.DocumentModel;
import app.scan.AppContext;
import no.veldatro.db.mobile.MobBibelActivity;
import no.veldatro.db.viewer.BibleView;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class IntentHandler implements Runnable {
    public final MobBibelActivity activity;
    public final Intent intent;

    public IntentHandler(MobBibelActivity activity, Intent i) {
        this.activity=activity;
        intent=i;
    }

    public void run() {
        // The intent must carry data with a scheme; if either is absent, this line throws.
        if (intent.getData().getScheme().equals("ext")) {
            // ext:<module>#<paragraph or reference>
            LinkTarget target=new LinkTarget();
            // For "ext:NOTES#120" the part before the fragment is "NOTES" and the fragment is
            // "120".
            target.moduleName=intent.getData().getSchemeSpecificPart();
            target.fragment=intent.getData().getFragment();
            activity.pushHistory(activity.bibleView.currentVerse, "MOD");
            if (!target.moduleName.equals(ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue().getUpperFileName())) {
                activity.appLoader.selectModule(AppContext.findModule(target.moduleName, true, true),
                    activity.bibleView.documentModel.module, activity.bibleView);
                AppSettings.save(activity.getBaseContext());
            }
            BibleView view=activity.bibleView;
            DocumentModel model=view.documentModel;
            int paragraph;
            // The fragment is tried as a paragraph number first, then as a reference through
            // findFirst; if that throws, the document's first indexed paragraph is used.
            try {
                paragraph=Integer.parseInt(target.fragment);
            } catch (NumberFormatException e) {
                try {
                    paragraph=model.findFirst(target.fragment);
                } catch (Exception ex) {
                    LinkTarget.logger.warning("Could not translate "+target.fragment+" to paragraph num");
                    paragraph=model.document.info.header.indexStart;
                }
            }
            view.gotoParagraph(paragraph);
        } else if (intent.getData().getScheme().equals("bib")) {
            // bib:<paragraph>
            String ref=intent.getData().getSchemeSpecificPart();
            int paragraph;
            try {
                paragraph=Integer.parseInt(ref);
            } catch (NumberFormatException e) {
                // Not a paragraph number: the link is dropped before history or the module changes.
                return;
            }
            activity.pushHistory(activity.bibleView.currentVerse, "MOD");
            // A non-Bible module is swapped for the last-used Bible before the jump, and the view
            // is invalidated so it redraws.
            if (!activity.bibleView.documentModel.isBible) {
                activity.appLoader.selectModule(ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue(),
                    activity.bibleView.documentModel.module, activity.bibleView);
                AppSettings.save(activity.getBaseContext());
                activity.bibleView.invalidate();
            }
            activity.bibleView.gotoParagraph(paragraph);
            DocumentModel model=activity.bibleView.documentModel;
            // The jump is attempted before this check, so the toast only warns. The valid range
            // runs from getVerseCount inclusive to indexEnd exclusive.
            if (paragraph>=model.document.info.header.indexEnd || paragraph<model.getVerseCount()) {
                (activity.toast=Toast.makeText(activity, R.string.error_gt_ref_in_nt_text, Toast.LENGTH_LONG)).show();
            }
        } else {
            // Unhandled schemes are relaunched unchanged for another activity to take.
            activity.startActivity(intent);
        }
    }
}
