/*
 * Shows the preference screen stored in the private "MBConfig" file and keeps the summaries of
 * module-picker preferences in line with their values. onCreate walks the whole preference tree
 * once through updateSummaries. While the screen is resumed, each stored change calls
 * updateSummary for only the changed key.
 */
package no.veldatro.db.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import support.lang.text.builder.StringUtils;

import app.module.index.ModuleRecord;

import java.util.Iterator;

import no.veldatro.db.mobile.config.GSModuleDialogPreference;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class PrefsActivity extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Only GSModuleDialogPreference entries change. Their stored moduleName is compared with each
   * module's getUpperFileName, and the first match's title is appended to the summary text chosen
   * by key. For example, summary "S" with title "T" gives "S (T)"; with no match the plain summary
   * is used. Other preference types and null are left untouched.
   */
  public final void updateSummary(Preference pref)
  {
    String moduleName = null;
    if ((pref instanceof GSModuleDialogPreference))
    {
      GSModuleDialogPreference gsm = (GSModuleDialogPreference) pref;
      if (gsm.modules != null)
      {
        for (Iterator<ModuleRecord> iter = gsm.modules.iterator(); iter.hasNext();)
        {
          ModuleRecord p = iter.next();
          if (p.getUpperFileName().equals(gsm.moduleName))
          {
            moduleName = p.getTitle();
            break;
          }
        }
      }

      String summary = null;
      if (pref.getKey().equals("modules.bible.default"))
        summary = getResources().getString(R.string.prefs_default_bible_summary);
      else if (pref.getKey().equals("modules.xref.selected2")) {
        summary = getResources().getString(R.string.prefs_crossrefmodule_summary);
      }

      if (moduleName != null) {
        pref.setSummary(StringUtils.builder(summary).append(String.format(" (%s)", new Object[] { moduleName })).toString());
      } else {
        pref.setSummary(summary);
      }
    }
  }

  /**
   * Recurses through groups, so preferences nested in categories or sub-screens get their
   * summaries too.
   */
  public final void updateSummaries(Preference pref)
  {
    if ((pref instanceof PreferenceGroup))
    {
      PreferenceGroup pc = (PreferenceGroup) pref;
      for (int i = 0; i < pc.getPreferenceCount(); i++)
      {
        Preference p = pc.getPreference(i);
        updateSummaries(p);
      }
    } else {
      updateSummary(pref);
    }
  }

  /**
   * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    PreferenceManager prefMgr = getPreferenceManager();
    // These calls come before addPreferencesFromResource so the inflated preferences read and
    // write MBConfig.
    prefMgr.setSharedPreferencesName("MBConfig");
    prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

    addPreferencesFromResource(R.xml.prefs);

    PreferenceScreen preferenceScreen = getPreferenceScreen();
    updateSummaries(preferenceScreen);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    // Paired with the registration in onResume, so summaries update only while this screen is in
    // front.
    preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // findPreference returns null for a key that is not on this screen, and updateSummary then
    // does nothing.
    updateSummary(findPreference(key));
  }
}
