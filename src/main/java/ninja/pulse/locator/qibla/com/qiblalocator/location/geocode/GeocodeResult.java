/*
 * Gson model for one geocoding result, mapping address_components and types; ReverseGeocoder reads
 * only the components, and an absent array stays null.
 */
package ninja.pulse.locator.qibla.com.qiblalocator.location.geocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeocodeResult {

    @SerializedName("address_components")
    @Expose
    private  List<AddressComponent> addressComponents = null;
    @SerializedName("types")
    @Expose
    private  List<String> types = null;

    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }


}
