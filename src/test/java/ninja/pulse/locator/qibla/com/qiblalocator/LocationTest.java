/*
 * Drives MainActivity through the ways it can get a location: a permission asked at first start,
 * location or GPS switched off with and without airplane mode, the location button, pull to
 * refresh, a denied permission, and a later start with a remembered place. Each test arranges the
 * device with AppTest's helpers and starts the activity. It then answers the app's dialogs,
 * settings screens or permission requests by hand and sends a fix or a refusal. assertShows and
 * assertStored check the compass and LocationStore, and the toast and title show which path the
 * app took.
 */
package ninja.pulse.locator.qibla.com.qiblalocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ninja.pulse.locator.qibla.com.qiblalocator.location.LocationStore;

/** Jobs 4 to 8 and 10: finding the user's location through Play services and the GPS provider. */
public class LocationTest extends AppTest {
    /**
     * Shared places, also used by CityNameTest; these Location objects are mutable, so a test must
     * not change them.
     */
    static final Location MECCA = place(21.4225, 39.8262);
    static final Location LONDON = place(51.5074, -0.1278);

    static void assertShows(MainActivity activity, Location location) {
        assertNotNull(compass(activity).getDrawable());
        // With no sensor event sent, the rotation is the bare bearing from the place to the Kaaba,
        // within 0.01 degrees; a cleared compass has no drawable.
        assertEquals(location.bearingTo(MainActivity.kaabaLocation), compass(activity).getRotation(), 0.01);
    }

