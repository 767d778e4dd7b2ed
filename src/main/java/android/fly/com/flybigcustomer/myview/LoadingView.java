/*
 * Shows a rounded, dark, semi-transparent panel with a spinner and one line of text, centred over
 * the host activity's content, and hides it again. The panel is built on the first startAnimation
 * call and kept for reuse. Later calls only re-attach it if it has no parent, refresh its text,
 * show it and bring it to the front. stopAnimation only hides it, and setText stores the text so
 * it is applied at once if the label exists, or on the next start.
 */
package android.fly.com.flybigcustomer.myview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingView {

    /**
     * Set by startAnimation even when building or showing the panel throws, and cleared by
     * stopAnimation; it follows the last call, not what is on screen.
     */
    public boolean isStarting = false;
    private Activity activity;
    private LinearLayout panel = null;
    private TextView textView = null;
    /**
     * Text under the spinner; it is kept across starts and written to the label on every
     * startAnimation.
     */
    private String text = "加载中...";

    public LoadingView(Activity activity) {
        this.activity = activity;
    }

    public void startAnimation() {
        try {
            if (panel == null) {
                // 16 dp in pixels; at density 2.0 this is 32 px, giving a 16 px corner radius and
                // 16 px above the label.
                int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
                panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setGravity(Gravity.CENTER);
                panel.setPadding(pad, pad, pad, pad);
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xB0000000);
                background.setCornerRadius(pad / 2);
                panel.setBackgroundDrawable(background);
                panel.addView(new ProgressBar(activity));
                textView = new TextView(activity);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(14);
                textView.setPadding(0, pad / 2, 0, 0);
                panel.addView(textView);
            }
            // Attach only when detached, so repeated starts never add the panel twice.
            if (panel.getParent() == null) {
                ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
                contentView.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            textView.setText(text);
            panel.setVisibility(View.VISIBLE);
            // Keeps the overlay above siblings added to the content frame after it.
            panel.bringToFront();
        }
        catch (Exception e) {
            // Any failure, such as a missing content view, is printed and swallowed, so callers
            // never see it.
            System.out.println("LoadingView Exception:" + e);
        }
        isStarting = true;
    }

    public void stopAnimation() {
        isStarting = false;
        if (panel != null) {
            // Hidden with GONE but left attached, so the next start only has to make it visible.
            panel.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
