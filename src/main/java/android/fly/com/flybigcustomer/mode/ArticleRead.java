/*
 * Reads, inserts and updates rows of the ArticleRead table, keyed by ArticleID, through the shared
 * DB helper. Each call opens the database first and closes it straight after.
 */
package android.fly.com.flybigcustomer.mode;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.inc.DB;

public class ArticleRead
{

    private DB db = null;

    public ArticleRead(Context context)
    {
        db = DB.getDB(context);
    }

    public ContentValues detail(int ArticleID)
    {
        // Stays null when the database cannot be opened, so callers must handle a null result.
        ContentValues rowContentValues = null;
        if (db.openDB())
        {
            rowContentValues = db.getRow("ArticleRead", "ArticleID=" + ArticleID);
            db.closeDB();
        }
        return rowContentValues;
    }

    public Boolean add(ContentValues rowContentValues)
    {
        long resultID = 0;
        if (db.openDB())
        {
            resultID = db.insertRow("ArticleRead", rowContentValues);
            db.closeDB();
        }
        // Success means insertRow gave a positive id; a failed open leaves resultID at 0 and
        // yields false.
        if (resultID > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public Boolean change(ContentValues rowContentValues, int ID)
    {
        int resultCount = 0;
        if (db.openDB())
        {
            resultCount = db.updateRow("ArticleRead", rowContentValues, "ArticleID=" + ID);
            db.closeDB();
        }
        if (resultCount > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
