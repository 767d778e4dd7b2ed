/*
 * Vertical container with a hidden header above its content, used for pull-to-refresh. When the
 * content (child 1) is at its top and the user drags down past the touch slop, the header grows by
 * half the drag, and its text changes once it reaches 50 dp. Releasing at or past that height
 * starts a refresh, pins the header at 50 dp and calls RefreshListener. The caller must call
 * finishRefresh to collapse the header and allow the next pull.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullRefreshView extends LinearLayout {

    /**
     * Called once per completed pull; the view stays in the refreshing state until finishRefresh.
     */
    public interface RefreshListener {
        void onRefresh(PullRefreshView view);
    }

    private RefreshListener refreshListener = null;
    private TextView headerView;
    private int refreshHeight;
    private int touchSlop;
    private float downY;
    private boolean isPulling = false;
    /**
     * While true no pull can start, so finishRefresh is required after each refresh.
     */
    private boolean isRefreshing = false;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Threshold in pixels; at density 3.0 it is 150 px, reached after a 300 px drag, since the
        // header follows half the drag.
        refreshHeight = (int) (50 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        headerView = new TextView(getContext());
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(Color.GRAY);
        headerView.setTextSize(14);
        headerView.setText("下拉刷新");
        headerView.setVisibility(GONE);
        // Added at index 0, so content added to this layout afterwards becomes child 1.
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void finishRefresh() {
        isRefreshing = false;
        isPulling = false;
        setHeaderHeight(0);
        headerView.setText("下拉刷新");
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
        // Skips a layout request when the height is unchanged.
        if (lp.height != height) {
            lp.height = height;
            headerView.setLayoutParams(lp);
        }
        headerView.setVisibility(height > 0 ? VISIBLE : GONE);
    }

    private boolean isContentAtTop() {
        // With no content child there is nothing to scroll, so pulling is allowed.
        if (getChildCount() < 2) {
            return true;
        }
        View content = getChildAt(1);
        if (content instanceof AbsListView) {
            AbsListView listView = (AbsListView) content;
            // An empty list counts as at the top; otherwise the first item must be visible and not
            // scrolled above the top padding.
            return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
        }
        // Other views are at the top when they cannot scroll further up.
        return !content.canScrollVertically(-1);
    }

    private boolean checkStartPull(float y) {
        // Only downward travel counts, and never during a refresh.
        if (!isPulling && !isRefreshing && y - downY > touchSlop && isContentAtTop()) {
            isPulling = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return isPulling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            isPulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkStartPull(ev.getY());
        }
        // Takes the gesture from the content once a pull has begun.
        return isPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                isPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkStartPull(ev.getY())) {
                    // The header follows half the finger's travel and never goes negative.
                    int height = (int) Math.max(0, (ev.getY() - downY) / 2);
                    setHeaderHeight(height);
                    headerView.setText(height >= refreshHeight ? "释放刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPulling) {
                    isPulling = false;
                    // A cancel, or a release short of the threshold, collapses the header without
                    // refreshing.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && headerView.getLayoutParams().height >= refreshHeight) {
                        isRefreshing = true;
                        setHeaderHeight(refreshHeight);
                        headerView.setText("正在刷新...");
                        if (refreshListener != null) {
                            refreshListener.onRefresh(this);
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // Consumes every event, so later move and up events of the gesture keep coming here.
        return true;
    }
}
