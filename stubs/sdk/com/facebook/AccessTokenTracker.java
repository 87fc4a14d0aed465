// Stand-in for the Facebook SDK's AccessTokenTracker: told of each change of the current access token while tracking.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    /**
     * Trackers are called synchronously here, unlike the SDK, which delivers changes through a
     * local broadcast.
     */
    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : TRACKING) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
