/*
 * Button subclass whose only constructor passes the context to Button unchanged.
 */
package android.fly.com.flybigcustomer.myui;

import android.content.Context;
import android.widget.Button;

public class MyButton extends Button {

    public MyButton(Context context) {
        super(context);
    }
}
