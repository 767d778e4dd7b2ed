/*
 * Segmented control: a centred row of fixed-width cells, one per title. The selected cell is
 * filled with the main colour, and the others are white with a main-colour border. Callers set
 * itemTitleArr and itemWidth, call setDefault for the colour, then call reloadData to rebuild the
 * cells. Taps and selectItem set itemSelectedIndex and restyle every cell, and only taps notify
 * MySegColumnListener.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MySegColumn extends LinearLayout {

    public List<String> itemTitleArr = new ArrayList<String>();
    public int itemSelectedIndex = 0;
    public int itemWidth = 0;
    /**
     * Stays 0 until setDefault runs; it colours borders, the selected fill and the unselected
     * text.
     */
    private int mainColor;
    private int normalColor = Color.WHITE;
    private float density;
    private List<TextView> itemViewArr = new ArrayList<TextView>();
    private MySegColumnListener mySegColumnListener = null;

    public MySegColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(0, (int) (6 * density), 0, (int) (6 * density));
    }

    public void setMySegColumnListener(MySegColumnListener mySegColumnListener) {
        this.mySegColumnListener = mySegColumnListener;
    }

    /**
     * style is not read; the main colour always comes from the blue resource.
     */
    public void setDefault(int style) {
        mainColor = getResources().getColor(R.color.blueColor);
    }

    public void reloadData() {
        // Removes every child, so the control must not hold views added by other code.
        removeAllViews();
        itemViewArr.clear();
        int count = itemTitleArr == null ? 0 : itemTitleArr.size();
        for (int i = 0; i < count; i++) {
            TextView itemView = new TextView(getContext());
            itemView.setText(itemTitleArr.get(i));
            itemView.setGravity(Gravity.CENTER);
            itemView.setTextSize(14);
            itemView.setTag(i);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemSelectedIndex = (Integer) v.getTag();
                    showSelected();
                    if (mySegColumnListener != null) {
                        mySegColumnListener.itemClick(itemSelectedIndex);
                    }
                }
            });
            // Each cell is itemWidth pixels wide and 30 dp high.
            addView(itemView, new LayoutParams(itemWidth, (int) (30 * density)));
            itemViewArr.add(itemView);
        }
        showSelected();
    }

    public void selectItem(int index) {
        itemSelectedIndex = index;
        showSelected();
    }

    private void showSelected() {
        float radius = 4 * density;
        for (int i = 0; i < itemViewArr.size(); i++) {
            // An index outside the cell range leaves every cell unselected.
            boolean selected = i == itemSelectedIndex;
            GradientDrawable background = new GradientDrawable();
            background.setColor(selected ? mainColor : normalColor);
            // The border is at least 1 px, even at densities below 1.0.
            background.setStroke(Math.max(1, (int) density), mainColor);
            // Only the outer ends are rounded: the first cell gets left corners, the last gets
            // right corners, and a single cell gets all four. The radii array runs in x,y pairs
            // clockwise from top-left.
            float left = i == 0 ? radius : 0;
            float right = i == itemViewArr.size() - 1 ? radius : 0;
            background.setCornerRadii(new float[]{left, left, right, right, right, right, left, left});
            itemViewArr.get(i).setBackgroundDrawable(background);
            // Text colour is the inverse of the fill, so it stays readable.
            itemViewArr.get(i).setTextColor(selected ? normalColor : mainColor);
            itemViewArr.get(i).setSelected(selected);
        }
    }
}
