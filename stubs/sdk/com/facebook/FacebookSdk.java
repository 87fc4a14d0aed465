// Stand-in for the Facebook SDK's FacebookSdk: only reports which SDK this is.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
