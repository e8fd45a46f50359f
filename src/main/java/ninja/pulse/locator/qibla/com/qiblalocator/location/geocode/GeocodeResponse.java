/*
 * Gson model for the top of a geocoding JSON reply; only the results array is mapped and other
 * fields are ignored.
 */
package ninja.pulse.locator.qibla.com.qiblalocator.location.geocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeocodeResponse {

    @SerializedName("results")
    @Expose
    private  List<GeocodeResult> results = null;

    public List<GeocodeResult> getResults() {
        return results;
    }
}
