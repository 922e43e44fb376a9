/*
 * A confirm-button handler for deleting one favorite. It removes the row with the given _id from
 * the favorites table of the fragment's store, then calls the fragment's cursor step with null and
 * asks it to confirm syncing.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteDeleteClickListener implements
		DialogInterface.OnClickListener {

	public final FavoritesFragment fragment;
	public final long favoriteId;

	public FavoriteDeleteClickListener(FavoritesFragment fragment,
			long favoriteId) {
		this.fragment = fragment;
		this.favoriteId = favoriteId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SQLiteOpenHelper dbHelper = fragment.favoritesStore.helper;
		try {
			// The id is passed as a bound argument, and the formatted clause is "_id = ?".
			dbHelper.getWritableDatabase().delete("favorites", String.format("%s = ?", "_id"),
					new String[]{Long.toString(favoriteId)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		FavoritesFragment.closeFavoriteCursor(fragment, null);

		FavoritesFragment.confirmSyncChanges(fragment);
	}
}
