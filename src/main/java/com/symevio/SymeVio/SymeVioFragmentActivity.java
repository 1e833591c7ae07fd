/*
 * Hosts one fragment in content_frame and handles the shared window, menu and navigation behaviour
 * for it. A launch flagged isSecondaryActivity builds the fragment named by the intent and passes
 * all of the intent's extras to it. Any other launch calls activityCallback, which a subclass must
 * assign before calling super.onCreate. The rest handles popup sizing, orientation, the profile
 * and logout menu items, results from the file chooser, Facebook and the profile screen, and
 * delayed back-press cleanup for slider fragments.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.symevio.SymeVio.Other.MessageBar;
import com.facebook.Session;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class SymeVioFragmentActivity extends AppCompatActivity {
    @SuppressWarnings("unused")
    private static final String TAG = SymeVioFragmentActivity.class.getSimpleName();
    public ViewStub stub;
    /**
     * Called at the end of onCreate for every launch that is not secondary, so it must be non-null
     * by then.
     */
    protected SymeVioApplication.OnJobCompleteListener activityCallback;
    /**
     * Receives file chooser results in onActivityResult; it is assigned through setCallback.
     */
    private SymeVioWebChromeClient symeVioWebChromeClientCallback;
    /**
     * Kept across recreation under the key "categoryClicked"; null means nothing has been
     * recorded.
     */
    protected Integer categoryClicked;
    private boolean forceLandscape;
    SymeVioApplication app;
    /**
     * Taken from the "home" extra; this flag or a fixed-menu layout lets the profile or logout
     * item appear.
     */
    protected boolean home;
    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Creates the attacher on the first call and reuses it afterwards, but recolours its header
     * from the given JSON on every call.
     */
    public PullToRefreshAttacher getPullToRefreshAttacher(JSONObject jInfos) {
        if (mPullToRefreshAttacher == null) {
            mPullToRefreshAttacher = Utilities.setLayoutPtrHeader(getActivity(), jInfos);
        }
        Utilities.setLayoutPtrHeaderColor(this, mPullToRefreshAttacher.getHeaderView(), jInfos);
        return mPullToRefreshAttacher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Restores the saved category before anything else, so later steps see it.
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryClicked"))
            categoryClicked = savedInstanceState.getInt("categoryClicked");

        // The popup theme and window feature are set before super.onCreate and setContentView,
        // because Android needs the theme and window features chosen before any content is added.
        if (Utilities.isPopupActivity(this)) {
            setTheme(R.style.SymeVioTheme_Popup);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Example: on a 1080x1920 display the popup is 1820 px tall (height minus 100) and 864
            // px wide (80 percent of the width).
            params.height = displayMetrics.heightPixels - 100;
            params.width = displayMetrics.widthPixels * 80 / 100;
            params.alpha = 1f;
            params.dimAmount = 0.5f;
            getWindow().setAttributes(params);
        }

        // A runtime failure while the content view is set is only logged, and creation continues.
        try {
            super.onCreate(savedInstanceState);
            // The "fullscreen" extra picks the layout without an action bar.
            if (getIntent().getBooleanExtra("fullscreen", false)) {
                setContentView(R.layout.main_noactionbar);
            } else {
                setContentView(R.layout.main);
            }
        } catch (AndroidRuntimeException e) {
            e.printStackTrace();
        }

        home = getIntent().getBooleanExtra("home", false);

        app = (SymeVioApplication) getApplication();
        forceLandscape = getIntent().getBooleanExtra("landscape", false);

        if (getIntent().getBooleanExtra("isSecondaryActivity", false)) {
            // These layout flags live on the application object, so clearing them here changes the
            // shared app state, not just this activity; popups leave them alone.
            if (!Utilities.isPopupActivity(this)) {
                app.setAppLayoutFixedMenu(false);
                app.setAppLayoutTab(false);
            }
            // Copying into a fresh list gives an empty path instead of null when the extra is
            // absent.
            ArrayList<Integer> treeCategory = new ArrayList<Integer>();
            ArrayList<Integer> path = getIntent().getIntegerArrayListExtra("treeCategory");
            if (path != null) treeCategory.addAll(path);
            String fragmentClass = getIntent().getStringExtra("fragmentClass");
            // Every intent extra becomes a fragment argument, so the fragment can read flags such
            // as restartActivity.
            Bundle argsExtra = getIntent().getExtras();

            try {
                // Class.forName checks that the named class exists; if it does not, the exception
                // is logged and no fragment is shown.
                Fragment fragment = Fragment.instantiate(getContext(), Class.forName(fragmentClass).getName());

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (argsExtra == null)
                    argsExtra = new Bundle();
                argsExtra.putIntegerArrayList("treeCategory", treeCategory);
                fragment.setArguments(argsExtra);

                // Replaces whatever is in content_frame without adding a back stack entry.
                ft.replace(R.id.content_frame, fragment, null);
                ft.commit();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            // Launches that are not secondary hand off to the subclass here, which places the
            // first fragment itself.
            activityCallback.callback(SymeVioApplication.ABResult.SUCCESS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (categoryClicked != null)
            outState.putInt("categoryClicked", categoryClicked);
    }

    @Override
    protected void onResume() {
        // Rebuilds the menu on each resume, so the profile and logout items reflect the current
        // app state.
        supportInvalidateOptionsMenu();

        // A forced landscape extra wins over the app's noLandscape setting; with neither, the
        // sensor decides.
        if (forceLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (app.noLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        super.onResume();
    }

    protected Context getContext() {
        return this;
    }
    protected Activity getActivity() {
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result;

        // finish the activity when the user touch out of dialog's bounds
        if (Utilities.isPopupActivity(getActivity()) &&
                event.getAction() == MotionEvent.ACTION_DOWN
                && Utilities.isPopupTouchOutOfBounds(getActivity(), event)) {
            finish();
            result = true;
        } else
            result = super.onTouchEvent(event);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is added only when the logout button is enabled and this is the home screen or
        // a fixed-menu layout.
        if (app.getButtonLogoutEnabled(getActivity())
                && (home || app.isAppLayoutFixedMenu())) {
            // onPrepareOptionsMenu runs each time the menu is shown, so the findItem checks keep
            // items from being added twice.
            if (app.enabledUserProfile(getActivity()) && menu.findItem(SymeVioApplication.MENU_PROFILE) == null) {
                final JSONObject jInfos = SymeVioApplication.getJsonApp(getActivity());
                // The header colour is masked to RGB and compared as one number: white 0xffffff is
                // above 0xdcdcdc and gets the black icon, while 0x3366cc is below it and gets the
                // default icon.
                menu.add(Menu.NONE, SymeVioApplication.MENU_PROFILE, Menu.NONE, "profile")
                        .setIcon(
                                (Utilities.setOrGetLayoutHeaderColor(getActivity(), findViewById(android.R.id.content), false, jInfos)
                                        & 0x00ffffff) > 0xdcdcdc ?
                                        R.drawable.ic_default_profile_black
                                        : R.drawable.ic_default_profile
                        );
                // setShowAsAction is called only where Utilities.hasHoneycomb allows it.
                if (Utilities.hasHoneycomb())
                    menu.findItem(SymeVioApplication.MENU_PROFILE).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (!app.enabledUserProfile(getActivity()) && menu.findItem(SymeVioApplication.MENU_LOGOUT) == null) {
                menu.add(Menu.NONE, SymeVioApplication.MENU_LOGOUT, Menu.NONE, "logout");
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Fragment prevFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // When the web fragment's canGoBack returns true, the event is consumed and the
            // activity stays open.
            if (prevFragment instanceof SymeVioFragmentWebView && ((SymeVioFragmentWebView) prevFragment).canGoBack()) {
                return true;
            } else {
                Utilities.finishActivity(getActivity());
            }
        } else if (id == SymeVioApplication.MENU_PROFILE) {
            // Reopens this activity as a secondary popup-animated screen showing
            // UserProfileFragment; request code 52 is handled in onActivityResult.
            Intent intent = new Intent(getActivity(), SymeVioFragmentActivity.class);
            intent.putExtra("isSecondaryActivity", true);
            intent.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName());
            intent.putExtra("treeCategory", "");
            Utilities.startActivity(getActivity(), intent, false, false, R.anim.push_up_in, R.anim.push_up_out, 52);
        } else if (id == SymeVioApplication.MENU_LOGOUT) {
            // Cancel only dismisses the dialog.
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                }
            };
            final Runnable okClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.confirmLogout(getActivity());
                }
            };
            // The dialog is built inside a runnable that is handed to prepareRunnableMainThread
            // instead of being built directly.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_login);
                    dialog.setTitle("Logout");
                    Utilities.prepareDialogStyle(getActivity(), dialog.findViewById(R.id.login));
                    ((TextView) dialog.findViewById(R.id.message)).setText("Are you sure to logout?");
                    dialog.show();

                    // Each button dismisses the dialog before running its action, so the dialog is
                    // gone before confirmLogout starts.
                    dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            okClick.run();
                        }
                    });
                    dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            noClick.run();
                        }
                    });

                }
            };
            SymeVioApplication.prepareRunnableMainThread(getActivity(), runnable);
        } else if (id == R.id.info) {
            // A missing "info" key throws a JSONException, which is caught, so nothing is shown.
            JSONObject jsonApp = SymeVioApplication.getJsonApp(getActivity());
            try {
                String info = jsonApp.getString("info");
                MessageBar mMessageBar = app.getAbMessageBar(getActivity(), false);
                mMessageBar.show(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.reload) {
            // Reload starts SymeVioMain again and consumes the event.
            Intent i = new Intent(this, SymeVioMain.class);
            Utilities.startActivity(this, i, true, true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every handled branch that does not return earlier ends here and reports the item as
        // consumed.
        return true;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Fragment attachedFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // restartActivity defaults to true, so the activity is recreated unless the fragment asked
        // otherwise; a popup that opted out closes instead.
        if (attachedFragment.getArguments().getBoolean("restartActivity", true)) {
            if (Utilities.hasHoneycomb())
                super.recreate();
        } else {
            if (Utilities.isPopupActivity(this))
                finish();
        }
    }

    /**
     * Every close, including taps outside a popup, plays the animations named in the intent, or
     * the push-right pair if none were given.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(getIntent().getIntExtra("animationIn", R.anim.push_right_in),
                getIntent().getIntExtra("animationOut", R.anim.push_right_out));
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The active Facebook session sees every result before the app's own request codes are
        // checked.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }

        if (requestCode == SymeVioWebChromeClient.FILE_CHOOSER_REQUEST) {
            // The file chooser's request code returns a picked content Uri to the registered web
            // chrome client, or null when cancelled; setCallback must have run first.
            symeVioWebChromeClientCallback.activityResult(resultCode == RESULT_OK ? data.getData() : null);
        }

        // Result from the profile screen opened with code 52: a homeLogout flag closes this
        // activity after 100 ms; otherwise tab or fixed-menu layouts are recreated to refresh.
        if (requestCode == 52) {
            if (resultCode == RESULT_OK) {
                boolean homeLogout = data.getBooleanExtra("homeLogout", false);

                if (homeLogout) {
                    final Runnable finishActivity = new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    };
                    new Handler().postDelayed(finishActivity, 100L);
                } else if (app.isAppLayoutTab() || app.isAppLayoutFixedMenu()) {
                    getActivity().recreate();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // 300 ms after the normal back handling, a slider fragment still in content_frame is
        // detached and the back stack popped. If the stack is empty, back is pressed again, which
        // schedules this check once more.
        final Runnable detachFragment = new Runnable() {
            @Override
            public void run() {

                if (getSupportFragmentManager() != null) {
                    Fragment prevFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (prevFragment instanceof SymeVioFragment && ((SymeVioFragment) prevFragment).isSlider()) {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.detach(prevFragment);
                            ft.commit();
                            getSupportFragmentManager().popBackStackImmediate();
                        } else
                            getActivity().onBackPressed();
                    }
                }
            }
        };
        new Handler().postDelayed(detachFragment, 300L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must be called before a file chooser result arrives.
     */
    public void setCallback(SymeVioWebChromeClient symeVioWebChromeClient) {
        this.symeVioWebChromeClientCallback = symeVioWebChromeClient;
    }
}
