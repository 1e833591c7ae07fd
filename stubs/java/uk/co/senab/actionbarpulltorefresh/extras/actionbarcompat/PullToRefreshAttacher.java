// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher (not served): a thin indeterminate
// progress bar over the activity's content shows the refresh; a pull down from the top starts one.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private static final Map<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

    private final ProgressBar headerView;

    private PullToRefreshAttacher(Activity activity) {
        headerView = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        headerView.setIndeterminate(true);
        headerView.setVisibility(View.GONE);
        int height = (int) (4 * activity.getResources().getDisplayMetrics().density);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(headerView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = ATTACHERS.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }

    /**
     * Returns a bare progress bar rather than the real library's header layout with its text.
     */
    public View getHeaderView() {
        return headerView;
    }

    public void setRefreshing(boolean refreshing) {
        headerView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /** A drag down of a third of the view's height (at least 100 px) that starts at its top refreshes. */
    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        // Nothing shows while pulling; the bar appears only once the threshold is passed, whereas
        // the real header follows the pull.
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startY = -1;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = isAtTop(v) ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (startY >= 0 && headerView.getVisibility() != View.VISIBLE
                            && event.getY() - startY > Math.max(100, v.getHeight() / 3)) {
                        startY = -1;
                        setRefreshing(true);
                        listener.onRefreshStarted(v);
                    }
                    break;
                }
                return false;
            }
        });
    }

    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
        }
        return !view.canScrollVertically(-1);
    }
}
