/*
 * Builds styled text piece by piece; pieces appended with a colour get a foreground colour span
 * over just that piece, and getString returns the live builder.
 */
package android.fly.com.flybigcustomer.myview;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class MyColorString {

    private SpannableStringBuilder builder = new SpannableStringBuilder();

    public void append(String text, int color) {
        int start = builder.length();
        append(text);
        // Exclusive at both ends, so text appended later does not take this colour.
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void append(String text) {
        // null appends nothing.
        builder.append(text == null ? "" : text);
    }

    public CharSequence getString() {
        return builder;
    }
}
