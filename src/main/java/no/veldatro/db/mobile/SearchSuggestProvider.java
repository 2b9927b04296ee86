/*
 * Recent-search suggestion provider; the authority passed here must match the one declared for the
 * provider.
 */
package no.veldatro.db.mobile;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestProvider extends SearchRecentSuggestionsProvider {
  public SearchSuggestProvider() {
    setupSuggestions("no.veldatro.db.mobile.SearchSuggestProvider", DATABASE_MODE_QUERIES);
  }
}
