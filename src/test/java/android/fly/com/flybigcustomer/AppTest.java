package android.fly.com.flybigcustomer;

import android.app.Dialog;
import android.content.ContentValues;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.index.Index;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PageScrollView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.FlyServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement and Index the way a phone would, and gives tests a user's hands.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected FlyServer server;
    protected ActivityController<Index> controller;
    protected Index index;

    @Before
    public void startServerAndApp() throws Exception {
        server = FlyServer.start(0);
        System.setProperty("flybigcustomer.server", server.baseUrl());
        MyFunction.userDic.clear();
        MyFunction.isShowEnter = false;
        launch();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("flybigcustomer.server");
    }

    /** Starts Index, lets the splash finish and puts off the update that the server offers 3 s after the start. */
    protected void launch() {
        controller = Robolectric.buildActivity(Index.class).setup();
        index = controller.get();
        idle(3500);
        waitForText("以后再说");
        click("以后再说");
    }

    /**
     * Runs the main looper for the given milliseconds of app time, at most ten times as fast as real time,
     * so that requests answer about when they would on a phone.
     */
    protected void idle(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, while requests finish on their threads. */
    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                idle(100);
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        fail("timed out waiting");
    }

    /** Runs the main looper for a second of app time while requests in flight answer. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            idle(100);
            sleep(20);
        }
    }

    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    protected void waitForText(final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return find(text) != null;
            }
        });
    }

    /** The root views the user sees: the latest dialog if one shows, else the activity. */
    protected View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return index.getWindow().getDecorView();
    }

    /** The visible texts on the screen, in drawing order. */
    protected List<String> texts() {
        return texts(screen());
    }

    /** The visible texts in a view, in drawing order. */
    protected List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts, null);
        return texts;
    }

    protected View find(String text) {
        List<View> views = new ArrayList<View>();
        collect(screen(), new ArrayList<String>(), views);
        View found = null;
        for (View view : views) {
            if (text.equals(((TextView) view).getText().toString())) {
                found = view;
            }
        }
        return found;
    }

    private void scrollLists(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ((ListView) view).scrollListBy(view.getHeight() / 2);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    protected void collect(View view, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) {
                views.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }

    /** Taps the topmost visible view showing this text (a list row: its row), scrolling the lists down to it as a user would. */
    protected void click(String text) {
        View view = find(text);
        for (int i = 0; i < 10 && view == null; i++) {
            scrollLists(screen());
            idle(100);
            view = find(text);
        }
        assertTrue("no " + text + " on screen: " + texts(), view != null);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle(100);
    }

    /** The ListView row that shows this text. */
    protected View row(String text) {
        View view = find(text);
        assertTrue("no " + text + " on screen: " + texts(), view != null);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Signs in through UserLogin as a user does. */
    protected void login(String userName, String password) {
        MyFragment login = page("UserLogin");
        type(login, R.id.UserName, userName);
        type(login, R.id.Password, password);
        click("登录");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page("UserLogin") == null;
            }
        });
    }

    protected void type(MyFragment page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** The page on top: the last one opened. */
    protected MyFragment top() {
        return MyFragment.topPage(index.fragmentManager);
    }

    /** The page's list; on a page with tabs, the list of the tab that shows. */
    protected ListView list(MyFragment page) {
        PageScrollView pages = (PageScrollView) page.findViewById(R.id.PageScrollView);
        return (ListView) (pages == null ? page.getView() : pages.getChildAt(pages.nowPage)).findViewById(R.id.ListView);
    }

    /** One field of every row that the list holds. */
    protected List<String> rows(ListView list, String key) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContentValues row = (ContentValues) list.getAdapter().getItem(i);
            if (row != null && row.containsKey(key)) {
                rows.add(row.getAsString(key));
            }
        }
        return rows;
    }

    protected MyFragment page(String tag) {
        return (MyFragment) index.fragmentManager.findFragmentByTag(tag);
    }
}
