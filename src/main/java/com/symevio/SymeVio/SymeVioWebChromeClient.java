/*
 * Connects a web view's chrome events to SymeVioFragmentWebView and its hosting activity. Page
 * progress is passed to the fragment. A file input opens a system chooser for result, and the
 * activity returns the picked Uri through activityResult, which answers the page once. Full-screen
 * video is placed in the fragment's video container while the page is hidden, and onHideCustomView
 * reverses that.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Page progress to the fragment, the page's file input (the activity hands the chosen file back
 * through activityResult, request code 25) and full-screen video over the page.
 */
public class SymeVioWebChromeClient extends WebChromeClient {
	/**
	 * The activity must match this request code in its result handling to route the pick back to
	 * activityResult.
	 */
	final static int FILE_CHOOSER_REQUEST = 25;

	private final Activity activity;
	private final SymeVioFragmentWebView fragment;
	/**
	 * The page's pending file request; it is cleared after it is answered, so a second result does
	 * nothing.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	private CustomViewCallback customViewCallback;

	public SymeVioWebChromeClient(Activity activity, SymeVioFragmentWebView fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		fragment.setValue(newProgress);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		this.filePathCallback = filePathCallback;
		((SymeVioFragmentActivity) activity).setCallback(this);

		String[] types = fileChooserParams.getAcceptTypes();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(types != null && types.length > 0 && types[0].contains("/") ? types[0] : "*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), FILE_CHOOSER_REQUEST);
		// Returning true promises the web view that filePathCallback will be answered, here
		// through activityResult.
		return true;
	}

	/**
	 * The chosen file, or null when the choice was cancelled.
	 */
	public void activityResult(Uri uri) {
		if (filePathCallback != null) {
			// A cancelled pick passes null, which the web view takes as no file chosen; the page
			// can then ask again.
			filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
			filePathCallback = null;
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Kept so that onHideCustomView can tell the web view that the full-screen view is gone.
		customViewCallback = callback;
		View root = fragment.getView();
		ViewGroup video = (ViewGroup) root.findViewById(R.id.video);
		video.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		video.setVisibility(View.VISIBLE);
		root.findViewById(R.id.webcontent).setVisibility(View.GONE);
	}

	@Override
	public void onHideCustomView() {
		View root = fragment.getView();
		ViewGroup video = (ViewGroup) root.findViewById(R.id.video);
		video.removeAllViews();
		video.setVisibility(View.GONE);
		root.findViewById(R.id.webcontent).setVisibility(View.VISIBLE);
		// The web view is told only after the page is visible again, and only once per full-screen
		// session.
		if (customViewCallback != null) {
			customViewCallback.onCustomViewHidden();
			customViewCallback = null;
		}
	}
}
