/*
 * Builds a multipart POST body and sends it synchronously with a loopj SyncHttpClient. One
 * constructor takes form data and media file paths. It chooses either the feed-converter URL or
 * the form URL with formId appended, and fills the params through prepareSend. The other
 * constructor takes ready params and a URL. executeSend then adds the generic headers and hands
 * the response text, or {"error":true} on failure, to the listener.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest {

    private final String LOG_TAG = "HttpMultipartRequest";

    private Activity activity = null;
    private String sUrl = null;
    private RequestParams fileParams = null;

    // constructor pour envoyer les données du formulaire
    public HttpMultipartRequest(final Activity activity, JSONObject formDatas, HashMap<String, String> media, HashMap<String, String> mediaNames, JSONObject category, boolean isFeedFilter, String formId) {
        this.activity = activity;
        final SymeVioApplication app = (SymeVioApplication) activity.getApplication();
        if (isFeedFilter) {
            sUrl = app.getServer() + activity.getString(R.string.get_feed_converter);
        } else {
            sUrl = app.getServer() + activity.getString(R.string.post_form_generator) + formId;
        }

        HashMap<String, String> datas = new HashMap<>();

        if (isFeedFilter) {
            JSONObject option = category.optJSONObject("option");
            String pid;

            // page_id on the category takes precedence over the option's pid; an empty result is
            // not sent.
            if (category.has("page_id")) {
                pid = category.optString("page_id");
            } else {
                pid = option.optString("pid", "");
            }

            if (!TextUtils.isEmpty(pid)) {
                datas.put("pid", pid);
            }

            // Without a feed URL the constructor returns before prepareSend, so fileParams stays
            // null and no form data or media are added.
            if (TextUtils.isEmpty(option.optString("url")))
                return;

            datas.put("id", String.valueOf(SymeVioApplication.getAppId(this.activity)));

            try {
                String feedUrl = option.getString("url");
                // A relative feed path is made absolute, e.g. "/rss" becomes the server followed
                // by "/rss"; Uri.encode then percent-encodes the whole URL, slashes and colon
                // included.
                if (feedUrl.startsWith("/")) {
                    feedUrl = app.getServer() + feedUrl;
                }
                datas.put("url", Uri.encode(feedUrl));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        datas.put("formdatas", formDatas.toString());

        prepareSend(media, datas);
    }

    // constructeur pour envoyer un fichier
    public HttpMultipartRequest(Activity activity, RequestParams fileParams, String s_url) {
        this.activity = activity;
        this.fileParams = fileParams;
        sUrl = s_url;
    }

    // Preparer l'envoi
    private void prepareSend(HashMap<String, String> media, HashMap<String, String> params) {

        fileParams = new RequestParams();

        // ajoute les fichiers média
        Iterator<String> it = media.keySet().iterator();
        // Each media entry maps a parameter name to a file path; a file that cannot be found is
        // skipped without error.
        while (it.hasNext()) {
            String key = it.next();
            String value = media.get(key);
            File myFile = new File(value);
            try {
                fileParams.put(key, myFile);
            } catch (FileNotFoundException e) {
            }
        }

        // Add datas (formdatas)
        it = params.keySet().iterator();
        // String fields such as formdatas, pid, id and url are added as plain text parts after the
        // files.
        while (it.hasNext()) {
            String key = it.next();
            String value = params.get(key);
            fileParams.put(key, value);
        }
    }

    // Executer la requête d'envoi
    public InputStream executeSend(final SymeVioApplication.OnAsyncDownloadCompleteListener listener) {
        SyncHttpClient client = new SyncHttpClient();
        // Up to 3 retries with a 30000 ms timeout; redirects are followed.
        client.setMaxRetriesAndTimeout(3, 30000);
        client.setEnableRedirects(true);

        HashMap<String, String> headers = Utilities.getGenericSymeVioHeaders(activity, false);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // A header is added only when both its name and value are non-empty.
            if (!TextUtils.isEmpty(entry.getKey()) ) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    client.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        client.setUserAgent(System.getProperty("http.agent"));

        // SyncHttpClient runs the request on the calling thread, so post returns only after
        // onSuccess or onFailure has run.
        client.post(sUrl, fileParams, new AsyncHttpResponseHandler() {
            SymeVioApplication.DownloadData result = new SymeVioApplication.DownloadData();

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body is decoded with the platform default charset.
                result._result = new String(response);
                listener.onAsyncDownloadComplete(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Any failure, whatever the status code, reaches the listener as this fixed JSON
                // string.
                result._result = "{\"error\":true}";
                listener.onAsyncDownloadComplete(result);
            }
        });

        // The response is delivered only through the listener; the return value is always null.
        return null;
    }
}
