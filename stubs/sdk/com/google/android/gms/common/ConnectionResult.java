// Stand-in for Google Play services' ConnectionResult: the type a failed connection would report; the stand-in client never fails.
package com.google.android.gms.common;

public class ConnectionResult {
}
