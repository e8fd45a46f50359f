/*
 * Sets up each test class shown here. The class starts a single local geocode server and, before
 * each test, resets the store and makes AsyncTask work synchronous. Its helpers give the
 * Robolectric device compass sensors, Play services, the location permission, a stored place,
 * airplane mode or a GPS fix. A test arranges the device first, then builds MainActivity with
 * start(), then drives it with fix() or clicks. After each step that posts work, idle() runs the
 * main looper so the assertions see the result.
 */
package ninja.pulse.locator.qibla.com.qiblalocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

import garin.artemiy.compassview.library.CompassView;
import geocodeserver.GeocodeServer;
import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationStore;

/** Builds MainActivity as the launcher does and plays the device's part around it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer geocodeServer;
    final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startGeocodeServer() throws Exception {
        // The null check means the server is started only if no earlier run of this method has set
        // the field.
        if (geocodeServer == null) {
            // Port 0 lets the system pick a free port; the URL in geocode.url is then built from
            // the port actually bound.
            geocodeServer = GeocodeServer.start(0);
            System.setProperty("geocode.url", "http://127.0.0.1:"
                    + geocodeServer.getAddress().getPort() + "/maps/api/geocode/json");
        }
    }

    @Before
    public void freshDevice() throws Exception {
        // LocationStore keeps the first context's preferences for the life of the process.
        Field prefs = LocationStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // prefs is static, so set(null, null) needs no instance; once it is cleared, the next new
        // LocationStore(context) binds to this test's application.
        prefs.set(null, null);
        // AsyncTask background work now runs on the calling thread, so its result is already
        // posted when idle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void addCompassSensors() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    void store(Location location, String city) {
        // The store is constructed first because saveLocation and saveCityName are static and
        // write through the preferences that the constructor sets.
        new LocationStore(context);
        LocationStore.saveLocation(location);
        LocationStore.saveCityName(city);
    }

    ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The GPS provider hands a fix to whoever listens. */
    void fix(Location location) {
        locationManager().simulateLocation(location);
        // Lets the work that the fix posts to the main looper finish before the caller asserts.
        idle();
    }

    void airplaneMode() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    }

    /** A device with a compass, Play services and the location permission. */
    void permittedDevice() {
        addCompassSensors();
        installPlayServices();
        grantLocation();
    }

    /** Such a device, with the app started, that has found a place. */
    MainActivity located(Location location) {
        // Everything is granted before start(), so startup never has to wait on a permission
        // answer.
        permittedDevice();
        MainActivity activity = start().get();
        fix(location);
        return activity;
    }

    static CompassView compass(MainActivity activity) {
        return activity.findViewById(R.id.compassView1);
    }

    static String title() {
        return MainActivity.titleLocationText.getText().toString();
    }

    ActivityController<MainActivity> start() {
        // setup() runs create, start, post-create, resume and visible; idle() then runs what
        // startup posted, such as a Play services connection answer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Robolectric's paused main looper runs nothing that was posted until idle() runs the
        // tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location place(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
