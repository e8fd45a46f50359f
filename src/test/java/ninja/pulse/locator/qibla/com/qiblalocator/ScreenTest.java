/*
 * Covers what MainActivity shows around the compass. That means the fullscreen layout at start,
 * the message that replaces the compass when sensors or Play services are missing, and the arrow's
 * turn from the Kaaba bearing and the device azimuth. It also covers the interstitial ad's timer
 * across pause and resume. Tests arrange the device through AppTest, start the activity and
 * inspect its views. The ad test moves the app's listener onto a CountingAd to count loads and
 * shows.
 */
package ninja.pulse.locator.qibla.com.qiblalocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;

import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationStore;

/** Jobs 1, 2, 3, 11 and 12: what the screen shows around the compass. */
public class ScreenTest extends AppTest {

    @Test
    public void startOpensFullscreenScreenWithAnEmptyCompass() {
        addCompassSensors();
        installPlayServices();
        MainActivity activity = start().get();
        // The window flags must include FLAG_FULLSCREEN; other flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[]{R.id.location_click, R.id.toolbar_title_location, R.id.pull_to_refresh,
                R.id.compassView1, R.id.adView}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The message view stays hidden while the compass can work.
        assertEquals(View.GONE, activity.findViewById(R.id.message_textView).getVisibility());
        assertEquals(activity.getString(R.string.your_loc_), title());
        assertNull(compass(activity).getDrawable());
    }

    static void assertMessageInsteadOfCompass(MainActivity activity, int text) {
        TextView message = activity.findViewById(R.id.message_textView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(text), message.getText().toString());
        // The compass is GONE, not merely empty, while the message shows.
        assertEquals(View.GONE, compass(activity).getVisibility());
    }

    @Test
    public void withoutCompassSensorsTheMessageReplacesTheCompass() {
        installPlayServices();
        // Play services are present, so only the missing sensors can explain the message.
        assertMessageInsteadOfCompass(start().get(), R.string.no_compass);
    }

    @Test
    public void withoutCompassSensorsTheLocationButtonStillStoresAndNamesTheFix() {
        // Settings that can't change with location on: the fix reaches both the fused and the GPS listener.
        airplaneMode();
        installPlayServices();
        grantLocation();
        MainActivity activity = start().get();
        activity.findViewById(R.id.location_click).performClick();
        idle();
        fix(place(51.5074, -0.1278));
        // The fix still reaches the store and the title, though no compass can show it.
        assertEquals(51.5074, LocationStore.getLocation().getLatitude(), 1e-9);
        assertEquals("London", title());
    }

    @Test
    public void arrowPointsToKaabaLessTheDeviceAzimuth() {
        Location user = place(51.5074, -0.1278);
        store(user, "London");
        addCompassSensors();
        MainActivity activity = start().get();
        // A stored place alone sets the arrow at start; no fix is sent.
        float bearing = user.bearingTo(MainActivity.kaabaLocation);
        assertNotNull(compass(activity).getDrawable());
        assertEquals(bearing, compass(activity).getRotation(), 0.01);
        assertEquals("London", title());

        // Lying flat with magnetic north along its right edge, the device faces west: azimuth -90.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Gravity lies along z only and the field has no y part, which gives the -90 azimuth; each
        // event goes to every registered listener.
        for (Object[] event : new Object[][]{{Sensor.TYPE_ACCELEROMETER, new float[]{0, 0, 9.81f}},
                {Sensor.TYPE_MAGNETIC_FIELD, new float[]{30, 0, -20}}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor((Integer) event[0]))
                    .setValues((float[]) event[1]).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        // The arrow turns by bearing minus azimuth: London's bearing to the Kaaba is about 119
        // degrees, so the rotation becomes about 209.
        assertEquals(bearing + 90, compass(activity).getRotation(), 0.01);
    }

    @Test
    public void withoutPlayServicesTheirMessageReplacesTheCompass() {
        addCompassSensors();
        // Sensors are present, so here the message comes from the missing Play services package.
        assertMessageInsteadOfCompass(start().get(), R.string.play_services);
    }

    /**
     * Keeps InterstitialAd's own loadAd and show and only counts the calls, so the app's timer and
     * listener behave as usual.
     */
    static class CountingAd extends InterstitialAd {
        int shown;
        int loads;

        CountingAd(Context context) {
            super(context);
        }

        @Override
        public void loadAd(AdRequest request) {
            loads++;
            super.loadAd(request);
        }

        @Override
        public void show() {
            shown++;
            super.show();
        }
    }

    @Test
    public void pauseStopsTheInterstitialTimerAndResumeShowsOneFortySecondsLater() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertTrue(activity.interstitialAd.isLoaded());
        // The app's own listener moves over to an ad that counts what the app does with it.
        Field listener = InterstitialAd.class.getDeclaredField("listener");
        // listener is private in InterstitialAd; reading it gives the AdListener the app set,
        // which the new ad then calls when it closes.
        listener.setAccessible(true);
        CountingAd ad = new CountingAd(activity);
        ad.setAdListener((AdListener) listener.get(activity.interstitialAd));
        // Loaded so that the first show can succeed; this is one of the two loads asserted below.
        ad.loadAd(null);
        activity.interstitialAd = ad;
        controller.pause();
        long resumed = System.currentTimeMillis();
        controller.resume();
        // The wait is in real time: the loop sleeps in 200 ms steps and idles the main looper to
        // run whatever the timer posts, giving up after 50 seconds.
        while (ad.shown == 0 && System.currentTimeMillis() - resumed < 50000) {
            Thread.sleep(200);
            idle();
        }
        assertEquals(1, ad.shown);
        // Allows one second of slack under the forty seconds after resume.
        assertTrue(System.currentTimeMillis() - resumed >= 39000);
        // In this build, show() closes the ad at once and calls onAdClosed; the second load
        // follows that show and leaves the ad loaded again.
        assertEquals(2, ad.loads);
        assertTrue(ad.isLoaded());
    }
}
