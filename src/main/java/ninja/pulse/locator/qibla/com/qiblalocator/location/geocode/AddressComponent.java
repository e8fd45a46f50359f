/*
 * Gson model for one address component in a geocoding JSON reply: its long_name text and the type
 * tags ReverseGeocoder matches.
 */
package ninja.pulse.locator.qibla.com.qiblalocator.location.geocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressComponent {

    @SerializedName("long_name")
    @Expose
    private String longName;
    
    @SerializedName("types")
    @Expose
    private List<String> types = null;

    public String getLongName() {
        return longName;
    }


    public List<String> getTypes() {
        return types;
    }
}
