/*
 * Stores recent search queries for the search suggestions list, set up in the constructor with
 * AUTHORITY and DATABASE_MODE_QUERIES.
 */
package com.gardedex.android.diary.dal;

import android.content.SearchRecentSuggestionsProvider;

public class DiarySearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
	
	public final static String AUTHORITY = "com.gardedex.android.saga.DiarySearchSuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public DiarySearchSuggestionsProvider () {
		setupSuggestions(AUTHORITY, MODE);
	}
	
}
