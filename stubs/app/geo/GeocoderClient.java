/*
 * Stand-in: the external geocoder client SearchTask falls back to (its web service is not in
 * the code). Geocodes names and positions against the small place list in
 * stubs/data/places.txt, lines name|address line|locality|admin area|country code|lat|lon.
 */
package app.geo;

import android.location.Address;
import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class GeocoderClient {

    public static File places = new File("stubs/data/places.txt");

    /** Places whose name, address line or locality contains the text (case ignored). */
    public static List<Address> geocodeByName(String name, int maxResults) throws IOException {
        String wanted = name.toLowerCase(Locale.US);
        List<Address> found = new ArrayList<Address>();
        for (Address a : readPlaces()) {
            if (found.size() >= maxResults)
                break;
            if (a.getFeatureName().toLowerCase(Locale.US).contains(wanted)
                    || a.getAddressLine(0).toLowerCase(Locale.US).contains(wanted)
                    || a.getLocality().toLowerCase(Locale.US).contains(wanted))
                found.add(a);
        }
        return found;
    }

    /** The places nearest to the position, nearest first. */
    public static List<Address> geocodeByLocation(final double latitude, final double longitude, int maxResults) throws IOException {
        List<Address> all = readPlaces();
        Collections.sort(all, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Float.compare(distance(latitude, longitude, a), distance(latitude, longitude, b));
            }
        });
        return new ArrayList<Address>(all.subList(0, Math.min(maxResults, all.size())));
    }

    private static float distance(double latitude, double longitude, Address a) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), result);
        return result[0];
    }

    private static List<Address> readPlaces() throws IOException {
        List<Address> list = new ArrayList<Address>();
        for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 7)
                continue;
            Address a = new Address(Locale.US);
            a.setFeatureName(f[0]);
            a.setAddressLine(0, f[1]);
            a.setAddressLine(1, f[2] + ", " + f[3]);
            a.setLocality(f[2]);
            a.setAdminArea(f[3]);
            a.setCountryCode(f[4]);
            a.setLatitude(Double.parseDouble(f[5]));
            a.setLongitude(Double.parseDouble(f[6]));
            list.add(a);
        }
        return list;
    }
}
