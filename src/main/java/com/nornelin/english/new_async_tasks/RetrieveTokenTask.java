/*
 * Fetches an OAuth2 access token for a signed-in Google account on a background thread through
 * GoogleAuthUtil, then hands the token, or null on failure, to AccessTokenResponse on the UI
 * thread. The activity supplies the context for the lookup.
 */
package com.nornelin.english.new_async_tasks;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nornelin.english.interfaces.AccessTokenResponse;

import java.io.IOException;

public class RetrieveTokenTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "RetrieveTokenTask";
    private Activity activity;
    private AccessTokenResponse asyncResponse = null;
    private GoogleSignInAccount acct = null;

    public RetrieveTokenTask(Activity activity, AccessTokenResponse asyncResponse, GoogleSignInAccount acct) {
        this.activity = activity;
        this.asyncResponse = asyncResponse;
        this.acct = acct;
    }
    @Override
    protected String doInBackground(Void... params) {
        String accessToken = null;
        try {
            // The account is rebuilt from the sign-in email with type "com.google" and the scope
            // "oauth2:profile"; both caught exception types are only logged, leaving the token
            // null.
            accessToken = GoogleAuthUtil.getToken(
                    activity,
                    new Account(acct.getEmail(), "com.google"),
                    "oauth2:profile");
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (GoogleAuthException e) {
            Log.e(TAG, e.toString());
        }
        return accessToken;
    }

    @Override
    protected void onPostExecute(String s) {
        // The token itself is not logged
        Log.e(TAG, "Access token retrieved:" + (s != null));
        // The listener receives null after either caught failure, so it must check before using
        // the value.
        asyncResponse.processFinish(s);
    }
}
