/*
 * Serves gas station records from a SQLite database that is built on first open from CSV files in
 * the app's assets, and answers queries for the stations inside a latitude/longitude rectangle.
 * All instances share one GasStationDbHelper through a synchronized reference count: the
 * constructor calls acquire, close calls release, and the helper closes when the count reaches
 * zero. Rectangle queries copy rows into an in-memory MatrixCursor, replacing the Chain_Brand code
 * with a PoiStore icon resource. The returned cursor therefore stays usable after the database
 * cursors close.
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

public class GasStationCache
{
	/**
	 * Single helper for the whole process; null until the first acquire and again after release
	 * brings refCount to zero.
	 */
	public static GasStationDbHelper sharedHelper = null;
	/**
	 * Number of acquire calls not yet matched by release; release only decrements a positive
	 * count, so it never goes below zero.
	 */
	public static int refCount = 0;

	/**
	 * Returns the global SQLiteOpenHelper object, creating it with the given
	 * context if needed, and increments its reference count.
	 * @param context
	 */
	public static synchronized GasStationDbHelper acquire(Context context)
	{
		// Only the first caller's context is used; later callers get the existing helper whatever
		// context they pass.
		if (sharedHelper == null)
			sharedHelper = new GasStationDbHelper(context);
		refCount++;
		return sharedHelper;
	}

	/**
	 * Releases the global SQLiteOpenHelper object, and closes it
	 * if its reference count hits zero.
	 */
	public static synchronized int release()
	{
		// An extra release with the count already at zero leaves it at zero but still closes and
		// clears any remaining helper.
		if (refCount > 0)
			refCount--;
		if (refCount == 0 && sharedHelper != null)
		{
			sharedHelper.close();
			sharedHelper = null;
		}
		return refCount;
	}


	/**
	 * This instance's handle on the shared helper; close sets it to null so each instance releases
	 * only once.
	 */
	public GasStationDbHelper helper;

	public GasStationCache(Context context)
	{
		helper = acquire(context);
	}

	/**
	 * Drops the bounding-rect index and both bounding-rect tables, then recreates the two tables
	 * empty with the same three columns, all in one transaction. A failure before
	 * setTransactionSuccessful rolls back, so the previous tables stay in place. The index is not
	 * recreated here, and the main gasstation table is not touched.
	 */
	public void rebuildTables()
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		try
		{
			db.beginTransaction();
			db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", GasStationDbHelper.CACHED_INDEX_NAME));
			db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", GasStationDbHelper.CACHED_TABLE_NAME));
			db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", GasStationDbHelper.CACHED_TEMP_TABLE_NAME));

			db.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS `%s` (" +
				"`_id` INTEGER PRIMARY KEY, " +
				"`Latitude` REAL NOT NULL, " +
				"`Longitude` REAL NOT NULL" +
				")",
				GasStationDbHelper.CACHED_TABLE_NAME));

			db.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS `%s` (" +
				"`_id` INTEGER PRIMARY KEY, " +
				"`Latitude` REAL NOT NULL, " +
				"`Longitude` REAL NOT NULL" +
				")",
				GasStationDbHelper.CACHED_TEMP_TABLE_NAME));

			// Without this call, endTransaction rolls back every drop and create above.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void close()
	{
		// Guards against a second close, which would release the shared helper again and could
		// close it while another instance still uses it.
		if (helper != null)
		{
			release();
			helper = null;
		}
	}

	/**
	 * Returns every station that matches PoiStore.boundsSelection for the given edges, sorted
	 * case-insensitively by name, copied into a MatrixCursor. The cursor uses DETAIL_COLUMNS,
	 * whose first column is named POI_id rather than _id. The source cursor is closed in the
	 * finally block even if a read throws.
	 */
	public Cursor queryByRect(double north, double west, double south, double east)
	{
		MatrixCursor cursor = new MatrixCursor(GasStationDbHelper.DETAIL_COLUMNS);
		Cursor fromCache = null;
		try
		{
			// The order west, east, north, south must match the placeholders in
			// PoiStore.boundsSelection. The array belongs to the shared helper and is
			// overwritten on each query.
			helper.boundsArgs[0] = Double.toString(west);
			helper.boundsArgs[1] = Double.toString(east);
			helper.boundsArgs[2] = Double.toString(north);
			helper.boundsArgs[3] = Double.toString(south);

			fromCache = helper.getReadableDatabase().query(GasStationDbHelper.TABLE_NAME,
				GasStationDbHelper.QUERY_COLUMNS,
				PoiStore.boundsSelection,
				helper.boundsArgs,
				null,
				null,
				"POI_Name COLLATE NOCASE");

			// Rows with no Chain_Brand get the icon that getIconResource returns for -1.
			String defaultPoiType = Integer.toString(PoiStore.getIconResource(-1, 5540));

			while (fromCache.moveToNext())
			{
				// Columns are read by position, so QUERY_COLUMNS and DETAIL_COLUMNS must stay in
				// the same order. Column 4 becomes an icon resource id written as a string, and
				// column 9 (Contact_Number) keeps a SQL null as null.
				cursor.addRow(new Object[] {
					fromCache.getString(0),
					fromCache.getString(1), 
					fromCache.getString(2),
					fromCache.getString(3),
					fromCache.isNull(4) ? defaultPoiType : Integer.toString(PoiStore.getIconResource(fromCache.getInt(4), 5540)),
					fromCache.getString(5),
					fromCache.getString(6),
					fromCache.getString(7),
					fromCache.getString(8),
					fromCache.isNull(9) ? null : fromCache.getString(9),
					fromCache.getString(10)
				});
			}
		}
		finally
		{
			if (fromCache != null)
				fromCache.close();
		}

		return cursor;
	}

	/**
	 * Two-step form of queryByRect. It first collects the _id values from the bounding-rect table
	 * that fall in the rectangle, then loads the full rows from the main table with an IN list of
	 * those ids. The result uses QUERY_COLUMNS, so its first column is _id.
	 */
	public Cursor queryByRectWithIds(double north, double west, double south, double east)
	{
		Cursor idCursor = null;
		Cursor geometryCursor = null;

		MatrixCursor cursor = new MatrixCursor(GasStationDbHelper.QUERY_COLUMNS);

		try
		{
			// Query which IDs are present in the given area.

			SQLiteDatabase db = helper.getReadableDatabase();
			helper.boundsArgs[0] = Double.toString(west);
			helper.boundsArgs[1] = Double.toString(east);
			helper.boundsArgs[2] = Double.toString(north);
			helper.boundsArgs[3] = Double.toString(south);

			idCursor = db.query(GasStationDbHelper.CACHED_TABLE_NAME,
				GasStationDbHelper.ID_COLUMNS,
				PoiStore.boundsSelection,
				helper.boundsArgs,
				null,
				null,
				null);
			StringBuilder formattedIdList = new StringBuilder();
			long id;

			while (idCursor.moveToNext())
			{
				id = idCursor.getLong(0);
				// Builds a comma-separated list such as 12,15,40, which is placed directly into
				// the IN clause below.
				if (formattedIdList.length() > 0)
					formattedIdList.append(",");
				formattedIdList.append(id);
			}

			// Closed and nulled at once so the finally block does not close it a second time.
			idCursor.close();
			idCursor = null;

			// When nothing matched, the second query is skipped and the empty cursor is returned,
			// which avoids an IN () clause with no values.
			if (formattedIdList.length() > 0)
			{
				// Now, use the list of IDs in a query that retrieves the relevant
				// columns for the gas station.

				String whereClause = String.format("%s IN (%s)", "_id", formattedIdList.toString());
				geometryCursor = helper.getReadableDatabase().query(GasStationDbHelper.TABLE_NAME,
					GasStationDbHelper.QUERY_COLUMNS,
					whereClause,
					null,
					null,
					null,
					"POI_Name COLLATE NOCASE");

				String defaultPoiType = Integer.toString(PoiStore.getIconResource(-1, 5540));

				while (geometryCursor.moveToNext())
				{
					cursor.addRow(new Object[] {
						geometryCursor.getString(0),
						geometryCursor.getString(1), 
						geometryCursor.getString(2),
						geometryCursor.getString(3),
						geometryCursor.isNull(4) ? defaultPoiType : Integer.toString(PoiStore.getIconResource(geometryCursor.getInt(4), 5540)),
						geometryCursor.getString(5),
						geometryCursor.getString(6),
						geometryCursor.getString(7),
						geometryCursor.getString(8),
						geometryCursor.isNull(9) ? null : geometryCursor.getString(9),
						geometryCursor.getString(10)
					});
				}

				geometryCursor.close();
				geometryCursor = null;
			}
		}
		finally
		{
			if (idCursor != null)
				idCursor.close();
			if (geometryCursor != null)
				geometryCursor.close();
		}

		return cursor;
	}

	/**
	 * Looks up the main table by primary key and reports whether a row matched; moveToFirst
	 * returns false on an empty result. Uses the shared idArgs array.
	 */
	public boolean exists(long _id)
	{
		Cursor detail = null;
		try
		{
			helper.idArgs[0] = Long.toString(_id);

			detail = helper.getReadableDatabase().query(GasStationDbHelper.TABLE_NAME,
				GasStationDbHelper.ID_COLUMNS,
				GasStationDbHelper.ID_SELECTION,
				helper.idArgs,
				null,
				null,
				null);
			return detail.moveToFirst();
		}
		finally
		{
			if (detail != null)
				detail.close();
		}
	}

	/**
	 * Receives progress while onCreate loads the asset files: position is the file number being
	 * loaded and total is numFiles, with a final call where the two are equal.
	 */
	public interface ProgressListener
	{
		public void onProgress(int position, int total);
	}

	/**
	 * Opens gasstation2.db at schema version 7; SQLiteOpenHelper calls onCreate for a new database
	 * and onUpgrade when the stored version is older.
	 */
	public static class GasStationDbHelper extends SQLiteOpenHelper
	{
		public final Context context;
		
		public GasStationDbHelper(Context context)
		{
			super(context, 
					"gasstation2.db", 
					null, 
					7);
			this.context = context;
		}

		private final static String TABLE_NAME = "gasstation";
		private final static String INDEX_NAME = "idx" + TABLE_NAME + "LongitudeLatitude";

		/**
		 * Creates the gasstation table and fills it from the asset CSV files, one transaction per
		 * file, then builds the Longitude/Latitude index once all rows are in.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Create the table that holds the gas station records.

			db.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS `%s` (" +
				"`_id` INTEGER PRIMARY KEY, " +
				"`POI_Name` TEXT NOT NULL DEFAULT '', " +
				"`Latitude` REAL NOT NULL DEFAULT '', " +
				"`Longitude` REAL NOT NULL DEFAULT '', " +
				"`ParsedStreetAddress` TEXT NOT NULL DEFAULT '', " +
				"`Zone` TEXT NOT NULL DEFAULT '', " +
				"`PlaceLevel2` TEXT NOT NULL DEFAULT '', " +
				"`PostalCode` TEXT NOT NULL DEFAULT '', " +
				"`Contact_Number` INTEGER, " +
				"`Chain_Brand` INTEGER, " +
				"`gas_id` TEXT UNIQUE NOT NULL" +
				")",
				TABLE_NAME));

			// Fill it with detailed records from each of the files in the
			// assets directory.

			String insertQuery = String.format(
				"INSERT INTO `%s` (`%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
				TABLE_NAME, "_id", "gas_id", "POI_Name", "Latitude", "Longitude", "ParsedStreetAddress", "Zone", "PlaceLevel2", "PostalCode", "Contact_Number", "Chain_Brand");

			// One compiled statement is reused for every row. clearBindings before each row resets
			// all parameters to null, which is how empty Contact_Number and Chain_Brand fields end
			// up NULL.
			SQLiteStatement insertStatement = db.compileStatement(insertQuery);
			int ch, previousPosition;
			int numFiles = 12;
			// Generated _id values start here and rise by one for each line read, across all
			// files, whether or not the insert succeeds.
			long id = 1300000000L;

			// Loads files 1 through numFiles - 1, that is 11 files.
			for (int index = 1; index < numFiles; index++)
			{
				int fileId = 5540;
				BufferedReader reader = null;
				InputStream inputStream = null;

				try
				{
					db.beginTransaction();
					progressListener.onProgress(index, numFiles);
					// Index 3 gives poi/5540/5540.csv.003; %03d pads the file number to three
					// digits, and Locale.US keeps the digits ASCII.
					inputStream = context.getAssets().open(String.format(java.util.Locale.US, "poi/%d/%d.csv.%03d", fileId, fileId, index));
					reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 65536);

					String wholeString;
					String line;

					while ((line = reader.readLine()) != null)
					{
						insertStatement.clearBindings();
						// Fields are taken in this order: gas_id, POI_Name, Latitude, Longitude,
						// address, Zone, PlaceLevel2, PostalCode, Contact_Number, Chain_Brand.
						// Each field runs up to the next comma, so a line needs a comma after
						// every field, including the last. Otherwise indexOf returns -1 and
						// substring throws.
						insertStatement.bindString(1, Long.toString(id++));
						wholeString = line;
						previousPosition = 0;

						ch = wholeString.indexOf(',', previousPosition);
						insertStatement.bindString(2, wholeString.substring(previousPosition, ch));
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						String poiName = wholeString.substring(previousPosition, ch);
						if (poiName.length() > 0)
							insertStatement.bindString(3, wholeString.substring(previousPosition, ch));
						else
							insertStatement.bindString(3, "");
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						insertStatement.bindString(4, wholeString.substring(previousPosition, ch));
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						insertStatement.bindString(5, wholeString.substring(previousPosition, ch));
						previousPosition = ch + 1;

						// The NOT NULL text columns get an empty string when the field is empty.

						ch = wholeString.indexOf(',', previousPosition);
						String address = wholeString.substring(previousPosition, ch);
						if (address.length() > 0)
							insertStatement.bindString(6, wholeString.substring(previousPosition, ch));
						else
							insertStatement.bindString(6, "");
						previousPosition = ch + 1;
						
						ch = wholeString.indexOf(',', previousPosition);
						String zone = wholeString.substring(previousPosition, ch);
						if (zone.length() > 0)
							insertStatement.bindString(7, wholeString.substring(previousPosition, ch));
						else
							insertStatement.bindString(7, "");
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						String placeLevel = wholeString.substring(previousPosition, ch);
						if (placeLevel.length() > 0)
							insertStatement.bindString(8, wholeString.substring(previousPosition, ch));
						else
							insertStatement.bindString(8, "");
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						String postalCode = wholeString.substring(previousPosition, ch);
						if (postalCode.length() > 0)
							insertStatement.bindString(9, wholeString.substring(previousPosition, ch));
						else
							insertStatement.bindString(9, "");
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						String contactNumber = wholeString.substring(previousPosition, ch);
						if (contactNumber.length() > 0)
							insertStatement.bindString(10, wholeString.substring(previousPosition, ch));
						previousPosition = ch + 1;

						ch = wholeString.indexOf(',', previousPosition);
						String chainBrand = wholeString.substring(previousPosition, ch);
						if (chainBrand.length() > 0)
							insertStatement.bindString(11, wholeString.substring(previousPosition, ch));

						// A failing insert, such as a gas_id that repeats against the UNIQUE
						// constraint, is printed and skipped so the rest of the file still loads.
						try
						{
							insertStatement.executeInsert();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					db.setTransactionSuccessful();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// A missing or unreadable file still commits the rows inserted before the
					// error, and the loop moves on to the next file.
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					try
					{
						// Closing the reader also closes the wrapped stream, so the stream is
						// closed directly only when the reader was never created.
						if (reader != null)
							reader.close();
						else
						if (inputStream != null)
							inputStream.close();
					}
					catch (IOException ex)
					{ }
				}
			}

			progressListener.onProgress(numFiles, numFiles);
			db.execSQL(String.format(
				"CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)",
				INDEX_NAME, TABLE_NAME, "Longitude", "Latitude"));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion)
		{
			// Any version change discards the main table and its index and reloads everything from
			// the assets; the bounding-rect tables are left as they are.
			db.execSQL(String.format(
					"DROP INDEX IF EXISTS `%s`",
					INDEX_NAME));
			db.execSQL(String.format(
					"DROP TABLE IF EXISTS `%s`",
					TABLE_NAME));

			onCreate(db);
		}

		/**
		 * Tables managed by rebuildTables; queryByRectWithIds reads ids from CACHED_TABLE_NAME.
		 */
		private final static String CACHED_TABLE_NAME = TABLE_NAME + "_boundingrects";
		private final static String CACHED_TEMP_TABLE_NAME = TABLE_NAME + "_boundingrects_temp";
		private final static String CACHED_INDEX_NAME = "idx" + TABLE_NAME + "_boundingrectsLongitudeLatitude";


		public static final String[] ID_COLUMNS =
		{
			"_id"
		};

		public static final String ID_SELECTION = String.format
		(
			"%s = ?",
			"_id"
		);

		private static final String GAS_ID_SELECTION = String.format
		(
			"%s = ?",
			"gas_id"
		);

		public static final String[] DETAIL_COLUMNS =
		{
			"POI_id",
			"POI_Name",
			"Latitude",
			"Longitude",
			"Chain_Brand",
			"ParsedStreetAddress",
			"Zone",
			"PlaceLevel2",
			"PostalCode",
			"Contact_Number",
			"gas_id"
		};

		public static final String[] QUERY_COLUMNS =
		{
			"_id",
			"POI_Name",
			"Latitude",
			"Longitude",
			"Chain_Brand",
			"ParsedStreetAddress",
			"Zone",
			"PlaceLevel2",
			"PostalCode",
			"Contact_Number",
			"gas_id"
		};

		/**
		 * Selection argument arrays owned by the helper and so shared by every GasStationCache;
		 * each query fills them just before it uses them.
		 */
		public final String[] boundsArgs = new String[4];
		public final String[] spareBoundsArgs = new String[4];
		public final String[] idArgs = new String[1];

		public ProgressListener defaultListener = new ProgressListener()
		{
			@Override
			public void onProgress(int position, int total)
			{
			}
		};

		/**
		 * Starts as the no-op defaultListener, so onCreate can report progress without a null
		 * check. It must be replaced before the database is first opened to receive onCreate's
		 * calls.
		 */
		public ProgressListener progressListener = defaultListener;
	}
}
