/*
 * Drop-down picker: a label showing the current choice plus an arrow button, either of which opens
 * a popup of option buttons inside the caller's PopView. Callers set the titles, popup title,
 * buttons per row and itemPopView, pick single or multiple mode, then call reloadData to build one
 * MyButton per title. The selection is a list of indexes; applySelection checks it against the
 * buttons and shows it in button colours and the label text. SelectViewListener can refuse taps
 * and hears about selection changes and each stage of opening and closing the popup.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyButton;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectView extends LinearLayout {

    public List<String> itemTitleArr = new ArrayList<String>();
    public String itemPopTitle = "";
    /**
     * Buttons per popup row; values below 1 count as 1.
     */
    public int itemPerRowBtnCount = 1;
    /**
     * Minimum button width in dp, turned into pixels when buttons are built.
     */
    public int itemTitleMinWidth = 60;
    /**
     * Backdrop that holds the popup; while it is null the popup never opens.
     */
    public PopView itemPopView = null;
    public TextView itemTitleLabel;
    public Button itemTitleBtn;
    public List<MyButton> itemBtnArr = new ArrayList<MyButton>();
    /**
     * Indexes into itemBtnArr; they may be stale or repeated until applySelection filters them.
     */
    private List<Integer> selectedIndexArr = new ArrayList<Integer>();
    private boolean isSingleSelect = true;
    private SelectViewListener selectViewListener = null;
    /**
     * Popup panel, created on first open and reused; its parent shows whether the popup is open.
     */
    private LinearLayout panel = null;
    private int mainColor;
    private MyFunction myFunc = new MyFunction();

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mainColor = getResources().getColor(R.color.blueColor);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(myFunc.dip2px(getContext(), 40));
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopView();
            }
        };
        itemTitleLabel = new TextView(getContext());
        itemTitleLabel.setGravity(Gravity.CENTER);
        itemTitleLabel.setTextSize(15);
        itemTitleLabel.setTextColor(getResources().getColor(R.color.darkGrayColor));
        int padding = myFunc.dip2px(getContext(), 8);
        itemTitleLabel.setPadding(padding, 0, padding, 0);
        // The label and the arrow button share one listener, so either opens the popup.
        itemTitleLabel.setOnClickListener(openListener);
        // Zero width with weight 1 lets the label fill what the 36 dp arrow button leaves.
        addView(itemTitleLabel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        itemTitleBtn = new Button(getContext());
        itemTitleBtn.setText("▼");
        itemTitleBtn.setTextSize(12);
        itemTitleBtn.setTextColor(getResources().getColor(R.color.lightGrayColor));
        itemTitleBtn.setBackgroundColor(Color.TRANSPARENT);
        itemTitleBtn.setMinWidth(0);
        itemTitleBtn.setMinimumWidth(0);
        itemTitleBtn.setOnClickListener(openListener);
        addView(itemTitleBtn, new LayoutParams(myFunc.dip2px(getContext(), 36), LayoutParams.MATCH_PARENT));
    }

    public void setSelectViewListener(SelectViewListener selectViewListener) {
        this.selectViewListener = selectViewListener;
    }

    /**
     * Switching mode clears the selection; calling it again in the same mode keeps it.
     */
    public void setSingleSelect() {
        if (!isSingleSelect) {
            selectedIndexArr.clear();
        }
        isSingleSelect = true;
    }

    public void setMultSelect() {
        if (isSingleSelect) {
            selectedIndexArr.clear();
        }
        isSingleSelect = false;
    }

    public void reloadData() {
        // Old buttons are detached from the popup rows before being dropped.
        for (int i = 0; i < itemBtnArr.size(); i++) {
            if (itemBtnArr.get(i).getParent() != null) {
                ((ViewGroup) itemBtnArr.get(i).getParent()).removeView(itemBtnArr.get(i));
            }
        }
        itemBtnArr.clear();
        int count = itemTitleArr == null ? 0 : itemTitleArr.size();
        for (int i = 0; i < count; i++) {
            MyButton btn = new MyButton(getContext());
            btn.setText(itemTitleArr.get(i));
            btn.setTextSize(15);
            btn.setMinWidth(myFunc.dip2px(getContext(), itemTitleMinWidth));
            btn.setMinimumWidth(myFunc.dip2px(getContext(), itemTitleMinWidth));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemBtnClick((MyButton) v);
                }
            });
            itemBtnArr.add(btn);
        }
        // Applies the stored indexes to the new buttons and drops any now out of range.
        applySelection();
        // Rebuilds an open popup in place so it shows the new buttons.
        if (isPopViewShowing()) {
            fillPanel();
        }
    }

    /**
     * Indexes arrive as strings; they are trimmed, and entries that do not parse as integers are
     * printed and skipped.
     */
    public void selectItem(List<String> indexes) {
        selectedIndexArr.clear();
        for (int i = 0; i < indexes.size(); i++) {
            try {
                selectedIndexArr.add(Integer.parseInt(indexes.get(i).trim()));
            }
            catch (Exception e) {
                System.out.println("SelectView selectItem Exception:" + e);
            }
        }
        // Before reloadData the indexes are only stored, so selecting first and loading later
        // still works.
        if (itemBtnArr.size() > 0) {
            applySelection();
        }
    }

    /**
     * Reads the buttons' selected flags, so titles come in button order, not in the order they
     * were chosen.
     */
    public List<String> itemSelectedTitleArr() {
        List<String> titleArr = new ArrayList<String>();
        for (int i = 0; i < itemBtnArr.size(); i++) {
            if (itemBtnArr.get(i).isSelected()) {
                titleArr.add(itemBtnArr.get(i).getText().toString());
            }
        }
        return titleArr;
    }

    private void itemBtnClick(MyButton btn) {
        // A refused tap leaves the selection as it was and sends no change event.
        if (selectViewListener != null && !selectViewListener.selectViewItemAllowClick(btn)) {
            return;
        }
        // Boxed as Integer, so remove deletes by value, not by position.
        Integer index = itemBtnArr.indexOf(btn);
        if (isSingleSelect) {
            selectedIndexArr.clear();
            selectedIndexArr.add(index);
        } else if (selectedIndexArr.contains(index)) {
            selectedIndexArr.remove(index);
        } else {
            selectedIndexArr.add(index);
        }
        applySelection();
        if (selectViewListener != null) {
            selectViewListener.selectViewItemSelectedChange();
        }
    }

    private void applySelection() {
        List<Integer> validArr = new ArrayList<Integer>();
        for (int i = 0; i < selectedIndexArr.size(); i++) {
            Integer index = selectedIndexArr.get(i);
            // Keeps in-range indexes seen for the first time, and in single mode only the first.
            // With three buttons, [5, 1, 1, 2] becomes [1, 2] in multi mode and [1] in single
            // mode.
            if (index >= 0 && index < itemBtnArr.size() && !validArr.contains(index) && !(isSingleSelect && validArr.size() > 0)) {
                validArr.add(index);
            }
        }
        // Single mode always has one selection while there are buttons, falling back to the first.
        if (isSingleSelect && validArr.size() == 0 && itemBtnArr.size() > 0) {
            validArr.add(0);
        }
        selectedIndexArr = validArr;
        for (int i = 0; i < itemBtnArr.size(); i++) {
            MyButton btn = itemBtnArr.get(i);
            boolean selected = validArr.contains(i);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(myFunc.dip2px(getContext(), 4));
            background.setColor(selected ? mainColor : 0xFFF2F2F2);
            btn.setBackgroundDrawable(background);
            btn.setTextColor(selected ? Color.WHITE : getResources().getColor(R.color.darkGrayColor));
            btn.setSelected(selected);
        }
        List<String> titleArr = itemSelectedTitleArr();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < titleArr.size(); i++) {
            // Selected titles are joined with a full-width comma; with none selected the label
            // shows a fixed placeholder.
            text.append(i == 0 ? "" : "，").append(titleArr.get(i));
        }
        itemTitleLabel.setText(text.length() == 0 ? "请选择" : text.toString());
    }

    private boolean isPopViewShowing() {
        // Open means the panel sits in this view's backdrop and the backdrop is visible.
        return itemPopView != null && panel != null && panel.getParent() == itemPopView && itemPopView.getVisibility() == VISIBLE;
    }

    private void fillPanel() {
        // Rebuilt each time, moving the existing option buttons into fresh rows.
        panel.removeAllViews();
        TextView titleView = new TextView(getContext());
        titleView.setText(itemPopTitle);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(getResources().getColor(R.color.darkGrayColor));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, myFunc.dip2px(getContext(), 8), 0, myFunc.dip2px(getContext(), 12));
        panel.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout rowsLayout = new LinearLayout(getContext());
        rowsLayout.setOrientation(VERTICAL);
        scrollView.addView(rowsLayout);
        int perRow = Math.max(1, itemPerRowBtnCount);
        LinearLayout rowLayout = null;
        for (int i = 0; i < itemBtnArr.size(); i++) {
            // A new row starts every perRow buttons; with 3 per row, buttons 0, 3 and 6 start
            // rows.
            if (i % perRow == 0) {
                rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(HORIZONTAL);
                rowsLayout.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            MyButton btn = itemBtnArr.get(i);
            if (btn.getParent() != null) {
                ((ViewGroup) btn.getParent()).removeView(btn);
            }
            // Zero width with weight 1 gives every cell in a row the same width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            int margin = myFunc.dip2px(getContext(), 4);
            lp.setMargins(margin, margin, margin, margin);
            rowLayout.addView(btn, lp);
        }
        // Pads the last row with empty weighted cells so its buttons match those in full rows; 7
        // buttons at 3 per row adds 2 spacers.
        for (int i = itemBtnArr.size(); i % perRow != 0; i++) {
            rowLayout.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        }
        // Weight 1 lets the list shrink and scroll, keeping the title and OK button on screen when
        // there are many options.
        panel.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button okButton = new Button(getContext());
        okButton.setText("确定");
        okButton.setTextColor(mainColor);
        okButton.setBackgroundColor(Color.TRANSPARENT);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopView();
            }
        });
        panel.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void showPopView() {
        // Does nothing without a backdrop, when the arrow button is not clickable, or when the
        // popup is already open.
        if (itemPopView == null || !itemTitleBtn.isClickable() || isPopViewShowing()) {
            return;
        }
        if (selectViewListener != null) {
            selectViewListener.selectViewPopViewWillShow();
        }
        if (panel == null) {
            panel = new LinearLayout(getContext());
            panel.setOrientation(VERTICAL);
            int padding = myFunc.dip2px(getContext(), 12);
            panel.setPadding(padding, padding, padding, myFunc.dip2px(getContext(), 4));
            panel.setClickable(true);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(myFunc.dip2px(getContext(), 8));
            panel.setBackgroundDrawable(background);
        }
        fillPanel();
        // Empties the backdrop so this panel is its only content.
        itemPopView.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int marginX = myFunc.dip2px(getContext(), 30);
        int marginY = myFunc.dip2px(getContext(), 40);
        lp.setMargins(marginX, marginY, marginX, marginY);
        itemPopView.addView(panel, lp);
        // A tap on the dim area closes the popup; the panel is clickable, so taps inside it do
        // not.
        itemPopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopView();
            }
        });
        itemPopView.setVisibility(VISIBLE);
        if (selectViewListener != null) {
            selectViewListener.selectViewPopViewDidShow();
        }
    }

    private void hidePopView() {
        if (!isPopViewShowing()) {
            return;
        }
        if (selectViewListener != null) {
            selectViewListener.selectViewPopViewWillHidden();
        }
        itemPopView.setVisibility(GONE);
        // Detaching the panel makes isPopViewShowing false until the next open.
        itemPopView.removeAllViews();
        if (selectViewListener != null) {
            selectViewListener.selectViewPopViewDidHidden();
        }
    }
}
