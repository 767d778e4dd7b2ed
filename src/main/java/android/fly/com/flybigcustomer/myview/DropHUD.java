/*
 * Shows a short colored banner across the top of an activity's content area, red for failures and
 * green for successes. It hides 2 seconds after the latest call. One TextView is created lazily,
 * attached to the content frame on first use, and after that only hidden and shown again. Each
 * call reschedules the handler's single pending hide task.
 */
package android.fly.com.flybigcustomer.myview;

import android.app.Activity;
import android.fly.com.flybigcustomer.R;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DropHUD {

    private Activity activity;
    private TextView textView = null;
    /**
     * Bound to the main looper, so the hide task runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only hides the banner and leaves it attached for reuse by the next call.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    };

    public DropHUD(Activity activity) {
        this.activity = activity;
    }

    public void showFailText(String text) {
        show(text, activity.getResources().getColor(R.color.redColor));
    }

    public void showSuccessText(String text) {
        show(text, activity.getResources().getColor(R.color.greenColor));
    }

    public void showNetworkFail() {
        showFailText("网络请求失败，请稍后再试！");
    }

    public void showNoNetworkFail() {
        showFailText("网络不可用，请检查网络设置！");
    }

    private void show(String text, int color) {
        try {
            if (textView == null) {
                float density = activity.getResources().getDisplayMetrics().density;
                textView = new TextView(activity);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(15);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
            }
            // The view is attached only when it has no parent, so repeated calls never add it
            // twice.
            if (textView.getParent() == null) {
                ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
                contentView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
            textView.setText(text);
            textView.setBackgroundColor(color);
            textView.setVisibility(View.VISIBLE);
            textView.bringToFront();
            // Cancelling first restarts the countdown, so a second call at 1.5 s moves the hide
            // from 2 s to 3.5 s.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 2000);
        }
        catch (Exception e) {
            // Failures are printed and swallowed, so a banner problem never reaches the caller.
            System.out.println("DropHUD Exception:" + e);
        }
    }
}
