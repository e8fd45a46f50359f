/*
 * Resolves a city name for given coordinates over HTTP when the platform Geocoder gives none.
 * Constructing a ReverseGeocoder starts a ReverseGeocodeTask at once, which fetches the geocoding
 * JSON on a background thread and parses it on the UI thread with Gson into GeocodeResponse,
 * GeocodeResult and AddressComponent. The first component typed locality or
 * administrative_area_level_2 becomes the city; it is saved in LocationStore and shown through
 * LocationResolver.refreshCityView. An empty reply, a parse error or no match shows an error toast
 * and stores an empty name.
 */
package ninja.pulse.locator.qibla.com.qiblalocator.location.geocode;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ninja.pulse.locator.qibla.com.qiblalocator.MainActivity;
import ninja.pulse.locator.qibla.com.qiblalocator.R;
import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationResolver;
import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationStore;

public class ReverseGeocoder {

    /** Activity used to show the error toast. */
    private final MainActivity activity;

    /**
     * The activity must be set before the task starts, because the task's callbacks read it to
     * show the error toast.
     */
    public ReverseGeocoder(double latitude, double longitude, MainActivity activity) {
        this.activity = activity;
        new ReverseGeocodeTask(latitude, longitude).execute();
    }

    private void clearPending() {

    }


    public class ReverseGeocodeTask extends AsyncTask<Void, Void, String> {

        private final double latitude;
        private final double longitude;

        public ReverseGeocodeTask(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();

            try {
                // The base address can be replaced through the geocode.url system property. The
                // coordinates are joined as decimal text; for example, latitude 1.5 and longitude
                // -2.25 give ?latlng=1.5,-2.25&sensor=true.
                String urlAddress = System.getProperty("geocode.url",
                        "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng="
                        + latitude + "," + longitude + "&sensor=true";

                URL url = new URL(urlAddress);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                // Both timeouts are in milliseconds, so 200000 allows 200 seconds each to connect
                // and to read.
                conn.setConnectTimeout(200000);
                conn.setReadTimeout(200000);
                conn.connect();

                try {
                    // Only 200 or 201 bodies are read; any other status leaves the result empty,
                    // which onPostExecute treats as an error.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED
                            || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Adding a newline after each line keeps the text valid JSON for Gson.
                            result.append(line).append("\n");
                        }
                        reader.close();
                    }
                } finally {
                    // Disconnecting in finally releases the connection even if reading the body
                    // throws.
                    conn.disconnect();
                }

            } catch (Exception e) {
                // onPostExecute handles an empty or unparsable result.
                clearPending();
                e.printStackTrace();
            }

            // Never returns null; if a read fails partway, the partial text goes to parsing and
            // usually ends in the error path.
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty string here means no network reply, a non-success status or an exception
            // during the request.
            if (result == null || result.isEmpty()) {
                showErrorAndReset();
                clearPending();
                return;
            }

            try {

                // Pick the first locality or administrative area found
                String cityName = null;

                try {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.serializeNulls().create();

                    GeocodeResponse response = gson.fromJson(result, GeocodeResponse.class);

                    // The labeled break leaves all three loops at the first match, so order
                    // decides. For example, if the first result lists administrative_area_level_2
                    // before locality, the level-2 name is chosen.
                    outer:
                    for (GeocodeResult geocodeResult : response.getResults()) {
                        for (AddressComponent component : geocodeResult.getAddressComponents()) {
                            for (String type : component.getTypes()) {
                                if (type.equals("locality")
                                        || type.equals("administrative_area_level_2")) {
                                    cityName = component.getLongName();
                                    break outer;
                                }
                            }
                        }
                    }

                    if (cityName != null) {
                        LocationStore.saveCityName(cityName);
                        LocationResolver.refreshCityView();
                    } else {
                        showErrorAndReset();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorAndReset();
                }
            } finally {
                clearPending();
            }
        }

        /**
         * Storing an empty name clears the label and lets a later resolveCity call retry
         * detection. Exceptions are caught so a failure here cannot crash the UI callback.
         */
        private void showErrorAndReset() {
            try {
                Toast.makeText(activity, activity.getString(R.string.city_error),
                        Toast.LENGTH_LONG).show();
                LocationStore.saveCityName("");
                LocationResolver.refreshCityView();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clearPending();
            }
        }

    }
}
