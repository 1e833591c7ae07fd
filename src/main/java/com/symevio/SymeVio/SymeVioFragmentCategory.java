/*
 * Shows one level of the app's category tree and opens the screen for a tapped item or for a
 * keyword search. onCreate sets a callback that fills the list once content is ready, except in
 * the tabslide layout, and onCreateView picks a layout before the parent builds the view. A tap
 * becomes an item index, which is appended to a copy of treeCategory to form that item's path. The
 * item then opens either as a fragment added in place, in tab layout, or as a new
 * SymeVioFragmentActivity. Search swaps the results into this fragment's json and opens them in a
 * search screen.
 */
package com.symevio.SymeVio;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.symevio.SymeVio.Other.QuickReturnListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymeVioFragmentCategory extends SymeVioFragment {

	private String lastQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lastQuery = "";

		contentPrepared = new SymeVioApplication.OnJobCompleteListener() {
			@Override
			public void callback(SymeVioApplication.ABResult success) {
				if(success.equals(SymeVioApplication.ABResult.SUCCESS)){
					if(!sLayout.equalsIgnoreCase("tabslide")){
						setData();
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		JSONObject layoutOption = json.optJSONObject("layoutoption");

		String layoutType;
		boolean isTablet = Utilities.isTablet(getActivity());
		
		// Tablets take their layout from Utilities.getTabletLayout for the home setting and ignore
		// the JSON's layout key; phones use that key, or null when it is absent.
		if(isTablet){
			layoutType = Utilities.getTabletLayout(getActivity(), home); 
		} else {
			layoutType = json.optString("layout", null);
		}

		setLayout(inflater, container, layoutType, layoutOption);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Search is offered only on feed-of-feed screens. The check for an existing item keeps the
		// menu from being inflated twice when this method runs again.
		if(getArguments().getBoolean("isFeedOfFeed")){
			if (menu.findItem(R.id.search) == null){
				inflater.inflate(R.menu.catmenu, menu);
				Utilities.setIconMenu(getActivity(), "search", menu.findItem(R.id.search));	
			}
		}
	}

	private void searchFeed(final String query) {

		// A null or empty query does nothing.
		if(!TextUtils.isEmpty(query)) {

			(new Thread(new Runnable() {
				@Override
				public void run() {

					// The search runs on a new thread; the progress view is shown before the
					// request and hidden again in every outcome below.
					Utilities.showContentAnimation(getActivity(), getActivity().findViewById(R.id.progress_layout_fragment), null);

					JSONManager.searchFeed(getActivity(), json, query, new SymeVioApplication.OnAsyncJSONDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(JSONObject feeds) {

							// When the result is null or has no items, nothing opens and the
							// progress view goes.
							if(feeds != null && feeds.has("items")){

								JSONArray itemsFiltered = feeds.optJSONArray("items");

								try {
									// The results overwrite items and infos in this fragment's own
									// json, which is then serialized whole into the new activity's
									// extras.
									json.put("items", itemsFiltered);
									json.put("infos", feeds.optJSONObject("infos"));

									Intent intent = new Intent(getActivity(), SymeVioFragmentActivity.class);
									intent.putExtra("isSecondaryActivity", true);
									intent.putExtra("fragmentClass", SymeVioFragmentSearchFeed.class.getCanonicalName()); 
									intent.putExtra("treeCategory", getArguments().getIntegerArrayList("treeCategory"));
									intent.putExtra("json", json.toString());

									Utilities.startActivity(getActivity(), intent, false, false, R.anim.push_right_in, R.anim.push_right_out, 52);

								} catch (JSONException e) {
									e.printStackTrace();
								} finally {
									Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
								}
							} else {
								Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
							}
						}
					});
				}
			})).start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		super.onItemClick(adapter, v, position, id);
		// For a QuickReturnListView, click position 1 maps to item 0; for any other list the
		// position is used as given.
		if(view.findViewById(android.R.id.list) instanceof QuickReturnListView){
			itemClick(position-1);
		}else{
			itemClick(position);
		}

	}

	@Override
	public void itemClick(int position) {
		super.itemClick(position);

		final SymeVioApplication app = (SymeVioApplication)getActivity().getApplication();
		// Cloning leaves treeCategory unchanged; for example, with treeCategory [2, 0] and
		// position 3, the tapped item's path is [2, 0, 3].
		final ArrayList<Integer> path = (ArrayList<Integer>) treeCategory.clone();
		path.add(position);

		try {
			JSONObject item = items.getJSONObject(position);
			final Fragment fragment = Utilities.getFragment(getActivity(), item, path);
			// In tab layout, an item not marked tabletContent opens in place: the new fragment is
			// added to content_frame on the back stack and this one is detached, so back restores
			// it. Otherwise a secondary SymeVioFragmentActivity is started with the fragment's
			// class name and arguments.
			if(app.isAppLayoutTab() && !fragment.getArguments().getBoolean("tabletContent")) {

				if(fragment != null) {
					SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
						@Override
						public void run() {

							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							if(!app.isAppLayoutTab()) {
								ft.setCustomAnimations(R.anim.push_left_in,
										R.anim.push_left_out,
										R.anim.push_right_in,
										R.anim.push_right_out);
							}
							ft.add(R.id.content_frame, fragment);
							ft.addToBackStack(null);
							ft.detach(getFragment());
							ft.commit();
						}
					});
				}
			}else{
				Intent intent = new Intent(getActivity(), SymeVioFragmentActivity.class);
				intent.putExtra("isSecondaryActivity", true);
				intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
				intent.putExtra("treeCategory", treeCategory);
				intent.putExtras(fragment.getArguments());
				Utilities.startActivity(getActivity(), intent, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.search:
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_search);
			dialog.setTitle("Search");

			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

			// OK searches with the typed text and then closes the dialog.
			dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String toSearch = ((EditText)dialog.findViewById(R.id.to_search)).getText().toString();
					searchFeed(toSearch);
					dialog.dismiss();
				}
			});

			dialog.show();
			return true;
		default:
			break;
		}
		// Any other menu item goes to the parent.
		return super.onOptionsItemSelected(item);
	}

}
