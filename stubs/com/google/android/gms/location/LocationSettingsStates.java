// Stand-in for Google Play services (not served here); nothing reads its states.
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
