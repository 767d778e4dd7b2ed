/*
 * Horizontal pager that lays each child out one full width apart and pages by scrolling.
 * reloadData asks PageScrollViewListener for totalPage views and then jumps to defaultPage.
 * Mostly-horizontal drags are intercepted and followed within the page range. On release a page is
 * picked by fling speed or by the nearest half, and a Scroller, stepped in computeScroll, animates
 * to it. nowPage is the shared state that layout, settling and changeToPage all rely on.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class PageScrollView extends ViewGroup {

    /**
     * Current page; layout and the settle fallback snap the scroll to nowPage * width.
     */
    public int nowPage = 0;
    private PageScrollViewListener pageScrollViewListener = null;
    private Scroller scroller;
    private VelocityTracker velocityTracker = null;
    private int touchSlop;
    private int flingVelocity;
    private float downX, downY, lastX;
    private boolean isDragging = false;
    /**
     * Fallback that runs just after the 250 ms settle animation and forces the scroll onto the
     * exact page edge, unless a new drag has begun.
     */
    private Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDragging) {
                scroller.forceFinished(true);
                scrollTo(nowPage * getWidth(), 0);
            }
        }
    };

    public PageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scroller = new Scroller(getContext());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Minimum flick speed to change page, 400 dp per second; at density 2.0 that is 800 px/s.
        flingVelocity = (int) (400 * getResources().getDisplayMetrics().density);
    }

    public void setPageScrollViewListener(PageScrollViewListener pageScrollViewListener) {
        this.pageScrollViewListener = pageScrollViewListener;
    }

    public void reloadData() {
        removeAllViews();
        nowPage = 0;
        if (pageScrollViewListener == null) {
            return;
        }
        int total = pageScrollViewListener.totalPage();
        for (int i = 0; i < total; i++) {
            View view = pageScrollViewListener.viewForPage(i);
            // A view still attached elsewhere is detached first, since addView throws for a view
            // that has a parent.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
        }
        // Reports the page through changeToPage even when it matches nowPage.
        selectPage(pageScrollViewListener.defaultPage());
    }

    public void selectPage(int page) {
        if (getChildCount() == 0) {
            return;
        }
        // Clamped to the page range: -1 becomes 0, and too large a page becomes the last one.
        nowPage = Math.max(0, Math.min(page, getChildCount() - 1));
        scroller.forceFinished(true);
        // Jumps without animation; if width is still 0, onLayout snaps again once the size is
        // known.
        scrollTo(nowPage * getWidth(), 0);
        if (pageScrollViewListener != null) {
            pageScrollViewListener.changeToPage(nowPage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // An exact height is used as given; otherwise the tallest child decides, capped by the
        // limit under AT_MOST.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
                maxHeight = Math.max(maxHeight, getChildAt(i).getMeasuredHeight());
            }
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(maxHeight, height) : maxHeight;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // A second pass makes every page exactly the chosen height.
            getChildAt(i).measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i covers x from i * width to (i + 1) * width.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-snap after a size change, but not while an animation or a drag controls the scroll
        // position.
        if (scroller.isFinished() && !isDragging) {
            scrollTo(nowPage * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Keep requesting frames until the Scroller finishes.
            postInvalidate();
        }
    }

    private boolean checkStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // A drag starts only after moving past the touch slop and more sideways than vertically,
        // so children can still scroll vertically.
        if (!isDragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            isDragging = true;
            lastX = ev.getX();
            if (getParent() != null) {
                // Stops ancestors from taking the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return isDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Touching down during a settle animation stops it and treats the gesture as a
                // drag at once.
                isDragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }
        // Returning true takes the gesture away from the child.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages, touches are declined and pass on.
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkStartDrag(ev)) {
                    int maxX = (getChildCount() - 1) * getWidth();
                    // The scroll moves opposite to the finger and is clamped between the first and
                    // last page.
                    scrollTo(Math.max(0, Math.min(maxX, getScrollX() + (int) (lastX - ev.getX()))), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    int page = nowPage;
                    // Avoids dividing by zero before the first layout.
                    int width = Math.max(1, getWidth());
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    // A cancelled gesture keeps nowPage and springs back to it.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // A leftward flick moves on only if the content is already past the
                        // current page, and a rightward flick goes back only if it is before it.
                        // Otherwise the nearest page wins: width 1000 and scrollX 1600 give (1600
                        // + 500) / 1000 = page 2.
                        if (velocity < -flingVelocity && getScrollX() > nowPage * width) {
                            page = nowPage + 1;
                        } else if (velocity > flingVelocity && getScrollX() < nowPage * width) {
                            page = nowPage - 1;
                        } else {
                            page = (getScrollX() + width / 2) / width;
                        }
                    }
                    isDragging = false;
                    settleToPage(page);
                }
                // The tracker is freed after each up or cancel and obtained again on the next
                // event.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void settleToPage(int page) {
        // Clamped, so a fling past either end settles on the first or last page.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, 250);
        invalidate();
        // Replaces any earlier fallback so only the latest settle's runnable runs.
        removeCallbacks(settleRunnable);
        postDelayed(settleRunnable, 300);
        // The listener hears only about real page changes.
        if (page != nowPage) {
            nowPage = page;
            if (pageScrollViewListener != null) {
                pageScrollViewListener.changeToPage(page);
            }
        }
    }
}
