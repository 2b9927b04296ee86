/*
 * Lets the user pick a place to jump to and hands it back to the caller as a LOOKUP_DO result. The
 * "target" extra sets the mode: "bible" fills the Old and New Testament book tabs plus an
 * underlines entry, and any other value fills a Titles tab from that module's topic list. For the
 * Bible, tapping a book, then a chapter, then a verse walks advanceSelection through steps 0, 1
 * and 2. These steps share the fields book, chapter, verse and step and reuse the hidden fifth tab
 * for the chapter and verse lists.
 */
package no.veldatro.db.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.dict.format.TextBuffer;
import app.dict.format.TopicList;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.pool.PoolManager;

import java.util.ArrayList;
import java.util.List;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class LookupActivity extends TabActivity
implements AdapterView.OnItemClickListener
{
  /**
   * Supplies book names, chapter and verse counts and the position that Bible results are built
   * from.
   */
  public TextBuffer bibleData = new TextBuffer();

  public ListView gtList;
  public ListView ntList;
  public ListView titleList;
  public ListView otherList;
  public ListView chapVerseList;

  /**
   * Zero-based indices of the choice in progress. step is 0 before a book is picked, 1 while a
   * chapter is chosen and 2 while a verse is chosen.
   */
  public int book = 0;
  public int chapter = 0;
  public int verse = 0;
  public int step = 0;

  public boolean isBible = false;
  public String target;

  /**
   * Applies one tap for the given step and returns the next step. Step 0 stores the book and lists
   * its chapters. Step 1 stores the chapter and lists its verses. Step 2 stores the verse, selects
   * it in bibleData, returns the result, finishes and resets to 0. Any other step comes back
   * unchanged. Labels count from 1 but selections stay zero-based, so tapping the row labelled 3
   * passes 2.
   */
  public final int advanceSelection(int selection, int currentStep)
  {
    int newStep;
    if (currentStep == 0)
    {
      newStep = 1;
      book = selection;

      // A selection of -1 falls back to the book already held in bibleData.
      int bookRealID = (selection != -1) ? selection : bibleData.book;
      int chapterRealCount = bibleData.chapterCounts[bookRealID];

      List chapters = new ArrayList();
      for (int i = 0; i < chapterRealCount; i++)
        chapters.add(getResources().getString(R.string.lookup_chapter) + " " + (i + 1));

      ArrayAdapter adapter = new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, chapters);
      chapVerseList.setAdapter(adapter);
      // Scrolls back to the first row after the adapter is swapped.
      chapVerseList.setSelection(0);
    }
    else if (currentStep == 1)
    {
      newStep = 2;
      chapter = selection;

      int verseRealCount = bibleData.getVerseCount(book, selection);

      List verses = new ArrayList();
      for (int i = 0; i < verseRealCount; i++)
        verses.add(getResources().getString(R.string.lookup_verse) + " " + (i + 1));

      ArrayAdapter adapter = new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, verses);
      chapVerseList.setAdapter(adapter);
      chapVerseList.setSelection(0);
    }
    else if (currentStep == 2)
    {
      newStep = 0;
      verse = selection;

      bibleData.select(book, chapter, selection);

      // The target goes in the scheme-specific part and the selected position in the fragment.
      Uri uri = Uri.fromParts("lookup", target, String.valueOf(bibleData.position));
      setResult(RESULT_OK, new Intent("no.exampledev.db.mobile.intent.action.LOOKUP_DO", uri));
      finish();
    }
    else {
      newStep = currentStep;
    }
    return newStep;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // A book tap runs step 0 directly, then reveals the fifth tab, titles it with the book's label
    // and switches to it.
    if (parent == gtList)
    {
      advanceSelection(position, 0);

      // Notify tab activity
      step = 1;

      setTabLabel(4, bibleData.getBookLabel(position));
      TabHost tabHost = getTabHost();
      tabHost.getTabWidget().getChildAt(4).setVisibility(View.VISIBLE);
      tabHost.setCurrentTab(4);

    }
    if (parent == ntList)
    {
      // NT rows start at book testamentStarts[1], so row 0 maps to book index testamentStarts[1].
      advanceSelection(TextBuffer.testamentStarts[1] + position, 0);

      // Notify tab activity
      step = 1;

      setTabLabel(4, bibleData.getBookLabel(TextBuffer.testamentStarts[1] + position));
      TabHost tabHost = getTabHost();
      tabHost.getTabWidget().getChildAt(4).setVisibility(View.VISIBLE);
      tabHost.setCurrentTab(4);
    }
    else if (parent == otherList)
    {
      // Returns the current bibleData position under the "underlines" scheme.
      Uri uri = Uri.fromParts("underlines", "foo", String.valueOf(bibleData.position));
      setResult(RESULT_OK, new Intent("no.exampledev.db.mobile.intent.action.LOOKUP_DO", uri));
      finish();
    }
    else if (parent == titleList)
    {
      int returnedKHMPosition;

      String moduleId = target;
      ModuleRecord module = ModuleIndexer.getTextSet().findByName(target);

      TopicList topics = null;
      try
      {
        topics = PoolManager.openKhm(module);
        // Row i of titleList was built from topic entry i, so the unsigned short read at the
        // tapped position is the value returned. The finally block releases the topic list even if
        // the read throws.
        returnedKHMPosition = topics.readUnsignedShort(position);
      }
      finally
      {
        if (null != topics)
          PoolManager.release(topics);
      }
      Uri uri = Uri.fromParts("lookup", moduleId, String.valueOf(returnedKHMPosition));
      setResult(RESULT_OK, new Intent("no.exampledev.db.mobile.intent.action.LOOKUP_DO", uri));
      finish();
    }
    else if (parent == chapVerseList)
    {
      // The returned step shows which list is on screen, and 2 means a chapter was just picked and
      // verses are listed.
      step = advanceSelection(position, step);

      if (step == 2)
      {
        // Selecting verse 0 of the picked chapter gives bibleData a position from which the tab
        // label is formatted while the verse list is open.
        bibleData.select(book, chapter, 0);

        setTabLabel(4, bibleData.format(97));
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    gtList = (ListView) findViewById(R.id.lookupBibleGTList);
    ntList = (ListView) findViewById(R.id.lookupBibleNTList);
    titleList = (ListView) findViewById(R.id.lookupBibleTitleList);
    otherList = (ListView) findViewById(R.id.lookupBibleOtherList);
    chapVerseList = (ListView) findViewById(R.id.lookupBibleChapVerseList);

    gtList.setOnItemClickListener(this);
    ntList.setOnItemClickListener(this);
    titleList.setOnItemClickListener(this);
    otherList.setOnItemClickListener(this);
    chapVerseList.setOnItemClickListener(this);

    List gt = new ArrayList();
    List nt = new ArrayList();
    List titles = new ArrayList();
    List scolio = new ArrayList();

    target = getIntent().getExtras().getString("target");

    String tmp = getIntent().getExtras().getString("current");
    // "current" is a verse position for the Bible or a title row otherwise, and stays -1 when it
    // is missing or empty.
    int current_scripture = -1;
    if (tmp != null && tmp.length() > 0) {
      current_scripture = Integer.parseInt(tmp);
    }

    // Fill content
    if ("bible".equals(target))
    {
      isBible = true;
      scolio.add(getResources().getString(R.string.lookup_show_only_underlines));
      
      // Find all book names
      for (int i = 0; i < 66; i++)
      {
        if (i >= TextBuffer.testamentStarts[1]) {
          nt.add(bibleData.getBookName(i));
        }
        else {
          gt.add(bibleData.getBookName(i));
        }
      }
    }
    else {
      isBible = false;

      ModuleRecord module = ModuleIndexer.getTextSet().findByName(target);

      TopicList topics = null;
      try
      {
        topics = PoolManager.openKhm(module);
        // One title per entry of the topic list's header count. Row i in titleList matches entry i
        // read back on tap. A text without .KHM has no titles.
        for (int i = 0; topics != null && i < topics.header.wordCount; i++) {
          titles.add(topics.getWord(i, true).replace('\u0096', '\u2014'));
        } // 0x96 to 0x2014
      }
      finally
      {
        if (null != topics)
          PoolManager.release(topics);
      }

    }

    // Each list gets a fresh adapter on every start, and the chapter/verse list stays empty until
    // a book is tapped.
    gtList.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, gt));
    ntList.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, nt));
    otherList.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, scolio));
    titleList.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, titles));
    chapVerseList.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, new ArrayList()));

    // Tab management (hide unused tabs)
    TabHost tabHost = getTabHost();
    // A tab whose list is empty is hidden; the fifth tab stays hidden until a book is tapped.
    tabHost.getTabWidget().getChildAt(0).setVisibility(gt.size() == 0 ? View.GONE : View.VISIBLE);
    tabHost.getTabWidget().getChildAt(1).setVisibility(nt.size() == 0 ? View.GONE : View.VISIBLE);
    tabHost.getTabWidget().getChildAt(2).setVisibility(scolio.size() == 0 ? View.GONE : View.VISIBLE);
    tabHost.getTabWidget().getChildAt(3).setVisibility(titles.size() == 0 ? View.GONE : View.VISIBLE);
    tabHost.getTabWidget().getChildAt(4).setVisibility(View.GONE);

    if (isBible)
    {
      if (current_scripture != -1) {
        bibleData.selectVerse(current_scripture);

        // Select current book
        if (bibleData.book >= TextBuffer.testamentStarts[1]) {
          tabHost.setCurrentTab(1); // NT
          ntList.setSelection(bibleData.book - TextBuffer.testamentStarts[1]);
        } else if (bibleData.book != -1) {
          tabHost.setCurrentTab(0); // OT
          gtList.setSelection(bibleData.book);
        }
      }
    } else {
      // Non-Bible modules open on Titles, scrolled to row current when there is at least one
      // title.
      tabHost.setCurrentTab(3); // Titles
      if ((current_scripture != -1) && (titles.size() > 0)) {
        titleList.setSelection(current_scripture);
      }
    }
  }

  /**
   * Sets the text of every TextView inside the tab indicator at index. An index at or beyond the
   * tab count, or a missing indicator view, changes nothing.
   */
  public final void setTabLabel(int index, String label)
  {
    TabWidget widget = getTabWidget();
    if ((widget != null) && (widget.getTabCount() > index))
    {
      ViewGroup v = (ViewGroup) widget.getChildAt(index);
      if (v != null) {
        for (int i = 0; i < v.getChildCount(); i++)
        {
          if ((v.getChildAt(i) instanceof TextView))
            ((TextView) v.getChildAt(i)).setText(label);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lookup);
    TabHost tabHost = getTabHost();
    tabHost.setup();
    // The order of these addTab calls fixes the indices used elsewhere: OT 0, NT 1, Other 2,
    // Titles 3, chapter/verse 4.
    tabHost.addTab(tabHost.newTabSpec("tab_1").setIndicator(getResources().getString(R.string.lookup_tab_ot)).setContent(R.id.lookupBibleGTLayout));
    tabHost.addTab(tabHost.newTabSpec("tab_2").setIndicator(getResources().getString(R.string.lookup_tab_nt)).setContent(R.id.lookupBibleNTLayout));
    tabHost.addTab(tabHost.newTabSpec("tab_3").setIndicator(getResources().getString(R.string.lookup_tab_other)).setContent(R.id.lookupBibleOtherLayout));
    tabHost.addTab(tabHost.newTabSpec("tab_4").setIndicator(getResources().getString(R.string.lookup_tab_title)).setContent(R.id.lookupBibleTitleLayout));
    // This indicator starts blank; setTabLabel gives it a name once a book is picked.
    tabHost.addTab(tabHost.newTabSpec("tab_5").setIndicator("").setContent(R.id.lookupBibleChapVerseLayout));
  }
}
