package ak.im.loginDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own key/value store, kept apart from the account databases so that it outlives a
 * logout: login settings, the chosen server, flags and caches. A value put with a lifetime (in
 * seconds, 0 for none) reads as absent once that lifetime is over.
 */
public class AppLoginDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ak_app_login.db";
    private static final String TABLE = "app_kv";

    public AppLoginDBHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    public AppLoginDBHelper(Context context) {
        this(context, DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (k TEXT PRIMARY KEY, v TEXT, expire_at INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** The value stored under key, or null when there is none or it has expired. */
    public synchronized String get(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v, expire_at FROM " + TABLE + " WHERE k=?", new String[]{key})) {
            if (!c.moveToFirst()) return null;
            long expireAt = c.getLong(1);
            if (expireAt > 0 && expireAt < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
            return c.getString(0);
        }
    }

    /** Stores value under key; expireSeconds 0 keeps it until it is replaced or removed. */
    public synchronized void put(String key, String value, int expireSeconds) {
        if (value == null) {
            remove(key);
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        cv.put("expire_at", expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : 0L);
        getWritableDatabase().replace(TABLE, null, cv);
    }

    public synchronized void remove(String key) {
        getWritableDatabase().delete(TABLE, "k=?", new String[]{key});
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public String getString(String key, String def) {
        String v = get(key);
        return v == null ? def : v;
    }

    public void putString(String key, String value) {
        put(key, value, 0);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = get(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value), 0);
    }

    public int getInt(String key, int def) {
        String v = get(key);
        try {
            return v == null ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putInt(String key, int value) {
        put(key, String.valueOf(value), 0);
    }

    public long getLong(String key, long def) {
        String v = get(key);
        try {
            return v == null ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value), 0);
    }
}
