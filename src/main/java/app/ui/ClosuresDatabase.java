package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

/**
 * Road closures downloaded from the travel alerts server (TravelAlertsTask), listed by
 * ClosuresFragment and shown as a map layer. One helper is shared by every instance, so the
 * static closeDatabase and cancelQuery reach it.
 */
public class ClosuresDatabase {
    /**
     * Cursor columns: 0 _id, 1 id, 2 hwy (POI_Name), 3 latitude E6, 4 longitude E6, 5 description
     * (label), 6 state, 7 country, 8 expiration.
     */
    public static final String[] columns = {"_id", "id", "POI_Name", "lat", "lon", "label", "state", "country", "expiration"};

    public static ClosuresDbHelper sharedHelper = null;
    public static CancellationSignal runningQuery = null;

    public final ClosuresDbHelper helper;
    /** The database the last getClosures read from. */
    public SQLiteDatabase database;
    /** Cancels the last getClosures query. */
    public CancellationSignal query;

    public static class ClosuresDbHelper extends SQLiteOpenHelper {
        public ClosuresDbHelper(Context context) {
            super(context, "closures.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `closures` (`_id` INTEGER PRIMARY KEY, `id` INTEGER, `POI_Name` TEXT, `lat` INTEGER, `lon` INTEGER, `label` TEXT, `state` TEXT, `country` TEXT, `expiration` TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS `closures`");
            onCreate(db);
        }
    }

    public ClosuresDatabase(Context context) {
        synchronized (ClosuresDatabase.class) {
            if (sharedHelper == null) {
                sharedHelper = new ClosuresDbHelper(context.getApplicationContext());
            }
            helper = sharedHelper;
        }
    }

    public long addClosure(long id, String hwy, long lat, long lon, String desc, String state, String country, String expiration) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("POI_Name", hwy);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("label", desc);
        values.put("state", state);
        values.put("country", country);
        values.put("expiration", expiration);
        return helper.getWritableDatabase().insert("closures", null, values);
    }

    /** All closures in the order they were stored. */
    public Cursor getClosures(boolean distinct) {
        database = helper.getReadableDatabase();
        query = new CancellationSignal();
        synchronized (ClosuresDatabase.class) {
            runningQuery = query;
        }
        return database.query(distinct, "closures", columns, null, null, null, null, "_id", null, query);
    }

    public static synchronized void closeDatabase() {
        if (sharedHelper != null) {
            sharedHelper.close();
        }
    }

    public static synchronized void cancelQuery() {
        if (runningQuery != null) {
            runningQuery.cancel();
            runningQuery = null;
        }
    }
}
