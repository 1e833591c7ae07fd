/*
 * Shows a gallery's images one per page in a ViewPager and opens at the image given by the "index"
 * argument. onCreate takes the items from the application's stored feed named in the "feed"
 * argument. setData installs an adapter that builds a fit-centred network image for each page when
 * the pager asks for it and removes it when the pager lets it go.
 */
package com.symevio.SymeVio;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;

/**
 * The images of a gallery feed as full-screen pages, starting at the tapped one.
 */
public class SymeVioFragmentGallerySlider extends SymeVioFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The gallery hands its feed over under the key "feed".
		SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();
		// When the feed has no "items" array, items stays null, and getCount treats that as zero
		// pages.
		items = app.getFeed(getActivity(), getArguments().getString("feed")).optJSONArray("items");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gallery_slider, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void setData() {
		ViewPager pager = (ViewPager) view.findViewById(R.id.gallery_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return items == null ? 0 : items.length();
			}

			@Override
			public boolean isViewFromObject(View page, Object object) {
				// Each page object is the image view itself, so identity is enough to match a view
				// to its page.
				return page == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				JSONObject item = items.optJSONObject(position);
				// The same source order as the gallery grid: the thumbnail first, the full
				// "content" image when the thumbnail is empty.
				String url = item.optString("thumb");
				if (TextUtils.isEmpty(url)) url = item.optString("content");
				NetworkImageView image = new NetworkImageView(getActivity());
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Utilities.setImageView(getActivity(), image, url);
				// The adapter must add the page to the container itself; the pager keeps only the
				// returned object and passes it back to destroyItem.
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Opens at the image the gallery tapped.
		pager.setCurrentItem(getArguments().getInt("index"));
		setContentViewEmpty();
	}

	@Override
	public boolean isSlider() {
		return true;
	}
}
