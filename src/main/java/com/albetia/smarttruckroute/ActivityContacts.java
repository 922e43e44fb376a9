/*
 * Lists device contacts that have a postal address and filters them by name, once READ_CONTACTS is
 * granted. onCreate wires the views and then either asks for the permission or starts loader 0. A
 * granted result in onRequestPermissionsResult also starts that loader, while a refusal shows a
 * dialog that closes the activity. Each finished load swaps its cursor into ContactsAdapter, whose
 * rows show name and address and whose avatar opens the contact. Loader 1 runs the same query
 * narrowed by a two-value name filter.
 */
package com.albetia.smarttruckroute;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.ui.ContactPickListener;
import app.ui.ContactsClearListener;
import app.ui.ContactsPermissionListener;
import app.ui.ContactsSearchWatcher;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivityContacts extends FragmentActivity implements LoaderManager.LoaderCallbacks {
	/**
	 * Columns read from ContactsContract.Data for each row; _ID is included because a cursor
	 * adapter needs an _id column, and CONTACT_ID with LOOKUP_KEY build the contact link in
	 * getView.
	 */
	public static final String[] contactProjection;
	@SuppressLint("InlinedApi")
	public static final String displayNameColumn = ContactsContract.Contacts.DISPLAY_NAME;
	/**
	 * Yields "(display_name LIKE ? OR display_name LIKE ?)", so any query using it must bind
	 * exactly two selection arguments.
	 */
	public static final String filterSelection = new StringBuilder("(").append(displayNameColumn).append(" LIKE ? OR ").append(displayNameColumn).append(" LIKE ?)").toString();
	/**
	 * Parallel to toViewIds, index by index: the name goes to ContactsLabel and the formatted
	 * address to ContactsAddress.
	 */
	public static final String[] fromColumns;
	public static final int[] toViewIds;
	static {
		contactProjection = new String[] {
				ContactsContract.Data._ID,
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.LOOKUP_KEY,
				ActivityContacts.displayNameColumn,
				ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
				ContactsContract.Data.PHOTO_THUMBNAIL_URI
		};
		fromColumns = new String[] { ActivityContacts.displayNameColumn, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS };
		toViewIds = new int[] { R.id.ContactsLabel, R.id.ContactsAddress };
	}
	/**
	 * Created in onCreate and fed cursors by the loader callbacks; getView also reads its cursor.
	 */
	public ActivityContacts.ContactsAdapter adapter;
	public EditText filterInput;
	public ProgressBar progressBar;
	/**
	 * Binds name and address through the column-to-view mapping, then fills the avatar of each row
	 * itself.
	 */
	public class ContactsAdapter extends SimpleCursorAdapter {
		public ContactsAdapter(Context context) {
			// Starts with no cursor and with flags 0, so there is no automatic requery; data
			// arrives only through swapCursor.
			super(context, R.layout.contactslist_item, null, ActivityContacts.fromColumns, ActivityContacts.toViewIds, 0);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Cursor cursor = adapter.mCursor;
			// Positions the adapter's cursor on this row; if that fails, the row keeps only the
			// text bound by the superclass.
			if (cursor.moveToPosition(position)) {
				final Uri lookupUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)), cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY)));
				ImageView avatar = (ImageView) view.findViewById(R.id.ContactsAvatar);
				// A new listener on each bind keeps the avatar pointing at the current row's
				// contact when views are recycled.
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							ActivityContacts.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(lookupUri));
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
					}
				});
				String photoThumbnailUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
				Bitmap photo = null;
				// photo stays null when the row has no thumbnail, when the file cannot be opened
				// or when decoding fails, and the default icon is then used.
				if (photoThumbnailUri != null) {
					AssetFileDescriptor afd = null;
					try {
						Uri uri = Uri.parse(photoThumbnailUri);
						afd = ActivityContacts.this.getContentResolver().openAssetFileDescriptor(uri, "r");
						if (afd != null) {
							FileDescriptor fileDescriptor = afd.getFileDescriptor();
							if (fileDescriptor != null)
								photo = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
						}
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
					} finally {
						if (afd != null)
							try {
								afd.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
					}
				}
				// Setting the image in both branches replaces any photo left over from a recycled
				// view.
				if (photo == null)
					avatar.setImageResource(R.drawable.ic_menu_allfriends);
				else
					avatar.setImageBitmap(photo);
			}
			return view;
		}
	}
	/**
	 * The dialog cannot be cancelled or dismissed by an outside touch, so its only way out closes
	 * the activity.
	 */
	public final void showPermissionDeniedDialog() {
		AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(this, false).setCancelable(false).setMessage(R.string.permission_contacts).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityContacts.this.finish();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactslist);
		filterInput = (EditText) findViewById(R.id.ContactsFilter);
		filterInput.setSingleLine();
		filterInput.addTextChangedListener(new ContactsSearchWatcher(this));
		findViewById(R.id.ContactsInputDelete).setOnClickListener(new ContactsClearListener(this));
		progressBar = (ProgressBar) findViewById(R.id.ContactsProgress);
		ListView listView = (ListView) findViewById(R.id.Contacts);
		listView.setAdapter(adapter = new ContactsAdapter(this));
		listView.setOnItemClickListener(new ContactPickListener(this));
		// Without READ_CONTACTS no loader starts here; it starts later only after a granted
		// permission result.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(this, false).setCancelable(false).setMessage(R.string.permission_contacts).setPositiveButton(android.R.string.ok, new ContactsPermissionListener(this)).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				// 0xF0 is matched again in onRequestPermissionsResult, so both values must stay
				// equal.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 0xF0);
			}
		} else {
			// Loader 0 gets no arguments and so runs the unfiltered query.
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only id 1 with a string array under "args" gets the filtered query, and that array fills
		// the two placeholders of filterSelection. Any other id, or missing args, falls back to
		// the full list. Both queries keep only postal-address rows with a non-null data1 and sort
		// names without regard to case.
		if (id == 1 && args != null && args.containsKey("args"))
			return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, ActivityContacts.contactProjection, new StringBuilder("data1 IS NOT NULL AND mimetype='vnd.android.cursor.item/postal-address_v2' AND ").append(ActivityContacts.filterSelection).toString(), args.getStringArray("args"), "display_name COLLATE NOCASE");
		else
			return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, ActivityContacts.contactProjection, "data1 IS NOT NULL AND mimetype='vnd.android.cursor.item/postal-address_v2'", null, "display_name COLLATE NOCASE");
	}
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// The first load hides the progress bar; on later loads the bar is already gone, so any
		// drawables on the filter input are cleared instead.
		if (progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.GONE);
		else
			filterInput.setCompoundDrawables(null, null, null, null);
		// swapCursor hands over the new cursor without closing the old one, which the loader
		// manages.
		adapter.swapCursor(cursor);
	}
	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's reference before the loader closes its cursor.
		adapter.swapCursor(null);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 0xF0) {
			// An empty result array, as when the request is interrupted, counts as a refusal, and
			// a single denied entry is enough to show the closing dialog.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						showPermissionDeniedDialog();
						return;
					}
				}
				getSupportLoaderManager().initLoader(0, null, this);
			} else {
				showPermissionDeniedDialog();
			}
		}
	}
}
