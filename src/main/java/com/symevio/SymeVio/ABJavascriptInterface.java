package com.symevio.SymeVio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Bridge exposed to page scripts; only methods marked with JavascriptInterface are callable from
 * JavaScript, and they act only for the app's own pages: its content or a page of its server.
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
        if (onAppPage()) ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
    }

    @JavascriptInterface
    public void abShareEvent(String title, String link) {
        if (onAppPage()) Utilities.share(activity, title, link);
    }

    /** The page shown, read on the main thread: the app's own content shows no address or about:blank, a page its server's. */
    private boolean onAppPage() {
        FutureTask<String> page = new FutureTask<String>(new Callable<String>() {
            public String call() {
                return ((WebView) view.findViewById(R.id.content)).getUrl();
            }
        });
        activity.runOnUiThread(page);
        try {
            String url = page.get();
            String server = ((SymeVioApplication) activity.getApplication()).getServer();
            return url == null || url.equals("about:blank") || (url + "/").startsWith(server + "/");
        } catch (Exception e) {
            return false;
        }
    }
}
