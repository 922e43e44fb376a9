/*
 * Builds and reads a SQLite table of truck stops. One shared DatabaseHelper is handed out by the
 * reference-counted acquire and release. On first open it creates the table and loads it from a
 * bundled CSV asset, and on any version change it drops and reloads it. Each TruckStopQuery holds
 * the helper from construction until close. Its queries copy matching rows into an in-memory
 * MatrixCursor, swapping the brand column for an icon resource id, and then close the database
 * cursor.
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

public class TruckStopQuery {

	/**
	 * Opens truckstops.db at version 17. Changing that number makes onUpgrade discard and reload
	 * the whole table.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, "truckstops.db", null, 17);
			this.context = context;
		}

		/**
		 * _id is the rowid and POI_id must be unique. The table is created outside the load
		 * transaction, so it remains even when the load is rolled back.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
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
					"`%s` TEXT NOT NULL, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER, " +
					"`%s` INTEGER)", 
					"truckstops",
					"_id",
					"POI_id",
					"POI_Name",
					"Latitude",
					"Longitude",
					"ParsedStreetAddress",
					"Zone",
					"PlaceLevel2",
					"PostalCode",
					"Contact_Number",
					"Chain_Brand",
					"Details_WiFi",
					"Details_IdleReductionSystem",
					"Details_TruckScales",
					"Details_TruckService",
					"Details_TruckWash",
					"Details_Showers"
			));
			
			// Declared outside the try so the finally block can close whichever of them got
			// opened.
			InputStream stream = null;
			BufferedReader reader = null;
			SQLiteStatement ins = null;
			
			// rows with an id of "0" get ids generated from this sequence
			long outSequence = 1600000000L;
			
			try {
				// All inserts share one transaction. If reading throws IOException,
				// setTransactionSuccessful is skipped, endTransaction rolls every insert back, and
				// the table is left empty.
				db.beginTransaction();
				
				// The same 9522 is passed to PoiStore.getIconResource in the queries.
				stream = context.getAssets().open(String.format(java.util.Locale.US, "poi/%d.csv", 9522));
				reader = new BufferedReader(new InputStreamReader(stream), 32768);
				String line;
				// The NULL lets SQLite assign _id; the sixteen placeholders map in order to POI_id
				// through Details_Showers.
				ins = db.compileStatement(String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", "truckstops"));
				// Fields are split on commas by hand with head and tail indexes, so no field may
				// contain a comma. For example, with line "12,A,..." head 0 and tail 2 give
				// pointid "12", and head becomes 3. A line with fewer than 15 commas makes indexOf
				// return -1, and substring then throws an unchecked exception that this loop does
				// not catch.
				while( (line = reader.readLine()) != null) {
					// Resets every parameter to NULL so that a blank optional field does not reuse
					// the previous line's value.
					ins.clearBindings();
					int tail, head;
					head = 0;
					String pointid;
					tail = line.indexOf(',', head);
					pointid = line.substring(head, tail);
					// The first such row gets 1600000001 and the next 1600000002, which keeps
					// POI_id unique.
					if(pointid.equals("0")) {
						outSequence+=1;
						pointid = Long.toString(outSequence);
					}
					// Every value is bound as text. The INTEGER and REAL column affinities make
					// SQLite store numeric-looking text as numbers.
					ins.bindString(1, pointid);
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(2, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(3, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(4, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(5, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(6, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(7, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					ins.bindString(8, line.substring(head, tail));
					head = tail + 1;
					tail = line.indexOf(',', head);
					// Fields 9 to 16 (Contact_Number onward) are bound only when non-empty;
					// otherwise they stay NULL from clearBindings. Fields 1 to 8 are always bound,
					// so an empty one becomes "" and still passes NOT NULL.
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(9, line.substring(head, tail));
					}
					head = tail + 1;
					tail = line.indexOf(',', head);
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(10, line.substring(head, tail));
					}
					head = tail + 1;
					tail = line.indexOf(',', head);
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(11, line.substring(head, tail));
					}
					head = tail + 1;
					tail = line.indexOf(',', head);
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(12, line.substring(head, tail));
					}
					head = tail + 1;
					tail = line.indexOf(',', head);
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(13, line.substring(head, tail));
					}
					head = tail + 1;
					tail = line.indexOf(',', head);
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(14, line.substring(head, tail));
					}
					head = tail + 1;
					tail = line.indexOf(',', head);
					if(line.substring(head, tail).length() > 0) {
						ins.bindString(15, line.substring(head, tail));
					}
					// The last field runs to the end of the line instead of up to a comma, so a
					// line ending in a comma leaves Details_Showers NULL.
					if(tail < line.length()) {
						head = tail + 1;
						if(line.substring(head).length() > 0) {
							ins.bindString(16, line.substring(head));
						}
					}
					// A constraint failure, such as a repeated POI_id, skips only that row and the
					// load goes on.
					try {
						ins.executeInsert();
					} catch (SQLiteConstraintException e) {
						e.printStackTrace();
					}
				}
				
				db.setTransactionSuccessful();
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(ins != null) {
					ins.close();
				}
				db.endTransaction(); 
				
				// Closing the reader also closes the InputStreamReader and the asset stream
				// beneath it, so the stream is closed directly only when the reader was never
				// built.
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				} else {
					if(stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}			}
			
			// The index is created after all rows are in, so the inserts never had to update it.
			db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxtruckstopsLongitudeLatitude", "truckstops", "Longitude", "Latitude"));
		}

		/**
		 * Any version change drops the index and table and reruns onCreate, so every row is
		 * reloaded from the asset.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String statement;
			statement = String.format( "DROP INDEX IF EXISTS `%s`", "idxtruckstopsLongitudeLatitude");
			db.execSQL(statement);
			statement = String.format( "DROP TABLE IF EXISTS `%s`", "truckstops");
			db.execSQL(statement);
			onCreate(db);
		}
		
		/**
		 * Serves as the projection for both queries and as the column names of the returned
		 * MatrixCursor. The queries read by position, so index 4 is Chain_Brand even though the
		 * table stores it later; reordering this array changes what every index means.
		 */
		public final static String[] columns = new String[] {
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
			"Details_WiFi",
			"Details_IdleReductionSystem",
			"Details_TruckScales",
			"Details_TruckService",
			"Details_TruckWash",
			"Details_Showers"
		};

		public final String[] unusedArgs = new String[4];
		/**
		 * Reused as the selection arguments in existsById. It lives on the shared helper, so every
		 * TruckStopQuery writes the same array.
		 */
		public final String[] idArgs = new String[1];
		public final Context context;
	}
	
	/**
	 * Takes one reference on the shared helper, which close hands back.
	 */
	public TruckStopQuery(Context context) {
		
		helper = acquire(context);
	}
	
	/**
	 * refCount counts acquire calls not yet matched by release; in this file both fields change
	 * only inside the synchronized acquire and release.
	 */
	public static DatabaseHelper sharedHelper;
	public static int refCount;
	/**
	 * The first call builds the helper from its context; later calls ignore their context and
	 * return the same helper until release drops the count to zero.
	 */
	static public synchronized DatabaseHelper acquire(Context context) {
		if(sharedHelper == null) {
			sharedHelper = new DatabaseHelper(context);
		}
		refCount += 1;
		return sharedHelper;
	}
	
	/**
	 * The count never goes below zero. When it reaches zero the helper is closed and cleared, so
	 * the next acquire builds a new one. For example, two acquires followed by two releases return
	 * 1 and then 0, and the second release closes the helper.
	 */
	static public synchronized int release() {
		if(refCount > 0) {
			refCount -= 1;
		}
		int count = refCount;
		if(count == 0) {
			if(sharedHelper != null) {
				sharedHelper.close();
				sharedHelper = null;
			}
		}
		return count;
	}
	
	/**
	 * Empties the bounding-rect id tables by dropping and recreating them within one transaction,
	 * so either every statement applies or none does.
	 */
	public void recreateTables() {
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			String statement;

			db.beginTransaction();
			
			statement = String.format( "DROP INDEX IF EXISTS `%s`", "idxtruckstops_boundingrectsLongitudeLatitude");
			db.execSQL(statement);
			
			statement = String.format( "DROP TABLE IF EXISTS `%s`", "truckstops_boundingrects");
			db.execSQL(statement);

			statement = String.format( "DROP TABLE IF EXISTS `%s`", "truckstops_boundingrects_temp");
			db.execSQL(statement);

			statement = String.format(
					"CREATE TABLE IF NOT EXISTS `%s` (" +
					"`%s` INTEGER PRIMARY KEY, " +
					"`%s` REAL NOT NULL, " +
					"`%s` REAL NOT NULL)",
					"truckstops_boundingrects",
					"_id",
					"Latitude",
					"Longitude"
			);
			db.execSQL(statement);

			statement = String.format(
					"CREATE TABLE IF NOT EXISTS `%s` (" +
					"`%s` INTEGER PRIMARY KEY, " +
					"`%s` REAL NOT NULL, " +
					"`%s` REAL NOT NULL)",
					"truckstops_boundingrects_temp",
					"_id",
					"Latitude",
					"Longitude"
			);
			db.execSQL(statement);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
	
	/**
	 * The null check lets close be called more than once while releasing only once. Afterward,
	 * every query method throws NullPointerException.
	 */
	public void close() {
		
		if(helper != null) {
			release();
			helper = null;
		}
	}
	
	public DatabaseHelper helper;
	
	/**
	 * Bounds go into boundsArgs as west, east, north, south, the order in which
	 * PoiStore.boundsSelection binds them. Rows come back sorted by name, ignoring case.
	 */
	public Cursor queryPointsInRect(double north, double west, double south, double east) {
		
		if(helper == null) throw new NullPointerException();
		
		MatrixCursor cursor = new MatrixCursor(DatabaseHelper.columns);

		Cursor c = null;
		
		try {
			
			String[] boundsArgs = new String[4];
			boundsArgs[0] = Double.toString(west);
			boundsArgs[1] = Double.toString(east);
			boundsArgs[2] = Double.toString(north);
			boundsArgs[3] = Double.toString(south);
			
			SQLiteDatabase db = helper.getReadableDatabase();
			c = db.query("truckstops", DatabaseHelper.columns, PoiStore.boundsSelection, boundsArgs, null, null, "POI_Name COLLATE NOCASE");
			
			// The icon for rows with a NULL brand is computed once per query instead of once per
			// row.
			String icon = Integer.toString(PoiStore.getIconResource(-1, 9522));
			
			while(c.moveToNext()) {
				// Index 4 holds an icon id, not the brand. A NULL brand gets getIconResource(-1, 9522),
				// and any other brand gets getIconResource(brand, 9522).
				cursor.addRow(new Object[] {
						c.getString(0), // 0 - id
						c.getString(1), // 1 - label
						c.getString(2),
						c.getString(3),
						c.isNull(4) ? icon : Integer.toString(PoiStore.getIconResource(c.getInt(4), 9522)),
								c.getString(5),
								c.getString(6),
								c.getString(7),
								c.getString(8),
								c.isNull(9) ? null : c.getString(9),
								c.isNull(10) ? null : c.getString(10),
								c.isNull(11) ? null : c.getString(11),
								c.isNull(12) ? null : c.getString(12),
								c.isNull(13) ? null : c.getString(13),
								c.isNull(14) ? null : c.getString(14),
								c.isNull(15) ? null : c.getString(15),
						});
			}
			
			// The MatrixCursor holds its own copies of the values, so it stays readable after c is
			// closed in finally.
			return cursor;
			
		} catch (final Throwable e) {
			throw e;
			
		} finally {
			if(c != null) {
				c.close();
				c = null;
			}
		}
	}
	
	/**
	 * Works in two steps. It first collects the _id values in truckstops_boundingrects whose
	 * coordinates fall inside the bounds, then loads the truckstops rows with those ids, sorted by
	 * name ignoring case. The ids are joined into an IN list; for example, ids 4 and 9 give "_id
	 * IN (4,9)". They come from getLong, so only numbers enter the SQL text.
	 */
	public Cursor queryPointsInRectByIds(double north, double west, double south, double east) {
		
		if(helper == null) throw new NullPointerException();
		
		MatrixCursor cursor = new MatrixCursor(DatabaseHelper.columns);

		Cursor c = null;
		
		try {

			String[] boundsArgs = new String[4];
			boundsArgs[0] = Double.toString(west);
			boundsArgs[1] = Double.toString(east);
			boundsArgs[2] = Double.toString(north);
			boundsArgs[3] = Double.toString(south);

			SQLiteDatabase db = helper.getReadableDatabase();
			c = db.query("truckstops_boundingrects",
					new String[] {
							"_id"
					},
					PoiStore.boundsSelection,
					boundsArgs,
					null, null, null
			);
			StringBuilder builder = new StringBuilder();
			long id;
			while(c.moveToNext()) {
				id = c.getLong(0);
				if(builder.length() > 0) {
					builder.append(",");
				}
				builder.append(id);
			}
			// Closed and cleared before the second query so that the finally block deals only with
			// the second cursor.
			c.close();
			c = null;
			
			// With no matching ids, the second query is skipped and the empty cursor is returned.
			if(builder.length() > 0) {
				String selection = String.format("%s IN (%s)", "_id", builder.toString()); 
				c = helper.getReadableDatabase().query("truckstops", DatabaseHelper.columns, selection, null, null, null, "POI_Name COLLATE NOCASE");
				
				String icon = Integer.toString(PoiStore.getIconResource(-1, 9522));
				
				while(c.moveToNext()) {
					cursor.addRow(new Object[] {
							c.getString(0), // 0 - id
							c.getString(1), // 1 - label
							c.getString(2),
							c.getString(3),
							c.isNull(4) ? icon : Integer.toString(PoiStore.getIconResource(c.getInt(4), 9522)),
									c.getString(5),
									c.getString(6),
									c.getString(7),
									c.getString(8),
									c.isNull(9) ? null : c.getString(9),
									c.isNull(10) ? null : c.getString(10),
									c.isNull(11) ? null : c.getString(11),
									c.isNull(12) ? null : c.getString(12),
									c.isNull(13) ? null : c.getString(13),
									c.isNull(14) ? null : c.getString(14),
									c.isNull(15) ? null : c.getString(15),
							});
				}
			}
			
			return cursor;
			
		} catch (final Throwable e) {
			throw e;
			
		} finally {
			if(c != null) {
				c.close();
				c = null;
			}
		}
	}

	
	/**
	 * Returns true when at least one row matches PoiStore.idSelection for this id.
	 */
	public boolean existsById(long id) {
		
		if(helper == null) throw new NullPointerException();
		
		Cursor c = null;
		
		try {

			// This writes into the array shared through the helper. Only whether a first row
			// exists is checked, so no column is read.
			helper.idArgs[0] = Long.toString(id);
			
			SQLiteDatabase db = helper.getReadableDatabase();
			c = db.query("truckstops", PoiStore.poiIdColumns, PoiStore.idSelection, helper.idArgs, null, null, null);

			return c.moveToFirst();
			
		} catch (final Throwable e) {
			throw e;
			
		} finally {
			if(c != null) {
				c.close();
				c = null;
			}
		}
	}
	
}
