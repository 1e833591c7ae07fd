package com.symevio.SymeVio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web links stay in the page, other schemes (tel:, mailto:, sms:, geo:, market:) go to the system;
 * a loaded page hides the loading view and shows the back icon while the page has a history.
 */
public class SymeVioWebClient extends WebViewClient {

	public interface Callback {
		void setBackIconTitleActionBar();
		void setOriginalIconTitleActionBar();
		void cancelLoadingView();
	}

	private final Activity activity;
	private final Callback callback;

	public SymeVioWebClient(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// false lets the web view load http and https itself.
		if (url.startsWith("http:") || url.startsWith("https:")) {
			return false;
		}
		// Any other scheme is handed to the app that handles it, and the web view skips it.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		callback.cancelLoadingView();
		// The action bar shows the back icon only while the page has history to return to.
		if (view.canGoBack()) {
			callback.setBackIconTitleActionBar();
		}
		else {
			callback.setOriginalIconTitleActionBar();
		}
	}
}
