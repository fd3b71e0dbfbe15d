// Stand-in for Google Play services, which has no host here (see README): called members only.
package com.google.android.gms.location;

/**
 * The answer of a check whose location settings are satisfied.
 */
public class LocationSettingsResponse {
}
