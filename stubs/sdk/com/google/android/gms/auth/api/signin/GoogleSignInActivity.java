// Stand-in for the Google Sign-In screen: signs in the account named by the system property stub.google.account (empty: the user cancels) and finishes at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleSignInActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "stub.google.account";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty(ACCOUNT_PROPERTY, "learner@example.test");
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, account));
        }
        finish();
    }
}
