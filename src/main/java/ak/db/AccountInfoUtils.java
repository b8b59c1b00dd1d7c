/*
 * Stores the accounts used on this device as Gson JSON rows in a separate database, one row per
 * server id and unit id. The instance is created lazily; destroy closes it, and the next
 * getInstance opens a new one. save rewrites one server's rows in a single transaction and encodes
 * the list order in the updated column, which load sorts by.
 */
package ak.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.AccountInfo;
import ak.im.res.BroadcastHelper;

/**
 * The accounts that logged in on this device, kept per server so the login screen can offer them.
 * destroy() closes the store when the server is switched.
 */
public class AccountInfoUtils extends SQLiteOpenHelper {
    private static AccountInfoUtils instance;
    private static final String TABLE = "account_info";

    private AccountInfoUtils(Context context) {
        super(context, "ak_accounts.db", null, 1);
    }

    public static synchronized AccountInfoUtils getInstance() {
        // The context comes from BroadcastHelper, which AKApplication.onCreate initializes.
        if (instance == null) instance = new AccountInfoUtils(BroadcastHelper.get());
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (server_id TEXT, unit_id TEXT, data TEXT, updated INTEGER, PRIMARY KEY (server_id, unit_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because of IF NOT EXISTS, an upgrade keeps the existing table and its rows unchanged.
        onCreate(db);
    }

    /** The accounts of serverId, the most recently used first. */
    public synchronized List<AccountInfo> load(String serverId) {
        List<AccountInfo> list = new ArrayList<>();
        Gson gson = new Gson();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM " + TABLE
                + " WHERE server_id=? ORDER BY updated DESC", new String[]{serverId == null ? "" : serverId})) {
            while (c.moveToNext()) {
                AccountInfo info = gson.fromJson(c.getString(0), AccountInfo.class);
                if (info != null) list.add(info);
            }
        }
        return list;
    }

    /** Replaces the stored accounts of serverId with the list, keeping its order. */
    public synchronized void save(String serverId, List<AccountInfo> accounts) {
        String sid = serverId == null ? "" : serverId;
        SQLiteDatabase db = getWritableDatabase();
        Gson gson = new Gson();
        db.beginTransaction();
        try {
            // The server's old rows are deleted first, so accounts missing from the new list
            // disappear.
            db.delete(TABLE, "server_id=?", new String[]{sid});
            long now = System.currentTimeMillis();
            for (int i = 0; i < accounts.size(); i++) {
                AccountInfo info = accounts.get(i);
                ContentValues cv = new ContentValues();
                cv.put("server_id", sid);
                cv.put("unit_id", info.getUnitId());
                cv.put("data", gson.toJson(info));
                // For example, with now = 1000 and three accounts, the updated values are 1000,
                // 999 and 998, and load's descending sort returns the same order. When two
                // accounts share a unit id, replace keeps the later one.
                cv.put("updated", now - i);
                db.replace(TABLE, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            // If anything throws before setTransactionSuccessful, the delete is rolled back and
            // the old rows remain.
            db.endTransaction();
        }
    }
}
