/*
 * Serves weigh station points from a local SQLite database that is filled from a bundled CSV asset
 * when first created. All instances share one WeighStationDbHelper through acquire and release,
 * which count users under the class lock and close the helper when the count drops to zero. Each
 * instance must call close once when done. The queries copy their rows into in-memory
 * MatrixCursors laid out as PoiStore.poiColumns, so no database cursor stays open for the caller.
 * A higher helper version drops the station table and reloads it.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WeighStationCache {
	// Shared helper, reference counted across instances
	public static WeighStationDbHelper sharedHelper = null;
	/**
	 * Counts acquire calls not yet matched by release; the helper is closed when this reaches
	 * zero.
	 */
	public static int refCount = 0;
	
	public WeighStationDbHelper helper;
	
	public WeighStationCache(Context context) {
		// Each instance counts once toward refCount until close is called.
		helper = acquire(context);
	}
	
	public synchronized static WeighStationDbHelper acquire(Context context) {
        // Only the first caller's context is kept by the helper for reading assets; later contexts
        // are ignored while it lives.
        if (sharedHelper == null) {
            sharedHelper = new WeighStationDbHelper(context);
        }
        refCount++;
        return sharedHelper;
    }

    public synchronized static int release() {
        // The guard keeps the count from going negative on extra releases.
        if (refCount > 0) {
            refCount--;
        }
        if (refCount == 0 && sharedHelper != null) {
        	sharedHelper.close();
        	sharedHelper = null;
        }
        return refCount;
    }
    
    /**
     * Drops the bounds index and both bounds tables, then recreates the two tables empty with id,
     * latitude and longitude columns. The transaction makes the drops and creates take effect
     * together or not at all.
     */
    public void rebuildBoundingRects() {
    	SQLiteDatabase db = helper.getWritableDatabase();
    	try {
    		db.beginTransaction();
    		
    		db.execSQL(String.format(
    				"DROP INDEX IF EXISTS `%s`",
    				StationSchema.BOUNDS_IDX_INDEX));
    		db.execSQL(String.format(
    				"DROP TABLE IF EXISTS `%s`",
    				StationSchema.BOUNDS_TABLE));
    		db.execSQL(String.format(
    				"DROP TABLE IF EXISTS `%s`",
    				StationSchema.BOUNDS_TEMP_TABLE));
    		db.execSQL(String.format(
    				"CREATE TABLE IF NOT EXISTS `%s` (" +
    				"`%s` INTEGER PRIMARY KEY, " +
    				"`%s` REAL NOT NULL, " +
    				"`%s` REAL NOT NULL)",
    				StationSchema.BOUNDS_TABLE,
    				StationSchema._ID, 
    				StationSchema.COL_LATITUDE, 
    				StationSchema.COL_LONGITUDE));
    		db.execSQL(String.format(
    				"CREATE TABLE IF NOT EXISTS `%s` (" +
    				"`%s` INTEGER PRIMARY KEY, " +
    				"`%s` REAL NOT NULL, " +
    				"`%s` REAL NOT NULL)",
    				StationSchema.BOUNDS_TEMP_TABLE,
    				StationSchema._ID, 
    				StationSchema.COL_LATITUDE, 
    				StationSchema.COL_LONGITUDE));
    		
    		db.setTransactionSuccessful();
    	}
    	finally {
    		db.endTransaction();
    	}
    }
	
	public void close() {
		// Setting helper to null makes a second close do nothing, so one instance never releases
		// twice. After close, the query methods throw NullPointerException.
		if (helper != null) {
			release();
			helper = null;
		}
	}
	
	/**
	 * Returns stations inside the box as an in-memory cursor with PoiStore.poiColumns, sorted by
	 * name ignoring case. The parameters are north, west, south, east.
	 */
	public Cursor findStationsInBounds(double north, double west, double south, double east) {
		if (helper == null) throw new NullPointerException();

		Cursor cursor = null;
		// Rows are copied into this cursor so the database cursor can be closed in the finally
		// block before returning.
		MatrixCursor result = new MatrixCursor(PoiStore.poiColumns);
		try {
			// Filled as west, east, north, south. This must match the
			// placeholder order in PoiStore.boundsSelection. The array lives on the shared helper,
			// so calls must not overlap.
			helper.boundsArgs[0] = Double.toString(west);
			helper.boundsArgs[1] = Double.toString(east);
			helper.boundsArgs[2] = Double.toString(north);
			helper.boundsArgs[3] = Double.toString(south);
			cursor = helper.getReadableDatabase().query(
					StationSchema.TABLE_NAME, 
					helper.stationColumns, 
					PoiStore.boundsSelection, 
					helper.boundsArgs, 
					null, 
					null, 
					StationSchema.COL_NAME + " COLLATE NOCASE");
			// Every row gets the same icon resource id, as a string, in the fifth output column,
			// and the last column is left null.
			String iconId = Integer.toString(PoiStore.getIconResource(-1, 9710));
			while (cursor.moveToNext()) {
				// The first four values are query columns 0 to 3, then the icon, then columns 4 to
				// 7, following the order of stationColumns. The array length must equal the
				// PoiStore.poiColumns count or addRow throws.
				result.addRow(new Object[] { 
					cursor.getString(0), 
					cursor.getString(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					iconId, 
					cursor.getString(4), 
					cursor.getString(5), 
					cursor.getString(6), 
					cursor.getString(7), 
					null 
				});
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Works in two steps. It first collects the ids of bounds-table rows inside the box, then
	 * loads those ids from the station table with the same sort and row layout as
	 * findStationsInBounds. When no id matches, the second query is skipped and an empty cursor is
	 * returned.
	 */
	public Cursor findStationsInBoundsIndexed(double north, double west, double south, double east) {
		if (helper == null) throw new NullPointerException();
		
		Cursor cursor = null;
		MatrixCursor result = new MatrixCursor(PoiStore.poiColumns);
		try {
			StringBuilder builder;
			
			helper.boundsArgs[0] = Double.toString(west);
			helper.boundsArgs[1] = Double.toString(east);
			helper.boundsArgs[2] = Double.toString(north);
			helper.boundsArgs[3] = Double.toString(south);
			cursor = helper.getReadableDatabase().query(
					StationSchema.BOUNDS_TABLE, 
					new String[] { StationSchema._ID }, 
					PoiStore.boundsSelection, 
					helper.boundsArgs, 
					null, 
					null, 
					null);
			builder = new StringBuilder();
			// Ids are joined into a comma list and inlined into an IN clause, so 3, 7 and 12
			// become "3,7,12". They are longs read from the database, so they need no quoting.
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(id);
			}
			// Closed here because cursor is reassigned below, and the finally block closes only
			// the last cursor assigned.
			cursor.close();
			
			if (builder.length() > 0) {
				String selection = String.format(
						"%s IN (%s)", 
						StationSchema._ID, 
						builder.toString());
				cursor = helper.getReadableDatabase().query(
						StationSchema.TABLE_NAME, 
						helper.stationColumns, 
						selection, 
						null, 
						null, 
						null, 
						StationSchema.COL_NAME + " COLLATE NOCASE");
				String iconId = Integer.toString(PoiStore.getIconResource(-1, 9710));
				while (cursor.moveToNext()) {
					result.addRow(new Object[] { 
						cursor.getString(0), 
						cursor.getString(1), 
						cursor.getString(2), 
						cursor.getString(3), 
						iconId, 
						cursor.getString(4), 
						cursor.getString(5), 
						cursor.getString(6), 
						cursor.getString(7), 
						null 
					});
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Looks up one id through PoiStore.idSelection with the shared idArgs array. moveToFirst is
	 * true when at least one row matches.
	 */
	public boolean hasStation(long id) {
		if (helper == null) throw new NullPointerException();
		
		boolean exists;
		Cursor cursor = null;
		try {
			helper.idArgs[0] = Long.toString(id);
			cursor = helper.getReadableDatabase().query(
					StationSchema.TABLE_NAME, 
					PoiStore.poiIdColumns, 
					PoiStore.idSelection, 
					helper.idArgs, 
					null, 
					null, 
					null);
			exists = cursor.moveToFirst();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return exists;
	}
	
	/**
	 * Table, index and column names used to build every SQL statement in this file; the private
	 * constructor prevents instances.
	 */
	private static class StationSchema {
		public static final String TABLE_NAME = "weighstations";
		public static final String BOUNDS_TABLE = "weighstations_boundingrects";
		public static final String BOUNDS_TEMP_TABLE = "weighstations_boundingrects_temp";
		/**
		 * Concatenates to "idxweighstationsLongitudeLatitude"; the bounds index name is built the
		 * same way.
		 */
		public static final String IDX_INDEX = "idx" + TABLE_NAME + "LongitudeLatitude";
		public static final String BOUNDS_IDX_INDEX = "idx" + BOUNDS_TABLE + "LongitudeLatitude";
		
		public static final String _ID = "_id";
		public static final String COL_ORIGIN = "POI_id";
		public static final String COL_NAME = "POI_Name";
		public static final String COL_LATITUDE = "Latitude";
		public static final String COL_LONGITUDE = "Longitude";
		public static final String COL_ADDRESS = "ParsedStreetAddress";
		public static final String COL_ZONE = "Zone";
		public static final String COL_LEVEL2 = "PlaceLevel2";
		public static final String COL_POSTALCODE = "PostalCode";
		
		private StationSchema() {
			// Intentionally left blank
		}
	}
	
	public static class WeighStationDbHelper extends SQLiteOpenHelper {
		/**
		 * Query column order; the column indices 0 to 7 used when copying rows in the find methods
		 * depend on it.
		 */
		public final static String[] stationColumns = {
			StationSchema.COL_ORIGIN,
			StationSchema.COL_NAME,
			StationSchema.COL_LATITUDE,
			StationSchema.COL_LONGITUDE,
			StationSchema.COL_ADDRESS,
			StationSchema.COL_ZONE,
			StationSchema.COL_LEVEL2,
			StationSchema.COL_POSTALCODE
		};
		
		/**
		 * Reused argument arrays. Because the helper is shared, every cache instance writes into
		 * the same arrays.
		 */
		public final String[] boundsArgs = new String[4];
		public final String[] extraArgs = new String[4];
		public final String[] idArgs = new String[1];
		public final Context context;

		public WeighStationDbHelper(Context context) {
			// A database stored with a lower version number than 10 triggers onUpgrade, which
			// rebuilds the table from the asset.
			super(context, "weighstations.db", null, 10);
			this.context = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is SQLite's rowid alias and is filled automatically because the insert passes
			// NULL for it. The origin column is UNIQUE, so a repeated origin id fails that row.
			db.execSQL(String.format(
					"CREATE TABLE IF NOT EXISTS `%s` (" +
					"`%s` INTEGER PRIMARY KEY, " +
					"`%s` INTEGER UNIQUE NOT NULL, " +
					"`%s` TEXT NOT NULL, " +
					"`%s` REAL NOT NULL, " +
					"`%s` REAL NOT NULL, " +
					"`%s` TEXT NOT NULL, " +
					"`%s` TEXT NOT NULL, " +
					"`%s` TEXT NOT NULL, " +
					"`%s` TEXT NOT NULL)", 
					StationSchema.TABLE_NAME, 
					StationSchema._ID, 
					StationSchema.COL_ORIGIN,
					StationSchema.COL_NAME,
					StationSchema.COL_LATITUDE,
					StationSchema.COL_LONGITUDE,
					StationSchema.COL_ADDRESS,
					StationSchema.COL_ZONE,
					StationSchema.COL_LEVEL2,
					StationSchema.COL_POSTALCODE));
			
			InputStream in = null;
			BufferedReader reader = null;
			try {
				db.beginTransaction();
				in = context.getAssets().open(String.format(java.util.Locale.US, "poi/%d.csv", 9710));
				reader = new BufferedReader(new InputStreamReader(in), 32768);
				// Rows with id 0 get ids counting up from this base. The value is incremented
				// before use, so the first generated id is 1400000001.
				long nextId = 1400000000L;
				String line;
				int curPos, endPos;
				SQLiteStatement stmt = db.compileStatement(String.format(
						"INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?);", 
						StationSchema.TABLE_NAME));
				// Each line is split on commas into eight fields, bound in order to the
				// placeholders. Every field, including the eighth, must be followed by a comma,
				// and any text after the eighth comma is ignored. A line with fewer commas makes
				// indexOf return -1 and substring throw. The transaction then rolls back and the
				// exception leaves onCreate.
				while ((line = reader.readLine()) != null) {
					stmt.clearBindings();
					curPos = 0;
					endPos = line.indexOf(',', curPos);
					String id = line.substring(curPos, endPos);
					// Rows with id "0" get a generated id
					if (id.equals("0")) {
						id = Long.toString(++nextId);
					}
					stmt.bindString(1, id);

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(2, line.substring(curPos, endPos));

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(3, line.substring(curPos, endPos));

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(4, line.substring(curPos, endPos));

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(5, line.substring(curPos, endPos));

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(6, line.substring(curPos, endPos));

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(7, line.substring(curPos, endPos));

					curPos = endPos + 1;
					endPos = line.indexOf(',', curPos);
					stmt.bindString(8, line.substring(curPos, endPos));
					
					try {
						// A constraint failure, such as a repeated origin id, skips only that row,
						// and the load continues.
						stmt.executeInsert();
					}
					catch (SQLiteConstraintException e) {
						e.printStackTrace();
					}
				}
			
				// Reached only when the whole file was read. An IOException skips this line, so
				// endTransaction rolls back every inserted row.
				db.setTransactionSuccessful();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				db.endTransaction();
				// Closing the reader also closes the stream beneath it, so the stream is closed
				// directly only when the reader was never built.
				if (reader != null) {
					try {
						reader.close();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
				else if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The index is created after the bulk load, on longitude ascending and then latitude
			// descending.
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", 
					StationSchema.IDX_INDEX, 
					StationSchema.TABLE_NAME, 
					StationSchema.COL_LONGITUDE, 
					StationSchema.COL_LATITUDE));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops the station index and table whatever the old version was, then
			// recreates and reloads them through onCreate.
			db.execSQL(String.format(
					"DROP INDEX IF EXISTS `%s`",
					StationSchema.IDX_INDEX));
			db.execSQL(String.format(
					"DROP TABLE IF EXISTS `%s`", 
					StationSchema.TABLE_NAME));
			
			onCreate(db);
		}
	}
}
