/*
 * Copies the five search inputs of the search screen (all words, phrase, any words, excluded
 * words, sequence) into the static SearchActivity.searcher. It then finishes the screen with
 * RESULT_OK and a search:doit intent. Because searcher is static, the values stay available after
 * this activity is gone.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import no.veldatro.db.mobile.SearchActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class SearchClickListener implements View.OnClickListener
{

	public final SearchActivity searchActivity;

	public SearchClickListener(SearchActivity sa)
	{
		this.searchActivity = sa;
	}

	@Override
	public void onClick(View arg0)
	{
		CharSequence andInput = ((TextView)(searchActivity.findViewById(R.id.searchInputAnd))).getText();
		// A null text stays null; String.valueOf on a null object would give the string "null"
		// instead.
		SearchActivity.searcher.text = andInput == null ? null : String.valueOf(andInput);

		CharSequence phraseInput = ((TextView)(searchActivity.findViewById(R.id.searchInputPhrase))).getText();
		SearchActivity.searcher.phrase = phraseInput == null ? null : String.valueOf(phraseInput);

		CharSequence orInput = ((TextView)(searchActivity.findViewById(R.id.searchInputOr))).getText();
		SearchActivity.searcher.anyWords = orInput == null ? null : String.valueOf(orInput);

		CharSequence notInput = ((TextView)(searchActivity.findViewById(R.id.searchInputNot))).getText();
		SearchActivity.searcher.notWords = notInput == null ? null : String.valueOf(notInput);

		CharSequence seqInput = ((TextView)(searchActivity.findViewById(R.id.searchInputSeq))).getText();
		SearchActivity.searcher.sequence = seqInput == null ? null : String.valueOf(seqInput);
		// setResult must come before finish, or the caller does not receive the result.
		Intent searchPerfIntent = new Intent("com.example.db.mobile.intent.action.SEARCH",	Uri.fromParts("search", "doit", null));
        searchActivity.setResult(Activity.RESULT_OK, searchPerfIntent);
        searchActivity.finish();
	}

}
