/*
 * Deletes every row of the recents table on any click of the dialog, then reloads the owning
 * fragment's list.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class ClearRecentsDialogListener implements DialogInterface.OnClickListener {

    public final RecentsFragment owner;

    public ClearRecentsDialogListener(RecentsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SQLiteOpenHelper helper = owner.recentsStore.helper;
        try {
            // The where clause "1" is true for every row, so all rows go; an SQLiteException is
            // only logged, and the reload below still runs.
            helper.getWritableDatabase().delete("recents", "1", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        RecentsFragment.loadRecents(owner);
    }
}
