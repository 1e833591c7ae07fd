/*
 * A feed fragment run in "gallery" mode whose item clicks open a gallery slider at the clicked
 * index. The slider's feed is registered from a copy of this feed's JSON plus its current items.
 * In tab or slider layouts the slider is shown by a fragment transaction in this activity,
 * otherwise in a new full-screen secondary activity.
 */
package com.symevio.SymeVio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class SymeVioFragmentGallery extends SymeVioFragmentFeed {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Set before super.onCreateView runs.
		feedType = "gallery";
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Opens the gallery slider at the clicked item, either in the current activity or in a new one
	 */
	@Override
	public void itemClick(int index) {

		try {
			SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();

			Fragment fragment = Fragment.instantiate(getActivity(), SymeVioFragmentGallerySlider.class.getName());
			Bundle args = new Bundle();
			args.putInt("index", index);
			args.putBoolean("restartActivity", false);
            // A copy via toString, so putting "items" leaves json unchanged; setNextFeed turns it
            // into the string passed as "feed".
            JSONObject jsonFilter = new JSONObject(json.toString());
            jsonFilter.put("items", items);
            String feed = app.setNextFeed(getActivity(), jsonFilter);
            args.putString("feed", feed);
			fragment.setArguments(args);

			// Tab layouts and slider layouts stay in this activity; all others start a new
			// activity.
			if (app.isAppLayoutTab() || sLayout.equalsIgnoreCase("slider")) {
			if (fragment != null) {
				SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
					public void run() {
		// Create the transaction
	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Tab or non-slider layouts add over content_frame with a back-stack entry. A slider
		// without tabs replaces dummyFrameId with no back-stack entry.
		if (app.isAppLayoutTab() || !sLayout.equalsIgnoreCase("slider")) {
		ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		ft.add(R.id.content_frame, fragment, null);
	ft.addToBackStack(null);
		}
		else {
		ft.setCustomAnimations(R.anim.push_in, R.anim.push_out, R.anim.push_in, R.anim.push_out);
		ft.replace(dummyFrameId, fragment, null);
		}
		if (sLayout.equalsIgnoreCase("slider")) {
	    args.putAll(getArguments());
			}

		ft.commit();
	} } ); } } else { // It will create a new activity
    // The new activity rebuilds the slider from the fragment class name and its arguments passed
    // as extras.
    Intent intent = new Intent(getActivity(), SymeVioFragmentActivity.class);
    intent.putExtra("isSecondaryActivity", true);
    intent.putExtra("treeCategory", treeCategory);
    intent.putExtra("fullscreen", true);
    intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
    intent.putExtras(fragment.getArguments());
    if (json.optString("layout").equalsIgnoreCase("slider")) {
    Utilities.startActivity(getActivity(), intent, true, false);
    }
    else {
    Utilities.startActivity(getActivity(), intent, false, false);
    }
		}
		}
		catch (Exception e) { e.printStackTrace(); }
	}



}
