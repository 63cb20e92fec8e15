// Stand-in for Google Play services (not served, not rebuilt here): the one result code the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
