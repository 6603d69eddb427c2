/*
 * Keeps one SQLite table keyed by purchase token, opened lazily through a SQLiteOpenHelper held by
 * a process-wide singleton. updatePurchase upserts a row, so writing the same token twice replaces
 * its JSON and signature instead of adding a second row. Reads come back as a raw Cursor. They run
 * either on the caller's thread or through the listener, which runs the same query on
 * BaseInternalManager's thread pool.
 */
package com.common.android.iap_googleplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;

/**
 * The local cache of Google Play purchases: one row per purchase token with the purchase's original JSON and its
 * signature, written once a purchase is acknowledged or consumed.
 */
public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";
    private static final String DATABASE_NAME = "iap_purchases.db";
    private static final String TABLE = "purchases";

    private static volatile PurchaseDatabase INSTANCE;

    private final DatabaseHelper dbHelper;

    public interface SQLiteQueryListener {
        /** Called on a worker thread with every cached purchase (columns "token", "json", "signature"); close the cursor. */
        void onQueryFinished(Cursor cursor);
    }

    private PurchaseDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Double-checked locking on the volatile INSTANCE. The application context is kept, so the
     * singleton never holds on to an Activity passed in.
     */
    public static PurchaseDatabase getInstance(Context context) {
        if (null == INSTANCE) {
            synchronized (PurchaseDatabase.class) {
                if (null == INSTANCE) {
                    INSTANCE = new PurchaseDatabase(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    public void updatePurchase(String purchaseToken, String json, String signature) {
        ContentValues values = new ContentValues();
        values.put("token", purchaseToken);
        values.put("json", json);
        values.put("signature", signature);
        // CONFLICT_REPLACE on the token primary key makes this an upsert. The returned row id is
        // -1 when the insert fails.
        long row = dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        TLog.d(TAG, "updatePurchase row = " + row);
    }

    public Cursor queryAllPurchasedItems() {
        // Returns all columns and all rows with no ordering. The caller owns the returned cursor
        // and must close it.
        return dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
    }

    public void queryAllPurchasedItems(SQLiteQueryListener listener) {
        BaseInternalManager.getInstance().getThreadPool().execute(() -> listener.onQueryFinished(queryAllPurchasedItems()));
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 of iap_purchases.db. onUpgrade is empty, so raising this number leaves the
            // existing table as it is.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (token TEXT PRIMARY KEY, json TEXT, signature TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
