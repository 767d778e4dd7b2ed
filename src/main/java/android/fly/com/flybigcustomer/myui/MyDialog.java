/*
 * Builds a dialog whose whole layout is made in code. The Builder collects an optional title,
 * message, list items, custom view and up to two buttons through chained setters. create() stacks
 * whichever of these were set into one vertical white layout. Parts left null are skipped, but the
 * horizontal button row is always added. Listeners receive the dialog and an index, so item and
 * button callbacks share one shape. Setters may be called in any order, since they only take
 * effect in create().
 */
package android.fly.com.flybigcustomer.myui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
    }

    /**
     * Every field starts null and create() adds a section only for non-null ones, so calling a
     * setter again simply replaces the earlier value.
     */
    public static class Builder {
        private Context context;
        private String title = null;
        private String message = null;
        private String[] items = null;
        private DialogInterface.OnClickListener itemsListener = null;
        private View contentView = null;
        private String positiveButtonText = null;
        private DialogInterface.OnClickListener positiveButtonListener = null;
        private String negativeButtonText = null;
        private DialogInterface.OnClickListener negativeButtonListener = null;
        private MyFunction myFunc = new MyFunction();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonListener = listener;
            return this;
        }

        /**
         * requestWindowFeature must come before setContentView, because Android rejects window
         * features requested after content is set; removing the system title lets the optional
         * title row stand in for it.
         */
        public MyDialog create() {
            final MyDialog dialog = new MyDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The same padding value goes on all four sides of every text row that textView()
            // builds.
            int padding = myFunc.dip2px(context, 12);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            layout.setMinimumWidth(myFunc.dip2px(context, 280));
            if (title != null) {
                TextView titleView = textView(title, 18, Color.BLACK, padding);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                layout.addView(titleView);
            }
            if (message != null) {
                layout.addView(textView(message, 16, Color.DKGRAY, padding));
            }
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    // Copying i into a final local gives each row's listener its own index, so row
                    // 2 reports which = 2 to itemsListener; the dialog is not dismissed
                    // automatically.
                    final int which = i;
                    TextView itemView = textView(items[i], 16, Color.BLACK, padding);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemsListener.onClick(dialog, which);
                        }
                    });
                    layout.addView(itemView);
                }
            }
            if (contentView != null) {
                // The custom view is stretched to the dialog's width and sized to its own height.
                layout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Negative is added first, so when both buttons exist it sits on the left and positive
            // sits on the right.
            if (negativeButtonText != null) {
                buttonLayout.addView(button(dialog, negativeButtonText, negativeButtonListener, DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveButtonText != null) {
                buttonLayout.addView(button(dialog, positiveButtonText, positiveButtonListener, DialogInterface.BUTTON_POSITIVE));
            }
            layout.addView(buttonLayout);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Shared factory for the title, message and item rows: centered text with equal padding;
         * setTextSize with a plain number uses scaled pixels.
         */
        private TextView textView(String text, int size, int color, int padding) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextSize(size);
            textView.setTextColor(color);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding, padding, padding, padding);
            return textView;
        }

        /**
         * Width 0 with weight 1 means two buttons take half of the row each and a single button
         * fills it. A null listener makes the button only dismiss the dialog. A non-null listener
         * replaces that, so it must dismiss the dialog itself if needed; it is told which button
         * with BUTTON_NEGATIVE or BUTTON_POSITIVE.
         */
        private Button button(final MyDialog dialog, String text, final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return button;
        }
    }
}
