/*
 * Numeric text field whose input type and optional maximum length take effect when init is called,
 * after myNumKeyboardFHType and setInputLimit are set.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyNumEditText extends EditText {

    public MyNumKeyboard myNumKeyboard = null;
    public int myNumKeyboardFHType = 0;
    private int inputLimit = 0;

    public MyNumEditText(Context context) {
        super(context);
    }

    public MyNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInputLimit(int maxLength) {
        inputLimit = maxLength;
    }

    public void init() {
        // Type 2 allows a decimal point; any other value allows digits only.
        if (myNumKeyboardFHType == 2) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // A limit of 0 or less leaves the filters as they are; a positive limit replaces them all
        // with one length filter.
        if (inputLimit > 0) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputLimit)});
        }
    }
}
