// Stand-in for Google Play services, which has no host here (see README): called members only.
package com.google.android.gms.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Checks location settings against the device's own location state: on satisfies every request;
 * off fails with RESOLUTION_REQUIRED, which the user resolves in the location settings, or with
 * SETTINGS_CHANGE_UNAVAILABLE on a device without GPS, where switching location on can't help.
 */
public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isLocationEnabled())
            return new Task<LocationSettingsResponse>(new LocationSettingsResponse(), null);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
            return new Task<LocationSettingsResponse>(null,
                    new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE));
        return new Task<LocationSettingsResponse>(null,
                new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
    }
}
