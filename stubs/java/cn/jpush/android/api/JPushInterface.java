// Stand-in for JPush's Android client (not served here): only the members this app calls, plus deliver() for pushes.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_TITLE";

    private static final String PREFS = "jpush";
    private static long lastMsgID = System.currentTimeMillis();

    public static void init(Context context) {
        getRegistrationID(context);
    }

    public static void onResume(Context context) {
        // nothing to do here: the stand-in has no statistics
    }

    public static void onPause(Context context) {
        // nothing to do here: the stand-in has no statistics
    }

    /** The id of this install: made once and kept in the SharedPreferences "jpush". */
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("RegistrationID", null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("RegistrationID", id).commit();
        }
        return id;
    }

    /** Keeps alias and tags in the SharedPreferences "jpush" (keys Alias, Tags). */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (alias != null) {
            editor.putString("Alias", alias);
        }
        if (tags != null) {
            editor.putStringSet("Tags", new HashSet<String>(tags));
        }
        editor.commit();
    }

    /**
     * The stand-in's delivery path (the part of JPush's service that pushes arrive through): sends a broadcast
     * with the given action and extras to the app's own package, category = the package name.
     * A message or notification without EXTRA_MSG_ID gets a new one.
     */
    public static void deliver(Context context, String action, Bundle extras) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        if (extras != null) {
            intent.putExtras(extras);
        }
        boolean isPush = ACTION_MESSAGE_RECEIVED.equals(action) || ACTION_NOTIFICATION_RECEIVED.equals(action)
                || ACTION_NOTIFICATION_OPENED.equals(action);
        if (isPush && !intent.hasExtra(EXTRA_MSG_ID)) {
            intent.putExtra(EXTRA_MSG_ID, newMsgID());
        }
        context.sendBroadcast(intent);
    }

    private static synchronized String newMsgID() {
        return String.valueOf(++lastMsgID);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
