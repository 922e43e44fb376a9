/*
 * Keeps a SQLite database of mile-marker POIs, filled from twelve CSV asset parts when it is
 * created, and answers box and id queries on it. All instances share one static open helper
 * counted by acquire and release: the first acquire creates it, and the release that brings the
 * count to zero closes it, so each instance gives its share back through close. Box queries copy
 * their rows into a MatrixCursor in PoiStore's column layout and close the database cursor before
 * returning.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MileMarkerDatabase {
    /**
     * Acquires not yet matched by a release; release never lets it go below zero.
     */
    public static int openCount;
    /**
     * Null until the first acquire, and null again once the count returns to zero.
     */
    public static MileMarkerOpenHelper sharedHelper;

    public MileMarkerOpenHelper helper;

    public MileMarkerDatabase(Context context) {
        helper = acquire(context);
    }

    /**
     * Synchronized on the class, as release is. Example: two acquires give a count of 2 and the
     * same helper; one release then leaves it open at 1.
     */
    public static synchronized MileMarkerOpenHelper acquire(Context context) {
        if (sharedHelper == null) {
            sharedHelper = new MileMarkerOpenHelper(context);
        }
        openCount++;
        return sharedHelper;
    }

    /**
     * Returns the count left after this call; a release at count 0 keeps the count at 0.
     */
    public static synchronized int release() {
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0 && sharedHelper != null) {
            sharedHelper.close();
            sharedHelper = null;
        }
        return openCount;
    }

    /**
     * Drops the bounding-rect index and both bounding-rect tables, then creates the two tables
     * again, empty; the milemarker table is not touched, and the index is not recreated here.
     */
    public void recreateTables() {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", "idxmilemarker_boundingrectsLongitudeLatitude"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "milemarker_boundingrects"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "milemarker_boundingrects_temp"));
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL)", "milemarker_boundingrects", "_id", "Latitude", "Longitude"));
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL)", "milemarker_boundingrects_temp", "_id", "Latitude", "Longitude"));
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached; if any statement throws, all
            // the drops and creates roll back together.
            db.endTransaction();
        }
    }

    /**
     * The null check makes later calls do nothing, so each instance lowers the count once;
     * progress goes back to the no-op listener on the shared helper.
     */
    public void close() {
        if (helper != null) {
            MileMarkerDatabase.release();
            helper.progress = helper.noopProgress;
            helper = null;
        }
    }

    public Cursor queryPoisInArea(double north, double west, double south, double east) {
        MatrixCursor result = new MatrixCursor(PoiStore.poiColumns);
        Cursor cursor = null;

        try {
            // Bounds go into the shared args array in the order west, east, north, south.
            helper.boundsArgs[0] = Double.toString(west);
            helper.boundsArgs[1] = Double.toString(east);
            helper.boundsArgs[2] = Double.toString(north);
            helper.boundsArgs[3] = Double.toString(south);
            cursor = helper.getReadableDatabase().query("milemarker", helper.poiColumns, PoiStore.boundsSelection, helper.boundsArgs, null, null, "POI_Name COLLATE NOCASE");
            String icon = Integer.toString(PoiStore.getIconResource(-1, 10000001));
            while (cursor.moveToNext()) {
                // Copies into PoiStore's layout: POI id, name, latitude and longitude, then the
                // icon, address, zone and place level, then an empty string and null.
                result.addRow(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), icon, cursor.getString(4), cursor.getString(5), cursor.getString(6), "", null});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the same row layout and order as queryPoisInArea, but the box is matched against
     * milemarker_boundingrects, and those rows' _id values are then looked up in milemarker.
     */
    public Cursor queryPoisByRects(double north, double west, double south, double east) {
        MatrixCursor result = new MatrixCursor(PoiStore.poiColumns);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            helper.boundsArgs[0] = Double.toString(west);
            helper.boundsArgs[1] = Double.toString(east);
            helper.boundsArgs[2] = Double.toString(north);
            helper.boundsArgs[3] = Double.toString(south);
            // Collect the ids of the bounding rects inside the area, then load those POIs
            cursor = db.query("milemarker_boundingrects", new String[]{"_id"}, PoiStore.boundsSelection, helper.boundsArgs, null, null, null);
            StringBuilder builder = new StringBuilder();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Joins ids with commas; e.g. ids 4 then 9 build "4,9" and the selection "_id IN
                // (4,9)". With no match, the second query is skipped and the result stays empty.
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(id);
            }
            // Closed here because the variable is reused for the second query; the finally only
            // closes the cursor it holds last.
            cursor.close();
            if (builder.length() > 0) {
                String selection = String.format("%s IN (%s)", "_id", builder.toString());
                cursor = helper.getReadableDatabase().query("milemarker", helper.poiColumns, selection, null, null, null, "POI_Name COLLATE NOCASE");
                String icon = Integer.toString(PoiStore.getIconResource(-1, 10000001));
                while (cursor.moveToNext()) {
                    result.addRow(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), icon, cursor.getString(4), cursor.getString(5), cursor.getString(6), "", null});
                }
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the query on PoiStore.idSelection with this id finds at least one row.
     */
    public boolean hasPoi(long id) {
        Cursor cursor = null;
        try {
            helper.idArgs[0] = Long.toString(id);
            cursor = helper.getReadableDatabase().query("milemarker", PoiStore.poiIdColumns, PoiStore.idSelection, helper.idArgs, null, null, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called while onCreate loads the assets: current goes from 1 to 12, with one call before each
     * part, then 13 when loading ends; total is always 13.
     */
    public interface ProgressListener {
        void onProgress(int current, int total);
    }

    /**
     * Opens milemarker.db at schema version 8 and also holds the column list, reusable argument
     * arrays and progress listener used by the outer class.
     */
    public static class MileMarkerOpenHelper extends SQLiteOpenHelper {

        /**
         * The row copies depend on this order: indices 0 to 3 go before the icon and 4 to 6 after
         * it.
         */
        public final String[] poiColumns = new String[]{
                "POI_id", "POI_Name", "Latitude", "Longitude", "ParsedStreetAddress", "Zone", "PlaceLevel2"
        };
        /**
         * Selection arguments are written into these arrays before each query; every holder of the
         * shared helper uses the same arrays.
         */
        public final String[] idArgs = new String[1];
        public final String[] boundsArgs = new String[4];
        public final String[] boundsBuffer = new String[4];
        public ProgressListener noopProgress;
        public ProgressListener progress = noopProgress = new ProgressListener() {
            @Override
            public void onProgress(int current, int total) {
            }
        };
        public final Context context;

        public MileMarkerOpenHelper(Context context) {
            super(context, "milemarker.db", null, 8);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is assigned by SQLite. POI_id is UNIQUE, so a repeated id makes executeInsert
            // throw an SQLiteConstraintException, which is not caught below: that part's
            // transaction rolls back and the exception leaves onCreate.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER UNIQUE NOT NULL, `%s` TEXT NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` TEXT NOT NULL, `%s` TEXT NOT NULL, `%s` TEXT NOT NULL)", "milemarker", "_id", "POI_id", "POI_Name", "Latitude", "Longitude", "ParsedStreetAddress", "Zone", "PlaceLevel2"));
            // One compiled statement serves every row; the NULL lets SQLite pick _id, and the
            // seven ? take the CSV fields in column order.
            SQLiteStatement insert = db.compileStatement(String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, ?, ?, ?);", "milemarker"));
            InputStream is = null;
            BufferedReader reader = null;
            // Rows with a POI id of "0" get ids counted up from here
            long id = 1900000000L;
            int sequence = 1;
            // Reads asset parts 1 through 12, e.g. poi/10000001/10000001.csv.001. Each part has
            // its own transaction; a part that fails to read keeps the rows read before the
            // failure, and the other parts stay.
            try {
            for (int i=sequence; i < 12+1; i++) {
                try {
                    db.beginTransaction();
                    progress.onProgress(i, 12+1);
                    is = context.getAssets().open(String.format(java.util.Locale.US, "poi/%d/%d.csv.%03d", 10000001, 10000001, i));
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 32*1024);
                    String line;
                    int pos, next;
                    // Each field runs from pos to the next comma, so a line needs a comma after
                    // its seventh field, and any text past that comma is ignored. Example:
                    // "0,A,1.5,2.5,S,Z,P," binds a new id, then A, 1.5, 2.5, S, Z and P. A line
                    // with fewer commas makes substring throw, which is not caught here.
                    while ((line = reader.readLine()) != null) {
                        insert.clearBindings();
                        pos = line.indexOf(',', 0);
                        String field = line.substring(0, pos);
                        if (!field.equals("0")) {
                            insert.bindString(1 + 0, field);
                        } else {
                            // id is not reset between parts, so generated ids keep rising across
                            // all twelve parts.
                            insert.bindString(1 + 0, Long.toString(id++));
                        }
                        pos++;
                        next = line.indexOf(',', pos);
                        insert.bindString(1 + 1, line.substring(pos, next));
                        pos = next + 1;
                        next = line.indexOf(',', pos);
                        insert.bindString(1 + 2, line.substring(pos, next));
                        pos = next + 1;
                        next = line.indexOf(',', pos);
                        insert.bindString(1 + 3, line.substring(pos, next));
                        pos = next + 1;
                        next = line.indexOf(',', pos);
                        insert.bindString(1 + 4, line.substring(pos, next));
                        pos = next + 1;
                        next = line.indexOf(',', pos);
                        field = line.substring(pos, next);
                        insert.bindString(1 + 5, field);
                        pos = next + 1;
                        next = line.indexOf(',', pos);
                        field = line.substring(pos, next);
                        insert.bindString(1 + 6, field);
                        insert.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } catch (IOException e) {
                    e.printStackTrace();
                    db.setTransactionSuccessful();
                } finally {
                    // Ends each part's transaction before closing its streams; both are set to
                    // null so that the next part's finally doesn't close them again.
                    db.endTransaction();
                    if (reader != null) {
                        try {
                            reader.close();
                            reader = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            } finally {
                insert.close();
            }
            progress.onProgress(12+1, 12+1);
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxmilemarkerLongitudeLatitude", "milemarker", "Longitude", "Latitude"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", "idxmilemarkerLongitudeLatitude"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "milemarker"));
            onCreate(db);
        }
    }

}
