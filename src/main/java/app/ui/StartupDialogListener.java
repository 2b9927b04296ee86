/*
 * Runs the first-start setup as a chain of dialogs, each OK button getting a new listener for the
 * next step along with the view of its own dialog. The order is 1 (show language choice), 3 (store
 * language, apply locale, show font sizes), 2 (store text size, show themes), 4 (store theme and
 * finish); every cancel button gets step 0, which goes straight to finishing. Choices go into
 * static ModuleSetting values, and owner supplies the layout inflater and the host activity that
 * applies and saves them.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.bible.settings.AppSettings;
import app.bible.core.ui.settings.ColorSetup;
import app.bible.settings.ModuleSetting;

import no.veldatro.db.mobile.MobBibelActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
     * Steps through the first start dialogs: language (1, 3), text size (2) and
     * color theme (4); any other step ends the sequence.
     */
    public class StartupDialogListener implements DialogInterface.OnClickListener
    {
        public final InflaterHolder owner;
        public int step;
        public Context context;
        /**
         * The dialog view this listener reads from; null for cancel listeners, which works because
         * step 0 never reads it.
         */
        public View view;

        public StartupDialogListener(InflaterHolder owner, int step, Context context, View view)
        {
            this.owner = owner;
            this.step = step;
            this.context = context;
            this.view = view;
        }

        @Override public void onClick(DialogInterface dialog, int which)
        {
            // The current dialog is dismissed first so the next one replaces it on screen.
            dialog.dismiss();
            if (step == 1)
            {
                // Step 1 only triggers the chain: the first real dialog is built here, and
                // whatever dialog held this listener is simply closed.
                View dialogView = owner.inflater.inflate(R.layout.first_lang, null, false);
                RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.firstStartupLanguageGroup);
                // The system language is mapped onto the three offered choices: "no" or "nb" gives
                // NB, "nn" gives NN and anything else EN, so a German system gets EN preselected.
                String guessedLang = AppSettings.getSystemLocale().getLanguage().toUpperCase();
                if ("NO".equals(guessedLang) || "NB".equals(guessedLang))
                    guessedLang = "NB";
                else if ("NN".equals(guessedLang))
                    guessedLang = "NN";
                else
                    guessedLang = "EN";
                switch(guessedLang)
                {
                    case "EN":
                        rg.check(R.id.firstStartupLangEN);
                        break;
                    case "NB":
                        rg.check(R.id.firstStartupLangNB);
                        break;
                    case "NN":
                        rg.check(R.id.firstStartupLangNN);
                        break;
                    default:
                        rg.check(R.id.firstStartupLangEN);
                        break;
                }

                // OK passes dialogView to step 3 so that step can read the chosen radio button.
                new AlertDialog.Builder(context)
                    .setPositiveButton(android.R.string.ok, 
                            new StartupDialogListener(owner, 3, context, dialogView))
                    .setNegativeButton(android.R.string.cancel, new StartupDialogListener(owner, 0, context, null))
                    .setView(dialogView)
                    .create()
                    .show();
            }
            else if (step == 3)
            {
                RadioGroup rg = (RadioGroup) view.findViewById(R.id.firstStartupLanguageGroup);
                // With nothing checked, LOCALE_OVERRIDE keeps its earlier value.
                if (rg.getCheckedRadioButtonId() != -1) // i.e. any selected
                {
                    switch (rg.getCheckedRadioButtonId())
                    {
                        case R.id.firstStartupLangEN:
                            // Language codes are stored as strings; nb-NO and nn-NO carry a
                            // region, en does not.
                            ModuleSetting.LOCALE_OVERRIDE.value = "en";
                            break;
                        case R.id.firstStartupLangNB:
                            ModuleSetting.LOCALE_OVERRIDE.value = "nb-NO";
                            break;
                        case R.id.firstStartupLangNN:
                            ModuleSetting.LOCALE_OVERRIDE.value = "nn-NO";
                            break;
                        default:
                            ModuleSetting.LOCALE_OVERRIDE.value = "";
                            break;
                    }

                }
                // The locale is applied and the bible view restored before the next dialog is
                // built.
                AppSettings.setLocale(context, AppSettings.getLocale());
                MobBibelActivity.restoreBibleView();

                // Size option S2, stored as "100", is preselected.
                View dialogView = owner.inflater.inflate(R.layout.first_font, null, false);
                ((RadioGroup) dialogView.findViewById(R.id.firstStartupFontGroup)).check(R.id.firstStartupFontS2);
                new AlertDialog.Builder(context)
                    .setPositiveButton(android.R.string.ok, 
                            new StartupDialogListener(owner, 2, context, dialogView))
                    .setNegativeButton(android.R.string.cancel, new StartupDialogListener(owner, 0, context, null))
                    .setView(dialogView)
                    .create()
                    .show();
            }
            else if (step == 2)
            {
                // view is the font dialog handed over by step 3's OK listener.
                RadioGroup rg = (RadioGroup) view.findViewById(R.id.firstStartupFontGroup);
                if (rg.getCheckedRadioButtonId() != -1) // i.e. any selected
                {
                    // rb.getId() equals the checked id; an id outside the four cases leaves
                    // TEXT_SIZE unchanged.
                    RadioButton rb = (RadioButton) view.findViewById(rg.getCheckedRadioButtonId());

                    switch (rb.getId())
                    {
                        case R.id.firstStartupFontS1: 
                            ModuleSetting.TEXT_SIZE.value = "80";
                            break;
                        case R.id.firstStartupFontS2: 
                            ModuleSetting.TEXT_SIZE.value = "100";
                            break;
                        case R.id.firstStartupFontS3: 
                            ModuleSetting.TEXT_SIZE.value = "120";
                            break;
                        case R.id.firstStartupFontS4: 
                            ModuleSetting.TEXT_SIZE.value = "150";
                            break;
                    }
                }

                View dialogView = owner.inflater.inflate(R.layout.first_theme, null, false);
                ((RadioGroup) dialogView.findViewById(R.id.firstStartupThemeGroup)).check(R.id.firstStartupTheme1);
                new AlertDialog.Builder(context)
                    .setPositiveButton(android.R.string.ok, 
                            new StartupDialogListener(owner, 4, context, dialogView))
                    .setNegativeButton(android.R.string.cancel, new StartupDialogListener(owner, 0, context, null))
                    .setView(dialogView)
                    .create()
                    .show();
            }
            else
            {
                if (step == 4)
                {
                    // view is the theme dialog from step 2's OK listener; a cancel arrives with
                    // step 0 and skips this read.
                    RadioGroup rg = (RadioGroup) view.findViewById(R.id.firstStartupThemeGroup);
                    int checked = rg.getCheckedRadioButtonId();
                    // Only themes 1 and 4 are mapped; any other checked button leaves COLOR_SETUP
                    // as it was.
                    if (checked == R.id.firstStartupTheme1) ModuleSetting.COLOR_SETUP.value = ColorSetup.BLACK_ON_WHITE;
                    else if (checked == R.id.firstStartupTheme4) ModuleSetting.COLOR_SETUP.value = ColorSetup.WHITE_ON_BLACK;
                }
                // Every path that ends the sequence, including cancel, applies and saves the
                // settings chosen so far. owner.host must be a MobBibelActivity, or this cast
                // throws.
                MobBibelActivity mobBibelActivity = (MobBibelActivity) owner.host;
                mobBibelActivity.refreshSettings();
                AppSettings.save(mobBibelActivity.getBaseContext());
            }
        }
    }
