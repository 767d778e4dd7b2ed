/*
 * Handles JPush broadcasts for custom messages, received notifications and opened notifications,
 * and ignores other actions. A message is saved to the Push table only when no row with its
 * message ID exists yet. Its extras are then rebroadcast to the Index screen under
 * Index.MESSAGE_RECEIVED_ACTION with a Kind extra. A tapped notification first brings Index
 * forward and delays the rebroadcast; other messages start SoundService to play an alert and
 * rebroadcast at once.
 */
package android.fly.com.flybigcustomer.inc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.fly.com.flybigcustomer.index.Index;
import android.fly.com.flybigcustomer.mode.Push;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * 极光推送接收：保存推送，播放提示音，通知 Index 处理
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            if (bundle == null || (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
                    && !JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)
                    && !JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action))) {
                return;
            }
            String msgID = bundle.getString(JPushInterface.EXTRA_MSG_ID);
            // A message already stored under this ID, such as a notification first received and
            // later opened, is not saved again; the broadcast below still goes out either way.
            if (new Push(context).detailByMsgID(msgID) == null) {
                // Both kinds are saved under the custom-message keys so that readers parse one
                // JSON layout. Notifications get an empty content type and contribute their
                // notification title and alert text.
                if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
                    //自定义消息
                    save(context, msgID, bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE),
                            bundle.getString(JPushInterface.EXTRA_TITLE), bundle.getString(JPushInterface.EXTRA_MESSAGE),
                            bundle.getString(JPushInterface.EXTRA_EXTRA));
                } else {
                    //通知
                    save(context, msgID, "", bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE),
                            bundle.getString(JPushInterface.EXTRA_ALERT), bundle.getString(JPushInterface.EXTRA_EXTRA));
                }
            }

            final Intent messageIntent = new Intent(Index.MESSAGE_RECEIVED_ACTION);
            // Limiting the broadcast to this package keeps it, and all the push extras it carries,
            // inside the app.
            messageIntent.setPackage(context.getPackageName());
            messageIntent.putExtras(bundle);
            if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
                //点击通知：打开应用，再交给 Index
                Intent indexIntent = new Intent(context, Index.class);
                // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP
                // reuses an Index already on top instead of stacking another.
                indexIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(indexIntent);
                messageIntent.putExtra("Kind", "点击唤醒");
                // The one-second delay gives the just-started Index time to come up before the
                // broadcast arrives.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(messageIntent);
                    }
                }, 1000);
            } else {
                Intent soundIntent = new Intent(context, SoundService.class);
                soundIntent.putExtra("Playing", true);
                context.startService(soundIntent);
                messageIntent.putExtra("Kind", "收到消息");
                context.sendBroadcast(messageIntent);
            }
        } catch (Exception ex) {
            // Any failure, including one from the database, is printed here, so a bad push does
            // not propagate out of onReceive.
            System.out.println("PushReceiver Exception:" + ex);
        }
    }

    private void save(Context context, String msgID, String contentType, String title, String message, String extra) throws Exception {
        JSONObject messageJSONObject = new JSONObject();
        // Null fields become "", so the stored JSON always has all four keys.
        messageJSONObject.put(JPushInterface.EXTRA_CONTENT_TYPE, contentType == null ? "" : contentType);
        messageJSONObject.put(JPushInterface.EXTRA_TITLE, title == null ? "" : title);
        messageJSONObject.put(JPushInterface.EXTRA_MESSAGE, message == null ? "" : message);
        messageJSONObject.put(JPushInterface.EXTRA_EXTRA, extra == null ? "" : extra);
        new Push(context).add(msgID, messageJSONObject.toString());
    }
}
