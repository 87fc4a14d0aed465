// Stand-in for the Facebook SDK's LoginManager: logging out clears the current access token and profile.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.Profile;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
