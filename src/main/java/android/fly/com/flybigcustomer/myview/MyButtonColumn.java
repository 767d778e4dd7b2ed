/*
 * Horizontally scrolling tab strip: one fixed-width tab per entry of itemTitleArr, with a coloured
 * bar that slides under the chosen tab. Callers fill the public fields, call setDefault to load
 * the colours, then call reloadData, which rebuilds the tabs and places the bar without animation.
 * A tap or selectItem sets itemSelectedIndex, recolours every tab, slides the bar and scrolls the
 * strip. Only taps report the index through MyButtonColumnListener.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyButtonColumn extends HorizontalScrollView {

    public List<String> itemTitleArr = new ArrayList<String>();
    public int itemSelectedIndex = 0;
    /**
     * Width in pixels of every tab and of the underline bar.
     */
    public int itemWidth = 0;
    public int itemSpace = 0;
    /**
     * Drawable resource id used as the underline bar's background.
     */
    public int itemMoveImage = 0;
    public MyButtonColumnListener myButtonColumnListener = null;
    /**
     * Title colours for the selected and other tabs; both stay 0 until setDefault runs.
     */
    private int mainColor;
    private int normalColor;
    private float density;
    private FrameLayout contentLayout;
    private LinearLayout itemLayout;
    private View lineView;
    private List<TextView> itemViewArr = new ArrayList<TextView>();

    public MyButtonColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        contentLayout = new FrameLayout(getContext());
        itemLayout = new LinearLayout(getContext());
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(itemLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        lineView = new View(getContext());
        // The bar starts 0 wide and 2 dp high, pinned bottom-left; reloadData gives it itemWidth,
        // and translationX moves it.
        contentLayout.addView(lineView, new FrameLayout.LayoutParams(0, (int) (2 * density), Gravity.BOTTOM | Gravity.LEFT));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMyButtonColumnListener(MyButtonColumnListener myButtonColumnListener) {
        this.myButtonColumnListener = myButtonColumnListener;
    }

    /**
     * style is not read; the colours always come from the blue and dark gray resources.
     */
    public void setDefault(int style) {
        mainColor = getResources().getColor(R.color.blueColor);
        normalColor = getResources().getColor(R.color.darkGrayColor);
    }

    public void reloadData() {
        itemLayout.removeAllViews();
        itemViewArr.clear();
        // A null title list counts as empty, leaving no tabs and the bar hidden.
        int count = itemTitleArr == null ? 0 : itemTitleArr.size();
        for (int i = 0; i < count; i++) {
            TextView itemView = new TextView(getContext());
            itemView.setText(itemTitleArr.get(i));
            itemView.setGravity(Gravity.CENTER);
            itemView.setTextSize(15);
            // The position is stored as the tag so the shared click handler can recover the index.
            itemView.setTag(i);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemSelectedIndex = (Integer) v.getTag();
                    showSelected(true);
                    if (myButtonColumnListener != null) {
                        myButtonColumnListener.itemClick(itemSelectedIndex);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, (int) (40 * density));
            // Space only between tabs, so tab i starts at i * (itemWidth + itemSpace).
            lp.leftMargin = i == 0 ? 0 : itemSpace;
            itemLayout.addView(itemView, lp);
            itemViewArr.add(itemView);
        }
        FrameLayout.LayoutParams lineLp = (FrameLayout.LayoutParams) lineView.getLayoutParams();
        lineLp.width = itemWidth;
        lineView.setLayoutParams(lineLp);
        lineView.setBackgroundResource(itemMoveImage);
        showSelected(false);
    }

    public void selectItem(int index) {
        itemSelectedIndex = index;
        showSelected(true);
    }

    private void showSelected(boolean animated) {
        for (int i = 0; i < itemViewArr.size(); i++) {
            itemViewArr.get(i).setTextColor(i == itemSelectedIndex ? mainColor : normalColor);
            itemViewArr.get(i).setSelected(i == itemSelectedIndex);
        }
        // Out-of-range indexes, including every index when there are no tabs, leave all tabs
        // unselected and hide the bar.
        if (itemSelectedIndex < 0 || itemSelectedIndex >= itemViewArr.size()) {
            lineView.setVisibility(INVISIBLE);
            return;
        }
        lineView.setVisibility(VISIBLE);
        // With itemWidth 100 and itemSpace 10, index 3 puts the bar at 3 * 110 = 330 px.
        int left = itemSelectedIndex * (lineView.getLayoutParams().width + itemSpace);
        if (animated) {
            lineView.animate().translationX(left).setDuration(200).start();
        } else {
            // Cancel a running slide so it cannot overwrite the position set directly.
            lineView.animate().cancel();
            lineView.setTranslationX(left);
        }
        // Scrolls so about one tab's width shows left of the selection; for left 330 and width 100
        // the strip scrolls to 230, near the start to 0.
        smoothScrollTo(Math.max(0, left - itemViewArr.get(itemSelectedIndex).getLayoutParams().width), 0);
    }
}
