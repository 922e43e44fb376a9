/*
 * Stand-in: the wear add-on app's content provider (authority
 * com.albetia.smarttruckaddon2.provider), the bridge to a watch. It keeps what the app sends:
 * insert /wear (connect), delete /wear (disconnect), update /wearDirection (title, content).
 * Tests and the start class register it as the device would have the add-on installed.
 */
package app.addon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WearBridgeProvider extends ContentProvider {

    public static final String AUTHORITY = "com.albetia.smarttruckaddon2.provider";
    /** Whether the app is connected (inserted /wear and not yet deleted it). */
    public static boolean connected;
    /** Every direction entry sent, in order. */
    public static final List<ContentValues> directions = Collections.synchronizedList(new ArrayList<ContentValues>());

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("wear".equals(uri.getLastPathSegment())) {
            connected = true;
            return uri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if ("wear".equals(uri.getLastPathSegment())) {
            connected = false;
            return 1;
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if ("wearDirection".equals(uri.getLastPathSegment())) {
            directions.add(new ContentValues(values));
            return 1;
        }
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
