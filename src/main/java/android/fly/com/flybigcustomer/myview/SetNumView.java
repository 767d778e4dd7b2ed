/*
 * A horizontal number stepper made of a minus button, a numeric text field and a plus button,
 * built in code when the view is inflated. Both buttons and the field's focus loss go through
 * getValue, which parses the text and clamps it into minNum..maxNum, and then write the text back
 * only when it differs. Every text change, whether typed or set by the buttons or the focus
 * handler, reaches the listener's setNumChange, and gaining focus reaches setNumDidBeginEditing.
 * initDefaultStyle wires the custom keyboard and draws the borders.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SetNumView extends LinearLayout {

    /**
     * Public bounds that getValue clamps into; if minNum exceeds maxNum the outer Math.max wins
     * and every value becomes minNum.
     */
    public int minNum = 0;
    public int maxNum = 9999;
    public MyNumEditText textField;
    private Button minusButton;
    private Button plusButton;
    /**
     * Stays null until setSetNumViewListener is called, and each callback checks for null first.
     */
    private SetNumViewListener setNumViewListener = null;
    private float density;

    public SetNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Converts dp sizes to pixels, so at density 2 a 36 dp button is 72 px square.
        density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Children are added minus, field, plus, and this order gives their left-to-right
        // placement.
        minusButton = makeButton("－", -1);
        textField = new MyNumEditText(getContext());
        textField.setGravity(Gravity.CENTER);
        textField.setSingleLine(true);
        textField.setPadding(0, 0, 0, 0);
        addView(minusButton, new LayoutParams((int) (36 * density), (int) (36 * density)));
        addView(textField, new LayoutParams((int) (60 * density), (int) (36 * density)));
        plusButton = makeButton("＋", 1);
        addView(plusButton, new LayoutParams((int) (36 * density), (int) (36 * density)));
        // afterTextChanged also fires for the setText calls made by the buttons and the focus
        // handler, so the listener hears about programmatic changes too.
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (setNumViewListener != null) {
                    setNumViewListener.setNumChange();
                }
            }
        });
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (setNumViewListener != null) {
                        setNumViewListener.setNumDidBeginEditing();
                    }
                } else if (!textField.getText().toString().equals(getValue() + "")) {
                    textField.setText(getValue() + "");
                }
            }
        });
    }

    private Button makeButton(String title, final int step) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setTextSize(16);
        button.setPadding(0, 0, 0, 0);
        // Clearing both minimum-size pairs lets the 36 dp layout size hold, without the platform's
        // default minimums enlarging the button.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with text "9999" and step 1, the sum is 10000 and clamps to 9999, which
                // equals the text, so nothing is set and no change reaches the listener.
                int value = Math.max(minNum, Math.min(maxNum, getValue() + step));
                if (!textField.getText().toString().equals(value + "")) {
                    textField.setText(value + "");
                    // Moves the cursor to the end of the new text.
                    textField.setSelection(textField.getText().length());
                }
            }
        });
        return button;
    }

    /**
     * Sets the keyboard, type 0 and a five-character input limit on the field before its init
     * runs, then gives the field and both buttons bordered backgrounds.
     */
    public void initDefaultStyle(MyNumKeyboard myNumKeyboard) {
        textField.myNumKeyboard = myNumKeyboard;
        textField.myNumKeyboardFHType = 0;
        textField.setInputLimit(5);
        textField.init();
        // Keeps the border at least one pixel wide: at density 0.75 the cast gives 0, which is
        // raised to 1.
        int stroke = Math.max(1, (int) density);
        GradientDrawable fieldBackground = new GradientDrawable();
        fieldBackground.setColor(Color.WHITE);
        fieldBackground.setStroke(stroke, Color.LTGRAY);
        textField.setBackgroundDrawable(fieldBackground);
        Button[] buttons = new Button[]{minusButton, plusButton};
        for (int i = 0; i < buttons.length; i++) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFF2F2F2);
            background.setStroke(stroke, Color.LTGRAY);
            buttons[i].setBackgroundDrawable(background);
            buttons[i].setTextColor(getResources().getColor(R.color.darkGrayColor));
        }
    }

    public void setSetNumViewListener(SetNumViewListener setNumViewListener) {
        this.setNumViewListener = setNumViewListener;
    }

    /**
     * Any parse failure, such as empty text, letters or a number beyond int range, falls back to
     * minNum before clamping; for example "-5" with minNum 0 gives 0.
     */
    public int getValue() {
        int value = minNum;
        try {
            value = Integer.parseInt(textField.getText().toString().trim());
        }
        catch (Exception e) {
        }
        return Math.max(minNum, Math.min(maxNum, value));
    }
}
