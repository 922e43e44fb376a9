/*
 * Stand-in: the odometer add-on app's content provider (authority
 * com.albetia.smarttruckaddon.provider). Answers from the small region table in
 * stubs/data/regions.txt, lines country|subdivision|south|west|north|east (degrees):
 * /countries (column 0 country), /subdivisions?q=<country> (columns country, subdivision) and
 * /countrySubdivision?q=<lat>,<lon> (one row: country, subdivision; country first). Tests and the
 * start class register it as the device would have the add-on installed.
 */
package app.addon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RegionProvider extends ContentProvider {

    public static final String AUTHORITY = "com.albetia.smarttruckaddon.provider";
    public static File regions = new File("stubs/data/regions.txt");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String[]> rows = readRegions();
        String q = uri.getQueryParameter("q");
        String path = uri.getLastPathSegment();
        if ("countries".equals(path)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"country"});
            Set<String> countries = new LinkedHashSet<String>();
            for (String[] r : rows)
                countries.add(r[0]);
            for (String c : countries)
                cursor.addRow(new Object[] {c});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"country", "subdivision"});
        if ("subdivisions".equals(path)) {
            for (String[] r : rows)
                if (r[0].equals(q))
                    cursor.addRow(new Object[] {r[0], r[1]});
        } else if ("countrySubdivision".equals(path) && q != null) {
            String[] latLon = q.split(",");
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);
            for (String[] r : rows) {
                if (lat >= Double.parseDouble(r[2]) && lon >= Double.parseDouble(r[3])
                        && lat <= Double.parseDouble(r[4]) && lon <= Double.parseDouble(r[5])) {
                    cursor.addRow(new Object[] {r[0], r[1]});
                    break;
                }
            }
        }
        return cursor;
    }

    private static List<String[]> readRegions() {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(regions.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (!line.startsWith("#") && f.length >= 6)
                    rows.add(f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
