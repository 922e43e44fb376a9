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
    public static int openCount = 0;
    public WeatherDbHelper helper;

    /**
     * Shared by every WeatherDatabase through acquireHelper/releaseHelper; the first caller's
     * context is the one kept.
     */
    public static class WeatherDbHelper extends SQLiteOpenHelper {
        public static final String[] poiColumns = {"POI_id", "POI_Name", "Latitude", "Longitude", "Chain_Brand", "ParsedStreetAddress", "Zone", "PlaceLevel2", "PostalCode", "Contact_Number", "dt", "main_temp", "weather_id", "weather_description", "last_checked"};
        /**
         * Shared scratch arrays for selection arguments: each caller fills them right before its
         * query, so their contents mean something only for that call.
         */
        public static final String[] singleArgs = new String[1];
        public static final String[] queryArgs = new String[4];
        public static final String[] weatherColumns = {"POI_id", "POI_Name", "Latitude", "Longitude", "dt", "main_temp", "weather_id", "weather_description", "weather_icon", "last_checked"};
        /**
         * The leading NULL lets SQLite assign the INTEGER PRIMARY KEY _id; the ten placeholders
         * follow the column order from POI_id to last_checked.
         */
        public static final String insertSql = String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", new Object[]{"openweathermap"});
        public final Context context;
        public SQLiteStatement insertStatement;

        public WeatherDbHelper(Context context) {
            super(context, "openweathermap.db", null, 3);
            this.context = context;
        }

        /**
         * Returns the new row id, or -1 when the insert fails. The statement is compiled once
         * against the first database passed in and reused after that.
         */
        public final long insertRow(SQLiteDatabase database, long j, String str, double d, double d2, long j2, double d3, int i, String str2, String str3, long j3) {
            try {
                if (database == null) {
                    database = getWritableDatabase();
                }
                SQLiteDatabase sQLiteDatabase = database;
                if (this.insertStatement == null) {
                    this.insertStatement = sQLiteDatabase.compileStatement(insertSql);
                }
                SQLiteStatement sQLiteStatement = this.insertStatement;
                sQLiteStatement.clearBindings();
                sQLiteStatement.bindLong(1, j);
                sQLiteStatement.bindString(2, str);
                sQLiteStatement.bindDouble(3, d);
                sQLiteStatement.bindDouble(4, d2);
                sQLiteStatement.bindLong(5, j2);
                sQLiteStatement.bindDouble(6, d3);
                sQLiteStatement.bindLong(7, (long) i);
                sQLiteStatement.bindString(8, str2);
                sQLiteStatement.bindString(9, str3);
                sQLiteStatement.bindLong(10, j3);
                return sQLiteStatement.executeInsert();
            } catch (SQLException e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Returns the number of rows changed, which is 0 both when no row has key j and when
         * SQLite throws.
         */
        public final int updateRow(SQLiteDatabase sQLiteDatabase, long j, String str, double d, double d2, long j2, double d3, int i, String str2, String str3, long j3) {
            try {
                if (sQLiteDatabase == null) {
                    sQLiteDatabase = getWritableDatabase();
                }
                SQLiteDatabase sQLiteDatabase2 = sQLiteDatabase;
                ContentValues contentValues = new ContentValues();
                contentValues.put("POI_Name", str);
                contentValues.put("Latitude", Double.valueOf(d));
                contentValues.put("Longitude", Double.valueOf(d2));
                contentValues.put("dt", Long.valueOf(j2));
                contentValues.put("main_temp", Double.valueOf(d3));
                contentValues.put("weather_id", Integer.valueOf(i));
                contentValues.put("weather_description", str2);
                contentValues.put("weather_icon", str3);
                contentValues.put("last_checked", Long.valueOf(j3));
                String[] strArr = singleArgs;
                strArr[0] = Long.toString(j);
                return sQLiteDatabase2.update("openweathermap", contentValues, PoiStore.idSelection, strArr);
            } catch (SQLiteException e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase sQLiteDatabase) {
            // The table is created outside the seeding transaction, so it stays in place even if
            // seeding rolls back.
            sQLiteDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER UNIQUE NOT NULL, `%s` TEXT NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` INTEGER, `%s` REAL, `%s` INTEGER, `%s` TEXT, `%s` TEXT, `%s` INTEGER)", new Object[]{"openweathermap", "_id", "POI_id", "POI_Name", "Latitude", "Longitude", "dt", "main_temp", "weather_id", "weather_description", "weather_icon", "last_checked"}));
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            // Seed the table with the POI rows from the bundled CSV asset
            try {
                sQLiteDatabase.beginTransaction();
                inputStream = this.context.getAssets().open(String.format(java.util.Locale.US, "poi/%d.csv", new Object[]{Integer.valueOf(10000000)}));
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 32768);
                SQLiteStatement compileStatement = sQLiteDatabase.compileStatement(String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, NULL, NULL, NULL, NULL, NULL, ?);", new Object[]{"openweathermap"}));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    compileStatement.clearBindings();
                    // Each line is split at the first two commas (44 is ','): an integer id, then
                    // latitude, then longitude. If a comma is missing, substring throws out of
                    // this method, and the transaction ends without being marked successful.
                    int indexOf = readLine.indexOf(44, 0);
                    // The CSV id is stored with the toStoredTime offset, the same form upsert
                    // uses, so a later upsert updates these rows instead of inserting duplicates.
                    compileStatement.bindLong(1, toStoredTime(Integer.parseInt(readLine.substring(0, indexOf))));
                    compileStatement.bindString(2, "");
                    int indexOf2 = readLine.indexOf(44, indexOf + 1);
                    compileStatement.bindString(3, readLine.substring(indexOf + 1, indexOf2));
                    compileStatement.bindString(4, readLine.substring(indexOf2 + 1));
                    // last_checked 0 marks a seeded row that has never had weather; dt through
                    // weather_icon stay NULL.
                    compileStatement.bindLong(5, 0);
                    compileStatement.executeInsert();
                }
                // Without this call, endTransaction rolls back every seeded row. This happens on
                // an IOException too.
                sQLiteDatabase.setTransactionSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                sQLiteDatabase.endTransaction();
                // Closing the reader also closes the stream. The stream is closed directly only
                // when the reader was never built.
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
            // Building the index after the bulk load means it is built once instead of being
            // updated on every seeded insert.
            sQLiteDatabase.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", new Object[]{"idxopenweathermapLongitudeLatitude", "openweathermap", "Longitude", "Latitude"}));
        }

        @Override
        public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
            sQLiteDatabase.execSQL(String.format("DROP INDEX IF EXISTS `%s`", new Object[]{"idxopenweathermapLongitudeLatitude"}));
            sQLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS `%s`", new Object[]{"openweathermap"}));
            onCreate(sQLiteDatabase);
        }
    }

    public WeatherDatabase(Context context) {
        this.helper = acquireHelper(context);
    }

    /**
     * Reference-counted: every acquire must be paired with one releaseHelper, and the helper is
     * closed when the count returns to 0.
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

    public static synchronized int releaseHelper() {
        int i;
        synchronized (WeatherDatabase.class) {
            // The count never goes below 0, so an extra release still leaves the helper closed.
            if (openCount > 0) {
                openCount--;
            }
            if (openCount == 0 && sharedHelper != null) {
                sharedHelper.close();
                sharedHelper = null;
            }
            i = openCount;
        }
        return i;
    }
    /**
     * Matching ignores case; an unknown code returns 0.
     */
    public static int getIconResId(String str) {
        if (str.equalsIgnoreCase("01d")) {
            return R.drawable.openweathermap_01d;
        }
        if (str.equalsIgnoreCase("01n")) {
            return R.drawable.openweathermap_01n;
        }
        if (str.equalsIgnoreCase("02d")) {
            return R.drawable.openweathermap_02d;
        }
        if (str.equalsIgnoreCase("02n")) {
            return R.drawable.openweathermap_02n;
        }
        if (str.equalsIgnoreCase("03d")) {
            return R.drawable.openweathermap_03d;
        }
        if (str.equalsIgnoreCase("03n")) {
            return R.drawable.openweathermap_03n;
        }
        if (str.equalsIgnoreCase("04d")) {
            return R.drawable.openweathermap_04d;
        }
        if (str.equalsIgnoreCase("04n")) {
            return R.drawable.openweathermap_04n;
        }
        if (str.equalsIgnoreCase("09d")) {
            return R.drawable.openweathermap_09d;
        }
        if (str.equalsIgnoreCase("09n")) {
            return R.drawable.openweathermap_09n;
        }
        if (str.equalsIgnoreCase("10d")) {
            return R.drawable.openweathermap_10d;
        }
        if (str.equalsIgnoreCase("10n")) {
            return R.drawable.openweathermap_10n;
        }
        if (str.equalsIgnoreCase("11d")) {
            return R.drawable.openweathermap_11d;
        }
        if (str.equalsIgnoreCase("11n")) {
            return R.drawable.openweathermap_11n;
        }
        if (str.equalsIgnoreCase("13d")) {
            return R.drawable.openweathermap_13d;
        }
        if (str.equalsIgnoreCase("13n")) {
            return R.drawable.openweathermap_13n;
        }
        if (str.equalsIgnoreCase("50d")) {
            return R.drawable.openweathermap_50d;
        }
        return str.equalsIgnoreCase("50n") ? R.drawable.openweathermap_50n : 0;
    }

    /**
     * Inverse of toStoredTime, e.g. 1700000042 gives 42. The result is cast to int, so a stored
     * value far outside int range wraps.
     */
    public static int fromStoredTime(long j) {
        return (int) (j - ((long) 1700000000));
    }

    /**
     * Adds a fixed offset, e.g. 42 becomes 1700000042; the long avoids int overflow.
     */
    public static long toStoredTime(int i) {
        return ((long) i) + 1700000000;
    }

    /**
     * Nulling helper makes a second call do nothing, so the shared count is decremented only once
     * per instance.
     */
    public void release() {
        if (this.helper != null) {
            releaseHelper();
            this.helper = null;
        }
    }

    /**
     * Returns true only when a new row is inserted. Updating an existing row returns false, and so
     * does an exception.
     */
    public boolean upsert(int i, String str, double d, double d2, long j, double d3, int i2, String str2, String str3) {
        boolean z = false;
        WeatherDbHelper weatherDbHelper = this.helper;
        try {
            SQLiteDatabase writableDatabase = weatherDbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                long storedTime = toStoredTime(i);
                // POI_Name is NOT NULL, so a missing name is stored as an empty string.
                if (str == null) {
                    str = "";
                }
                long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // Update first and insert only when no row matched; doing both inside one
                // transaction keeps the pair atomic.
                if (weatherDbHelper.updateRow(writableDatabase, storedTime, str, d, d2, j, d3, i2, str2, str3, seconds) == 0 && weatherDbHelper.insertRow(writableDatabase, storedTime, str, d, d2, j, d3, i2, str2, str3, seconds) != -1) {
                    z = true;
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return z;
    }

    /**
     * j is compared as the stored key, already offset, unlike upsert, which takes the raw id and
     * applies toStoredTime itself.
     */
    public boolean exists(long j) {
        boolean z = false;
        WeatherDbHelper weatherDbHelper = this.helper;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = weatherDbHelper.getReadableDatabase();
            String[] strArr = WeatherDbHelper.singleArgs;
            strArr[0] = Long.toString(j);
            cursor = readableDatabase.query("openweathermap", PoiStore.poiIdColumns, PoiStore.idSelection, strArr, null, null, null);
            z = cursor.moveToFirst();
            return z;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Never returns null. On any exception, the rows copied so far are returned.
     */
    public Cursor queryNearby(double d, double d2, double d3, double d4) {
        WeatherDbHelper weatherDbHelper = this.helper;
        MatrixCursor matrixCursor2 = new MatrixCursor(WeatherDbHelper.poiColumns);
        Cursor query = null;
        try {
            String[] strArr = WeatherDbHelper.queryArgs;
            // The four bounds go in the order d2, d4, d, d3, which must match the placeholder
            // order in PoiStore.boundsSelection.
            strArr[0] = Double.toString(d2);
            strArr[1] = Double.toString(d4);
            strArr[2] = Double.toString(d);
            strArr[3] = Double.toString(d3);
            query = weatherDbHelper.getReadableDatabase().query("openweathermap", WeatherDbHelper.weatherColumns, PoiStore.boundsSelection, strArr, null, null, null);
            while (query.moveToNext()) {
                // Rows are reshaped to poiColumns. The icon code becomes a drawable id string in
                // the Chain_Brand slot, the address fields are blank, and Contact_Number is null.
                matrixCursor2.addRow(new Object[]{query.getString(0), query.getString(1), query.getString(2), query.getString(3), query.isNull(8) ? null : Integer.toString(getIconResId(query.getString(8))), "", "", "", "", null, query.isNull(4) ? null : query.getString(4), query.isNull(5) ? null : query.getString(5), query.isNull(6) ? null : query.getString(6), query.isNull(7) ? null : query.getString(7), query.getString(9)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return matrixCursor2;
    }
}
