/*
 * Keeps saved favorite and recent destinations in one SQLite database that every store object
 * shares through a reference count: each constructor acquires the shared helper, and close
 * releases it, so the database closes only when the last holder lets go. Before adding a row, the
 * add methods look for one with the same coordinates and a compatible label and address, and
 * update or re-stamp it instead of inserting a duplicate. Favorites can be listed with an icon
 * resource id per row, or exported to and imported from a versioned JSON string that keeps the
 * stored icon codes. Database errors are printed and turned into -1, false or null results.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.albetia.smarttruckroute.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationStore {

  /**
   * Shared helper. It is created on the first acquire and cleared when the count returns to zero,
   * and it is guarded together with refCount by the class lock.
   */
  public static DestinationDatabase instance;

  /**
   * Number of live acquires; release never lets it go below zero.
   */
  public static long refCount = 0;

  /**
   * This store's handle on the shared helper. It becomes null once close has run, so a second
   * close releases nothing more. Queries must not be made after close.
   */
  public DestinationDatabase helper;

  public DestinationStore(Context context) {
    helper = acquire(context);
  }

  public void close() {
    if (helper != null) {
      release();
      helper = null;
    }
  }

  /**
   * The count comes from DatabaseUtils.queryNumEntries. A result of -1 means the read failed with
   * an SQLiteException, while an empty table gives 0.
   */
  public long countFavorites() {
    long result = -1;
    try {
      result = DatabaseUtils.queryNumEntries(
          helper.getReadableDatabase(),
          DestinationDatabase.FAVORITES
      );
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Same contract as countFavorites, applied to the recents table.
   */
  public long countRecents() {
    long result = -1;
    try {
      result = DatabaseUtils.queryNumEntries(
          helper.getReadableDatabase(),
          DestinationDatabase.RECENTS
      );
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Returns an in-memory copy of the matching favorites, sorted by label ignoring case, so the
   * database cursor can be closed before returning. If any exception occurs, the rows read up to
   * that point are still returned.
   */
  public Cursor searchFavorites(String term) {
    if (helper == null) throw new NullPointerException();
    String[] columns = {"_id", "lbl", "addr", "lat", "lon", "res"};
    MatrixCursor result = new MatrixCursor(columns);
    Cursor cursor = null;
    try {
      // A null or empty term lists every favorite.
      if (term == null || term.length() == 0) {
        cursor = helper.getReadableDatabase().query(
            DestinationDatabase.FAVORITES,
            columns,
            null,
            null,
            null,
            null,
            "lbl COLLATE NOCASE"
        );
      } else {
        // Matches labels that begin with the term, or in which some word after a space begins with
        // it. For example, for "oak", both "Oak Yard" and "North Oak" match, but "Soak" does not;
        // SQLite LIKE ignores ASCII case.
        cursor = helper.getReadableDatabase().query(
            DestinationDatabase.FAVORITES,
            columns,
            "lbl LIKE ? OR lbl LIKE ?",
            new String[] {
                term + "%",
                "% " + term + "%"
            },
            null,
            null,
            "lbl COLLATE NOCASE"
        );
      }
      while (cursor.moveToNext()) {
        String icon = null;
        // The last column turns the stored res code into a drawable id written as a string. Codes
        // 2 to 8 pick their matching icon, any other code (such as 1 or 12) picks the first icon,
        // and NULL leaves the icon null.
        if (!cursor.isNull(5)) {
          int drawable;
          switch (cursor.getInt(5)) {
            case 2:
              drawable = R.drawable.poi_0000_0002;
              break;
            case 3:
              drawable = R.drawable.poi_0000_0003;
              break;
            case 4:
              drawable = R.drawable.poi_0000_0004;
              break;
            case 5:
              drawable = R.drawable.poi_0000_0005;
              break;
            case 6:
              drawable = R.drawable.poi_0000_0006;
              break;
            case 7:
              drawable = R.drawable.poi_0000_0007;
              break;
            case 8:
              drawable = R.drawable.poi_0000_0008;
              break;
            default:
              drawable = R.drawable.poi_0000_0001;
          }
          icon = Integer.toString(drawable);
        }
        result.addRow(new Object[] {
            cursor.getString(0),  // _id
            cursor.getString(1),  // lbl
            cursor.getString(2),  // addr
            cursor.getString(3),  // lat
            cursor.getString(4),  // lon
            icon  // drawable resource id
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) cursor.close();
    }
    return result;
  }

  /**
   * Inserts a favorite or, when a matching row already exists, overwrites that row instead.
   * Returns whether a row was written.
   */
  public boolean addFavorite(
      String label,
      String address,
      long latitude,
      long longitude,
      Integer res
  ) {
    boolean result = false;
    try {
      SQLiteDatabase db = helper.getWritableDatabase();
      Cursor cursor = null;
      try {
        // A stored NULL label or address matches any argument. A null argument is compared as an
        // empty string, so it matches only stored NULL or empty values. For example, a saved row
        // with a NULL addr at the same point matches a call with any address.
        cursor = db.query(
            DestinationDatabase.FAVORITES,
            new String[] {"_id"},
            String.format(
                "(%s = ?) AND (%s = ?) AND (%s IS NULL OR %s = ?) AND (%s IS NULL OR %s = ?)",
                "lat", "lon", "addr", "addr", "lbl", "lbl"
            ),
            new String[] {
                Long.toString(latitude),
                Long.toString(longitude),
                address == null ? "" : address,
                label == null ? "" : label
            },
            null,
            null,
            null
        );
        // Only the first matching row is updated. The finally block closes the cursor before the
        // return value reaches the caller.
        if (cursor.moveToFirst()) {
          return helper.updateFavorite(
              cursor.getLong(0),
              label,
              address,
              latitude,
              longitude,
              res
          );
        }
      } finally {
        if (cursor != null) cursor.close();
      }
      // A null label or address is left out, so that column takes its NULL default. res is always
      // written, as NULL when absent.
      ContentValues values = new ContentValues();
      if (label != null) values.put("lbl", label);
      if (address != null) values.put("addr", address);
      values.put("lat", latitude);
      values.put("lon", longitude);
      if (res == null) values.putNull("res");
      else values.put("res", res);
      long id = db.insert(
          DestinationDatabase.FAVORITES,
          null,
          values
      );
      // insert reports a failure as -1 rather than throwing.
      if (id != -1) {
        result = true;
      }
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Records a destination in the recents, using the same matching rule as addFavorite, and
   * re-stamps an existing match rather than adding a second row.
   */
  public boolean addRecent(
      String label,
      String address,
      long latitude,
      long longitude
  ) {
    boolean result = false;
    try {
      SQLiteDatabase db = helper.getWritableDatabase();
      Cursor cursor = null;
      try {
        cursor = db.query(
            DestinationDatabase.RECENTS,
            new String[] {"_id"},
            String.format(
                "(%s = ?) AND (%s = ?) AND (%s IS NULL OR %s = ?) AND (%s IS NULL OR %s = ?)",
                "lat", "lon", "addr", "addr", "lbl", "lbl"
            ),
            new String[] {
                Long.toString(latitude),
                Long.toString(longitude),
                address == null ? "" : address,
                label == null ? "" : label
            },
            null,
            null,
            null
        );
        if (cursor.moveToFirst()) {
          return helper.touchRecent(
              cursor.getLong(0)
          );
        }
      } finally {
        if (cursor != null) cursor.close();
      }
      ContentValues values = new ContentValues();
      if (label != null) values.put("lbl", label);
      if (address != null) values.put("addr", address);
      values.put("lat", latitude);
      values.put("lon", longitude);
      // seq holds the time of the latest add in milliseconds; touchRecent refreshes it the same
      // way.
      values.put("seq", System.currentTimeMillis());
      long id = db.insert(
          DestinationDatabase.RECENTS,
          null,
          values
      );
      if (id != -1) {
        result = true;
      }
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Builds {"ver":1,"favorites":[...]} with entries in label order. The label, address and icon
   * keys are omitted when their column is NULL. Returns null if building the JSON fails.
   */
  public String exportFavorites() {
    String result = null;
    try {
      JSONObject favorites = new JSONObject();
      favorites.put(
          "ver",
          1
      );
      JSONArray faves = new JSONArray();
      Cursor cursor = null;
      try {
        // Read from the table itself: searchFavorites turns res into a drawable id, which import
        // would store as an unknown icon.
        cursor = helper.getReadableDatabase().query(
            DestinationDatabase.FAVORITES,
            new String[] {"_id", "lbl", "addr", "lat", "lon", "res"},
            null,
            null,
            null,
            null,
            "lbl COLLATE NOCASE"
        );
        while (cursor.moveToNext()) {
          JSONObject entry = new JSONObject();
          if (!cursor.isNull(1)) entry.put("label", cursor.getString(1));
          if (!cursor.isNull(2)) entry.put("address", cursor.getString(2));
          entry.put("lat", cursor.getLong(3));
          entry.put("lon", cursor.getLong(4));
          if (!cursor.isNull(5)) entry.put("icon", cursor.getInt(5));
          faves.put(entry);
        }
      } finally {
        if (cursor != null) cursor.close();
      }
      favorites.put("favorites", faves);
      result = favorites.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Accepts only version 1 documents and adds each entry through addFavorite, so an entry at
   * already saved coordinates updates that row. Entries without lat or lon are skipped. Returns
   * true once the whole array has been walked, even if single adds failed. A JSON error, such as a
   * missing ver key or an entry that is not an object, stops the import and returns false, but
   * favorites added before it remain.
   */
  public boolean importFavorites(String favorites) {
    boolean result = false;
    try {
      JSONObject json = new JSONObject(favorites);
      if (json.getInt("ver") == 1) {
        JSONArray faves = json.getJSONArray("favorites");
        for (int i = 0; i < faves.length(); i++) {
          JSONObject lbl = faves.getJSONObject(i);
          String label = null;
          if (lbl.has("label")) {
            label = lbl.getString("label");
          }
          String address = null;
          if (lbl.has("address")) {
            address = lbl.getString("address");
          }
          long latitudeE6 = 0;
          if (lbl.has("lat")) {
            latitudeE6 = lbl.getLong("lat");
          } else continue;
          long longitudeE6 = 0;
          if (lbl.has("lon")) {
            longitudeE6 = lbl.getLong("lon");
          } else continue;
          if (lbl.has("icon")) {
            addFavorite(
                label,
                address,
                latitudeE6,
                longitudeE6,
                lbl.getInt("icon")
            );
          } else {
            addFavorite(
                label,
                address,
                latitudeE6,
                longitudeE6,
                null
            );
          }
        }
        result = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Creates the shared helper on first use and counts each holder. For example, two stores built
   * in turn bring the count to 2 and share one helper.
   */
  public static synchronized DestinationDatabase acquire(Context context) {
    if (instance == null) {
      instance = new DestinationDatabase(context);
    }
    refCount++;
    return instance;
  }

  /**
   * Drops one holder. At zero the helper is closed and cleared, so the next acquire opens a new
   * one. Continuing the example, the first close leaves 1 and the database open, and the second
   * closes it. Returns the remaining count.
   */
  public static synchronized long release() {
    if (refCount > 0) refCount--;
    if (refCount == 0 && instance != null) {
      instance.close();
      instance = null;
    }
    return refCount;
  }

  /**
   * Opens destinations.db at schema version 1 and creates both tables. Each row holds integer
   * coordinates and an optional label and address. Recents also hold a seq timestamp, and
   * favorites a nullable res icon code.
   */
  public static class DestinationDatabase extends SQLiteOpenHelper {

    static final String RECENTS = "recents";

    static final String FAVORITES = "favorites";

    public DestinationDatabase(Context context) {
      super(context, "destinations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(String.format(
          "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER NOT NULL, `%s` INTEGER NOT NULL, `%s` INTEGER NOT NULL)",
          RECENTS,
          "_id",
          "lbl",
          "addr",
          "lat",
          "lon",
          "seq"
      ));
      db.execSQL(String.format(
          "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL, `%s` INTEGER NOT NULL, `%s` INTEGER NOT NULL, `%s` INTEGER DEFAULT NULL)",
          FAVORITES,
          "_id",
          "lbl",
          "addr",
          "lat",
          "lon",
          "res"
      ));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Sets seq on the given recents row to the current time. Returns false when no row has that id
     * or the update fails.
     */
    public boolean touchRecent(
        long id
    ) {
      boolean result = false;
      try {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = String.format(
            "%s = ?",
            "_id"
        );
        String[] whereArgs = {
            Long.toString(id)
        };
        ContentValues values = new ContentValues();
        values.put("seq", System.currentTimeMillis());

        if (db.update(RECENTS, values, whereClause, whereArgs) != 0) {
          result = true;
        }
      } catch (SQLiteException e) {
        e.printStackTrace();
      }
      return result;
    }

    /**
     * Overwrites every column of the given favorite. Unlike the insert in addFavorite, a null
     * label or address is written as NULL, which clears the stored value.
     */
    public boolean updateFavorite(
        long id,
        String label,
        String address,
        long latitude,
        long longitude,
        Integer res
    ) {
      boolean result = false;
      try {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = String.format(
            "%s = ?",
            "_id"
        );
        String[] whereArgs = {
            Long.toString(id)
        };
        ContentValues values = new ContentValues();
        values.put("lbl", label);
        values.put("addr", address);
        values.put("lat", latitude);
        values.put("lon", longitude);
        if (res == null) values.putNull("res");
        else values.put("res", res);

        if (db.update(FAVORITES, values, whereClause, whereArgs) != 0) {
          result = true;
        }
      } catch (SQLiteException e) {
        e.printStackTrace();
      }
      return result;
    }
  }
}
