/*
 * Wraps a SQLite database with three tables: read article IDs, a single-row settings table and
 * stored push messages. Callers must call openDB before any row method and closeDB afterwards,
 * because the row methods use the handle that openDB stores and closeDB clears. getDB returns a
 * new helper on each call, so each caller runs its own open and close cycle.
 */
package android.fly.com.flybigcustomer.inc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper
{
    private SQLiteDatabase database = null;

    private DB(Context context)
    {
        super(context.getApplicationContext(), "FlyBigCustomer.db", null, 1);
    }

    public static DB getDB(Context context)
    {
        return new DB(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // These tables are created only when the database file is first made at version 1.
        db.execSQL("CREATE TABLE ArticleRead (ArticleID INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE Config (ID INTEGER PRIMARY KEY, UserName TEXT, Token TEXT, FontSize INTEGER)");
        db.execSQL("CREATE TABLE Push (ID INTEGER PRIMARY KEY AUTOINCREMENT, MsgID TEXT, Message TEXT, AddTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public boolean openDB()
    {
        try
        {
            database = getWritableDatabase();
            return true;
        } catch (Exception e)
        {
            System.out.println("DB openDB Exception:" + e);
            return false;
        }
    }

    public void closeDB()
    {
        close();
        database = null;
    }

    public ContentValues getRow(String table, String where)
    {
        return getRow(table, where, null);
    }

    public ContentValues getRow(String table, String where, String[] whereArgs)
    {
        ContentValues rowContentValues = null;
        // The limit "1" reads at most one row; since no order is given, which of several matches
        // comes back is not fixed. The result is null when nothing matches.
        Cursor cursor = database.query(table, null, where, whereArgs, null, null, null, "1");
        if (cursor.moveToFirst())
        {
            rowContentValues = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, rowContentValues);
        }
        cursor.close();
        return rowContentValues;
    }

    public long insertRow(String table, ContentValues rowContentValues)
    {
        return database.insert(table, null, rowContentValues);
    }

    public int updateRow(String table, ContentValues rowContentValues, String where)
    {
        // No selection arguments are passed, so the where text must carry literal values, as in
        // "ID=1".
        return database.update(table, rowContentValues, where, null);
    }

    public int deleteRow(String table, String where, String[] whereArgs)
    {
        return database.delete(table, where, whereArgs);
    }
}
