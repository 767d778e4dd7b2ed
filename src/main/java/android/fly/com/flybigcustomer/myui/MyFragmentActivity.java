/*
 * Base activity for hosting MyFragment pages. It sets up the fragment manager, records the screen
 * width, forwards every back-stack change to all MyFragments, tracks pause state and routes the
 * back key to the top page.
 */
package android.fly.com.flybigcustomer.myui;

import android.content.Context;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.inc.MyHandler;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class MyFragmentActivity extends FragmentActivity {

    public Context myContext = null;
    public FragmentManager fragmentManager = null;
    public MyHandler myHandler = null;
    public boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myContext = this;
        fragmentManager = getSupportFragmentManager();
        myHandler = new MyHandler();
        // The screen width in pixels is stored statically in MyFunction for other code to read.
        MyFunction.screenWidth = getResources().getDisplayMetrics().widthPixels;
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Every MyFragment gets the notification, not only the top one.
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MyFragment) {
                        ((MyFragment) fragment).onFragmentManagerBackStackChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        isPause = true;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While back-stack entries exist, the stack is popped unless the top page returns false,
        // and it is also popped when no top page is found; with an empty stack the default back
        // action applies.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            MyFragment topFragment = MyFragment.topPage(fragmentManager);
            if (topFragment == null || topFragment.onBackPressed()) {
                fragmentManager.popBackStack();
            }
        } else {
            super.onBackPressed();
        }
    }
}
