// Stand-in for the Facebook SDK's ProfileTracker: tracks from its creation and is told of each change of the current profile.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKING = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        TRACKING.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : TRACKING) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
