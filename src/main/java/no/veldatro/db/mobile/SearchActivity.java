/*
 * Search dialog screen: onCreate attaches the search button's click listener and onStart moves
 * focus to the dialog root. The static searcher is shared by every instance of this class.
 */
package no.veldatro.db.mobile;

import android.app.Activity;
import android.os.Bundle;

import app.dict.format.QueryText;
import app.ui.SearchClickListener;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class SearchActivity extends Activity {
  public static QueryText searcher = new QueryText();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search);
    setTitle(R.string.search_title);

    findViewById(R.id.searchButton).setOnClickListener(new SearchClickListener(this));
  }

  @Override
  public void onStart() {
    super.onStart();
    findViewById(R.id.dialog_search_root).requestFocus();
  }
}
