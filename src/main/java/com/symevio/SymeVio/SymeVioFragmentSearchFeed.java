package com.symevio.SymeVio;

import android.os.Bundle;

/**
 * The results of a feed search: the "json" argument holds the category with the found "items"
 * and their "infos", shown as a given feed is instead of fetching it.
 */
public class SymeVioFragmentSearchFeed extends SymeVioFragmentFeed {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must run before super.onCreate, so the search results are already in the "feed"
		// argument and prepareContent shows them without a download.
		getArguments().putString("feed", getArguments().getString("json"));
		super.onCreate(savedInstanceState);
	}
}
