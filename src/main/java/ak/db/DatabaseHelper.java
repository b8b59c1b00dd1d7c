/*
 * Holds one helper per process, in a static field, for the logged-in user's database file, which
 * is named after the user name. The schema runs when the file is created and again on every
 * writable open, so tables added to SCHEMA also appear in existing files. Most write and query
 * methods are synchronized, log their failures and return -1, 0, an empty list or null instead of
 * throwing; deleteByConditions and execSQL let exceptions through. GSON turns model objects into
 * the data columns.
 */
package ak.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ak.im.utils.Log;

/**
 * The database of the logged-in account: one SQLite file per user name, opened by initDBHelper once
 * per process after login and handed to the managers, which keep their users, groups, messages,
 * sessions and notices in it. Every statement takes its values as parameters.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    /**
     * Volatile so the unsynchronized getDataBaseHelper sees the helper most recently set by
     * initDBHelper or destroy.
     */
    private static volatile DatabaseHelper helper;

    /**
     * Turns the model objects into the JSON of a row's data column and back. Fields that hold
     * Android objects (bitmaps, drawables, views, contexts) stay out of it.
     */
    public static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // A field is skipped when its declared type is one of these classes or a subclass of
            // one.
            return shouldSkipClass(f.getDeclaredClass());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return android.graphics.Bitmap.class.isAssignableFrom(clazz)
                    || android.graphics.drawable.Drawable.class.isAssignableFrom(clazz)
                    || android.view.View.class.isAssignableFrom(clazz)
                    || android.content.Context.class.isAssignableFrom(clazz);
        }
    }).create();

    /** Rows of a query, one object per row. */
    public interface RowMapper<T> {
        /**
         * index is the 0-based position of the row in the result, counted even when an earlier row
         * was mapped to null.
         */
        T mapRow(Cursor cursor, int index);
    }

    /**
     * Each statement uses IF NOT EXISTS, so running it again only adds missing tables and indexes
     * and never changes the columns of an existing table.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS im_notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, type TEXT,"
                    + " readStatus TEXT, dispStatus TEXT, with TEXT, status TEXT, time TEXT, timestamp TEXT, src TEXT,"
                    + " addtional TEXT, content TEXT, avatar_url TEXT)",
            "CREATE TABLE IF NOT EXISTS im_user (name TEXT PRIMARY KEY, jid TEXT, nickname TEXT, remark TEXT,"
                    + " data TEXT, is_contact INTEGER DEFAULT 0, updated INTEGER)",
            "CREATE TABLE IF NOT EXISTS im_group (name TEXT PRIMARY KEY, jid TEXT, nickname TEXT, data TEXT,"
                    + " updated INTEGER)",
            "CREATE TABLE IF NOT EXISTS im_msg_his (_id INTEGER PRIMARY KEY AUTOINCREMENT, uniqueId TEXT UNIQUE,"
                    + " with TEXT, chatType TEXT, type TEXT, dir TEXT, status TEXT, readStatus TEXT, timestamp INTEGER,"
                    + " seqNO INTEGER, data TEXT)",
            "CREATE INDEX IF NOT EXISTS idx_msg_his_with ON im_msg_his (with, timestamp)",
            "CREATE TABLE IF NOT EXISTS im_broadcast (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, timestamp INTEGER,"
                    + " data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_session (with TEXT PRIMARY KEY, chatType TEXT, unread INTEGER DEFAULT 0,"
                    + " lastUniqueId TEXT, lastTime INTEGER, stick INTEGER DEFAULT 0, data TEXT)",
            "CREATE TABLE IF NOT EXISTS im_kv (k TEXT PRIMARY KEY, v TEXT)",
    };

    /**
     * The file name, compared in initDBHelper to tell whether the same user's database is already
     * open.
     */
    private final String dbName;

    private DatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.dbName = dbName;
    }

    /**
     * Opens the database of userName. When the account was known under oldUserName before and only
     * that file exists, the file is taken over under the new name.
     */
    public static synchronized void initDBHelper(Context context, String oldUserName, String userName, int version) {
        String name = dbFileName(userName);
        if (helper != null) {
            // Calling again for the same user keeps the open helper; a different user's helper is
            // closed first.
            if (helper.dbName.equals(name)) return;
            destroy();
        }
        // The application context is kept so the helper does not hold on to an activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!TextUtils.isEmpty(oldUserName) && !oldUserName.equals(userName)) {
            File oldFile = app.getDatabasePath(dbFileName(oldUserName));
            File newFile = app.getDatabasePath(name);
            // For example, when the name changes from userA to userB, ak_userA.db is renamed to
            // ak_userB.db, but only if ak_userB.db does not exist yet. If the rename fails, a new
            // empty file is created under the new name.
            if (oldFile.exists() && !newFile.exists() && !oldFile.renameTo(newFile)) {
                Log.w(TAG, "move db of " + oldUserName + " failed");
            }
        }
        // SQLiteOpenHelper opens the file only on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new DatabaseHelper(app, name, version);
        Log.i(TAG, "init db helper for " + userName);
    }

    public static DatabaseHelper getDataBaseHelper() {
        return helper;
    }

    /** Closes the account database; the next login opens it again. */
    public static synchronized void destroy() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    private static String dbFileName(String userName) {
        // A null or empty user name maps to "ak_default.db".
        return "ak_" + (TextUtils.isEmpty(userName) ? "default" : userName) + ".db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only open skips the schema, because CREATE statements cannot run on it.
        if (!db.isReadOnly()) {
            for (String sql : SCHEMA) db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public synchronized long insert(String table, ContentValues values) {
        try {
            // Returns the new row id, or -1 when the insert fails.
            return getWritableDatabase().insert(table, null, values);
        } catch (Exception e) {
            Log.w(TAG, "insert into " + table + " failed," + e.getMessage());
            return -1;
        }
    }

    /** Inserts the row, or replaces the one with the same unique key. */
    public synchronized long replace(String table, ContentValues values) {
        try {
            // On a unique-key conflict, such as a repeated uniqueId in im_msg_his, the old row is
            // deleted and a new one inserted, so the row gets a new _id.
            return getWritableDatabase().replace(table, null, values);
        } catch (Exception e) {
            Log.w(TAG, "replace into " + table + " failed," + e.getMessage());
            return -1;
        }
    }

    public synchronized int update(String table, ContentValues values, String whereClause, String[] params) {
        try {
            return getWritableDatabase().update(table, values, whereClause, params);
        } catch (Exception e) {
            Log.w(TAG, "update " + table + " failed," + e.getMessage());
            // -1 tells a failure apart from 0, which means no row matched.
            return -1;
        }
    }

    public int updateById(String table, String id, ContentValues values) {
        return update(table, values, "_id=?", new String[]{id});
    }

    public synchronized int deleteByCondition(String table, String whereClause, String[] whereArgs) {
        try {
            return getWritableDatabase().delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            Log.w(TAG, "delete from " + table + " failed," + e.getMessage());
            // A failure returns 0, the same value as when nothing matched.
            return 0;
        }
    }

    /** Deletes the rows matching whereClause for each argument of the list, in one transaction. */
    public synchronized void deleteByConditions(String table, String whereClause, List<String> whereArgsList) {
        if (whereArgsList == null || whereArgsList.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String arg : whereArgsList) {
                // Each argument runs as its own delete. An exception skips
                // setTransactionSuccessful, so every delete is rolled back and the exception
                // reaches the caller.
                db.delete(table, whereClause, new String[]{arg});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void execSQL(String sql, Object[] args) {
        // A null args array becomes an empty one. SQL errors are not caught and reach the caller.
        getWritableDatabase().execSQL(sql, args == null ? new Object[0] : args);
    }

    public synchronized int getCount(String sql, String[] params) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, params)) {
            if (c.moveToFirst()) {
                // A "select count(*)" yields one row with the number; any other query counts rows.
                if (c.getColumnCount() == 1 && sql.toLowerCase().contains("count(")) return c.getInt(0);
                // For example, "SELECT count(*) FROM im_msg_his WHERE with=?" returns the counted
                // value, while "SELECT _id FROM im_user" returns how many rows came back.
                return c.getCount();
            }
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "get count failed," + e.getMessage());
            return 0;
        }
    }

    public synchronized boolean isExistsBySQL(String sql, String[] params) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, params)) {
            // True when at least one row matches.
            return c.moveToFirst();
        } catch (Exception e) {
            Log.w(TAG, "exists query failed," + e.getMessage());
            return false;
        }
    }

    public synchronized <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] params) {
        List<T> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, params)) {
            int index = 0;
            while (c.moveToNext()) {
                T t = rowMapper.mapRow(c, index++);
                // Rows mapped to null are dropped, so the list can be shorter than the result.
                if (t != null) list.add(t);
            }
        } catch (Exception e) {
            // If a later row fails, the rows mapped so far are still returned.
            Log.w(TAG, "query for list failed," + e.getMessage());
        }
        return list;
    }

    public synchronized <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] params) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, params)) {
            // Only the first row is mapped. Null means no row or a failure.
            if (c.moveToFirst()) return rowMapper.mapRow(c, 0);
        } catch (Exception e) {
            Log.w(TAG, "query for object failed," + e.getMessage());
        }
        return null;
    }

    /** Closes the given cursor, if any, and the database. */
    public synchronized void closeDatabase(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
        // This closes the whole helper, not only the cursor. A later call on the helper opens the
        // database again.
        close();
    }

    /** A value of the account's own key/value table (settings synced with this account). */
    public String getValue(String key) {
        // Null when the key has no row.
        return queryForObject((c, i) -> c.getString(0), "SELECT v FROM im_kv WHERE k=?", new String[]{key});
    }

    public void putValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        // replace keeps a single row per key, and the newest value wins.
        replace("im_kv", cv);
    }
}
