// Stand-in for the Facebook SDK's CallbackManager: turns the login screen's result (request code 64206) into the registered FacebookCallback's outcome.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    // Called by LoginButton.registerCallback.
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    // On success the token becomes current, the callback runs, and then the profile is set, as a
    // profile fetched after the login would be.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FacebookLoginActivity.REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String account = data == null ? null : data.getStringExtra(FacebookLoginActivity.EXTRA_ACCOUNT);
        if (resultCode == Activity.RESULT_OK && account != null) {
            AccessToken accessToken = new AccessToken(account, data.getStringArrayExtra(FacebookLoginActivity.EXTRA_PERMISSIONS));
            AccessToken.setCurrentAccessToken(accessToken);
            loginCallback.onSuccess(new LoginResult(accessToken));
            Profile.setCurrentProfile(new Profile(accessToken.userId, accessToken.name));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else {
            loginCallback.onError(new FacebookException("Login failed with result " + resultCode));
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
