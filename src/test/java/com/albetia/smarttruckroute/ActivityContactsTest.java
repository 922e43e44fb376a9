/*
 * Registers a contacts content provider under the contacts authority, grants the read permission
 * and opens the contacts screen, which loads its list off the main thread. names polls until the
 * list's adapter holds the expected row count, so every check waits for the reload that typing a
 * filter or pressing clear starts. The test then picks a row and checks the address and name sent
 * back in the result intent.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts screen lists contacts with a postal address, filters by the typed text and returns the pick. */
@RunWith(RobolectricTestRunner.class)
public class ActivityContactsTest {

    /** The device's contacts: one data table answering the screen's query as the platform provider would. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * An in-memory database created in onCreate, living as long as the provider instance.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider registration starts from
            // just these four rows.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT,"
                    + " data1 TEXT, photo_thumb_uri TEXT, mimetype TEXT)");
            // Three rows carry the postal-address mimetype and one carries only a phone number,
            // which the screen must leave out.
            add(1, "Anna Smith", "12 Oak St\nAurora, IL 60505", "vnd.android.cursor.item/postal-address_v2");
            add(2, "John Doe", "50 E Jefferson St\nJoliet, IL 60432", "vnd.android.cursor.item/postal-address_v2");
            add(3, "Mary Johnson", "6001 W Industrial Hwy\nGary, IN 46406", "vnd.android.cursor.item/postal-address_v2");
            add(4, "Bob Jones", "8155550100", "vnd.android.cursor.item/phone_v2");
            return true;
        }

        /**
         * Inserts one data row; the lookup key is built from the id, and the thumbnail column
         * stays null.
         */
        void add(long id, String name, String data1, String mimetype) {
            ContentValues v = new ContentValues();
            v.put("contact_id", id);
            v.put("lookup", "key" + id);
            v.put("display_name", name);
            v.put("data1", data1);
            v.put("mimetype", mimetype);
            db.insert("data", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored: the screen's projection, selection and sort all run against the
            // single data table, so the screen's own mimetype filter and ordering decide which
            // rows appear.
            return db.query("data", projection, selection, args, null, null, sortOrder);
        }

        /**
         * The screen only reads, so the remaining operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Loops, idling the main looper and sleeping 20 ms each time, until the adapter has a cursor
     * with exactly count rows; it fails after 15 s.
     */
    static List<String> names(final ActivityContacts contacts, final int count) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (contacts.adapter.getCursor() == null || contacts.adapter.getCount() != count) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> out = new ArrayList<String>();
        Cursor c = contacts.adapter.getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            out.add(c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        return out;
    }

    @Test
    public void listFiltersByTypedTextAndPickReturnsTheAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider under the platform contacts authority, so the screen's queries
        // reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // ActivityRouteNew.openContacts()
        ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class, new Intent(app, ActivityContacts.class)).setup().get();

        List<String> all = new ArrayList<String>();
        all.add("Anna Smith");
        all.add("John Doe");
        all.add("Mary Johnson"); // Bob Jones has no postal address
        assertEquals(all, names(contacts, 3));

        // "jo" matches a name's start or a later word's start
        ((EditText) contacts.findViewById(R.id.ContactsFilter)).setText("jo");
        List<String> jo = new ArrayList<String>();
        jo.add("John Doe");
        jo.add("Mary Johnson");
        // The phone-only contact's surname also starts with jo, but it stays out because it has no
        // postal address.
        assertEquals(jo, names(contacts, 2));

        // clearing the text lists everyone again
        contacts.findViewById(R.id.ContactsInputDelete).performClick();
        assertEquals(all, names(contacts, 3));

        ((ListView) contacts.findViewById(R.id.Contacts)).performItemClick(null, 2, 0);
        // The click at position 2 picked the third row of the full list, and the screen finishes
        // with that pick.
        assertTrue(contacts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        Intent result = shadowOf(contacts).getResultIntent();
        // The postal address comes back in DESTLABEL and the display name in DESTLABEL2, both
        // exactly as stored in the provider, newline included.
        assertEquals("6001 W Industrial Hwy\nGary, IN 46406", result.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"));
        assertEquals("Mary Johnson", result.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"));
    }
}
