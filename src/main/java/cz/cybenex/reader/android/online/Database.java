/*
 * Persists string values under string keys in a single SQLite table, reached through one lazily
 * made instance for the whole process. A write for an existing key replaces its earlier value, and
 * a read of an absent key yields null.
 */
package cz.cybenex.reader.android.online;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key-value store of the web page (storeItem / getItem).
 */
public class Database extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "cybenex.db";
    private static final int DATABASE_VERSION = 1;

    private static Database sInstance;

    public static synchronized Database getInstance(Context context)
    {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, since the instance lives
            // as long as the process.
            sInstance = new Database(context.getApplicationContext());
        }

        return sInstance;
    }

    private Database(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // With key as PRIMARY KEY, a second row for the same key is a conflict, which setItemValue
        // resolves by replacing the old row.
        db.execSQL("CREATE TABLE items (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void setItemValue(String key, String value)
    {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getItemValue(String key)
    {
        Cursor cursor = getReadableDatabase().query("items", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);

        try {
            // An absent key leaves the cursor empty, so null is returned; the finally block closes
            // the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
