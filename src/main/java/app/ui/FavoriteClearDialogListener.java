package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Clicked 'yes' callback to clear all favorites.
 */
public class FavoriteClearDialogListener implements DialogInterface.OnClickListener {
	public final FavoritesFragment host;
	public FavoriteClearDialogListener(FavoritesFragment host) { this.host = host; }
	
	/**
	 * Clears the favorites database and cursor.
	 * Then calls back confirmSyncChanges.
	 */
	public void onClick(DialogInterface dialog, int which) {
		SQLiteOpenHelper helper = host.favoritesStore.helper;
		try {
			// The where clause "1" matches every row, so all favorites are deleted. A failure is
			// only logged.
			helper.getWritableDatabase().delete("favorites", "1", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		// The cursor is still closed and the sync still confirmed even if the delete failed.
		FavoritesFragment.closeFavoriteCursor(host, null);
		FavoritesFragment.confirmSyncChanges(host);
	}
}
