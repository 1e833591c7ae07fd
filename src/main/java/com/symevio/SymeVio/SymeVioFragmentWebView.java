/*
 * A support-library Fragment that shows either one feed item (a video, a news article or a web
 * link) or a configured page in a WebView, using a JSONObject built in onCreate from its
 * arguments. onCreateView inflates a video or web layout with its loading indicator, but content
 * is loaded only after the application's auth check in onActivityCreated succeeds and calls
 * prepareContent. prepareContent picks the source from the feed type and the "option" object: a
 * video path, inline HTML with prepended CSS, a remote URL, downloaded page text, or Base64 HTML.
 * As SymeVioWebClient.Callback it receives progress, loading-done and action-bar icon calls from
 * the web client. Pause, resume and pager visibility changes are passed on to the WebView and the
 * MediaPlayer.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.symevio.SymeVio.Other.MessageBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SymeVioFragmentWebView extends Fragment implements SymeVioWebClient.Callback {

	private static final String TAG = "SymeVioFragmentWebView";
	
	private WebView mWebView;
	/**
	 * Parsed configuration shared by every method; stays null if the JSON string fails to parse in
	 * onCreate, and later steps read it without a check.
	 */
	private JSONObject json;
	private View view;
	private int index;
	private String feedType;
	private VideoView mVideoView;
	private boolean home;
	/**
	 * Chooses between configured-page mode and feed-item mode at every step; newInstance never
	 * writes a "webview" argument, so fragments built there always take the feed-item path.
	 */
	private boolean webview;
	private ViewStub loading;
	/**
	 * Captured in the VideoView's prepared callback; until then setUserVisibleHint has no player
	 * to start or pause.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Last value passed to setUserVisibleHint; the prepared callback checks it so a video prepared
	 * on an off-screen pager page does not start until the page is shown.
	 */
	private boolean isFragmentVisible;
	/**
	 * HTML style block prepended to inline content; in the option branch it changes only when the
	 * option has a "css" key.
	 */
	private String css;
	/**
	 * Set only for feed web pages; cancelLoadingView otherwise looks up R.id.progress_layout again
	 * on each call.
	 */
	private View progressLayout;

	private ProgressBar progressBar;

	public static SymeVioFragmentWebView newInstance(Activity activity, int index, String feedtype, String itemFeed) {

		SymeVioFragmentWebView fragment = new SymeVioFragmentWebView();

		// The item JSON travels as a String because setLayout and prepareContent need it after
		// recreation, and onCreate casts it back from getSerializable.
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("feedtype", feedtype);
		args.putSerializable("itemFeed", itemFeed);

		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both flags default to false when the caller did not supply them.
        home = getArguments().getBoolean("home", false);

        webview = getArguments().getBoolean("webview", false);

        if (webview) {

        	// A ready JSON string takes priority; without one the page is resolved from the
        	// "treeCategory" index path through SymeVioApplication.getABCategory.
        	String sJson = getArguments().getString("json");

        	if (sJson != null) {
        		try {
			        json = new JSONObject(sJson);
		        } catch (JSONException e) {
			        e.printStackTrace();
		        }
        	} else {
		        ArrayList<Integer> treeCategory = this.getArguments().getIntegerArrayList("treeCategory");
		        json = SymeVioApplication.getABCategory(getActivity(), treeCategory);
        	}

        } else {
	        // Without arguments the defaults are index 1 and feed type "web", which routes
	        // prepareContent to the URL branch.
	        index = getArguments() != null ? this.getArguments().getInt("index"): 1;

	        feedType =  getArguments() != null ? this.getArguments().getString("feedtype") : "web";

	        String sItemFeed = (String) this.getArguments().getSerializable("itemFeed");

	        try {

		        json = new JSONObject(sItemFeed);

	        } catch (JSONException e) {

		        e.printStackTrace();
	        }
        }

	    // Pages hosted inside a tab slider leave the action bar to their host, so the layout is
	    // applied only for standalone pages.
	    if (webview) {
		    if (!getArguments().getBoolean("fragmentTabSlider", false)) {
			    Utilities.setLayoutActionBar((AppCompatActivity)getActivity(), home, json);
		    }
	    }

    }

	    @Override
	    public void setBackIconTitleActionBar() {
		    Utilities.setIconTitleActionBar(getActivity(), false, null);
	    }

	    @Override
	    public void setOriginalIconTitleActionBar() {
			Utilities.setIconTitleActionBar(getActivity(), home, json);
        }

    protected void updateActionBarTitle() {
        // Same tab-slider rule as onCreate: embedded pages never set the action bar title.
        if (!getArguments().getBoolean("fragmentTabSlider", false)) {
            Utilities.setTitleActionBar(getActivity(), json, home);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    prepareLayout(inflater, container);
	    // Only layouts that contain R.id.progressBar get a progress bar, so setValue needs this
	    // layout; the 0–100 range means setValue takes percentages.
	    if (view.findViewById(R.id.progressBar)!=null) {
		    progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		    progressBar.setProgress(0);
		    progressBar.setMax(100);
		    progressBar.setVisibility(View.VISIBLE);

		    Utilities.setProgressHeaderColor(getActivity(), view, R.id.progressBar, json);
		    Utilities.setProgressHeaderColor(getActivity(), view, android.R.id.progress, json);
			Utilities.setAdv(getActivity(), view);
	    }
        if (webview) {
            // Banners are placed only on phones and only when the page JSON carries a
            // "layoutoption" object.
            if (!Utilities.isTablet(getActivity())) {
                RelativeLayout bannerLayout = (RelativeLayout)view.findViewById(R.id.banner);
                JSONObject layoutoption = json.optJSONObject("layoutoption");

                if (bannerLayout != null && layoutoption != null) {
                    Utilities.setBanners(getActivity(), view, layoutoption, null);
                }
            }
        }

	    return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

	    SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();

	    // Loading is deferred until the auth listener answers; the Runnable is handed to
	    // prepareRunnableMainThread because view work must run on the UI thread.
	    app.checkAuthApp(getActivity(), getView(), json, new SymeVioApplication.OnABAuthListener() {

		    @Override
		    public void onAuthListener(final SymeVioApplication.ABResult success) {

			    SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
				    @Override
				    public void run() {

					    if (success.equals(SymeVioApplication.ABResult.SUCCESS)) {

						    try {

							    // Any failure while building content is logged, and
							    // Utilities.clearHistory(getActivity(), false) is called instead
							    // of leaving the fragment half loaded.
							    prepareContent(savedInstanceState);

						    } catch (Exception e) {

							    e.printStackTrace();

							    Utilities.clearHistory(getActivity(), false);

						    }

					    } else {

						    MessageBar mMessageBar = ((SymeVioApplication) getActivity().getApplication()).getAbMessageBar(getActivity(), true);
						    // On failure the message bar's OK action reveals the activity's
						    // R.id.auth view so the user can enter credentials again.
						    mMessageBar.show("Login failed. Please check your credentials and try again", "OK", -1, new MessageBar.OnMessageClickListener() {
						        @Override
						        public void onMessageClick() {

							        getActivity().findViewById(R.id.auth).setVisibility(View.VISIBLE);
						        }
						    });
					    }
				    }
			    });
		    }
	    }, false);



    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
    public void onResume() {
		super.onResume();

		// The options menu is enabled only for standalone configured pages; feed items and
		// tab-slider pages get the icon and title without page JSON.
		if (webview) {

			if (!getArguments().getBoolean("fragmentTabSlider", false)) {
				setHasOptionsMenu(true);

				Utilities.setIconTitleActionBar(getActivity(), home, json);
			} else {

				Utilities.setIconTitleActionBar(getActivity(), home, null);
			}

		} else {
			Utilities.setIconTitleActionBar(getActivity(), home, null);
		}
		// Pairs with onPause so a WebView paused when the fragment left the foreground resumes
		// with it.
		if (mWebView != null) {
			mWebView.onResume();
		}

    }

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		isFragmentVisible = isVisibleToUser;

		// The player exists only after the video is prepared; earlier calls just record visibility
		// for onPrepared.
		if (mediaPlayer != null) {

			if (isFragmentVisible) {
				loading.setVisibility(View.INVISIBLE);
				// Playback starts automatically only from position 0; a video paused mid-way stays
				// paused when its page becomes visible again.
				if (mediaPlayer.getCurrentPosition() == 0) {
					mediaPlayer.start();
				}
			} else {
				mediaPlayer.pause();
			}
		}

		if (mWebView != null) {
			// When hidden, any video container opened from the page is emptied and the web content
			// shown again, so no embedded player keeps running off screen.
			if (!isVisibleToUser) {
				if (view.findViewById(R.id.video) != null) {
					view.findViewById(R.id.webcontent).setVisibility(View.VISIBLE);
					view.findViewById(R.id.video).setVisibility(View.GONE);
					((ViewGroup)view.findViewById(R.id.video)).removeAllViews();
				}


				mWebView.onPause();
			} else {

				mWebView.onResume();


			}

		}
	}

	protected void prepareLayout(LayoutInflater inflater, ViewGroup container) {

        setLayout(inflater, container);
    }

	protected void setLayout(LayoutInflater inflater, ViewGroup container) {
		if (webview) {

			view = inflater.inflate(R.layout.webview, container, false);
			setLoadingView();
			JSONObject option = json.optJSONObject("option");
			// With "transparent_background" the WebView is cleared to fully transparent (ARGB 0)
			// and the container background is prepared instead; otherwise the whole view is opaque
			// white.
			if (option != null && option.optBoolean("transparent_background", false)) {
			    view.findViewById(R.id.content).setBackgroundColor(0x00000000);
				Utilities.prepareContainerBackground(getActivity(), view, R.id.webcontent, null,  null, false);
	        }
			else {
			    view.setBackgroundColor(0xffffffff);
		    }

		} else {

			// Video items use a separate layout whose loading ViewStub is inflated at once; the
			// stub reference is kept so playback can hide it later.
			if (feedType.equalsIgnoreCase("video")) {
				view = inflater.inflate(R.layout.videoview, container, false);
				loading = (ViewStub)view.findViewById(R.id.loading);
				loading.inflate();
			} else {
				view = inflater.inflate(R.layout.webview, container, false);
				setLoadingView();

				progressLayout = view.findViewById(R.id.progress_layout);
			}
		}
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	    super.onCreateOptionsMenu(menu, inflater);
	    try {

		    // Cleared first so items from earlier fragments do not pile up; the homemenu is added
		    // only for home pages.
		    menu.clear();

		    if (home) {

			    if (menu.findItem(R.id.info) == null) {
				    inflater.inflate(R.menu.homemenu, menu);
				    Utilities.setIconMenu(getActivity(), "credits", menu.findItem(R.id.info));

                    // The reload item is shown only in the demo app and is hidden and disabled
                    // otherwise.
                    if (SymeVioApplication.isDemoApp()) {
                        Utilities.setIconMenu(getActivity(), "update", menu.findItem(R.id.reload));
                    } else {
                        menu.findItem(R.id.reload).setVisible(false).setEnabled(false);
                    }

			    }
		    }
	    } catch (NullPointerException e){

		    e.printStackTrace();
	    }
    }

	private void setLoadingView() {
		ViewGroup root = (ViewGroup)view.findViewById(R.id.webcontent);
		// Inflated with attachToRoot false and added by hand, so the progress layout becomes the
		// last child of R.id.webcontent above the web content.
		LinearLayout child = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_content,(ViewGroup)view.findViewById(R.id.webcontent), false);
		root.addView(child);
		Utilities.setLayoutLoading(getActivity(), view, R.id.progress_layout, android.R.id.progress, json);
	}

	private void prepareContent(Bundle savedInstanceState) {

		SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();

		// Video mode: the MediaController attaches to the VideoView, and playback waits for
		// onPrepared.
		if (feedType != null && feedType.equalsIgnoreCase("video")) {

			JSONObject item = json.optJSONObject("items");

			mVideoView = (VideoView) view.findViewById(R.id.fullvideoview);
			MediaController mediaController = new MediaController(getActivity());
			mediaController.setMediaPlayer(mVideoView);
			mediaController.setAnchorView(mVideoView);
			mVideoView.setMediaController(mediaController);

			// The playable path comes from the item's "content" via Utilities.getVideoUrl; an
			// empty result shows the "video not found." message and hides the spinner.
			String sUrl = Utilities.getVideoUrl(item.optString("content"));

			if (!TextUtils.isEmpty(sUrl)) {

				mVideoView.setVideoPath(sUrl);
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer = mp;
						// If the page is already visible, the spinner is hidden and playback
						// starts; otherwise setUserVisibleHint starts it later using the stored
						// player.
						if (isFragmentVisible) {
							loading.setVisibility(View.INVISIBLE);
							mp.start();
						}
					}
				});

		} else {
			TextView tv = (TextView) view.findViewById(R.id.message);
			tv.setText("video not found.");
			ProgressBar pb = (ProgressBar) view.findViewById(android.R.id.progress);
			pb.setVisibility(View.INVISIBLE);
		}

		mVideoView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
					}

					return false;
				}
			});

			// When the video finishes, the whole hosting activity is finished, not just this
			// fragment.
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					getActivity().finish();
				}
			});
		} else {

			JSONObject option =  json.optJSONObject("option");

			JSONObject item;

			// Configured pages have no "items" object, so item stays null and only the
			// option-driven branches below can use it.
			if (webview) {

				item = null;

			} else {

				item = json.optJSONObject("items");

			}

			mWebView = (WebView) view.findViewById(R.id.content);
			ABJavascriptInterface abJSInterface = new ABJavascriptInterface(getActivity(), getView());
            // The page's scripts can reach ABJavascriptInterface under the name "abInterface".
            mWebView.addJavascriptInterface(abJSInterface, "abInterface");

		    Utilities.setWebViewOptions(getActivity(), getActivity(), mWebView, this, this, option);

			mWebView.setOnKeyListener(new View.OnKeyListener() {

				// The flag is read once when the listener is built; with it off, Back is never
				// consumed and goes to the activity.
				final boolean backbtn_for_webview = option != null && option.optBoolean("backbtn_for_webview", false);

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					boolean result = false;

					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:

								if (mWebView.canGoBack() && backbtn_for_webview) {
									mWebView.goBack();

									result = true;

								}
								break;
						}
					}
					return result;
				}
			});

			// News items take their header and CSS from the feed's "infos"; if "infos" is missing
			// the exception leaves css empty.
			if (feedType != null && feedType.equalsIgnoreCase("news")) {

				// The header and css come with the feed json.
				try {

					JSONObject infos = json.optJSONObject("infos");

					StringBuilder builder = new StringBuilder();
					builder.append(infos.optString("header"));
					builder.append("<style type='text/css'>");
					builder.append(infos.optString("css"));
					builder.append("</style>");
					css = builder.toString();

				} catch (Exception e) {

					css = "";
					e.printStackTrace();
				}

				// History is cleared before loading so Back cannot return to a page from an
				// earlier item.
				mWebView.clearHistory();

				String show = item.optString("show");
				// "show" equal to "content" renders the item's inline HTML; any other value,
				// including a missing key, loads the item's "link".
				if (show.equals("content")) {

					final StringBuilder content = new StringBuilder(item.optString("content"));
					if (css != null)
						content.insert(0, css);

					mWebView.loadDataWithBaseURL(app.getServer(), content.toString(), "text/html", "utf-8", null);

					// Replaces the listener set above, since a View holds one OnKeyListener, so
					// news content gets its own Back handling.
					mWebView.setOnKeyListener(new View.OnKeyListener() {

						final boolean backbtn_for_webview = option != null && option.optBoolean("backbtn_for_webview", false);
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {

							boolean result = false;

							if (event.getAction() == KeyEvent.ACTION_DOWN) {

								switch (keyCode) {
									case KeyEvent.KEYCODE_BACK:

                                        if (mWebView.canGoBack() && backbtn_for_webview) {

											mWebView.goBack();

											// 300 ms after going back, if no history is left, the
											// first entry was the inline page, so the HTML is
											// reloaded and history cleared to restore the article.
											Runnable updateWebView = new Runnable() {

												@Override
												public void run() {

													if (!mWebView.canGoBack()) {

														mWebView.loadDataWithBaseURL(app.getServer(), content.toString(), "text/html", "utf-8", null);
														mWebView.clearHistory();
													}
												}
											};
											Handler handler = new Handler();
											handler.postDelayed(updateWebView, 300);
											result = true;

										}
										break;
								}

							}
							return result;
						}
					});
				} else {

					String link = item.optString("link");
					// Links ending in "pdf" are wrapped in an embedded document viewer URL, since
					// the WebView does not display PDFs itself.
					if (link.endsWith("pdf")) {
						link = "http://docs.google.com/gview?embedded=true&url=" + link;
					}
					mWebView.loadUrl(link, Utilities.getGenericSymeVioHeaders(getActivity(), false));

				}
			} else if (webview || feedType.equalsIgnoreCase("web")) {

				// Links starting with "/" point to the app server; other relative links are treated as external hosts.
				String sUrl = null;

				// optString returns "" rather than null for a missing key, so feed items always
				// take the URL branch, and the "site" and "txt" branches run only in webview mode.
				if (!webview) {

					sUrl = item.optString("link");
				}

				if (sUrl != null) {

					String url = sUrl;
					// A leading "/" makes the link a path on the application server.
					if ( url.startsWith( "/" ) ) {
						url = app.getServer() + "/" + url;
					}

					if (Uri.parse(url).isRelative()) {
						url = "http://" + url;
					}
					if (url.endsWith("pdf")) {
						url = "http://docs.google.com/gview?embedded=true&url=" + url;
					}

					mWebView.loadUrl(url, Utilities.getGenericSymeVioHeaders(getActivity(), false));

					} else if (option != null && option.optString("type").equals("site")) {

						String url = option.optString("url");
						if (!TextUtils.isEmpty(url)) {

                            // With "cache" on, the page text is downloaded through JSONManager and
                            // shown with the origin as base URL so relative links still resolve.
                            if (option.optBoolean("cache", false)) {

                                URL uri = null;
                                try {
                                   uri = new URL(url);
                                } catch (MalformedURLException e) {

                                }

                                final String baseUrl;
                                if (uri != null) {
                                    baseUrl =  uri.getProtocol() + "://" + uri.getHost();
                                } else {
                                    baseUrl = app.getServer();
                                }

                                JSONManager.getUrlContent(getActivity(), url, new SymeVioApplication.OnAsyncDownloadCompleteListener() {
                                        @Override
                                        public void onAsyncDownloadComplete(final SymeVioApplication.DownloadData content) {
                                            // The download callback may arrive off the UI thread,
                                            // so the WebView load is posted through
                                            // prepareRunnableMainThread.
                                            SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
                                                @Override
                                                public void run() {
                                                    mWebView.loadDataWithBaseURL(baseUrl, content._result, "text/html", "utf-8", null);
                                                }
                                            });
                                        }
                                });
                            } else {

                                // Same normalisation as the feed link branch: server path, missing
                                // scheme, then PDF viewer wrapping.
                                String realurl = url;
                                if (url.startsWith("/")) {
                                    realurl = app.getServer() + "/" + url;
                                }

                                if (Uri.parse(realurl).isRelative()) {
                                    realurl = "http://" + realurl;
                                }

                                if (realurl.endsWith("pdf")) {
                                    realurl = "http://docs.google.com/gview?embedded=true&url=" + realurl;
                                }

                                mWebView.loadUrl(realurl, Utilities.getGenericSymeVioHeaders(getActivity(), false));
                            }
						}

				} else if (option != null) {

					// Inline-text pages: optional CSS from the options is prepended to the decoded
					// HTML.
					StringBuilder builder = new StringBuilder();

					// Optional css from the options
					if (option.has("css")) {
						builder.append("<style type='text/css'>");
						builder.append(option.optString("css"));
						builder.append("</style>");
						css = builder.toString();
					}

					// Where content is b64 encoded
					String content = option.optString("txt");
					// "txt" holds Base64-encoded HTML, decoded with the platform charset before
					// loading.
					String decodedContent = new String(Base64.decode(content, Base64.DEFAULT));

					StringBuilder text = new StringBuilder(decodedContent);
					if (css != null) {
						text.insert(0, css);
					}

					mWebView.loadDataWithBaseURL(app.getServer(), text.toString(), "text/html", "utf-8", null);

				}

				// Clears history once loading has started, so the first Back press does not return
				// to an earlier document.
				mWebView.clearHistory();
			}

	    }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation the action-bar height can change, so the content frame's parent is padded
		// again by the new height.
		int height = Utilities.getActionBarHeight(getActivity());
		((FrameLayout) getActivity().findViewById(R.id.content_frame).getParent()).setPadding(0, height, 0, 0);
	}

    /*
    * HIDE LOADING
    * */
    @Override
    public void cancelLoadingView() {

        // The hide is posted 10 ms later rather than run inline, giving the page a moment to draw
        // before the loading view animates away.
        Runnable hideLoadingView = new Runnable() {

		    @Override
		    public void run() {

		        if (progressLayout != null) {

		            Utilities.showContentAnimation(getActivity(), null, progressLayout);
		        } else {

		            Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
		        }
		    }
	    };
	    Handler handler = new Handler();
	    handler.postDelayed(hideLoadingView, 10);


	}

	/**
	 * Called with a percentage matching the 0–100 range from onCreateView; needs a layout that
	 * provided R.id.progressBar.
	 */
	public void setValue(int progress) {
		progressBar.setProgress(progress);

	}

	/**
	 * Goes back inside the WebView only when the page opted in with "backbtn_for_webview"; returns
	 * true when it consumed the Back action. Expects prepareContent to have set mWebView first.
	 */
	public boolean canGoBack() {
		boolean result = false;
		if (json != null) {
			JSONObject option = json.optJSONObject("option");
			boolean backbtn_for_webview = option != null && option.optBoolean("backbtn_for_webview", false);

			if (mWebView.canGoBack() && backbtn_for_webview) {
				mWebView.goBack();
				result = true;

			}
		}
		return result;
	}

}
