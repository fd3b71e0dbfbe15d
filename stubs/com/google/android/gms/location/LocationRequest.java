// Stand-in for Google Play services, which has no host here (see README): called members only.
package com.google.android.gms.location;

/**
 * A request for locations. SettingsClient judges every request by whether location is on, so its
 * priority is not kept.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { return this; }
}
