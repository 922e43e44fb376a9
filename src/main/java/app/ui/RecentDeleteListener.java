/*
 * Deletes one row from the recents table when a dialog button is clicked, then reloads the owner's
 * list through RecentsFragment.loadRecents. A SQLite error during the delete is printed and the
 * list is reloaded anyway.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentDeleteListener implements DialogInterface.OnClickListener
{
	public RecentDeleteListener(RecentsFragment owner, long recentId)
	{
		this.owner = owner;
		this.recentId = recentId;
	}

	public final RecentsFragment owner;
	public final long recentId;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		DestinationStore store = owner.recentsStore;
		long id = recentId;
		SQLiteOpenHelper dbHelper = store.helper;
		try
		{
			dbHelper.getWritableDatabase().delete("recents", String.format("%s = ?", "_id"), new String[] { Long.toString(id) });
		}
		catch (SQLiteException ex)
		{
			ex.printStackTrace();
		}
		RecentsFragment.loadRecents(owner);
	}
}
