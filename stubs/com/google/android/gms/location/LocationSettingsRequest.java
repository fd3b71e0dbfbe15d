// Stand-in for Google Play services, which has no host here (see README): called members only.
package com.google.android.gms.location;

/**
 * The location requests whose settings are checked. SettingsClient judges them all by whether
 * location is on, and always answers through the task, so neither the requests nor alwaysShow is
 * kept.
 */
public class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) { return this; }

        public Builder setAlwaysShow(boolean show) { return this; }

        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
