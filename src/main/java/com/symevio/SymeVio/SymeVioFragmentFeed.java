/*
 * Shows the items of a feed in one of three layouts picked by feedType: an image grid for
 * "gallery", the audio layout for "audio", or the plain feed list for anything else.
 * prepareContent fills the shared feed and items fields through setFeed. It parses them from a
 * "feed" argument when one is given and otherwise downloads them with JSONManager.getFeed, then
 * reports SUCCESS on both paths. setData adds pull-to-refresh, which runs prepareContent and
 * setData again. A tap wraps the chosen item, the feed's infos and the category option into a new
 * feed and opens it in a web view screen in a secondary activity.
 */
package com.symevio.SymeVio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Feed screen: the items of the item's feed, got through the server's feed converter (or given
 * by a filter form), each opening its page in the web view screen.
 */
public class SymeVioFragmentFeed extends SymeVioFragment {

	/**
	 * Matched case-insensitively in onCreateView and itemView: "gallery" and "audio" get their own
	 * layouts, and any other value, this default included, gets the plain feed list. In itemClick
	 * a "feedtype" in the category option takes precedence over it.
	 */
	protected String feedType = "news";
	protected int dummyFrameId = R.id.dummy_frame;

	// The converter's whole answer: the web view reads its "infos".
	private JSONObject feed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout goes into the inherited view field before delegating, and the method returns
		// whatever super.onCreateView returns.
		if (feedType.equalsIgnoreCase("gallery")) {
			view = inflater.inflate(R.layout.gallery, container, false);
		} else if (feedType.equalsIgnoreCase("audio")) {
			view = inflater.inflate(R.layout.audio, container, false);
		} else {
			view = inflater.inflate(R.layout.feed, container, false);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void prepareContent(final SymeVioApplication.OnJobCompleteListener listener) {
		// A ready feed string skips the download. Unparsable JSON becomes an empty feed rather
		// than an error, so the listener still gets SUCCESS and the screen shows no rows.
		String sFeed = getArguments().getString("feed");
		if (sFeed != null) {
			try {
				setFeed(new JSONObject(sFeed));
			} catch (JSONException e) {
				e.printStackTrace();
				setFeed(null);
			}
			listener.callback(SymeVioApplication.ABResult.SUCCESS);
		} else {
			// The download result may be null; setFeed turns that into an empty feed, so a failed
			// download shows an empty list instead of failing.
			JSONManager.getFeed(getActivity(), json, null, new SymeVioApplication.OnAsyncJSONDownloadCompleteListener() {
				@Override
				public void onAsyncDownloadComplete(JSONObject result) {
					setFeed(result);
					listener.callback(SymeVioApplication.ABResult.SUCCESS);
				}
			});
		}
	}

	/**
	 * Keeps both fields non-null: a null answer becomes an empty object, and a missing or
	 * non-array "items" becomes an empty array. Later code such as itemView and itemClick can then
	 * read feed and items without checks.
	 */
	private void setFeed(JSONObject answer) {
		feed = answer != null ? answer : new JSONObject();
		items = feed.optJSONArray("items");
		if (items == null) items = new JSONArray();
	}

	@Override
	protected void setData() {
		super.setData();

		View list = view.findViewById(android.R.id.list);
		if (list != null) {
			// The cast requires the host to be a SymeVioFragmentActivity. The attacher is
			// requested with this category's json.
			final PullToRefreshAttacher attacher = ((SymeVioFragmentActivity) getActivity()).getPullToRefreshAttacher(json);
			attacher.addRefreshableView(list, new PullToRefreshAttacher.OnRefreshListener() {
				@Override
				public void onRefreshStarted(View v) {
					// A pull reloads through the same path as the first load. The callback may
					// arrive on a download thread, so setData and setRefreshComplete are posted to
					// the main thread, and the indicator stops only after the list is rebuilt.
					prepareContent(new SymeVioApplication.OnJobCompleteListener() {
						@Override
						public void callback(SymeVioApplication.ABResult result) {
							SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
								@Override
								public void run() {
									setData();
									attacher.setRefreshComplete();
								}
							});
						}
					});
				}
			});
		}
	}

	@Override
	protected View itemView(int position, View convertView, ViewGroup parent) {
		JSONObject item = items.optJSONObject(position);

		if (feedType.equalsIgnoreCase("gallery")) {
			// A recycled cell is reused as an image view. Each cell fills the width and is 100 dp
			// high, which is 200 px at density 2.0. The image comes from "thumb", or from
			// "content" when "thumb" is empty.
			NetworkImageView image = convertView != null ? (NetworkImageView) convertView : new NetworkImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utilities.getPixelsFromDips(getActivity(), 100)));
			String url = item.optString("thumb");
			if (TextUtils.isEmpty(url)) url = item.optString("content");
			Utilities.setImageView(getActivity(), image, url);
			return image;
		}

		// Text rows show the title and the description. The description's HTML is reduced to
		// trimmed plain text, so tags and entities never show.
		View row = convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.feed_item, parent, false);
		((TextView) row.findViewById(R.id.feed_title)).setText(item.optString("title"));
		((TextView) row.findViewById(R.id.feed_description)).setText(Html.fromHtml(item.optString("description")).toString().trim());
		setThumb((NetworkImageView) row.findViewById(R.id.feed_thumb), item.optString("thumb"));
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		itemClick(position);
	}

	/**
	 * Opens the item in the web view screen of a secondary activity.
	 */
	@Override
	public void itemClick(int position) {
		try {
			// Example: tapping position 3 builds {"items": items[3], "infos": feed.infos,
			// "option": option}. The web view screen receives position 3 and option.feedtype, or
			// this fragment's feedType when the option has none.
			JSONObject option = json.optJSONObject("option");
			if (option == null) option = new JSONObject();

			JSONObject itemFeed = new JSONObject();
			itemFeed.put("items", items.getJSONObject(position));
			itemFeed.put("infos", feed.optJSONObject("infos"));
			itemFeed.put("option", option);

			Fragment fragment = SymeVioFragmentWebView.newInstance(getActivity(), position,
					option.optString("feedtype", feedType), itemFeed.toString());

			// The fragment instance only supplies its arguments. They are copied into the intent
			// so that the secondary activity can build the web view from the fragmentClass name
			// with the same arguments.
			Intent intent = new Intent(getActivity(), SymeVioFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", SymeVioFragmentWebView.class.getCanonicalName());
			intent.putExtra("treeCategory", treeCategory);
			intent.putExtras(fragment.getArguments());
			Utilities.startActivity(getActivity(), intent, false, false);
		} catch (JSONException e) {
			// On a JSON error nothing is started and the list stays as it was.
			e.printStackTrace();
		}
	}
}
