/*
 * Checks how MainActivity fills the title label and its location image once it has a fix.
 * Robolectric swaps Geocoder for AnsweringGeocoder, whose answer and call count each test sets or
 * reads. The geocode server started in AppTest answers when the Geocoder gives no usable name.
 * noAnswer runs before each test, so one test's answer never leaks into the next.
 */
package ninja.pulse.locator.qibla.com.qiblalocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Job 9: the title names the user's city, from Android's Geocoder or the web service. */
@Config(shadows = CityNameTest.AnsweringGeocoder.class)
public class CityNameTest extends AppTest {

    /** The device's Geocoder, answering with the address that a test gives it. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself; while it is null, every
         * lookup finds nothing.
         */
        static Address answer;
        static int asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked++;
            // An empty list, not null, is what the app gets when the Geocoder finds nothing.
            return answer == null ? new ArrayList<>() : Collections.singletonList(answer);
        }
    }

    @Before
    public void noAnswer() {
        AnsweringGeocoder.answer = null;
        AnsweringGeocoder.asked = 0;
    }

    @Test
    public void geocoderNamesTheSubLocalityWhenItHasNoLocality() {
        AnsweringGeocoder.answer = new Address(Locale.ENGLISH);
        // With no locality, the title is taken from the sub-locality, not the admin area.
        AnsweringGeocoder.answer.setLocality("");
        AnsweringGeocoder.answer.setSubLocality("Al Haram");
        AnsweringGeocoder.answer.setAdminArea("Makkah Province");
        located(LocationTest.MECCA);
        assertEquals("Al Haram", title());
        assertEquals(View.VISIBLE, MainActivity.titleLocationImage.getVisibility());
    }

    @Test
    public void serviceNamesTheCityWhenTheGeocoderAddressHasNoName() {
        AnsweringGeocoder.answer = new Address(Locale.ENGLISH);
        located(LocationTest.LONDON);
        // One call shows that the Geocoder was asked first; its address without a name then sent
        // the app to the web service.
        assertEquals(1, AnsweringGeocoder.asked);
        assertEquals("London", title());
        assertEquals(View.VISIBLE, MainActivity.titleLocationImage.getVisibility());
    }

    @Test
    public void serviceWithoutAPlaceNearbyToastsAndClearsTheLabel() {
        // There is no Geocoder answer, and the geocode server has no place near this point, so
        // both sources fail.
        MainActivity activity = located(place(-30, -140));
        assertEquals(activity.getString(R.string.city_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", title());
        assertEquals(View.GONE, MainActivity.titleLocationImage.getVisibility());
    }

    @Test
    public void withoutNetworkNothingIsAskedAndTheLabelClears() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity activity = located(LocationTest.MECCA);
        // With no active network, the lookup stops before the Geocoder is asked at all.
        assertEquals(0, AnsweringGeocoder.asked);
        assertEquals(activity.getString(R.string.city_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", title());
    }
}
