/*
 * Activity for launches that are not secondary. It sets itself as activityCallback before
 * super.onCreate, so the base onCreate ends by calling callback. That call places a
 * SymeVioFragmentCategory marked "home" in content_frame, whatever result value is passed.
 */
package com.symevio.SymeVio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

public class SymeVioFragmentActivityCategory extends SymeVioFragmentActivity
        implements SymeVioApplication.OnJobCompleteListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityCallback = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void callback(SymeVioApplication.ABResult success) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment categoryFragment = Fragment.instantiate(getContext(), SymeVioFragmentCategory.class.getName());
        Bundle args = new Bundle();
        args.putBoolean("home", true);
        categoryFragment.setArguments(args);
        ft.replace(R.id.content_frame, categoryFragment, null)
                .commit();
    }

}
