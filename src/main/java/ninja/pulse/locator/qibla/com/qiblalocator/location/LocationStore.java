package ninja.pulse.locator.qibla.com.qiblalocator.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Persists the user's last known coordinates and the resolved city name in
 * a private SharedPreferences file.
 */
public class LocationStore {


    /**
     * Shared by all instances and set only by the first constructor call; the static methods throw
     * NullPointerException until one instance exists.
     */
    private static SharedPreferences prefs;

    public static String neverWarnAgain = "NEVER_WARN_AGAIN";



    public LocationStore(Context context) {
        if (prefs == null) {
            // Later contexts are ignored once prefs is set.
            prefs = context.getSharedPreferences(
                    "ninja.pulse.locator.qibla.com.qiblalocator", Context.MODE_PRIVATE);
        }
    }


    /** Returns the cached city name, or null if not yet resolved. */
    public static String getCityName() {
        return prefs.getString("CITY_NAME", null);
    }

    public static void saveLocation(Location location) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as strings, so getLocation parses them back with Double.parseDouble.
        editor.putString("latitude", String.valueOf(location.getLatitude()));
        editor.putString("longitude", String.valueOf(location.getLongitude()));
        editor.commit();
    }

    public static void saveCityName(String city) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CITY_NAME", city);
        editor.commit();
    }

    /** Returns a Location reconstructed from stored coords, or null if none. */
    public static Location getLocation() {
        double lat = Double.parseDouble(prefs.getString("latitude", "0"));
        double lng = Double.parseDouble(prefs.getString("longitude", "0"));
        // Missing keys default to "0", so exactly (0, 0) reads as no stored location.
        if (lat == 0 && lng == 0) return null;

        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
