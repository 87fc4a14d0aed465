// Stand-in for the Facebook SDK's Profile: the current user's id and name, set after a login and cleared on logout.
package com.facebook;

public class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        currentProfile = profile;
        if (old != profile) {
            ProfileTracker.notifyChanged(old, profile);
        }
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", name=" + name + "}";
    }
}
