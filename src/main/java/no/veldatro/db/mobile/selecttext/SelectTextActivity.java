/*
 * Lets the user pick a text module from four tabs (Bibles, other texts, recent and favorites) and
 * hands the choice back to the caller as a result intent. onCreate only builds the tab host.
 * onStart reads the installed sets from ModuleIndexer, hides the Bible or text tab when its set is
 * empty, fills each list through an adapter and registers this activity as the click listener.
 * refresh rebuilds every adapter's data in place from the same sources. A chosen entry becomes a
 * GOTOTEXT_DO intent whose data URI carries either a help key for an extra entry or the module's
 * upper file name.
 */
package no.veldatro.db.mobile.selecttext;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import lib.shared.enums.util.EnumSupport;

import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.bible.index.TextInfoList;
import app.storage.FavoritesStore;
import app.selecttext.ui.ExtraTextModule;
import app.selecttext.ui.SelectTextExpandableAdapter;
import app.selecttext.ui.SelectTextHost;
import app.selecttext.ui.SelectTextListAdapter;
import app.bible.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class SelectTextActivity
extends TabActivity
implements OnItemClickListener, SelectTextHost, OnChildClickListener, OnGroupClickListener
{
  static {
    Logger.getLogger(SelectTextActivity.class.getName());
  }

  public ExpandableListView bibleList;
  public ExpandableListView textList;
  public ListView recentList;
  public ListView favoriteList;
  /**
   * Same object as AppSettings.favorites and passed to each of the four adapters; onStart and
   * refresh read the recent and favorite lists from it.
   */
  public FavoritesStore favoritesStore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.selecttext);
    favoritesStore = AppSettings.favorites;

    TabHost tabs = getTabHost();
    // Prepares the host's tab widget and content frame before any tab is added.
    tabs.setup();

    TabSpec spec1 = tabs.newTabSpec("tab_1");
    spec1.setIndicator(getResources().getString(R.string.selecttext_bibles));
    spec1.setContent(R.id.selectBibleLayout);

    TabSpec spec2 = tabs.newTabSpec("tab_2");
    spec2.setIndicator(getResources().getString(R.string.selecttext_texts));
    spec2.setContent(R.id.selectTextLayout);

    TabSpec spec3 = tabs.newTabSpec("tab_3");
    spec3.setIndicator(getResources().getString(R.string.selecttext_recent));
    spec3.setContent(R.id.selectRecentModuleLayout);

    TabSpec spec4 = tabs.newTabSpec("tab_4");
    spec4.setIndicator(getResources().getString(R.string.selecttext_favorites));
    spec4.setContent(R.id.selectFavoriteModuleLayout);

    // Tab order fixes the indices used in onStart: 0 Bibles, 1 texts, 2 recent, 3 favorites.
    tabs.addTab(spec1);
    tabs.addTab(spec2);
    tabs.addTab(spec3);
    tabs.addTab(spec4);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Title, tab visibility and lists are set here rather than in onCreate, so they are rebuilt
    // from the current module index each time the activity starts.
    setTitle(R.string.gototext_title);
    
    TextInfoList bibles = ModuleIndexer.getBibleSet();
    TextInfoList texts = ModuleIndexer.getTextSet();

    TabHost tabs = getTabHost();
    // A tab is hidden only when its installed set is empty, even though its list may still get the
    // extra entry from buildBibleList or buildTextList.
    tabs.getTabWidget().getChildAt(0).setVisibility(bibles.count()==0 ? View.GONE : View.VISIBLE);
    tabs.getTabWidget().getChildAt(1).setVisibility(texts.count()==0 ? View.GONE : View.VISIBLE);

    List<ModuleRecord> b = buildBibleList();
    List<ModuleRecord> t = buildTextList();
    List<ModuleRecord> r = favoritesStore.getRecents();
    List<ModuleRecord> f = favoritesStore.getFavorites();

    bibleList = (ExpandableListView) findViewById(R.id.selectBibleList);
    // The activity itself is passed as the SelectTextHost, so adapters can call back into refresh.
    ExpandableListAdapter bl = new SelectTextExpandableAdapter(
        this.getBaseContext(), this, b, favoritesStore, getResources());
    bibleList.setAdapter(bl);

    textList = (ExpandableListView) findViewById(R.id.selectTextList);
    ExpandableListAdapter tl = new SelectTextExpandableAdapter(
        this.getBaseContext(), this, t, favoritesStore, getResources());
    textList.setAdapter(tl);

    recentList = (ListView) findViewById(R.id.selectRecentModuleList);
    ListAdapter rl = new SelectTextListAdapter(
        this.getBaseContext(), this, r, favoritesStore, false);
    recentList.setAdapter(rl);
    
    favoriteList = (ListView) findViewById(R.id.selectFavoriteModuleList);
    ListAdapter fl = new SelectTextListAdapter(
        this.getBaseContext(), this, f, favoritesStore, true);
    favoriteList.setAdapter(fl);
    
    // Expandable lists report child taps to onChildClick, while the plain lists report item taps
    // to onItemClick.
    bibleList.setOnChildClickListener(this);
    
    textList.setOnChildClickListener(this);

    recentList.setOnItemClickListener(this);
    favoriteList.setOnItemClickListener(this);

    // Opening tab priority is favorites when any exist, then bibles, then texts, each only when
    // any are installed, as a list may hold just an appended extra entry. Otherwise the host
    // keeps its current tab.
    if (f.size() > 0) {
      tabs.setCurrentTab(3);
    } else if (bibles.count() > 0) {
      tabs.setCurrentTab(0);
    } else if (texts.count() > 0) {
      tabs.setCurrentTab(1);      
    }
  }
  
  /**
   * Neither argument is read: all four lists are rebuilt. Each adapter keeps its own list object,
   * which is cleared and refilled in place rather than replaced.
   */
  @Override
  public void refresh(ModuleRecord module, boolean favorite) {
    {
      SelectTextExpandableAdapter na = (SelectTextExpandableAdapter) bibleList.getExpandableListAdapter();
  
      List<ModuleRecord> l = buildBibleList();
      na.modules.clear();
      na.modules.addAll(l);
      // Groups must be rebuilt after modules changes and before notifying, or groupChildren would
      // still index the old entries that onChildClick reads.
      na.buildGroups();
      na.notifyDataSetChanged();
    }
    
    {
      SelectTextExpandableAdapter na = (SelectTextExpandableAdapter) textList.getExpandableListAdapter();
      
      List<ModuleRecord> l = buildTextList();
      na.modules.clear();
      na.modules.addAll(l);
      na.buildGroups();
      na.notifyDataSetChanged();
    }
    {
      SelectTextListAdapter na = (SelectTextListAdapter) recentList.getAdapter();

      List<ModuleRecord> l = favoritesStore.getRecents();
      na.items.clear();
      na.items.addAll(l);
      na.notifyDataSetChanged();
    }
    {
      SelectTextListAdapter na = (SelectTextListAdapter) favoriteList.getAdapter();

      List<ModuleRecord> l = favoritesStore.getFavorites();
      na.items.clear();
      na.items.addAll(l);
      na.notifyDataSetChanged();
    }
  }
  
  /**
   * Copies every installed Bible in index order, then appends one ExtraTextModule with index 1
   * when no Bible's filename contains the fixed part. For example, two installed Bibles without
   * that part give a list of three.
   */
  public final List<ModuleRecord> buildBibleList() {
    TextInfoList bibles = ModuleIndexer.getBibleSet();
    List<ModuleRecord> modules = new ArrayList<ModuleRecord>();
    for (int i=0; i<bibles.count(); i++) {
      modules.add(bibles.getItem(i));
    }
    
    if (bibles.findByFilenamePart("Dnb78bok")==null)
      modules.add(new ExtraTextModule(this, 1));
    return modules;
  }
  
  /**
   * The extra entry is decided by the Bible set, not the text set, so both lists get it under the
   * same condition.
   */
  public final List<ModuleRecord> buildTextList() {
    TextInfoList bibles = ModuleIndexer.getBibleSet();
    TextInfoList texts = ModuleIndexer.getTextSet();
    List<ModuleRecord> modules = new ArrayList<ModuleRecord>();
    for (int i=0; i<texts.count(); i++)
      modules.add(texts.getItem(i));
    
    if (bibles.findByFilenamePart("Dnb78bok")==null)
      modules.add(new ExtraTextModule(this, 1));
    return modules;
  }

  /**
   * Click on child item (modules)
   */
  @Override
  public boolean onChildClick(ExpandableListView parent, View v,
      int groupPosition, int childPosition, long id) {
    ExpandableListAdapter t = parent.getExpandableListAdapter();

    SelectTextExpandableAdapter aa = (SelectTextExpandableAdapter)t;
    // groupChildren holds one child list per group.
    ArrayList<ModuleRecord> a = aa.groupChildren.get(groupPosition);
    // Group and child positions index groupChildren directly, so they match only while buildGroups
    // reflects the current modules.
    ModuleRecord m = a.get(childPosition);
    
    Intent it;
    // Extra entries ask for a help page keyed by EnumSupport.nameOf of their index. Real modules
    // send the scheme-specific part selecttext with the upper file name as the URI fragment.
    if (m instanceof ExtraTextModule) {
      it = new Intent("no.veldatro.db.mobile.intent.action.GOTOTEXT_DO",
          Uri.fromParts("data", "helpontexts_"+ EnumSupport.nameOf(((ExtraTextModule)m).index), null));
    } else {
      it = new Intent("no.veldatro.db.mobile.intent.action.GOTOTEXT_DO",
          Uri.fromParts("data", "selecttext", m.getUpperFileName()));
    }
    // The result is set before finish, so the caller receives it; true marks the click as handled.
    setResult(RESULT_OK, it);
  finish();
    return true;
  }
  
  /**
   * Only the group's first child is checked. An extra entry sets a help result and consumes the
   * tap, while returning false lets the list expand or collapse the group as usual.
   */
  @Override
  public boolean onGroupClick(ExpandableListView parent, View v,
      int groupPosition, long id) {
    ExpandableListAdapter t = parent.getExpandableListAdapter();
  
    SelectTextExpandableAdapter aa = (SelectTextExpandableAdapter)t;
    ArrayList<ModuleRecord> a = aa.groupChildren.get(groupPosition);
    ModuleRecord m = a.get(0);
    
    if (m instanceof ExtraTextModule) {
    Intent it;
      it = new Intent("no.veldatro.db.mobile.intent.action.GOTOTEXT_DO",
          Uri.fromParts("data", "helpontexts_"+ EnumSupport.nameOf(((ExtraTextModule)m).index), null));
    setResult(RESULT_OK, it);
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public void onItemClick(AdapterView parent, View v,
      int position, long id)
  {
    // Recent and favorite lists hold ModuleRecord items, so the item is cast directly; the intent
    // is then built as in onChildClick.
    ModuleRecord m = (ModuleRecord) parent.getItemAtPosition(position);
    Intent it;
    if (m instanceof ExtraTextModule) {
      it = new Intent("no.veldatro.db.mobile.intent.action.GOTOTEXT_DO",
          Uri.fromParts("data", "helpontexts_"+ EnumSupport.nameOf(((ExtraTextModule)m).index), null));
    } else {
      it = new Intent("no.veldatro.db.mobile.intent.action.GOTOTEXT_DO",
          Uri.fromParts("data", "selecttext", m.getUpperFileName()));
    }
    setResult(RESULT_OK, it);
    finish();
  }
}
