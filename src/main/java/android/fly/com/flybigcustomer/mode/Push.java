/*
 * Persists push messages in the Push table with their message ID, JSON text and insertion time,
 * opening and closing the database around each call. Lookups by ID serve as the duplicate check
 * for incoming pushes, and delOld prunes messages past the retention period.
 */
package android.fly.com.flybigcustomer.mode;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.inc.DB;

/**
 * 推送消息存储：MsgID、Message（JSON文本）
 */
public class Push
{
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private static final long KEEP_MILLIS = 7L * 24 * 3600 * 1000;
    private DB db = null;

    public Push(Context context)
    {
        db = DB.getDB(context);
    }

    public Boolean add(String msgID, String message)
    {
        long resultID = 0;
        if (db.openDB())
        {
            ContentValues rowContentValues = new ContentValues();
            rowContentValues.put("MsgID", msgID);
            rowContentValues.put("Message", message);
            // Epoch milliseconds, the same unit delOld compares against.
            rowContentValues.put("AddTime", System.currentTimeMillis());
            resultID = db.insertRow("Push", rowContentValues);
            db.closeDB();
        }
        return resultID > 0;
    }

    public ContentValues detailByMsgID(String msgID)
    {
        ContentValues rowContentValues = null;
        if (db.openDB())
        {
            rowContentValues = db.getRow("Push", "MsgID=?", new String[]{msgID});
            db.closeDB();
        }
        // null both when no row matches and when the database could not be opened.
        return rowContentValues;
    }

    public Boolean delByMsgID(String msgID)
    {
        return delete("MsgID=?", new String[]{msgID});
    }

    public Boolean delOld()
    {
        // Deletes rows added more than seven days before now.
        return delete("AddTime<?", new String[]{String.valueOf(System.currentTimeMillis() - KEEP_MILLIS)});
    }

    private Boolean delete(String where, String[] whereArgs)
    {
        int resultCount = 0;
        if (db.openDB())
        {
            resultCount = db.deleteRow("Push", where, whereArgs);
            db.closeDB();
        }
        return resultCount > 0;
    }
}
