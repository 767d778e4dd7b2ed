/*
 * Holds the activity given at construction in a public field and has no other behaviour.
 */
package android.fly.com.flybigcustomer.myview;

import android.app.Activity;

public class MyNumKeyboard {

    public Activity activity;

    public MyNumKeyboard(Activity activity) {
        this.activity = activity;
    }
}
