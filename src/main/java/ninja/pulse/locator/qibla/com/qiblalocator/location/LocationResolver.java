/*
 * Shows the city name of the stored coordinates in the main screen's title views, resolving the
 * name when none is cached. resolveCity reuses a non-empty cached name; otherwise detectCity
 * checks connectivity, reverse-geocodes the coordinates from LocationStore with the platform
 * Geocoder on a background thread, and on the UI thread picks the first non-empty address field.
 * When the Geocoder gives no address, or no usable field, the coordinates go to ReverseGeocoder.
 * Every result is written to LocationStore as the city name and then shown through
 * refreshCityView, which reads MainActivity's static title views.
 */
package ninja.pulse.locator.qibla.com.qiblalocator.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import ninja.pulse.locator.qibla.com.qiblalocator.MainActivity;
import ninja.pulse.locator.qibla.com.qiblalocator.R;
import ninja.pulse.locator.qibla.com.qiblalocator.location.geocode.ReverseGeocoder;

public class LocationResolver {

    /** Shows the stored city name, or clears the label and hides the icon if none. */
    public static void refreshCityView() {
        String city = LocationStore.getCityName();
        // Null and empty both count as no city, since the failure paths store an empty name. A
        // LocationStore must already have been constructed, because getCityName reads its static
        // preferences.
        if (city != null && !city.equals("") && MainActivity.titleLocationText != null) {
            MainActivity.titleLocationText.setText(city);
            // The text is already set at this point, so a missing icon view only skips the
            // visibility change.
            if (MainActivity.titleLocationImage == null) {
                return;
            }
            MainActivity.titleLocationImage.setVisibility(View.VISIBLE);
        } else {
            if (MainActivity.titleLocationText != null) {
                MainActivity.titleLocationText.setText("");
            }
            if (MainActivity.titleLocationImage == null) {
                return;
            }
            MainActivity.titleLocationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Detection runs only while the cached name is null or empty, so a stored name is never
     * re-resolved here.
     */
    public static void resolveCity(MainActivity activity) {
        String stored = LocationStore.getCityName();
        if (stored == null || stored.equals("")) {
            detectCity(activity);
        } else {
            refreshCityView();
        }
    }



    /**
     * Returns true only for an active, connected network; any exception while querying, including
     * a null ConnectivityManager, yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }



    private static void onDetectFailed(MainActivity activity) {}


    /**
     * Uses the Android Geocoder to reverse-geocode the stored location,
     * falling back to the HTTP reverse-geocoding service.
     */
    public static void detectCity(MainActivity activity) {
        try {
            // Offline, storing an empty name clears the label and leaves the cache empty, so the
            // next resolveCity call tries detection again.
            if (!isNetworkAvailable(activity)) {
                Toast.makeText(activity, activity.getString(R.string.city_error),
                        Toast.LENGTH_LONG).show();
                LocationStore.saveCityName("");
                refreshCityView();
                onDetectFailed(activity);
                return;
            }

            // doInBackground runs off the UI thread for the blocking Geocoder call; onPostExecute
            // runs on the UI thread, where the title views may be touched.
            new AsyncTask<Void, Void, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Void... params) {
                    // Makes sure the shared preferences are loaded before getLocation reads them;
                    // getLocation returns null when both stored coordinates are zero or absent.
                    new LocationStore(activity);
                    Location location = LocationStore.getLocation();

                    // Locale.ENGLISH makes the returned address fields English names.
                    Geocoder geocoder = new Geocoder(activity, Locale.ENGLISH);

                    if (location != null) {
                        try {
                            // A maximum of 1 means the list holds at most one address, which
                            // onPostExecute reads at index 0.
                            return geocoder.getFromLocation(
                                    location.getLatitude(), location.getLongitude(), 1);
                        } catch (Exception e) {
                            onDetectFailed(activity);
                            e.printStackTrace();
                            return null;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    // A null list (no stored location or a Geocoder exception) and an empty list
                    // both go to the HTTP fallback, which needs the stored coordinates.
                    if (addresses == null || addresses.isEmpty()) {
                        // Fall back to the HTTP reverse-geocoding service
                        Location location = LocationStore.getLocation();
                        if (location != null) {
                            new ReverseGeocoder(
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    activity);
                        } else {
                            onDetectFailed(activity);
                        }
                        return;
                    }

                    // Example: locality null and sub-locality empty, but admin area set, gives the
                    // admin area as the city.
                    Address address = addresses.get(0);
                    String cityName = address.getLocality();

                    // Try progressively broader fields if locality is empty
                    if (cityName == null || cityName.equals("")) {
                        cityName = address.getSubLocality();
                    }
                    if (cityName == null || cityName.equals("")) {
                        cityName = address.getAdminArea();
                    }
                    if (cityName == null || cityName.equals("")) {
                        cityName = address.getSubAdminArea();
                    }
                    if (cityName == null || cityName.equals("")) {
                        cityName = address.getFeatureName();
                    }

                    // An empty feature name still passes this check; it is saved as empty and
                    // refreshCityView then clears the label.
                    if (cityName != null) {
                        try {
                            LocationStore.saveCityName(cityName);
                            refreshCityView();
                        } catch (Throwable e) {
                            onDetectFailed(activity);
                            // The exception is rethrown, so a failure while saving or refreshing
                            // still surfaces on the UI thread.
                            throw e;
                        }
                        onDetectFailed(activity);
                    } else {
                        // Address had nothing usable — try the HTTP fallback
                        Location location = LocationStore.getLocation();
                        if (location != null) {
                            new ReverseGeocoder(
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    activity);
                        } else {
                            onDetectFailed(activity);
                        }
                    }
                }
            }.execute();

        } catch (Exception e) {
            // Exceptions raised while checking the network or starting the task are swallowed
            // here.
            onDetectFailed(activity);
        }
    }
}
