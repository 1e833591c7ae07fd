/*
 * Fetches app settings, styles, feeds, forms and proxied URL content from the app's server, and
 * hands each result to the caller's listener as a JSONObject or as DownloadData. Most methods
 * build an endpoint or request URL from the server base in SymeVioApplication plus a format string
 * resource. They pass the URLs, a type tag and optional key-value fields to Utilities.getData. In
 * the queue-complete callback, each response is looked up by the exact URL string it was queued
 * under, which is why those URLs are kept in final locals or arrays. Where JSON is parsed,
 * failures are printed and become null or a fallback object before the listener runs.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {
	/**
	 * Downloads the styles and infos documents in one queue and merges them, so the listener gets
	 * a single infos object that also carries the "images" array and "style" object from styles.
	 * The listener is called only when both responses have content. If either merge key is missing
	 * from styles, the JSONException path delivers null.
	 */
	public static void getAppJSON(final Activity context,
			final SymeVioApplication.OnAsyncJSONDownloadCompleteListener listener) {
		SymeVioApplication app = (SymeVioApplication) context
				.getApplication();
		String realurl = null;
		
		String url = null;
		
		// The demo build reads a different format resource for the base path, but the app id and
		// the suffixes appended below are the same in both cases.
		if(SymeVioApplication.isDemoApp())
			url = app.getServer() + String.format(context.getString(R.string.app_info_demo),SymeVioApplication.getAppId(context));
		else
			url = app.getServer() + String.format(context.getString(R.string.app_info),SymeVioApplication.getAppId(context));
		
		// These two strings are also the keys into the response map in the callback, so the
		// callback must use them unchanged.
		final String styles = url + "/styles";
		final String infos = url + "/infos";
		String[] requests = new String[] { styles, infos };

		// realurl is still null here, unlike getUrlContent, which passes a server endpoint
		// alongside its request.
		Utilities.getData(context, realurl, requests, null, "json",
				new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
				JSONObject jInfos = null;

				HashMap<String, Utilities.QueueData> datas = fileRequestQueue
						.getQueue();
				String jsonInfos = null;
				String jsonStyles = null;

				// A missing map entry throws NullPointerException on getContent; the catch leaves
				// the strings null so the merge below is skipped.
				try {
					jsonInfos = datas.get(infos).getContent();
					jsonStyles = datas.get(styles)
							.getContent();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (jsonInfos != null && jsonStyles != null) {
					try {
						JSONObject jStyles;
						jInfos = new JSONObject(jsonInfos);
						jStyles = new JSONObject(jsonStyles);
						// getJSONArray and getJSONObject throw when the key is absent or has
						// another type, which sends control to the catch and resets jInfos.
						jInfos.putOpt("images",
								jStyles.getJSONArray("images"));
						jInfos.putOpt("style",
								jStyles.getJSONObject("style"));
					} catch (JSONException e) {
						e.printStackTrace();
						jInfos = null;
					} finally {
						// The finally block makes the listener fire exactly once, whether the
						// merge succeeded or jInfos was reset to null.
						listener.onAsyncDownloadComplete(jInfos);
					}
				}
			}
		}
				);
	}
	
	/**
	 * Fetches only the styles document, using the id from R.string.app_id, and delivers it parsed
	 * but not merged. A parse failure delivers null, and a response with no content calls no
	 * listener.
	 */
	public static void getStyleAppPreviewJSON(final Activity activity,
			final SymeVioApplication.OnAsyncJSONDownloadCompleteListener listener) {
		SymeVioApplication app = (SymeVioApplication) activity
				.getApplication();
		String realurl = null;
		String url = app.getServer()
				+ String.format(activity.getString(R.string.app_info),
						activity.getString(R.string.app_id));
		final String styles = url + "/styles";
		String[] requests = new String[] { styles };

		Utilities.getData(activity, realurl, requests, null, "json",
				new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
						JSONObject jInfos = null;

						HashMap<String, Utilities.QueueData> datas = fileRequestQueue
								.getQueue();
						String jsonStyles = null;
						try {
							jsonStyles = datas.get(styles)
									.getContent();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (jsonStyles != null) {
							try {
								jInfos = new JSONObject(jsonStyles);
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								listener.onAsyncDownloadComplete(jInfos);
							}
						}
					}
			}
				);
	}

	/**
	 * Asks the server's get_url_content endpoint for url with the "maps" tag. The raw reply,
	 * possibly null, is wrapped unparsed in DownloadData._result.
	 */
	public static void getUrlMap(final Activity context, final String url,
			final SymeVioApplication.OnAsyncDownloadCompleteListener listener) {
		SymeVioApplication app = (SymeVioApplication) context
				.getApplication();
		final String realurl = app.getServer()
				+ context.getString(R.string.get_url_content);

		final String[] requests = new String[] { url };

		Utilities.getData(context, realurl, requests, null, "maps",
				new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
						HashMap<String, Utilities.QueueData> datas = fileRequestQueue
								.getQueue();
						String content = datas.get(requests[0]).getContent();
						SymeVioApplication.DownloadData data = new SymeVioApplication.DownloadData();
						data._result = content;
						listener.onAsyncDownloadComplete(data);
					}
				}
				);
	}

	/**
	 * Same flow as getUrlMap with the "content" tag instead of "maps", so a change to one should
	 * be checked against the other.
	 */
	public static void getUrlContent(final Activity context, final String url,
			final SymeVioApplication.OnAsyncDownloadCompleteListener listener) {
		SymeVioApplication app = (SymeVioApplication) context
				.getApplication();
		final String realurl = app.getServer()
				+ context.getString(R.string.get_url_content);

		final String[] requests = new String[] { url };

		Utilities.getData(context, realurl, requests, null, "content",
				new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
						HashMap<String, Utilities.QueueData> datas = fileRequestQueue
								.getQueue();
						String content = datas.get(requests[0]).getContent();
						SymeVioApplication.DownloadData data = new SymeVioApplication.DownloadData();
						data._result = content;
						listener.onAsyncDownloadComplete(data);
					}
				}
				);
	}
	
	/**
	 * Posts the app id and search query to the feed converter endpoint, with the feed search path
	 * suffixed by the category's option.feed value (empty when absent). A missing "option" object
	 * throws before any download and delivers null.
	 */
	public static void searchFeed(final Activity activity, JSONObject category, String query,
			final SymeVioApplication.OnAsyncJSONDownloadCompleteListener listener) {
		try {
			SymeVioApplication app = (SymeVioApplication) activity
					.getApplication();
			String url = app.getServer()
					+ activity.getString(R.string.get_feed_converter);

			HashMap<String, String> datas = new HashMap<String, String>();
			
			datas.put("id", String.valueOf(SymeVioApplication.getAppId(activity)));
			datas.put("search", query);
			
			JSONObject option = category.getJSONObject("option");
			String feed = "";
			if(option.has("feed"))
				feed = option.optString("feed");
			
			final String[] requests = new String[] {"http://app.feedhost.example/feedconverter/search/" + feed};

			Utilities.getData(activity, url, requests, datas, "json",
					new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
							JSONObject j = null;

							HashMap<String, Utilities.QueueData> datas = fileRequestQueue
									.getQueue();
							String jsonFeed = datas.get(requests[0]).getContent();

							try {
								// Null content becomes an empty string so the constructor throws
								// JSONException and the fallback applies, instead of an exception
								// the catch would not handle.
								if(jsonFeed == null)
									jsonFeed = "";
								
								j = new JSONObject(jsonFeed);				
							} catch (JSONException e) {
								e.printStackTrace();
								try {
									// The fallback has empty "infos" and "items", so callers can
									// read both keys without null checks.
									j = new JSONObject("{\"infos\":{},\"items\":[]}");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							} finally {
								listener.onAsyncDownloadComplete(j);
							}
							
						}
					}
					);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onAsyncDownloadComplete(null);
		}
	}

	/**
	 * Loads the feed at option.url through the feed converter, adding the app id and a page id to
	 * the caller's map, which is changed in place (a new map when null). An empty option.url calls
	 * the listener with null and downloads nothing.
	 */
	public static void getFeed(final Activity activity, JSONObject category, HashMap<String,String> datas,
			final SymeVioApplication.OnAsyncJSONDownloadCompleteListener listener) {

		try {
			SymeVioApplication app = (SymeVioApplication) activity
					.getApplication();
			String url = app.getServer()
					+ activity.getString(R.string.get_feed_converter);

			if(datas == null)
				datas = new HashMap<String, String>();
			
			datas.put("id", String.valueOf(SymeVioApplication.getAppId(activity)));
			
			JSONObject option = category.getJSONObject("option");
			
			final String pid;
			// category.page_id wins over option.pid: page_id "7" with pid "3" sends pid=7, and an
			// empty result sends no pid field.
			if(category.has("page_id"))
					pid = category.optString("page_id");
			else
					pid = option.optString("pid", "");
			if(!TextUtils.isEmpty(pid))
				datas.put("pid", pid);
			
			if(TextUtils.isEmpty(option.optString("url")))
				listener.onAsyncDownloadComplete(null);
			else {
				final String[] requests = new String[] { option.getString("url") };

				Utilities.getData(activity, url, requests, datas, "json",
						new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
							@Override
							public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
								JSONObject j = null;

								HashMap<String, Utilities.QueueData> datas = fileRequestQueue
										.getQueue();
								String jsonFeed = datas.get(requests[0]).getContent();

								try {
									if(jsonFeed == null)
										jsonFeed = "";
									
									j = new JSONObject(jsonFeed);				
								} catch (JSONException e) {
									e.printStackTrace();
									try {
										// Same fallback shape as searchFeed, so feed screens get
										// one structure from either method.
										j = new JSONObject("{\"infos\":{},\"items\":[]}");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								} finally {
									listener.onAsyncDownloadComplete(j);
								}
								
							}
						}
						);
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onAsyncDownloadComplete(null);
		}
	}

	/**
	 * Fetches a form definition and the user's saved data for formId in one queue and delivers
	 * them under "form" and "userdata". A null activity gets null without any request.
	 */
	public static void getForm(final Activity activity, String formId,
			HashMap<String,String> datas,
			final SymeVioApplication.OnAsyncJSONDownloadCompleteListener listener) {

		if(activity == null)
			listener.onAsyncDownloadComplete(null);
		else {
			SymeVioApplication app = (SymeVioApplication) activity
					.getApplication();
			String formRequestUrl = app.getServer()
					+ String.format(activity.getString(R.string.get_form_generator),formId);
			final String formUserDataUrl = app.getServer()
					+ String.format(activity.getString(R.string.get_form_userdata),formId);

			if(datas == null)
				datas = new HashMap<String, String>();

			datas.put("id", String.valueOf(SymeVioApplication.getAppId(activity)));

			try {
				final String[] requests = new String[] { formRequestUrl, formUserDataUrl };

				// The endpoint argument is null, as in getAppJSON; both form URLs are the
				// requests, and "form" is the tag.
				Utilities.getData(activity, null, requests, datas, "form",
						new SymeVioApplication.OnAsyncDownloadQueueCompleteListener() {
							@Override
							public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileRequestQueue) {
								HashMap<String, Utilities.QueueData> datas = fileRequestQueue
										.getQueue();
								String jsonForm = datas.get(requests[0]).getContent();
								String jsonUserData = datas.get(requests[1]).getContent();

								// Null content becomes an empty string, which fails to parse and
								// leaves that part null.
								if(jsonForm == null)
									jsonForm = "";
								if(jsonUserData == null)
									jsonUserData = "";

								JSONObject jForm = null;
								JSONObject jUser = null;
								JSONObject jInfosForm = new JSONObject();

								try {
									jForm = new JSONObject(jsonForm);				
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									jUser = new JSONObject(jsonUserData);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									// putOpt ignores a null value, so a part that failed to parse
									// is absent from the result rather than present as JSON null.
									jInfosForm.putOpt("form", jForm);
									jInfosForm.putOpt("userdata", jUser);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									listener.onAsyncDownloadComplete(jInfosForm);
								}
							}
						}
						);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
