// Stand-in for Google Play services' GoogleAuthUtil: gives the provider token "stub-google:" + account id that the stub server's OAuth login accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    // The account id is the one GoogleSignInAccount.getId() gives for the same e-mail address.
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        if (!"com.google".equals(account.type)) {
            throw new GoogleAuthException("Not a Google account: " + account.type);
        }
        return "stub-google:" + new GoogleSignInAccount(account.name).getId();
    }
}
