/*
 * Lists saved bookmarks and returns the tapped one to the calling activity. onCreate loads the
 * list once from AppSettings.bookmarkStore and shows a placeholder view when it is empty.
 * onItemClick takes the bookmark's name as a module ID and, if it is usable, finishes with a
 * LOOKUP_DO result.
 */
package no.veldatro.db.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.BookmarkAdapter;
import app.bible.settings.AppSettings;
import app.bible.settings.Bookmark;

import app.scan.AppContext;

import java.util.List;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class BookmarksActivity extends Activity
implements AdapterView.OnItemClickListener
{
  public static Logger logger = Logger.getLogger(BookmarksActivity.class.getName());
  
  public ListView bookmarksList;
  public List bookmarks;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTitle(R.string.bookmarks_title);
    setContentView(R.layout.bookmarks);
    
    bookmarksList = (ListView) findViewById(R.id.bookmarksListview);
    bookmarksList.setOnItemClickListener(this);
    bookmarksList.setEmptyView(findViewById(R.id.bookmarksListviewEmpty));
    bookmarks = AppSettings.bookmarkStore.getBookmarks();
    bookmarksList.setAdapter(new BookmarkAdapter(getBaseContext(), bookmarks, this));
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // position indexes bookmarks directly, because the adapter was built on this same list.
    String moduleID = ((Bookmark) bookmarks.get(position)).name;
    // Make sure the module still exists
    if (!"BIBLE".equals(moduleID) && AppContext.findModule(moduleID, true, true) == null)
    {
      logger.warning("Could not find module id " + moduleID);
      return;
    }
    
    // Uri.fromParts puts the module ID in the URI fragment, with "foo" as the scheme-specific
    // part.
    Uri uri = Uri.fromParts("bookmarks", "foo", moduleID);
    setResult(RESULT_OK, new Intent("no.exampledev.db.mobile.intent.action.LOOKUP_DO", uri));
    finish();
  }
}
