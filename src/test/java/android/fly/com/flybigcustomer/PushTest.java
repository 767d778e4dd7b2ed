/*
 * Feeds JPush broadcasts to the app through JPushInterface.deliver and checks what each one leads
 * to. A Dialog message is stored, starts the sound service, shows its title and text, and is then
 * removed together with an eight-day-old row. A received notification opens nothing. An opened one
 * opens the page named in its extra, with the parameters from its URL.
 */
package android.fly.com.flybigcustomer;

import android.content.ContentValues;
import android.content.Intent;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerMessageShow;
import android.fly.com.flybigcustomer.inc.DB;
import android.fly.com.flybigcustomer.inc.SoundService;
import android.fly.com.flybigcustomer.mode.Push;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Builds the extras bundle: a message ID and an extra JSON string, to which callers add any
     * further fields.
     */
    private Bundle push(String msgID, String extra) {
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_MSG_ID, msgID);
        extras.putString(JPushInterface.EXTRA_EXTRA, extra);
        return extras;
    }

    @Test
    public void dialogPushIsStoredSoundedShownThenDeletedWithTheOldOnes() {
        login("bc1", "123456");
        DB db = DB.getDB(index);
        db.openDB();
        ContentValues old = new ContentValues();
        old.put("MsgID", "old");
        old.put("Message", "{}");
        // The old row is stamped eight days ago, in milliseconds, from the shadowed clock.
        old.put("AddTime", ShadowSystem.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        db.insertRow("Push", old);
        db.closeDB();

        Bundle extras = push("m1", "{}");
        extras.putString(JPushInterface.EXTRA_CONTENT_TYPE, "Dialog");
        extras.putString(JPushInterface.EXTRA_TITLE, "停水通知");
        extras.putString(JPushInterface.EXTRA_MESSAGE, "明日停水检修");
        JPushInterface.deliver(index, JPushInterface.ACTION_MESSAGE_RECEIVED, extras);
        idle(100);

        // The first service started after the push is SoundService, with Playing set to true.
        Intent sound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SoundService.class.getName(), sound.getComponent().getClassName());
        assertTrue(sound.getBooleanExtra("Playing", false));
        assertTrue(texts().containsAll(java.util.Arrays.asList("停水通知", "明日停水检修")));
        Push store = new Push(index);
        // Once the dialog is shown, both the new push and the old row are gone from the Push
        // table.
        assertNull(store.detailByMsgID("m1"));
        assertNull(store.detailByMsgID("old"));
    }

    @Test
    public void openedNotificationOpensThePageItsExtraNames() {
        login("bc1", "123456");
        String extra = "{\"Controller\":\"BigCustomerMessageShow\",\"UserParam\":"
                + "\"http://203.0.113.10/?Controller=BigCustomerMessageShow&BigCustomerMessageID=2\"}";
        JPushInterface.deliver(index, JPushInterface.ACTION_NOTIFICATION_RECEIVED, push("n1", extra));
        idle(100);
        // Receiving a notification alone opens no page.
        assertNull(MyFragment.topPage(index.fragmentManager));

        JPushInterface.deliver(index, JPushInterface.ACTION_NOTIFICATION_OPENED, push("n1", extra));
        // 1500 ms of idle time gives the opened page time to appear.
        idle(1500);
        MyFragment page = MyFragment.topPage(index.fragmentManager);
        assertTrue(page instanceof BigCustomerMessageShow);
        // The page takes its BigCustomerMessageID argument from the query of the UserParam URL in
        // the extra.
        assertEquals("2", page.getArguments().getString("BigCustomerMessageID"));
        // Opening the notification leaves no stored record for n1.
        assertNull(new Push(index).detailByMsgID("n1"));
    }
}
