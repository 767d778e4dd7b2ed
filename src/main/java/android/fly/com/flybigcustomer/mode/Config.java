/*
 * Stores the app settings as the single row with ID 1 in the Config table, opening and closing the
 * database around each read or write. Reads fall back to default values when the row is missing or
 * the database cannot be opened.
 */
package android.fly.com.flybigcustomer.mode;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.inc.DB;

/**
 * 本地设置：登录账号、自动登录Token、消息字号
 */
public class Config
{
    private DB db = null;

    public Config(Context context)
    {
        db = DB.getDB(context);
    }

    public ContentValues detail()
    {
        ContentValues rowContentValues = null;
        if (db.openDB())
        {
            rowContentValues = db.getRow("Config", "ID=1");
            db.closeDB();
        }
        if (rowContentValues == null)
        {
            rowContentValues = defaultValues();
        }
        return rowContentValues;
    }

    public Boolean change(ContentValues rowContentValues)
    {
        long resultCount = 0;
        if (db.openDB())
        {
            if (db.getRow("Config", "ID=1") != null)
            {
                // updateRow returns the number of rows changed and insertRow the new row ID (-1 on
                // failure), so a result above 0 means success in both branches.
                resultCount = db.updateRow("Config", rowContentValues, "ID=1");
            } else
            {
                ContentValues insertValues = defaultValues();
                // Given values override the defaults: passing only FontSize 18 inserts ID 1, an
                // empty name and token, and 18.
                insertValues.putAll(rowContentValues);
                resultCount = db.insertRow("Config", insertValues);
            }
            db.closeDB();
        }
        return resultCount > 0;
    }

    private ContentValues defaultValues()
    {
        ContentValues defaultValues = new ContentValues();
        defaultValues.put("ID", 1);
        defaultValues.put("UserName", "");
        defaultValues.put("Token", "");
        defaultValues.put("FontSize", 16);
        return defaultValues;
    }
}