    static void assertStored(Location location) {
        // Only the coordinates are compared, to within 1e-9 degrees.
        assertEquals(location.getLatitude(), LocationStore.getLocation().getLatitude(), 1e-9);
        assertEquals(location.getLongitude(), LocationStore.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void firstDetectionAsksPermissionThenShowsStoresAndNamesTheFix() {
        addCompassSensors();
        installPlayServices();
        MainActivity activity = start().get();
        // Without the permission, the app shows its waiting dialog and asks for it, using request
        // code 102.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);

        // The shadow is granted before the callback, so any later permission check by the app
        // agrees with the result passed in.
        grantLocation();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(MECCA);
        assertShows(activity, MECCA);
        assertStored(MECCA);
        assertFalse(waiting.isShowing());
        assertEquals("Mecca", title());
    }

    @Test
    public void locationOffOpensSettingsAndOkBringsTheNextFix() {
        // GPS is disabled before start, so the first check finds it off and opens location
        // settings with request code 1000.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        permittedDevice();
        MainActivity activity = start().get();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1000, settings.requestCode);

        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on again before RESULT_OK arrives, so the detection that the result restarts can
        // receive the fix.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        fix(MECCA);
        assertShows(activity, MECCA);
    }

    @Test
    public void locationLeftOffShowsTheStoredPlaceAndAsksForLocation() {
        store(LONDON, "London");
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        permittedDevice();
        MainActivity activity = start().get();
        activity.findViewById(R.id.location_click).performClick();
        idle();
        // The button clears the compass at once, before any place is known.
        assertNull(compass(activity).getDrawable());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();

        // Cancelling the settings screen falls back to the stored London and toasts
        // location_required.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertShows(activity, LONDON);
        assertEquals("London", title());
        assertEquals(activity.getString(R.string.location_required), ShadowToast.getTextOfLatestToast());
    }

    /** Airplane mode with location off: the settings cannot be changed from the app. */
    void airplaneModeDevice() {
        airplaneMode();
        locationManager().setLocationEnabled(false);
        permittedDevice();
    }

    @Test
    public void airplaneModeWithLocationOffAsksForGpsAndUsesItOnReturn() {
        airplaneModeDevice();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // In airplane mode the app asks through its own dialog rather than opening settings
        // straight away.
        MaterialDialog enableGps = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(enableGps.isShowing());

        enableGps.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        locationManager().setLocationEnabled(true);
        // No result comes back from settings here, so the test relies on the pause and resume to
        // restart detection.
        controller.pause().resume();
        idle();
        fix(LONDON);
        assertShows(activity, LONDON);
        assertStored(LONDON);
    }

    @Test
    public void gpsTurnedOnFromTheLocationButtonBringsTheNextFix() {
        store(LONDON, "London");
        airplaneModeDevice();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.location_click).performClick();
        idle();
        // get(0) is the first dialog shown, the waiting one; the latest dialog is the GPS dialog
        // clicked next.
        Dialog waiting = ShadowDialog.getShownDialogs().get(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        locationManager().setLocationEnabled(true);
        controller.pause().resume();
        idle();
        fix(MECCA);
        assertShows(activity, MECCA);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void airplaneModeWithGpsRefusedShowsTheStoredPlace() {
        store(LONDON, "London");
        airplaneModeDevice();
        MainActivity activity = start().get();
        activity.findViewById(R.id.location_click).performClick();
        idle();
        MaterialDialog enableGps = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Refusing GPS closes the dialog, shows the stored place and toasts gps_not_enabled.
        enableGps.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(enableGps.isShowing());
        assertShows(activity, LONDON);
        assertEquals(activity.getString(R.string.gps_not_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationButtonClearsTheScreenAndDetectsAgain() {
        MainActivity activity = located(MECCA);
        activity.findViewById(R.id.location_click).performClick();
        // This is checked before idle(): the click resets the title, its image and the compass at
        // once, while the waiting dialog appears only after idle().
        assertEquals(activity.getString(R.string.your_loc_), title());
        assertEquals(View.GONE, MainActivity.titleLocationImage.getVisibility());
        assertNull(compass(activity).getDrawable());
        idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        fix(LONDON);
        assertShows(activity, LONDON);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void pullToRefreshSpinsInsteadOfTheDialogAndDetectsAgain() throws Exception {
        MainActivity activity = located(MECCA);
        // This is the dialog from the first detection, already closed by its fix; a refresh must
        // not reopen it.
        Dialog waiting = ShadowDialog.getLatestDialog();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.pull_to_refresh);
        // A swipe shows the spinner and, once it settles, tells the layout's listener.
        refresh.setRefreshing(true);
        // mListener is private and has no getter, so reflection reaches the app's
        // OnRefreshListener; setRefreshing(true) alone never calls it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        assertEquals(activity.getString(R.string.your_loc_), title());
        assertNull(compass(activity).getDrawable());
        assertFalse(waiting.isShowing());

        fix(LONDON);
        assertShows(activity, LONDON);
        // The fix stops the spinner, where other paths close a dialog.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void permissionGrantedAfterTheSettingsCheckStillDetects() {
        // Airplane mode with location still on and no permission at start: the settings check runs
        // before the permission answer arrives.
        airplaneMode();
        addCompassSensors();
        installPlayServices();
        MainActivity activity = start().get();
        Dialog waiting = ShadowDialog.getLatestDialog();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        grantLocation();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the work that the grant posts to the main looper before the fix is sent.
        idle();
        fix(MECCA);
        assertShows(activity, MECCA);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void deniedPermissionShowsTheStoredPlace() {
        store(LONDON, "London");
        addCompassSensors();
        installPlayServices();
        MainActivity activity = start().get();
        activity.findViewById(R.id.location_click).performClick();
        idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The shadow grants nothing, so the denial falls back to the stored London, closes the
        // waiting dialog and toasts location_permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertShows(activity, LONDON);
        assertEquals("London", title());
        assertFalse(waiting.isShowing());
        assertEquals(activity.getString(R.string.location_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNextStartShowsTheRememberedPlaceWithoutDetecting() throws Exception {
        located(MECCA);
        // No GPS listener remains after the first fix, so updates are removed once a place is
        // found.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        // A new process: the store reads the device's preferences again.
        freshDevice();

        // Only the preferences carry Mecca over: the compass and title come from them, and no
        // listener is registered.
        MainActivity activity = start().get();
        assertShows(activity, MECCA);
        assertEquals("Mecca", title());
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }
}
