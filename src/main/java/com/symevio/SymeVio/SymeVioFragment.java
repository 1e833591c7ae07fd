/*
 * Base fragment for item screens, driven by one JSON node of the app's category tree. onCreate
 * finds the node from treeCategory and takes its items, and onCreateView inflates the layout the
 * node names unless a subclass has already set view. onActivityCreated runs the item's login
 * check; after a successful check, prepareContent runs, and its completion calls contentPrepared.
 * contentPrepared calls setData, which fills the list, grid or horizontal pages and hides the
 * loading view. Subclasses change the flow by setting view early, overriding prepareContent or
 * setData, and handling onItemClick.
 */
package com.symevio.SymeVio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symevio.SymeVio.Other.MessageBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base screen of an item: reads the item JSON from the category tree, checks its login, prepares
 * its content and shows its items in the item's layout.
 */
public class SymeVioFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * The node of this screen in the app JSON.
	 */
	protected JSONObject json;
	/**
	 * Left null for setLayout to inflate; a subclass that assigns it before onCreateView keeps its
	 * own view.
	 */
	protected View view;
	protected String sLayout;
	protected boolean home;
	/**
	 * The node's "categories" on the home screen, otherwise its "child" array; it may be null,
	 * which shows no items.
	 */
	protected JSONArray items;
	/**
	 * Indexes from the root down to this node, one per level; a tab page's path adds its own
	 * position.
	 */
	protected ArrayList<Integer> treeCategory;
	/**
	 * Called on the main thread once the content is ready; by default it runs setData.
	 */
	protected SymeVioApplication.OnJobCompleteListener contentPrepared;
	protected boolean isForm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments must be non-null, since every flag and the tree path come from it.
		home = getArguments().getBoolean("home", false);
		treeCategory = new ArrayList<Integer>();
		ArrayList<Integer> tree = getArguments().getIntegerArrayList("treeCategory");
		// The path is copied, so extending it for child pages never alters the arguments.
		if (tree != null) treeCategory.addAll(tree);

		// An empty path gives the whole app JSON, whose items are the top categories.
		json = SymeVioApplication.getABCategory(getActivity(), treeCategory);
		items = json.optJSONArray(home ? "categories" : "child");
		// Screens with their own view keep the item's layout name too (the gallery reads it).
		sLayout = json.optString("layout", "list");

		contentPrepared = new SymeVioApplication.OnJobCompleteListener() {
			@Override
			public void callback(SymeVioApplication.ABResult result) {
				setData();
			}
		};

		setHasOptionsMenu(true);
		// Tab pages leave the action bar to the screen that holds them.
		if (!getArguments().getBoolean("fragmentTabSlider", false)) {
			Utilities.setLayoutActionBar((AppCompatActivity) getActivity(), home, json);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating the loading stub first makes sure progress_layout_fragment exists before any
		// code hides it.
		loadingView();
		// A subclass may have set its own view already.
		if (view == null) {
			setLayout(inflater, container, json.optString("layout", null), json.optJSONObject("layoutoption"));
		}
		return view;
	}

	/**
	 * The activity's loading view, inflated from its stub the first time.
	 */
	private View loadingView() {
		View stub = getActivity().findViewById(R.id.loading);
		// After the first inflate the id no longer finds a ViewStub, so later calls only look the
		// view up.
		if (stub instanceof ViewStub) ((ViewStub) stub).inflate();
		return getActivity().findViewById(R.id.progress_layout_fragment);
	}

	protected void setLayout(LayoutInflater inflater, ViewGroup container, String layoutType, JSONObject layoutOption) {
		SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();
		// Replaces the layout name taken in onCreate; null means "list".
		sLayout = layoutType != null ? layoutType : "list";

		if (sLayout.equalsIgnoreCase("grid")) {
			view = inflater.inflate(R.layout.category_grid, container, false);
		} else if (sLayout.equalsIgnoreCase("horizontal")) {
			view = inflater.inflate(R.layout.category_horizontal, container, false);
		} else if (sLayout.equalsIgnoreCase("tabslide")) {
			app.setAppLayoutTabSlide(true);
			view = inflater.inflate(R.layout.category_tabslide, container, false);
			// Each page is the screen of a child; the pages hide the loading view themselves or
			// have their own.
			((ViewPager) view.findViewById(R.id.category_pager)).setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					// Each page gets its own path: tree [2] and page 1 give [2, 1].
					ArrayList<Integer> path = (ArrayList<Integer>) treeCategory.clone();
					path.add(position);
					Fragment fragment = Utilities.getFragment(getActivity(), items.optJSONObject(position), path);
					// The returned fragment must already carry arguments, since the flag is
					// written into them; the flag tells the page it sits in a tab slider.
					fragment.getArguments().putBoolean("fragmentTabSlider", true);
					return fragment;
				}

				@Override
				public int getCount() {
					return items == null ? 0 : items.length();
				}

				@Override
				public CharSequence getPageTitle(int position) {
					return items.optJSONObject(position).optString("title");
				}
			});
			// The pager fills itself, so the loading view goes at once instead of waiting for
			// setData.
			Utilities.showContentAnimation(getActivity(), null, loadingView());
		} else {
			// list, and tab, fixedmenu and slider, which are lists too
			view = inflater.inflate(R.layout.category_list, container, false);
			// The row before the items: item positions are shifted by one.
			((ListView) view.findViewById(android.R.id.list)).addHeaderView(new View(getActivity()), null, false);
		}

		// Banners are added only when layoutoption has a "banners" entry, and they go into the
		// layout's category_banner group.
		if (layoutOption != null && layoutOption.has("banners")) {
			Utilities.setBanners(getActivity(), view, layoutOption, (ViewGroup) view.findViewById(R.id.category_banner));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();
		// There are three steps, each moved to the main thread: the login check reports, then
		// prepareContent runs, whose listener may be called from another thread, and then
		// contentPrepared runs.
		app.checkAuthApp(getActivity(), getView(), json, new SymeVioApplication.OnABAuthListener() {
			@Override
			public void onAuthListener(final SymeVioApplication.ABResult success) {
				SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
					@Override
					public void run() {
						// Any result other than SUCCESS counts as a failed login.
						if (success.equals(SymeVioApplication.ABResult.SUCCESS)) {
							prepareContent(new SymeVioApplication.OnJobCompleteListener() {
								@Override
								public void callback(final SymeVioApplication.ABResult result) {
									SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
										@Override
										public void run() {
											contentPrepared.callback(result);
										}
									});
								}
							});
						} else {
							MessageBar mMessageBar = ((SymeVioApplication) getActivity().getApplication()).getAbMessageBar(getActivity(), true);
							mMessageBar.show("Login failed. Please check your credentials and try again", "OK", -1, new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
									// The bar's button shows the activity's auth view, so the user
									// can log in again.
									getActivity().findViewById(R.id.auth).setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
			}
		}, home);
	}

	/**
	 * A category shown again (back from a screen it opened) sets the layout flags and the title again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Only category screens that are not tab pages reset the tab and fixed menu flags and the
		// title from sLayout.
		if (this instanceof SymeVioFragmentCategory && !getArguments().getBoolean("fragmentTabSlider", false)) {
			SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();
			app.setAppLayoutTab(sLayout.equalsIgnoreCase("tab"));
			app.setAppLayoutFixedMenu(sLayout.equalsIgnoreCase("fixedmenu"));
			Utilities.setTitleActionBar(getActivity(), json, home);
		}
	}

	protected void prepareContent(SymeVioApplication.OnJobCompleteListener listener) {
		// The default has nothing to load and reports success at once, on the calling thread; a
		// subclass that loads data overrides it and calls the listener when done.
		listener.callback(SymeVioApplication.ABResult.SUCCESS);
	}

	/**
	 * Shows the items in the list or grid, or as horizontal pages, then hides the loading view.
	 */
	protected void setData() {
		// Both lookups run, and whichever exists decides the form: a list or grid, else horizontal
		// pages, else no items are bound.
		View list = view.findViewById(android.R.id.list);
		ViewGroup pages = (ViewGroup) view.findViewById(R.id.category_pages);

		// The header row of the list layout makes item 0 arrive at onItemClick as position 1,
		// while pages pass the item index itself.
		if (list instanceof AbsListView) {
			((AbsListView) list).setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return items == null ? 0 : items.length();
				}

				@Override
				public Object getItem(int position) {
					return items.optJSONObject(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return itemView(position, convertView, parent);
				}
			});
			((AbsListView) list).setOnItemClickListener(this);
		} else if (pages != null) {
			// Earlier pages are cleared, so a second call does not duplicate them.
			pages.removeAllViews();
			int count = items == null ? 0 : items.length();
			int width = getResources().getDisplayMetrics().widthPixels;
			for (int i = 0; i < count; i++) {
				final int position = i;
				View page = itemView(i, null, pages);
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(null, v, position, position);
					}
				});
				// Each page is as wide as the screen, so the scroller holds count pages side by
				// side.
				pages.addView(page, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			((ViewPagerCompatHorizontalScrollView) view.findViewById(R.id.category_scroller))
					.setPageIndicator((LinearLayout) view.findViewById(R.id.category_dots), count);
		}

		// Runs for every layout, even when no items were bound, so the loading view does not stay.
		Utilities.showContentAnimation(getActivity(), view, getActivity().findViewById(R.id.progress_layout_fragment));
	}

	/**
	 * The view of an item: its title and, when it has one, its thumb.
	 */
	protected View itemView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; pages always pass null and get a fresh row.
		View row = convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.category_item, parent, false);
		JSONObject item = items.optJSONObject(position);

		TextView title = (TextView) row.findViewById(R.id.category_title);
		title.setText(item.optString("title"));
		Utilities.setFont(getActivity(), title, null, "title");

		setThumb((NetworkImageView) row.findViewById(R.id.category_thumb), item.optString("thumb"));
		return row;
	}

	/**
	 * The thumb shows only when the item has one.
	 */
	protected void setThumb(NetworkImageView thumb, String url) {
		// Visibility is set both ways, so a recycled row that had a thumb hides it for an item
		// without one.
		thumb.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
		if (!TextUtils.isEmpty(url)) Utilities.setImageView(getActivity(), thumb, url);
	}

	/**
	 * Empty here; screens that open items override it, allowing for the list header offset.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
	}

	public void itemClick(int position) {
	}

	/**
	 * The screen shows its own content: the activity's loading view goes.
	 */
	public void setContentViewEmpty() {
		// For screens that fill their own content instead of calling setData.
		Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
	}

	public boolean isSlider() {
		// True when the "slider" argument is set or when the layout name is "slider", in any case.
		return getArguments().getBoolean("slider", false) || "slider".equalsIgnoreCase(sLayout);
	}

	public Fragment getFragment() {
		return this;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only the home screen adds the menu, and only if no info item exists yet, so the home
		// menu is not inflated twice into one menu.
		if (home && menu.findItem(R.id.info) == null) {
			inflater.inflate(R.menu.homemenu, menu);
			Utilities.setIconMenu(getActivity(), "credits", menu.findItem(R.id.info));
			if (SymeVioApplication.isDemoApp()) {
				Utilities.setIconMenu(getActivity(), "update", menu.findItem(R.id.reload));
			} else {
				// Outside the demo app the reload item is hidden and disabled, so it cannot be
				// triggered from the menu.
				menu.findItem(R.id.reload).setVisible(false).setEnabled(false);
			}
		}
	}
}
