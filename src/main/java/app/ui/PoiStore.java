/*
 * Keeps map points of interest in a local SQLite database and hands them to callers as cursors.
 * PoiDbHelper builds the database on first open: it fills poi_show with one row per display
 * category (zoom and label) and bulk-loads the poi table from one CSV asset per category in
 * poiCategoryIds. Each PoiStore acquires one helper that all instances share through a reference
 * count, runs category or bounding-box queries, and must call close once so that the last release
 * closes the database. POI queries copy rows into a MatrixCursor and replace the stored brand
 * number with a drawable resource id chosen by getIconResource.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.albetia.smarttruckroute.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class PoiStore {
    // categories whose POIs are loaded from the bundled CSV assets
    public static final int[] poiCategoryIds = {424990, 9720, 9719, 7897};
    /**
     * Projection for POI queries. queryPois and queryPoisByBoundingRects read it by position, so
     * index 4 must stay Chain_Brand, which is turned into an icon id, and index 9 must stay
     * Contact_Number, which is kept null when absent.
     */
    public static final String[] poiColumns = {"POI_id", "POI_Name", "Latitude", "Longitude", "Chain_Brand", "ParsedStreetAddress", "Zone", "PlaceLevel2", "PostalCode", "Contact_Number"};
    public static final String[] poiIdColumns = {"POI_id"};
    public static final String[] boundsColumns = {
            PoiStore.PoiDbHelper.poiColumnId, PoiStore.PoiDbHelper.poiColumnLatitude, PoiStore.PoiDbHelper.poiColumnLongitude};

    /**
     * Expands to (Longitude > ? AND Longitude < ?) AND (Latitude < ? AND Latitude > ?), so the
     * arguments go west, east, north, south and both ranges are exclusive. For west -80, east -70,
     * north 45 and south 40, a point at latitude 42, longitude -75 matches, while one exactly on
     * longitude -70 does not.
     */
    public static final String boundsSelection =
            String.format("(%s > ? AND %s < ?) AND (%s < ? AND %s > ?)",
                    PoiStore.PoiDbHelper.poiColumnLongitude, PoiStore.PoiDbHelper.poiColumnLongitude, PoiStore.PoiDbHelper.poiColumnLatitude, PoiStore.PoiDbHelper.poiColumnLatitude);

    /**
     * Matches the POI_id supplied by the CSV, not the row _id.
     */
    public static final String idSelection =
            String.format("%s = ?", PoiStore.PoiDbHelper.poiColumnUnique);

    /**
     * One helper shared by every PoiStore. The count records acquireHelper calls not yet matched
     * by release, and both fields are only changed while holding the PoiStore class lock.
     */
    public static PoiDbHelper sSharedPoiDbHelper;
    public static int sSharedRefCount;

    static {
        String.format("%s LIKE ? AND %s LIKE ?", PoiStore.PoiDbHelper.poiColumnLatitude, PoiStore.PoiDbHelper.poiColumnLongitude);
        sSharedPoiDbHelper = null;
        sSharedRefCount = 0;
    }

    /**
     * Creates the shared helper lazily with the first caller's context and bumps the count. Later
     * callers get the same helper, whatever context they pass.
     */
    public static PoiDbHelper acquireHelper(Context context) {
        synchronized (PoiStore.class) {
            if (sSharedPoiDbHelper == null) {
                sSharedPoiDbHelper = new PoiDbHelper(context);
            }
            sSharedRefCount++;
            return sSharedPoiDbHelper;
        }
    }

    /**
     * Drops one reference, closes the helper when none remain, and returns the count left. The
     * count never goes below zero, and a release at zero still closes and clears any existing
     * helper, so the next acquireHelper builds a new one.
     */
    public static int release() {
        synchronized (PoiStore.class) {
            if (sSharedRefCount > 0) {
                sSharedRefCount--;
            }
            if (sSharedRefCount == 0 && sSharedPoiDbHelper != null) {
                sSharedPoiDbHelper.close();
                sSharedPoiDbHelper = null;
            }
            return sSharedRefCount;
        }
    }

    /**
     * Null after close, so calling any query afterwards throws NullPointerException.
     */
    public PoiDbHelper mPoiDbHelper;

    public PoiStore(Context context) {
        mPoiDbHelper = acquireHelper(context);
    }

    /**
     * With sort 1, the category with cat_id 10000000 is hidden and the rest are ordered by label,
     * ignoring case. With sort 2, rows are ordered by _id descending, which in a fresh database
     * lists Mile Markers first and Truck Stops last. Any other value orders all categories by
     * label, ignoring case.
     */
    public Cursor queryCategories(int sort) {
        SQLiteDatabase poiDb = mPoiDbHelper.getReadableDatabase();
        return poiDb.query(
                PoiDbHelper.poiTablePoiShow, PoiDbHelper.poiShowColumns,
                (sort == 1) ? PoiDbHelper.zoomSelection : null, null, null, null,
                (sort == 2) ? "_id DESC" : "label COLLATE NOCASE");
    }

    /**
     * Replaces both bounding-rect tables with empty ones holding id, category, latitude and
     * longitude. This runs in one transaction, so a failure part way leaves the previous tables in
     * place.
     */
    public void resetBoundingRects() {
        SQLiteDatabase db = mPoiDbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", "idxpoi_boundingrectsLongitudeLatitude"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "poi_boundingrects"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", "poi_boundingrects_temp"));
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL)",
                    "poi_boundingrects", PoiDbHelper.poiColumnId, PoiDbHelper.poiColumnCatId,
                    PoiDbHelper.poiColumnLatitude, PoiDbHelper.poiColumnLongitude));
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL)",
                    "poi_boundingrects_temp", PoiDbHelper.poiColumnId, PoiDbHelper.poiColumnCatId,
                    PoiDbHelper.poiColumnLatitude, PoiDbHelper.poiColumnLongitude));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Releases this instance's reference once. The null check turns a second close into a no-op,
     * so the shared count cannot be decremented twice.
     */
    public void close() {
        if (mPoiDbHelper != null) {
            release();
            mPoiDbHelper = null;
        }
    }

    public boolean setZoom(int catId, int zoom) {
        return mPoiDbHelper.setZoom(catId, zoom);
    }

    /**
     * Returns the poi_show row for one category; there is at most one, because cat_id is UNIQUE.
     * The argument array belongs to the shared helper, so the query binds whatever was written
     * into it just before.
     */
    public Cursor queryCategory(int catId) {
        PoiDbHelper helper = mPoiDbHelper;
        helper.idArgs[0] = Integer.toString(catId);
        return helper.getReadableDatabase().query(
                PoiDbHelper.poiTablePoiShow, PoiDbHelper.poiShowColumns, PoiDbHelper.catSelection, helper.idArgs,
                null, null, null);
    }

    /**
     * Fetches the POIs of one category inside the box and copies them into an in-memory
     * MatrixCursor sorted by name, ignoring case, so the database cursor can be closed before
     * returning.
     */
    public Cursor queryPois(int catId, double north, double west, double south, double east) {
        PoiDbHelper helper = mPoiDbHelper;
        Cursor cursor = null;
        MatrixCursor result = new MatrixCursor(poiColumns);
        try {
            // The order must follow catBoundsSelection: category first, then west and east for
            // longitude, then north and south for latitude.
            helper.queryArgsTemp[0] = Integer.toString(catId);
            helper.queryArgsTemp[1] = Double.toString(west);
            helper.queryArgsTemp[2] = Double.toString(east);
            helper.queryArgsTemp[3] = Double.toString(north);
            helper.queryArgsTemp[4] = Double.toString(south);
            cursor = helper.getReadableDatabase().query(PoiDbHelper.poiTablePoi, poiColumns,
                    PoiDbHelper.catBoundsSelection, helper.queryArgsTemp, null, null, "POI_Name COLLATE NOCASE");
            // Icon for rows with no brand, computed once per call. For catId 9720 it is the
            // poi_9720 drawable id; for a category with no icon it is the string -1.
            String defaultIcon = Integer.toString(getIconResource(-1, catId));
            while (cursor.moveToNext()) {
                // Column 4 becomes an icon resource id as text. A stored brand of 7 maps to
                // poi_5540_0007 whatever the category, while a brand missing from
                // getIconResource's table falls back to the category icon.
                result.addRow(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3),
                        cursor.isNull(4) ? defaultIcon : Integer.toString(getIconResource(cursor.getInt(4), catId)),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8),
                        cursor.isNull(9) ? null : cursor.getString(9)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Two-step variant: it first finds matching ids in poi_boundingrects, then loads those rows
     * from poi. The match relies on each poi_boundingrects row carrying the _id of the poi row it
     * describes. While that table is empty, as resetBoundingRects leaves it, the result is an
     * empty cursor.
     */
    public Cursor queryPoisByBoundingRects(int catId, double north, double west, double south, double east) {
        PoiDbHelper helper = mPoiDbHelper;
        Cursor cursor = null;
        MatrixCursor result = new MatrixCursor(poiColumns);
        try {
            SQLiteDatabase poiDb = helper.getReadableDatabase();
            helper.queryArgsTemp[0] = Integer.toString(catId);
            helper.queryArgsTemp[1] = Double.toString(west);
            helper.queryArgsTemp[2] = Double.toString(east);
            helper.queryArgsTemp[3] = Double.toString(north);
            helper.queryArgsTemp[4] = Double.toString(south);
            cursor = poiDb.query("poi_boundingrects", new String[]{PoiDbHelper.poiColumnId},
                    PoiDbHelper.catBoundsSelection, helper.queryArgsTemp, null, null, null);
            // collect the ids of matching rows as a comma separated list
            StringBuilder ids = new StringBuilder();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // The separator goes before every id except the first, so ids 12, 57 and 90 give
                // 12,57,90.
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(id);
            }
            // Closed and cleared before the variable is reused, so the finally block neither
            // closes this cursor twice nor misses the second one.
            cursor.close();
            cursor = null;
            // With no matches, the second query is skipped and the empty MatrixCursor is returned.
            if (ids.length() > 0) {
                // The ids are longs read from the database and are written into the SQL text
                // rather than bound as arguments.
                String selection = String.format("%s IN (%s)", PoiDbHelper.poiColumnId, ids.toString());
                cursor = helper.getReadableDatabase()
                        .query(PoiDbHelper.poiTablePoi, poiColumns, selection, null, null, null, "POI_Name COLLATE NOCASE");
                String defaultIcon = Integer.toString(getIconResource(-1, catId));
                // Rows are copied exactly as in queryPois, with the same icon substitution and
                // null contact handling.
                while (cursor.moveToNext()) {
                    result.addRow(new Object[]{cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3),
                            cursor.isNull(4) ? defaultIcon : Integer.toString(getIconResource(cursor.getInt(4), catId)),
                            cursor.getString(5), cursor.getString(6), cursor.getString(7),
                            cursor.getString(8), cursor.isNull(9) ? null : cursor.getString(9)});
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the cat_id of the POI whose CSV POI_id equals poiId, or -1 when no row matches.
     * POI_id is UNIQUE, so at most one row is found.
     */
    public int getCategoryId(long poiId) {
        PoiDbHelper helper = mPoiDbHelper;
        Cursor cursor = null;
        int catId;
        try {
            helper.idArgs[0] = Long.toString(poiId);
            cursor = helper.getReadableDatabase().query(PoiDbHelper.poiTablePoi, PoiDbHelper.catIdColumns,
                    idSelection, helper.idArgs, null, null, null);
            // cat_id is read as text and parsed. For rows loaded by onCreate, it holds the
            // category number written into the insert statement.
            catId = cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return catId;
    }

    // brand specific icon first, otherwise the category's icon; -1 if none
    public static int getIconResource(int brand, int catId) {
        // Brand -1 goes straight to the category switch. Any other brand not matched below also
        // falls through to it: brand 9999 with catId 7897 gives poi_7897.
        if (brand != -1) {
            if (brand == 7) {
                return R.drawable.poi_5540_0007;
            }
            if (brand == 8) {
                return R.drawable.poi_5540_0008;
            }
            if (brand == 127) {
                return R.drawable.poi_5540_0127;
            }
            if (brand == 128) {
                return R.drawable.poi_5540_0128;
            }
            if (brand == 151) {
                return R.drawable.poi_5540_0151;
            }
            if (brand == 152) {
                return R.drawable.poi_5540_0152;
            }
            if (brand == 572) {
                return R.drawable.poi_5540_0572;
            }
            if (brand == 573) {
                return R.drawable.poi_9522_0573;
            }
            if (brand == 731) {
                return R.drawable.poi_5540_0731;
            }
            if (brand == 732) {
                return R.drawable.poi_5540_0732;
            }
            if (brand == 5001) {
                return R.drawable.poi_9522_5001;
            }
            if (brand == 5002) {
                return R.drawable.poi_9522_5002;
            }
            switch (brand) {
                case 10:
                    return R.drawable.poi_5540_0010;
                case 11:
                    return R.drawable.poi_5540_0011;
                case 12:
                    return R.drawable.poi_5540_0512;
                case 13:
                    return R.drawable.poi_5540_0013;
                case 21:
                    return R.drawable.poi_9522_0021;
                case 33:
                    return R.drawable.poi_5540_0033;
                case 83:
                    return R.drawable.poi_5540_0083;
                case 112:
                    return R.drawable.poi_5540_0112;
                case 123:
                    return R.drawable.poi_5540_0123;
                case 131:
                    return R.drawable.poi_5540_0131;
                case 136:
                    return R.drawable.poi_5540_0136;
                case 138:
                    return R.drawable.poi_9522_0138;
                case 140:
                    return R.drawable.poi_5540_0140;
                case 143:
                    return R.drawable.poi_5540_0143;
                case 147:
                    return R.drawable.poi_5540_0147;
                case 154:
                    return R.drawable.poi_5540_0154;
                case 425:
                    return R.drawable.poi_5540_0425;
                case 512:
                    return R.drawable.poi_5540_0512;
                case 515:
                    return R.drawable.poi_5540_0515;
                case 525:
                    return R.drawable.poi_5540_0525;
                case 530:
                    return R.drawable.poi_5540_0530;
                case 616:
                    return R.drawable.poi_5540_0616;
                case 653:
                    return R.drawable.poi_5540_0653;
                case 737:
                    return R.drawable.poi_5540_0737;
                case 925:
                    return R.drawable.poi_5540_0925;
                case 1059:
                    return R.drawable.poi_5540_1059;
                case 4785:
                    return R.drawable.poi_9522;
                case 4798:
                    return R.drawable.poi_9522_4798;
                case 8295:
                    return R.drawable.poi_5540_8295;
                default:
                    break;
            }
        }
        // Categories without an icon return -1, which the query methods pass on as the string -1.
        // For example, brand -1 with catId 1 gives -1.
        switch (catId) {
            case 5540:
                return R.drawable.poi_5540;
            case 7897:
                return R.drawable.poi_7897;
            case 9522:
                return R.drawable.poi_9522;
            case 9710:
                return R.drawable.poi_9710;
            case 424990:
                return R.drawable.poi_424990;
            case 9719:
                return R.drawable.poi_9719;
            case 9720:
                return R.drawable.poi_9720;
            case 10000000:
                return R.drawable.openweathermap_01d;
            case 10000001:
                return R.drawable.poi_10000001;
            case 10000002:
                return R.drawable.poi_10000002;
            default:
                return -1;
        }
    }

    /**
     * Owns poi.db. It builds and fills the database in onCreate, rebuilds it on most version
     * changes, and holds small argument arrays reused by the queries.
     */
    public static class PoiDbHelper extends SQLiteOpenHelper {
        static final String poiTablePoiShow = "poi_show";
        static final String poiColumnId = "_id";
        private static final String poiColumnUnique = "POI_id";
        private static final String poiTablePoi = "poi";
        /**
         * Passed to SQLiteOpenHelper, so opening a poi.db created under a lower version runs
         * onUpgrade.
         */
        private static final int poiDbVersion = 14;
        private static final String poiColumnLatitude = "Latitude";
        private static final String poiColumnLongitude = "Longitude";
        /**
         * Gives the name idxpoiLongitudeLatitude, which is created at the end of onCreate and
         * dropped in onUpgrade.
         */
        private static final String poiTableIndex[] = {
                String.format("idx%s%s%s", poiTablePoi, poiColumnLongitude, poiColumnLatitude)};
        private static final String poiColumnIcon = "Chain_Brand";
        private static final String poiColumnCatId = "cat_id";
        private static final String poiColumnZoom = "zoom";
        private static final String poiColumnLabel = "label";
        public static final String[] poiShowColumns = {
                PoiStore.PoiDbHelper.poiColumnId,
                PoiStore.PoiDbHelper.poiColumnCatId,
                PoiStore.PoiDbHelper.poiColumnZoom,
                PoiStore.PoiDbHelper.poiColumnLabel};
        public static final String catSelection =
                String.format("%s = ?", PoiDbHelper.poiColumnCatId);
        /**
         * Locale.US keeps 10000000 in ASCII digits whatever the device locale, since the number is
         * written into the SQL text.
         */
        public static final String zoomSelection =
                String.format(Locale.US, "%s <> %d", PoiDbHelper.poiColumnCatId, 10000000);
        /**
         * Five placeholders: cat_id, then the four of boundsSelection. queryArgsTemp is filled in
         * this order.
         */
        public static final String catBoundsSelection =
                String.format("(%s = ?) AND %s", PoiDbHelper.poiColumnCatId, PoiStore.boundsSelection);
        public static final String[] catIdColumns = {
                PoiStore.PoiDbHelper.poiColumnCatId
        };
        public static final String[] poiBoundsColumns = {
                PoiStore.PoiDbHelper.poiColumnId,
                PoiStore.PoiDbHelper.poiColumnCatId,
                PoiStore.PoiDbHelper.poiColumnLatitude,
                PoiStore.PoiDbHelper.poiColumnLongitude};
        /**
         * Reused argument arrays. They live on the shared helper, so every PoiStore writes to the
         * same arrays and each query binds what was written last.
         */
        public final String[] queryArgsTemp = new String[5];
        public final String[] queryArgs4 = new String[4];
        public final String[] idArgs = new String[1];
        public final Context context;

        /**
         * Opening the file is deferred to the first getReadableDatabase or getWritableDatabase
         * call, which is when onCreate or onUpgrade runs.
         */
        public PoiDbHelper(Context context) {
            super(context, "poi.db", null, PoiDbHelper.poiDbVersion);
            this.context = context;
        }

        /**
         * Stores a display zoom for one category in poi_show. Returns false when no row has that
         * cat_id.
         */
        public boolean setZoom(int catId, int zoom) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PoiDbHelper.poiColumnZoom, zoom);
            idArgs[0] = Integer.toString(catId);
            return getWritableDatabase().update(
                    PoiDbHelper.poiTablePoiShow, contentValues, PoiDbHelper.catSelection, idArgs) != 0;
        }

        /**
         * Three narrow version steps each add one poi_show row. Every other combination drops
         * poi_show, the index and poi, then reruns onCreate, which reloads the CSV data and resets
         * every category's zoom to its default. The bounding-rect tables are not touched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion == 9 && oldVersion < 9) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 10000002);
                contentValues.put(PoiDbHelper.poiColumnZoom, 7);
                contentValues.put(PoiDbHelper.poiColumnLabel, "CAT Scales");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            } else if (newVersion == 8 && oldVersion == 7) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 9522);
                contentValues.put(PoiDbHelper.poiColumnZoom, 7);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Truck Stops");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            } else if (newVersion == 7 && oldVersion == 6) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 10000001);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Mile Markers");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            } else {
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", PoiDbHelper.poiTablePoiShow));

                db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", PoiDbHelper.poiTableIndex[0]));
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", PoiDbHelper.poiTablePoi));

                onCreate(db);
            }
        }

        /**
         * Creates poi_show with its fixed category rows, creates poi, loads each CSV asset listed
         * in poiCategoryIds, and indexes poi last, so the index is built once after the bulk
         * inserts rather than updated per row.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            InputStream inputStream;
            BufferedReader bufferedReader;
            String line;
            int idx;
            int idx2;
            int idx4;
            int idx5;
            // Start of the generated POI_id values for distribution-center rows whose id is 0. It
            // counts up across the whole load, so the first such row gets 1800000000 and the next
            // 1800000001.
            long poiIdBase = 1800000000L;

            // cat_id is UNIQUE, so each category has exactly one row, and setZoom updates at most
            // one.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (" +
                            "`%s` INTEGER PRIMARY KEY, " +
                            "`%s` INTEGER UNIQUE NOT NULL, " +
                            "`%s` INTEGER NOT NULL, " +
                            "`%s` TEXT)",
                    PoiDbHelper.poiTablePoiShow,
                    PoiDbHelper.poiColumnId,
                    PoiDbHelper.poiColumnCatId,
                    PoiDbHelper.poiColumnZoom,
                    PoiDbHelper.poiColumnLabel));
            {
                // Rows are inserted in this order, so _id runs from 1 for Truck Stops to 10 for
                // Mile Markers; sort 2 in queryCategories reverses this order.
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 9522);
                contentValues.put(PoiDbHelper.poiColumnZoom, 7);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Truck Stops");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 9710);
                contentValues.put(PoiDbHelper.poiColumnZoom, 7);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Weigh Stations");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 10000002);
                contentValues.put(PoiDbHelper.poiColumnZoom, 7);
                contentValues.put(PoiDbHelper.poiColumnLabel, "CAT Scales");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 5540);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Gas Stations");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 424990);
                contentValues.put(PoiDbHelper.poiColumnZoom, 7);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Distribution Centers");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 9720);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Truck Parking");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 9719);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Truck Dealerships");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 7897);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Rest Areas");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 10000000);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Weather");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PoiDbHelper.poiColumnCatId, 10000001);
                contentValues.put(PoiDbHelper.poiColumnZoom, -1);
                contentValues.put(PoiDbHelper.poiColumnLabel, "Mile Markers");
                db.insert(PoiDbHelper.poiTablePoiShow, null, contentValues);
            }
            // The columns after _id and cat_id follow the CSV field order, so the ten placeholders
            // of the insert below bind fields 1 to 10 of each line. POI_id is UNIQUE across all
            // categories, not per category.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS `%s` (" +
                            "`%s` INTEGER PRIMARY KEY, " +
                            "`%s` INTEGER NOT NULL, " +
                            "`%s` INTEGER UNIQUE NOT NULL, " +
                            "`%s` TEXT NOT NULL, " +
                            "`%s` REAL NOT NULL, " +
                            "`%s` REAL NOT NULL, " +
                            "`%s` TEXT NOT NULL, " +
                            "`%s` TEXT NOT NULL, " +
                            "`%s` TEXT NOT NULL, " +
                            "`%s` TEXT NOT NULL, " +
                            "`%s` INTEGER, " +
                            "`%s` INTEGER)",
                    PoiDbHelper.poiTablePoi,
                    PoiDbHelper.poiColumnId,
                    PoiDbHelper.poiColumnCatId,
                    PoiDbHelper.poiColumnUnique,
                    "POI_Name",
                    PoiDbHelper.poiColumnLatitude,
                    PoiDbHelper.poiColumnLongitude,
                    "ParsedStreetAddress",
                    "Zone",
                    "PlaceLevel2",
                    "PostalCode",
                    "Contact_Number",
                    PoiDbHelper.poiColumnIcon));
            // Each category runs in its own transaction with its own compiled insert statement.
            for (int poiCategoryId : PoiStore.poiCategoryIds) {
                inputStream = null;
                bufferedReader = null;
                SQLiteStatement poiInsert = null;
                try {
                    db.beginTransaction();

                    // Locale.US keeps the digits of the asset name ASCII. A missing asset throws
                    // IOException, which is caught below, and the loop moves on to the next
                    // category.
                    inputStream =
                            context.getAssets().open(String.format(Locale.US, "poi/%d.csv", poiCategoryId));
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 32768);
                    // The category id is written into the SQL as a quoted literal; the INTEGER
                    // affinity of cat_id stores it as a number.
                    poiInsert = db.compileStatement(String.format(Locale.US,
                            "INSERT INTO `%s` VALUES (NULL, '%d', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", PoiDbHelper.poiTablePoi, poiCategoryId));
                    String poiId;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Clears the previous line's values, so an empty contact or brand field
                        // below leaves that column NULL instead of repeating the last row's value.
                        poiInsert.clearBindings();

                        // Fields are split on plain commas with no quoting, so no field may
                        // contain a comma, and every field, including the last, must end with a
                        // comma. A line with fewer than ten commas throws
                        // StringIndexOutOfBoundsException, which the IOException handler does not
                        // catch.
                        idx = 0;
                        idx = line.indexOf(',', idx);
                        poiId = line.substring(0, idx);
                        // rows without an id only exist for distribution centers, which get generated ids
                        if (poiId.equals("0")) {
                            if (poiCategoryId == 424990) {
                                poiId = Long.toString(poiIdBase++);
                            } else {
                                continue;
                            }
                        }
                        poiInsert.bindString(1, poiId);

                        idx2 = idx + 1;
                        idx = line.indexOf(',', idx2);
                        poiInsert.bindString(2, line.substring(idx2, idx));

                        idx2 = idx + 1;
                        idx = line.indexOf(',', idx2);
                        poiInsert.bindString(3, line.substring(idx2, idx));

                        idx2 = idx + 1;
                        idx = line.indexOf(',', idx2);
                        poiInsert.bindString(4, line.substring(idx2, idx));

                        idx4 = idx + 1;
                        idx = line.indexOf(',', idx4);
                        // Address field: a | in the CSV becomes a newline, so 1 Main St|Suite 2 is
                        // stored on two lines.
                        poiInsert.bindString(5, line.substring(idx4, idx).replace('|', '\n'));

                        idx4 = idx + 1;
                        idx = line.indexOf(',', idx4);
                        poiInsert.bindString(6, line.substring(idx4, idx));

                        idx4 = idx + 1;
                        idx5 = line.indexOf(',', idx4);
                        poiInsert.bindString(7, line.substring(idx4, idx5));

                        idx4 = idx5 + 1;
                        idx5 = line.indexOf(',', idx4);
                        poiInsert.bindString(8, line.substring(idx4, idx5));

                        // optional contact number and brand columns
                        idx4 = idx5 + 1;
                        idx5 = line.indexOf(',', idx4);
                        // An empty field is left unbound, which stores NULL. The query methods
                        // then show the default category icon for a NULL brand and return a null
                        // contact number.
                        if (line.substring(idx4, idx5).length() > 0)
                            poiInsert.bindString(9, line.substring(idx4, idx5));

                        idx4 = idx5 + 1;
                        idx5 = line.indexOf(',', idx4);
                        if (line.substring(idx4, idx5).length() > 0)
                            poiInsert.bindString(10, line.substring(idx4, idx5));
                        // A row that breaks a constraint, such as a POI_id already loaded, is
                        // skipped and loading continues with the next line.
                        try {
                            poiInsert.executeInsert();
                        } catch (SQLiteConstraintException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only after the whole file was read. An IOException skips this step,
                    // so endTransaction does not commit this category's inserts.
                    db.setTransactionSuccessful();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The statement is closed before the transaction ends. Closing the reader also
                    // closes the stream it wraps, so the stream is closed directly only when the
                    // reader was never created.
                    if (poiInsert != null) {
                        poiInsert.close();
                    }
                    db.endTransaction();

                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Longitude comes first, matching the leading range test of boundsSelection.
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)",
                    poiTableIndex[0],
                    PoiDbHelper.poiTablePoi,
                    PoiDbHelper.poiColumnLongitude,
                    PoiDbHelper.poiColumnLatitude));
        }
    }
}
