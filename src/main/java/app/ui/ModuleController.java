package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.dict.format.QueryText;
import app.module.index.ModuleKind;
import app.module.index.ModuleRecord;
import app.pool.PoolManager;
import app.storage.FavoritesStore;
import app.bible.settings.AppSettings;
import app.bible.settings.InitialPosition;
import app.bible.settings.ModuleSetting;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;
import java.util.logging.Logger;

import no.veldatro.db.viewer.BibleView;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class ModuleController {
    public static Logger log = Logger.getLogger(ModuleController.class.getName());
    public Activity activity;

    /**
     * 1) load corresponding string resources, 
     * 2) reassemble navigation drawer
     * 3) recreate menu
     */
    public void setLanguage(Context context, Locale selectedLang)
    {
        Log.d("MobBibelController", "setting language: " + selectedLang);

        // The locale is set before the menu is inflated, so the new items take their titles from
        // the new language's resources.
        AppSettings.setLocale(context, selectedLang);

        // also need to redraw the navigation menu
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        // inflateMenu adds to the existing items, so without clear() every entry would appear
        // twice.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.menu2);

        // Rebuilds the options menu so it picks up the new strings.
        activity.invalidateOptionsMenu();
    }

    /**
     * Switch the view to another module.
     * @param module Module to select
     * @param oldModule Module that was selected before.
     */
    public void selectModule(ModuleRecord module, ModuleRecord oldModule, BibleView bibleView)
    {
        // The old position is saved before switching. All Bible modules share one position under
        // "bib"; other modules are keyed by getUpperFileName().
        String key = (oldModule.kind == ModuleKind.BIBLE) ? "bib" : oldModule.getUpperFileName();
        AppSettings.lastPositions.setPosition(key, bibleView.currentVerse);

        ModuleSetting.MODULES_TEXT_SELECTED.value = module;

        boolean bibleSwitch = (module.kind == ModuleKind.BIBLE);
        // The query is cleared before the reader changes, so the previous module's search is not
        // applied to the new one.
        bibleView.search(new QueryText());
        if (bibleSwitch)
            ModuleSetting.MODULES_BIBLE_LASTUSED.value = module;

        bibleView.setModule(PoolManager.openReader(module), module, bibleSwitch);

        // move the module to the front of the recently used list
        FavoritesStore profiles = AppSettings.favorites;
        for (int i = 0; i < profiles.recents.size(); i++)
        {
            // Drops null entries and earlier copies of this module; i-- keeps the index on the
            // element that shifted into place.
            if (profiles.recents.get(i) == null || ((String) profiles.recents.get(i)).equals(profiles.nameKey(module)))
            {
                profiles.recents.remove(i);
                i--;
            }
        }
        profiles.recents.add(0, profiles.nameKey(module));

        if (profiles.recents.size() > 10)
            for (int i = 10; i < profiles.recents.size(); i++)
                profiles.recents.remove(i);

        // because the module changed, we also needs to compute the position again:
        int initialParagraph = InitialPosition.getInstance().computeInitialParagraph(bibleView.documentModel);
        // -1 means no initial paragraph was computed, so the view stays where setModule left it.
        if (initialParagraph != -1)
            bibleView.gotoParagraph(initialParagraph);
    }
}
