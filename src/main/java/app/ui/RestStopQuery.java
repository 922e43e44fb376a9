/*
 * Reads points of interest from a bundled SQLite database that is filled from a CSV asset when it
 * is first created. All RestStopQuery instances share one PoiDatabaseHelper through a reference
 * count: the constructor acquires it, close releases it, and the database closes when the last
 * holder releases it. The bounds queries copy their rows into an in-memory MatrixCursor, so the
 * results stay usable after the database cursor is closed. Every query method dereferences helper,
 * so none of them may be called after close.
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

public class RestStopQuery
{

   /**
    * Set to the shared helper by the constructor and set to null by close.
    */
   public PoiDatabaseHelper helper;

   /**
    * Number of RestStopQuery instances that hold sharedHelper; it changes only inside the
    * class-locked acquireHelper and releaseHelper.
    */
   public static int refCount;
   public static PoiDatabaseHelper sharedHelper;

   public static class PoiDatabaseHelper extends SQLiteOpenHelper {
      private static final int VERSION = 6;
      private static final String TABLE_CATSCALES = "catscales";
      private static final String TABLE_CATSCALES_TEMP = "catscales_boundingrects_temp";
      private static final String TABLE_CATSCALES_RECT = "catscales_boundingrects";
      private static final String INDEX_LONGITUDE_LATITUDE = "idxcatscales"+"LongitudeLatitude";
      private static final String INDEX_LAT_LNG_RECT = "idxcatscales_boundingrects"+"LongitudeLatitude";
      private static final String ID_CATSCALES = "_id";

      /**
       * Columns read from the table by both bounds queries; their order matches the index
       * positions used when the rows are copied.
       */
      public static final String[] basicColumns = {
         "POI_id", "POI_Name",
         "Latitude", "Longitude",
         "ParsedStreetAddress",
         "Zone",
         "PlaceLevel2", "PostalCode",
         "Contact_Number"
      };

      /**
       * Output columns of the returned cursors. The row builders put the default icon id string in
       * the Chain_Brand slot and shift each later basic column one place right, so Contact_Number
       * ends up last.
       */
      public static final String[] detailColumns = {
         "POI_id", "POI_Name",
         "Latitude", "Longitude",
         "Chain_Brand",
         "ParsedStreetAddress",
         "Zone",
         "PlaceLevel2", "PostalCode",
         "Contact_Number"
      };

      /**
       * Reused argument arrays. Because the helper is shared, every RestStopQuery writes into
       * these same arrays.
       */
      public final String mQueryArgs[] = new String[4];
      public final String mSpareArgs[] = new String[4];
      public final String mIdArgs[] = new String[1];
      public final Context context;

      public PoiDatabaseHelper(Context aContext) {
         super(aContext, "catscales.db", null, VERSION);
         context = aContext;
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // Creates ten columns: the _id primary key followed by the nine CSV fields. POI_id must
         // be unique, and only Contact_Number may be null.
         db.execSQL(
            String.format(
               "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` INTEGER UNIQUE NOT NULL, `%s` TEXT NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` TEXT NOT NULL, `%s` TEXT NOT NULL, `%s` TEXT NOT NULL, `%s` TEXT NOT NULL, `%s` INTEGER)",
               TABLE_CATSCALES,ID_CATSCALES,
               "POI_id","POI_Name",
               "Latitude","Longitude",
               "ParsedStreetAddress","Zone",
               "PlaceLevel2","PostalCode",
               "Contact_Number"));

         SQLiteStatement mDbStmtInsert = null;
         BufferedReader reader = null;
         InputStream ips = null;

         // Access the file system
         try {
            // Rows whose POI_id is "0" get a generated id: the first becomes 1500000001 and the
            // next 1500000002, so several "0" rows receive distinct ids.
            final long baseRowId = 1500000000L;
            long currentRowId = 1;
            String rawLine;
            int startAt,stopAt;
            db.beginTransaction();

            final String assetPath = String.format(java.util.Locale.US, "poi/%d.csv",10000002);
            ips = context.getAssets().open(assetPath);

            reader = new BufferedReader(
               new InputStreamReader(ips), 32768);

            // The NULL first value lets SQLite assign _id, and the nine placeholders take the CSV
            // fields in file order.
            mDbStmtInsert = db.compileStatement(String.format("INSERT INTO `%s` VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?);", TABLE_CATSCALES));

            while (true) {
               rawLine = reader.readLine();
               if (rawLine == null)
                  break;

               // Clears the previous line's values before the compiled statement is reused.
               mDbStmtInsert.clearBindings();
               startAt = 0;

               // file columns: POI_id,POI_Name,Latitude,Longitude,ParsedStreetAddress,Zone,PlaceLevel2,PostalCode,Contact_Number
               stopAt = rawLine.indexOf(',',startAt);

               // Fields are cut at each comma with no quote handling, so a value that contains a
               // comma shifts every later field.
               String poi = rawLine.substring(startAt,stopAt);
               if ( poi.equals("0")) {
                  poi= Long.toString(baseRowId + currentRowId++);
               }
               mDbStmtInsert.bindString(1,poi);
               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(2,rawLine.substring(startAt,stopAt));
               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(3,rawLine.substring(startAt,stopAt));
               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(4,rawLine.substring(startAt,stopAt));

               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(5,rawLine.substring(startAt,stopAt));
               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(6,rawLine.substring(startAt,stopAt));
               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(7,rawLine.substring(startAt,stopAt));
               startAt = stopAt+1;
               stopAt = rawLine.indexOf(',',startAt);
               mDbStmtInsert.bindString(8,rawLine.substring(startAt,stopAt));

               startAt = stopAt+1;
               // The ninth field also ends at a comma, so each line needs a comma after
               // Contact_Number; without one, indexOf returns -1 and substring throws.
               mDbStmtInsert.bindString(9,rawLine.substring(startAt,rawLine.indexOf(',',startAt)));

               mDbStmtInsert.executeInsert();
         }
         // Reached only after every line has been read and inserted. An IOException skips this
         // call, so the inserts are not committed when the transaction ends.
         db.setTransactionSuccessful();
         } catch (IOException exc) {
            exc.printStackTrace();
         } finally {
            db.endTransaction();
            // Closing the reader also closes the asset stream it wraps. The stream is closed
            // directly only when the reader was never built.
            try {
               if (reader != null)
                  reader.close();
               else if (ips != null)
                  ips.close();
            } catch (IOException eClose) {
               eClose.printStackTrace();
            }
         }

         // The index on longitude and then latitude is created after the bulk load, once all rows
         // exist.
         db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)",INDEX_LONGITUDE_LATITUDE,TABLE_CATSCALES,"Longitude","Latitude"));
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         db.execSQL(String.format("DROP INDEX IF EXISTS `%s`",INDEX_LONGITUDE_LATITUDE));
         db.execSQL(String.format("DROP TABLE IF EXISTS `%s`",TABLE_CATSCALES));
         onCreate(db);
      }
   }

   /**
    * Creates the shared helper on first use with the first caller's context. Later callers get
    * that same helper, whatever context they pass.
    */
   public static synchronized PoiDatabaseHelper acquireHelper(Context aContext) {
      if (sharedHelper == null) {
         sharedHelper = new PoiDatabaseHelper(aContext);
      }
      ++refCount;
      return sharedHelper;
   }

   /**
    * Never lets the count go below zero. At zero the helper is closed and cleared, so the next
    * acquire opens a fresh one. Returns the remaining count.
    */
   public static synchronized int releaseHelper() {
      if (refCount > 0) {
         --refCount;
      }
      if (refCount == 0 && sharedHelper != null) {
         sharedHelper.close();
         sharedHelper = null;
      }
      return refCount;
   }

   public RestStopQuery(Context aContext) {
      helper = acquireHelper(aContext);
   }

   /**
    * Drops both bounding-rect tables and recreates them empty inside one transaction, so either
    * all of these statements take effect or none do.
    */
   public void recreateTables() {
      SQLiteDatabase db = helper.getWritableDatabase();
      try {
         db.beginTransaction();
         db.execSQL(String.format("DROP INDEX IF EXISTS `%s`", PoiDatabaseHelper.INDEX_LAT_LNG_RECT));
         db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", PoiDatabaseHelper.TABLE_CATSCALES_RECT));
         db.execSQL(String.format("DROP TABLE IF EXISTS `%s`", PoiDatabaseHelper.TABLE_CATSCALES_TEMP));

         db.execSQL(String.format(
            "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL)",
            PoiDatabaseHelper.TABLE_CATSCALES_RECT, PoiDatabaseHelper.ID_CATSCALES,
            "Latitude", "Longitude"));
         db.execSQL(String.format(
            "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL)",
            PoiDatabaseHelper.TABLE_CATSCALES_TEMP, PoiDatabaseHelper.ID_CATSCALES,
            "Latitude", "Longitude"));
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   /**
    * Releases the shared helper at most once per instance, because helper is set to null
    * afterward.
    */
   public void close() {
      if (helper != null) {
         releaseHelper();
         helper = null;
      }
   }

   /**
    * Scans the catscales table with PoiStore.boundsSelection, sorts by name ignoring case, and
    * copies each row into the returned cursor.
    */
   public Cursor queryPoisInBounds(double north, double west, double south, double east) {
      MatrixCursor retval = new MatrixCursor(helper.detailColumns);
      Cursor cursor = null;
      try {
         // The order west, east, north, south must match the placeholders in
         // PoiStore.boundsSelection.
         helper.mQueryArgs[0] = Double.toString(west);
         helper.mQueryArgs[1] = Double.toString(east);
         helper.mQueryArgs[2] = Double.toString(north);
         helper.mQueryArgs[3] = Double.toString(south);

         SQLiteDatabase db = helper.getReadableDatabase();
         cursor = db.query(helper.TABLE_CATSCALES, helper.basicColumns, PoiStore.boundsSelection,
            helper.mQueryArgs, null, null, "POI_Name COLLATE NOCASE");

         // Computes one icon id string per call and uses it for every row.
         String dfltIcon = Integer.toString(PoiStore.getIconResource(-1,10000002));
         while(cursor.moveToNext()) {
            retval.addRow(new Object[]{
               cursor.getString(0),
               cursor.getString(1),
               cursor.getString(2),
               cursor.getString(3),
               dfltIcon,
               cursor.getString(4),
               cursor.getString(5),
               cursor.getString(6),
               cursor.getString(7),
               cursor.isNull(8) ? null : cursor.getString(8),
            });
         }
      } finally {
         // The database cursor is closed even if a read throws, while the MatrixCursor keeps its
         // copied rows.
         if (cursor != null) {
            cursor.close();
         }
      }
      return retval;
   }

   /**
    * Works in two steps. It first collects the matching _id values from the bounding-rect table,
    * then loads those rows from catscales by _id. With no matches it returns an empty cursor and
    * skips the second query.
    */
   public Cursor queryPoisInBoundsIndexed(double north, double west, double south, double east) {
      MatrixCursor retval = new MatrixCursor(helper.detailColumns);
      Cursor cursor = null;
      try {
         SQLiteDatabase db = helper.getReadableDatabase();

         helper.mQueryArgs[0] = Double.toString(west);
         helper.mQueryArgs[1] = Double.toString(east);
         helper.mQueryArgs[2] = Double.toString(north);
         helper.mQueryArgs[3] = Double.toString(south);

         cursor = db.query(helper.TABLE_CATSCALES_RECT, new String[]{"_id"}, PoiStore.boundsSelection, helper.mQueryArgs, null, null, null);
         StringBuilder idSet = new StringBuilder();
         long anID;

         while(cursor.moveToNext()) {
            anID = cursor.getLong(0);
            if (idSet.length() > 0) idSet.append(",");
            idSet.append(anID);
         }
         cursor.close();
         cursor = null;

         if (idSet.length() > 0) {
            // The ids are longs read from the database and joined into the clause text, for
            // example "_id IN (4,17,230)".
            String clause = String.format("%s IN (%s)",PoiDatabaseHelper.ID_CATSCALES, idSet.toString());
            cursor = helper.getReadableDatabase().query(PoiDatabaseHelper.TABLE_CATSCALES, helper.basicColumns, clause, null, null, null, "POI_Name COLLATE NOCASE");

			String dfltIcon = Integer.toString(PoiStore.getIconResource(-1,10000002));
            while(cursor.moveToNext()) {
               retval.addRow(new Object[]{
			      cursor.getString(0),
                  cursor.getString(1),
                  cursor.getString(2),
                  cursor.getString(3),
                  dfltIcon,
                  cursor.getString(4),
                  cursor.getString(5),
                  cursor.getString(6),
                  cursor.getString(7),
                  cursor.isNull(8) ? null : cursor.getString(8),
               });
            }

         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return retval;
   }

   /**
    * Looks up one POI by id with PoiStore's selection and reports whether any row came back.
    */
   public boolean hasPoi(long aNodeId) {
      boolean exists = false;
      Cursor cursor = null;
      try {
         helper.mIdArgs[0] = Long.toString(aNodeId);
         SQLiteDatabase db = helper.getReadableDatabase();
         cursor = db.query(PoiDatabaseHelper.TABLE_CATSCALES, PoiStore.poiIdColumns, PoiStore.idSelection, helper.mIdArgs, null, null, null);
         exists = cursor.moveToFirst();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return exists;
   }
}
