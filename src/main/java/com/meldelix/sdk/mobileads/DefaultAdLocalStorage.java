/*
 * Keeps one SQLite database behind a single static helper that all instances share. The helper is
 * tied to the application context and reopened if that context changes. The report service side
 * must call open before addEvent, getPendingEvents and deleteEvents; those run on the caller's
 * thread and read events oldest first by row id. recordImpression posts its write to the shared
 * HandlerThread. The static getters read the latest impression of each kind directly, so a write
 * that is still queued is not seen yet.
 */
package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.model.DatabaseModel;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's SQLite store: the ad events that wait to be sent to the ad engine, and the last banner
 * and last full-screen impression (one row each). Writes run on the shared HandlerThread.
 */
public class DefaultAdLocalStorage {

    private static final String LOG_TAG = DefaultAdLocalStorage.class.getSimpleName();

    private static final String DATABASE_NAME = "meldelix_ads.db";
    /**
     * Version 1; onUpgrade does nothing.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String EVENTS_TABLE = "pending_events";
    private static final String EVENTS_ID = "_id";
    private static final String EVENTS_EVENT = "event";

    private static final String IMPRESSIONS_TABLE = "last_impressions";
    private static final String IMPRESSIONS_KIND = "kind";
    private static final String IMPRESSIONS_DETAILS = "details";

    private static final String KIND_BANNER = "banner";
    private static final String KIND_FULL_SCREEN = "fullScreen";

    /**
     * Static, so every instance and the static getters use one helper and one connection.
     */
    private static DatabaseHelper sDatabaseHelper;

    private final HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Null until open runs, which makes the event methods drop or return nothing.
     */
    private volatile Context mContext;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context mApplicationContext;

        DatabaseHelper(Context applicationContext) {
            super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
            mApplicationContext = applicationContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT ids never repeat, so ordering by id gives insertion order.
            db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (" + EVENTS_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENTS_EVENT + " TEXT NOT NULL)");
            // kind is the primary key, so the table holds at most one banner row and one
            // full-screen row.
            db.execSQL("CREATE TABLE " + IMPRESSIONS_TABLE + " (" + IMPRESSIONS_KIND
                + " TEXT PRIMARY KEY, " + IMPRESSIONS_DETAILS + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DefaultAdLocalStorage(AdConfiguration configuration, HandlerThread handlerThread) {
        mHandlerThread = handlerThread;
    }

    /**
     * Synchronized and static so concurrent callers share one helper. If a different application
     * context arrives, the old helper is closed and a new one takes its place.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sDatabaseHelper == null || sDatabaseHelper.mApplicationContext != applicationContext) {
            if (sDatabaseHelper != null) {
                sDatabaseHelper.close();
            }
            sDatabaseHelper = new DatabaseHelper(applicationContext);
        }
        return sDatabaseHelper.getWritableDatabase();
    }

    /**
     * Created on first use from the HandlerThread's looper. This needs the thread already started,
     * which DefaultAdFactory's constructor does.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        return mHandler;
    }

    /**
     * Keeps the details of the impression as the last banner impression (banner slots) or the last
     * full-screen one (all others).
     */
    public void recordImpression(Context context, LineItem ad, CreativeAdapter adapter, String surfaceName) {
        // The context and details are captured on the caller's thread, so the posted task holds no
        // activity and records the adapter's values at impression time.
        final Context applicationContext = context.getApplicationContext();
        final String kind = ad.getAdSlotType() == LineItem.AdSlotType.Banner ? KIND_BANNER : KIND_FULL_SCREEN;
        // The timestamp is taken at the call, not when the write later runs.
        final AdImpressionDetails details = new AdImpressionDetails(adapter.getNetworkName(),
            adapter.getRevenue(), adapter.getAdUnitFormat(), ad.getAdSlotName(), ad.getLineItemId(),
            adapter.getCreativeId(), ad.getImpressionId(), surfaceName, System.currentTimeMillis());

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(IMPRESSIONS_KIND, kind);
                values.put(IMPRESSIONS_DETAILS, details.toString());
                // CONFLICT_REPLACE overwrites the row of the same kind, so a second banner
                // impression replaces the first.
                getDatabase(applicationContext).insertWithOnConflict(IMPRESSIONS_TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }

    public static AdImpressionDetails getLastBannerAdImpressionDetails(Context context) {
        return getLastImpressionDetails(context, KIND_BANNER);
    }

    public static AdImpressionDetails getLastFullScreenAdImpressionDetails(Context context) {
        return getLastImpressionDetails(context, KIND_FULL_SCREEN);
    }

    private static AdImpressionDetails getLastImpressionDetails(Context context, String kind) {
        // Runs on the caller's thread, not the HandlerThread.
        Cursor cursor = getDatabase(context).query(IMPRESSIONS_TABLE, new String[]{IMPRESSIONS_DETAILS},
            IMPRESSIONS_KIND + " = ?", new String[]{kind}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONObject details = DatabaseModel.getJSONObject(cursor, IMPRESSIONS_DETAILS, null);
            // Stored text that does not parse as JSON gives null, the same as having no row.
            return details != null ? new AdImpressionDetails(details) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Gives the store the context its events table lives in; the report service calls it on start.
     */
    void open(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Stores an event that waits to be sent.
     */
    void addEvent(JSONObject event) {
        // Without a context the event is logged and lost, not queued.
        if (mContext == null) {
            AdLog.e(LOG_TAG, "Event dropped, the local storage was not opened: " + event);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(EVENTS_EVENT, event.toString());
        getDatabase(mContext).insert(EVENTS_TABLE, null, values);
    }

    /**
     * The oldest waiting events, by row id, at most limit of them.
     */
    Map<Long, JSONObject> getPendingEvents(int limit) {
        // LinkedHashMap keeps the ascending id order of the query. With limit 50 and 3 stored rows
        // the map holds 3 entries.
        Map<Long, JSONObject> events = new LinkedHashMap<>();
        if (mContext == null) {
            return events;
        }
        Cursor cursor = getDatabase(mContext).query(EVENTS_TABLE, new String[]{EVENTS_ID, EVENTS_EVENT},
            null, null, null, null, EVENTS_ID, String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                JSONObject event = DatabaseModel.getJSONObject(cursor, EVENTS_EVENT, null);
                // Rows whose text does not parse are left out of the result.
                if (event != null) {
                    events.put(DatabaseModel.getLong(cursor, EVENTS_ID), event);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    void deleteEvents(Collection<Long> ids) {
        SQLiteDatabase db = getDatabase(mContext);
        // A single transaction commits all the deletes together, or none if one throws.
        db.beginTransaction();
        try {
            for (Long id : ids) {
                // An id that no longer exists deletes nothing and raises no error.
                db.delete(EVENTS_TABLE, EVENTS_ID + " = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
