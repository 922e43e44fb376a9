/*
 * Keeps a local SQLite table of points with their latest weather readings. The table is seeded
 * from a bundled CSV asset when the database is created and refreshed one row at a time through
 * upsert. Instances share one reference-counted WeatherDbHelper: the constructor calls
 * acquireHelper and release calls releaseHelper, which closes the helper once the count returns to
 * zero, so each constructed instance should be released once. Point ids are stored offset through
 * toStoredId. queryNearby reads rows inside a bounding box and reshapes them into the wider POI
 * column layout, turning icon codes into drawable ids.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.albetia.smarttruckroute.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class WeatherDatabase {
    public static WeatherDbHelper sharedHelper = null;
    /**
     * Counts acquireHelper calls not yet matched by releaseHelper; it is read and written only
     * under the class lock.
     */
    public static int openCount = 0;
    /**
     * Set to null by release; upsert, exists and queryNearby dereference it, so they must not be
     * called after release.
     */
    public WeatherDbHelper helper;

    public static class WeatherDbHelper extends SQLiteOpenHelper {
        /**
         * Output layout of queryNearby, with 15 columns; the Chain_Brand slot carries the weather
         * icon's drawable id as a string.
         */
        public static final String[] poiColumns = {"POI_id", "POI_Name", "Latitude", "Longitude", "Chain_Brand", "ParsedStreetAddress", "Zone", "PlaceLevel2", "PostalCode", "Contact_Number", "dt", "main_temp", "weather_id", "weather_description", "last_checked"};
        /**
         * singleArgs and queryArgs are single static arrays reused by every call, with their
         * contents overwritten each time instead of being allocated per query.
         */
        public static final String[] singleArgs = new String[1];
        public static final String[] queryArgs = new String[4];
        public static final String[] weatherColumns = {"POI_id", "POI_Name", "Latitude", "Longitude", "dt", "main_temp", "weather_id", "weather_description", "weather_icon", "last_checked"};
        /**
         * NULL lets SQLite assign _id, and the ten placeholders follow the table's remaining
         * columns in order, matching the bindings in insertRow.
         */
        public static final String insertSql = String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", new Object[]{"openweathermap"});
        public final Context context;
        /**
         * Compiled lazily on the first insertRow against whichever database was passed then, and
         * reused by later inserts.
         */
        public SQLiteStatement insertStatement;

        public WeatherDbHelper(Context context) {
            // Schema version 3; a change of version runs onUpgrade, which drops and rebuilds the
            // table.
            super(context, "openweathermap.db", null, 3);
            this.context = context;
        }

        /**
         * Returns the new row id, or -1 when SQLite throws. Because POI_id is UNIQUE, inserting a
         * storedId that already exists fails with a constraint error and yields -1. A null
         * database falls back to the helper's writable one.
         */
        public final long insertRow(SQLiteDatabase database, long storedId, String name, double latitude, double longitude, long time, double temperature, int conditionId, String description, String icon, long lastChecked) {
            try {
                if (database == null) {
                    database = getWritableDatabase();
                }
                if (this.insertStatement == null) {
                    this.insertStatement = database.compileStatement(insertSql);
                }
                SQLiteStatement statement = this.insertStatement;
                // The statement is shared across calls, so bindings left by the previous insert
                // are cleared first.
                statement.clearBindings();
                statement.bindLong(1, storedId);
                statement.bindString(2, name);
                statement.bindDouble(3, latitude);
                statement.bindDouble(4, longitude);
                statement.bindLong(5, time);
                statement.bindDouble(6, temperature);
                statement.bindLong(7, conditionId);
                statement.bindString(8, description);
                statement.bindString(9, icon);
                statement.bindLong(10, lastChecked);
                return statement.executeInsert();
            } catch (SQLException e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Returns the number of rows changed, which is 0 both when no row has key storedId and
         * when SQLite throws.
         */
        public final int updateRow(SQLiteDatabase database, long storedId, String name, double latitude, double longitude, long time, double temperature, int conditionId, String description, String icon, long lastChecked) {
            try {
                if (database == null) {
                    database = getWritableDatabase();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("POI_Name", name);
                contentValues.put("Latitude", Double.valueOf(latitude));
                contentValues.put("Longitude", Double.valueOf(longitude));
                contentValues.put("dt", Long.valueOf(time));
                contentValues.put("main_temp", Double.valueOf(temperature));
                contentValues.put("weather_id", Integer.valueOf(conditionId));
                contentValues.put("weather_description", description);
                contentValues.put("weather_icon", icon);
                contentValues.put("last_checked", Long.valueOf(lastChecked));
                String[] selectionArgs = singleArgs;
                selectionArgs[0] = Long.toString(storedId);
                return database.update("openweathermap", contentValues, PoiStore.idSelection, selectionArgs);
            } catch (SQLiteException e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY and so aliases the rowid, while POI_id is the unique
            // external key. The weather columns are nullable so seeded rows can exist before any
            // reading arrives.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER UNIQUE NOT NULL, `%s` TEXT NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` INTEGER, `%s` REAL, `%s` INTEGER, `%s` TEXT, `%s` TEXT, `%s` INTEGER)", new Object[]{"openweathermap", "_id", "POI_id", "POI_Name", "Latitude", "Longitude", "dt", "main_temp", "weather_id", "weather_description", "weather_icon", "last_checked"}));
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            // Seed the table with the POI rows from the bundled CSV asset
            try {
                // All seed inserts run in one transaction. On an IOException,
                // setTransactionSuccessful is skipped and endTransaction rolls the inserts back,
                // leaving the table, which was created before the transaction, empty.
                db.beginTransaction();
                // The path formats to "poi/10000000.csv" inside the app's assets.
                inputStream = this.context.getAssets().open(String.format(java.util.Locale.US, "poi/%d.csv", new Object[]{Integer.valueOf(10000000)}));
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 32768);
                // Seed rows leave the five weather fields NULL and set last_checked to 0.
                SQLiteStatement seedStatement = db.compileStatement(String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, NULL, NULL, NULL, NULL, NULL, ?);", new Object[]{"openweathermap"}));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    seedStatement.clearBindings();
                    // Each line is split at its first two commas into id, latitude and longitude.
                    // For example, "42,51.5,-0.12" becomes POI_id 1700000042, latitude 51.5 and
                    // longitude -0.12. A line with fewer than two commas, or a non-integer first
                    // field, throws an unchecked exception that escapes onCreate after the finally
                    // block rolls back.
                    int firstComma = line.indexOf(44, 0);
                    // The CSV id is stored with the toStoredId offset, the same form upsert
                    // uses, so a later upsert updates these rows instead of inserting duplicates.
                    seedStatement.bindLong(1, toStoredId(Integer.parseInt(line.substring(0, firstComma))));
                    // POI_Name is NOT NULL, so seeded rows get an empty name until an upsert
                    // supplies one.
                    seedStatement.bindString(2, "");
                    int secondComma = line.indexOf(44, firstComma + 1);
                    seedStatement.bindString(3, line.substring(firstComma + 1, secondComma));
                    seedStatement.bindString(4, line.substring(secondComma + 1));
                    seedStatement.bindLong(5, 0);
                    seedStatement.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                // Closing the reader also closes the stream it wraps, so the stream is closed on
                // its own only when the reader was never built.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                } else if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // The index is built once after seeding, so the inserts above do not maintain it row
            // by row.
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", new Object[]{"idxopenweathermapLongitudeLatitude", "openweathermap", "Longitude", "Latitude"}));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored reading and reseeds from the asset through
            // onCreate.
            db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", new Object[]{"idxopenweathermapLongitudeLatitude"}));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", new Object[]{"openweathermap"}));
            onCreate(db);
        }
    }

    public WeatherDatabase(Context context) {
        this.helper = acquireHelper(context);
    }

    /**
     * The synchronized method and the inner block lock the same class object. Only the first
     * caller's context builds the helper, and later contexts are ignored while it stays open.
     */
    public static synchronized WeatherDbHelper acquireHelper(Context context) {
        WeatherDbHelper weatherDbHelper;
        synchronized (WeatherDatabase.class) {
            if (sharedHelper == null) {
                sharedHelper = new WeatherDbHelper(context);
            }
            openCount++;
            weatherDbHelper = sharedHelper;
        }
        return weatherDbHelper;
    }

    /**
     * The count never drops below zero, so extra calls are harmless. Reaching zero closes the
     * helper and clears it, so the next acquireHelper builds a fresh one. The remaining count is
     * returned.
     */
    public static synchronized int releaseHelper() {
        int remaining;
        synchronized (WeatherDatabase.class) {
            if (openCount > 0) {
                openCount--;
            }
            if (openCount == 0 && sharedHelper != null) {
                sharedHelper.close();
                sharedHelper = null;
            }
            remaining = openCount;
        }
        return remaining;
    }
    /**
     * Maps the 18 known icon codes, ignoring case, to bundled drawables. Any other code gives 0,
     * and a null code throws.
     */
    public static int getIconResId(String iconCode) {
        if (iconCode.equalsIgnoreCase("01d")) {
            return R.drawable.openweathermap_01d;
        }
        if (iconCode.equalsIgnoreCase("01n")) {
            return R.drawable.openweathermap_01n;
        }
        if (iconCode.equalsIgnoreCase("02d")) {
            return R.drawable.openweathermap_02d;
        }
        if (iconCode.equalsIgnoreCase("02n")) {
            return R.drawable.openweathermap_02n;
        }
        if (iconCode.equalsIgnoreCase("03d")) {
            return R.drawable.openweathermap_03d;
        }
        if (iconCode.equalsIgnoreCase("03n")) {
            return R.drawable.openweathermap_03n;
        }
        if (iconCode.equalsIgnoreCase("04d")) {
            return R.drawable.openweathermap_04d;
        }
        if (iconCode.equalsIgnoreCase("04n")) {
            return R.drawable.openweathermap_04n;
        }
        if (iconCode.equalsIgnoreCase("09d")) {
            return R.drawable.openweathermap_09d;
        }
        if (iconCode.equalsIgnoreCase("09n")) {
            return R.drawable.openweathermap_09n;
        }
        if (iconCode.equalsIgnoreCase("10d")) {
            return R.drawable.openweathermap_10d;
        }
        if (iconCode.equalsIgnoreCase("10n")) {
            return R.drawable.openweathermap_10n;
        }
        if (iconCode.equalsIgnoreCase("11d")) {
            return R.drawable.openweathermap_11d;
        }
        if (iconCode.equalsIgnoreCase("11n")) {
            return R.drawable.openweathermap_11n;
        }
        if (iconCode.equalsIgnoreCase("13d")) {
            return R.drawable.openweathermap_13d;
        }
        if (iconCode.equalsIgnoreCase("13n")) {
            return R.drawable.openweathermap_13n;
        }
        if (iconCode.equalsIgnoreCase("50d")) {
            return R.drawable.openweathermap_50d;
        }
        return iconCode.equalsIgnoreCase("50n") ? R.drawable.openweathermap_50n : 0;
    }

    /**
     * Inverse of toStoredId, e.g. 1700000042 gives 42. The result is cast to int, so a stored
     * value far outside int range wraps.
     */
    public static int fromStoredId(long storedId) {
        return (int) (storedId - 1700000000);
    }

    /**
     * Widening to long before adding keeps large ids from overflowing int; for example, 42 becomes
     * 1700000042.
     */
    public static long toStoredId(int id) {
        return ((long) id) + 1700000000;
    }

    /**
     * Only the first call decrements the shared count, because the helper is cleared afterwards.
     */
    public void release() {
        if (this.helper != null) {
            releaseHelper();
            this.helper = null;
        }
    }

    /**
     * Tries an update first and inserts only when no row changed, both in one transaction. The
     * return value is true only for a fresh insert; a successful update returns false, as does a
     * failure. For example, a city already stored makes updateRow return 1, the insert is skipped
     * and the result is false.
     */
    public boolean upsert(int cityId, String name, double latitude, double longitude, long time, double temperature, int conditionId, String description, String icon) {
        boolean inserted = false;
        WeatherDbHelper weatherDbHelper = this.helper;
        try {
            SQLiteDatabase writableDatabase = weatherDbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                long storedId = toStoredId(cityId);
                // POI_Name is NOT NULL, so a missing name is stored as empty text.
                if (name == null) {
                    name = "";
                }
                // last_checked is kept in whole epoch seconds, truncated; for example, 1,000,500
                // ms becomes 1000.
                long lastChecked = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                if (weatherDbHelper.updateRow(writableDatabase, storedId, name, latitude, longitude, time, temperature, conditionId, description, icon, lastChecked) == 0 && weatherDbHelper.insertRow(writableDatabase, storedId, name, latitude, longitude, time, temperature, conditionId, description, icon, lastChecked) != -1) {
                    inserted = true;
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return inserted;
    }

    /**
     * storedId is compared as the stored key, already offset, unlike upsert, which takes the raw
     * id and applies toStoredId itself.
     */
    public boolean exists(long storedId) {
        boolean found = false;
        WeatherDbHelper weatherDbHelper = this.helper;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = weatherDbHelper.getReadableDatabase();
            String[] selectionArgs = WeatherDbHelper.singleArgs;
            selectionArgs[0] = Long.toString(storedId);
            cursor = readableDatabase.query("openweathermap", PoiStore.poiIdColumns, PoiStore.idSelection, selectionArgs, null, null, null);
            // True when at least one row matches. A SQLiteException is not caught here and reaches
            // the caller, while the cursor is still closed.
            found = cursor.moveToFirst();
            return found;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Always returns a MatrixCursor, which is left empty or partly filled if the query throws,
     * since every exception is caught. The rows hold copied values, so the result stays usable
     * after the source cursor is closed in the finally block.
     */
    public Cursor queryNearby(double north, double west, double south, double east) {
        WeatherDbHelper weatherDbHelper = this.helper;
        MatrixCursor result = new MatrixCursor(WeatherDbHelper.poiColumns);
        Cursor cursor = null;
        try {
            String[] selectionArgs = WeatherDbHelper.queryArgs;
            // The four bounds go in the order west, east, north, south, which must match the
            // placeholder order in PoiStore.boundsSelection.
            selectionArgs[0] = Double.toString(west);
            selectionArgs[1] = Double.toString(east);
            selectionArgs[2] = Double.toString(north);
            selectionArgs[3] = Double.toString(south);
            cursor = weatherDbHelper.getReadableDatabase().query("openweathermap", WeatherDbHelper.weatherColumns, PoiStore.boundsSelection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                // Source columns 0–3 are copied straight across. The icon code in column 8 becomes
                // a drawable id string in the Chain_Brand slot. The four address slots get empty
                // text and Contact_Number gets null, and the weather fields keep null when unset.
                result.addRow(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.isNull(8) ? null : Integer.toString(getIconResId(cursor.getString(8))), "", "", "", "", null, cursor.isNull(4) ? null : cursor.getString(4), cursor.isNull(5) ? null : cursor.getString(5), cursor.isNull(6) ? null : cursor.getString(6), cursor.isNull(7) ? null : cursor.getString(7), cursor.getString(9)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
