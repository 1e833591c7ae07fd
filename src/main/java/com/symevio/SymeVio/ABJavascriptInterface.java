package com.symevio.SymeVio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

/**
 * Bridge exposed to page scripts; only methods marked with JavascriptInterface are callable from
 * JavaScript.
 */
public class ABJavascriptInterface {
    Activity activity;
    View view;

    /** Instantiate the interface and set the context */
    ABJavascriptInterface(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @JavascriptInterface
    public void disableInterceptTouchEvent() {
        ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
    }

    @JavascriptInterface
    public void abShareEvent(String title, String link) {
        Utilities.share(activity, title, link);
    }
}
