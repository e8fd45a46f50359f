// Stand-in for Google Play services' location API (not served here; the real client needs the
// Play services app on the device). It hands on to Android's own LocationManager and its GPS
// provider: the settings check reads airplane mode and whether that provider is enabled, and
// location updates are the provider's, at most LocationRequest.setNumUpdates of them, while the
// client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();
    public static final SettingsApi SettingsApi = new SettingsApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(
                final GoogleApiClient client, LocationSettingsRequest request) {
            return new PendingResult<>(() -> {
                Status status;
                if (Settings.Global.getInt(client.getContext().getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
                } else if (locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
                } else {
                    status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                return new LocationSettingsResult(status, new LocationSettingsStates());
            });
        }
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered =
                new HashMap<>();

        /** A new request for the same listener replaces the one before it. */
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                final LocationListener listener) {
            removeLocationUpdates(client, listener);
            final LocationManager manager = locationManager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                private int left = request.numUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    // A client's requests end when it disconnects.
                    if (!client.isConnected()) {
                        removeLocationUpdates(client, listener);
                        return;
                    }
                    if (--left <= 0) {
                        removeLocationUpdates(client, listener);
                    }
                    listener.onLocationChanged(location);
                }
            };
            registered.put(listener, forward);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0,
                    forward, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = registered.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }
    }
}
