/*
 * Recent-search storage provider registered under AUTHORITY in queries mode; the history adapter
 * builds its read and delete URIs from the same authority string.
 */
package com.zendavel.qmusic.downloadfoldermanager.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {
    private static final String LOG_TAG = "SearchHistoryProvider";

    public static final String AUTHORITY = "com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider";
    public static final int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

    public SearchHistoryProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
