// Stand-in for Google Sign-In's GoogleSignInApi: signs in through the stand-in screen GoogleSignInActivity and reads its result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(GoogleSignInActivity.EXTRA_EMAIL);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(16, "Sign-in cancelled"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0, null));
    }

    // The stand-in keeps no signed-in account, so there is nothing to clear.
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0, null));
    }
}
