/*
 * Keeps a running distance in meters per country and subdivision in a local SQLite table. On first
 * creation, onCreate builds the table and fills one zero-meter row per region read from the add-on
 * content provider. addMeters reads the current total with getMeters and writes the sum back with
 * setMeters. setMeters only updates rows, so only imported regions can accumulate distance.
 * queryOdometers copies the regions with a positive total into an in-memory cursor for display.
 */
package app.ui;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

public class OdometerDbHelper extends SQLiteOpenHelper {

	private final static int DB_VERSION = 2;
	private final static String DB_NAME = "odometers.db";
	private final static String CREATE_TABLE_ODOMETER =
			"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s NUMERIC)";
	/**
	 * The NULL id lets SQLite assign the INTEGER PRIMARY KEY, and each new region starts at 0
	 * meters.
	 */
	private final static String INSERT_SUBDIVISION = "INSERT INTO `%s`"
				+ " VALUES (NULL, ?, ?, 0);";
	
	public static final String TABLE_ODOMETER = "odometer";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_COUNTRY = "country";
	public static final String COLUMN_SUBDIVISION = "subdivision";
	public static final String COLUMN_METERS = "meters";
	
	public static final String[] meterColumns = new String[] {COLUMN_METERS};
	public static final String[] summaryColumns = new String[] {COLUMN_COUNTRY, COLUMN_SUBDIVISION, COLUMN_METERS};
	public static final String whereCountrySubdivision = String.format("%s = ? AND %s = ?", COLUMN_COUNTRY, COLUMN_SUBDIVISION);
	/**
	 * Shared by getMeters and setMeters, which fill both slots with the country and subdivision
	 * codes before each query or update.
	 */
	public static final String[] whereArgs = new String[2];
	/**
	 * Filters the summary to regions that have distance recorded.
	 */
	public static final String whereNonZero = String.format("%s > 0", COLUMN_METERS);
	
	public final Context context;

	public OdometerDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
    /**
     * Accepts a caller's database so that addMeters can read and write on one connection; a null
     * opens a readable one. Returns null when no row matches or the query fails.
     */
    public Float getMeters(SQLiteDatabase db, String countryCode, String subdivisionCode) {
    	Cursor c = null;
    	Float meters = null;
    	try {
    		if (db == null)
    			db = this.getReadableDatabase();
    		whereArgs[0] = countryCode;
    		whereArgs[1] = subdivisionCode;
    		c = db.query(TABLE_ODOMETER, meterColumns, whereCountrySubdivision, whereArgs, null, null, null, null);
    		if (c.moveToFirst())
    			meters = c.getFloat(0);
    		return meters;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return meters;
    	} finally {
    		if (c != null)
    			c.close();
    	}
	}
    
    /**
     * Opens a writable database when given none or a read-only one. Returns true only when at
     * least one existing row was changed; no row is ever inserted here.
     */
    public boolean setMeters(SQLiteDatabase db, String countryCode, String subdivisionCode, float meters) {
    	try {
    		if (db == null || db.isReadOnly())
    			db = this.getWritableDatabase();
			final ContentValues cv = new ContentValues();
			cv.put(COLUMN_METERS, meters);
			whereArgs[0] = countryCode;
			whereArgs[1] = subdivisionCode;
			if (db.update(TABLE_ODOMETER, cv, whereCountrySubdivision, whereArgs) > 0)
				return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/* Create the structure of the database tables. */
		db.execSQL(String.format(CREATE_TABLE_ODOMETER, TABLE_ODOMETER, COLUMN_ID, COLUMN_COUNTRY, COLUMN_SUBDIVISION, COLUMN_METERS));
		/* Import available regions. */
		importRegions(db);
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor queryOdometers() {
		Cursor cache = null;
		MatrixCursor matrix = null;
		try {
			// Rows are copied into a MatrixCursor so that the database cursor can be closed before
			// returning; the caller owns the returned cursor and gets null on error.
			cache = this.getReadableDatabase().query(TABLE_ODOMETER, summaryColumns, whereNonZero, null, null, null, null, null);
			matrix = new MatrixCursor(summaryColumns);
			while (cache.moveToNext())
				matrix.addRow(new Object[]{cache.getString(0), cache.getString(1), cache.getFloat(2)});
			return matrix;
		} catch (Exception e) {
			e.printStackTrace();
			if (matrix != null)
				matrix.close();
			return null;
		} finally {
			if (cache != null)
				cache.close();
		}
	}
	
	/**
	 * For a region with 120.5 stored, adding 30 writes and returns 150.5. If no row matches,
	 * getMeters returns null and the unboxing in the addition throws; the catch absorbs it and
	 * null is returned. A failed update also yields null.
	 */
	public Float addMeters(String countryCode, String subdivisionCode, float meters) {
		Float newMeters = null;
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			newMeters = getMeters(db, countryCode, subdivisionCode);
			newMeters += meters;
			if (!setMeters(db, countryCode, subdivisionCode, newMeters))
				newMeters = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newMeters;
	}

	/** Imports country and subdivision information from the add-on content provider. */
	public final void importRegions(SQLiteDatabase db) {
		Cursor cCouns = null, cSubdivs = null;
		// If the provider is absent the client is null, so the first query throws, the outer catch
		// logs it, and nothing is imported.
		final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.albetia.smarttruckaddon.provider");
		Uri uriCouns = null;
		try {
			/* Get the list of relevant countries. */
			uriCouns = Uri.parse("content://com.albetia.smarttruckaddon.provider/countries");
			cCouns = client.query(uriCouns, null, null, null, null);
			/* Iterate through the countries to obtain their subdivisions. */
			while (cCouns != null && cCouns.moveToNext())
				try {
					// Column 0 of the country cursor holds the country code, and column 1 of each
					// subdivision row holds the subdivision code.
					final String couns = cCouns.getString(0);
					
					final SQLiteStatement stmtSubdivs = db.compileStatement(String.format(INSERT_SUBDIVISION, TABLE_ODOMETER));
					final Uri uriSubdivs = Uri.parse("content://com.albetia.smarttruckaddon.provider/subdivisions")
							.buildUpon().encodedQuery(String.format("q=%s", couns)).build();
					try {
						// Each country gets its own transaction, so an error rolls back only that
						// country's rows, and the loop goes on with the next country.
						db.beginTransaction();
						cSubdivs = client.query(uriSubdivs, null, null, null, null);
						while (cSubdivs != null && cSubdivs.moveToNext()) {
							stmtSubdivs.clearBindings();
							stmtSubdivs.bindString(1, String.valueOf(couns));
							stmtSubdivs.bindString(2, cSubdivs.getString(1));
							stmtSubdivs.executeInsert();
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
						stmtSubdivs.close();
						if (cSubdivs != null) {
							cSubdivs.close();
							cSubdivs = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cCouns != null)
				cCouns.close();
			if (client != null)
				client.release();
		}
	}
}
