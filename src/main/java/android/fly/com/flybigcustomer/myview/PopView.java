/*
 * Dim backdrop with a half-transparent black background; being clickable, it consumes taps so they
 * do not reach views beneath it.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PopView extends FrameLayout {

    public PopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(0x80000000);
        setClickable(true);
    }
}
