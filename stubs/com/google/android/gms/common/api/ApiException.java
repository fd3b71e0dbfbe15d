// Stand-in for Google Play services, which has no host here (see README): called members only.
package com.google.android.gms.common.api;

/**
 * A call that the service could not complete, with its status code.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
