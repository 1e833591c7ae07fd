/*
 * Fragment that, once its content is prepared successfully, opens the "uri" argument with an
 * ACTION_VIEW intent in whatever app handles it, and clears history when paused. The listener is
 * built in onCreate, so it exists before the view is created.
 */
package com.symevio.SymeVio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SymeVioFragmentActionView extends SymeVioFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a SUCCESS result launches anything; every other result is ignored.
        contentPrepared = new SymeVioApplication.OnJobCompleteListener() {
            @Override
            public void callback(SymeVioApplication.ABResult success) {
                if (success.equals(SymeVioApplication.ABResult.SUCCESS)) {
                    // An empty uri argument means there is nothing to open, so no intent is
                    // started.
                    if (!getArguments().getString("uri").equals("")) {
                        try {
                            Uri uri = Uri.parse(getArguments().getString("uri"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            String itype = getArguments().getString("itype");
                            // The match ignores case, so "SMS" and "sms" both add the sms_body
                            // extra; a null itype skips it.
                            if (itype != null && itype.equalsIgnoreCase("sms"))
                                intent.putExtra("sms_body", getArguments().getString("sms_body"));
                            Utilities.startActivity(getActivity(), intent, false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout goes into the inherited view field before delegating, so the base
        // implementation works on this horizontal grid layout.
        view = inflater.inflate(R.layout.gridview_horizontal, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.clearHistory(getActivity(), false);
    }
}
