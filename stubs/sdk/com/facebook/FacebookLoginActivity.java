// Stand-in for the Facebook login screen: logs in the account named by the system property stub.facebook.account (empty: the user cancels) and finishes at once.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookLoginActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "stub.facebook.account";
    public static final String EXTRA_PERMISSIONS = "permissions";
    // The request code the login screen is started for; CallbackManager answers results under it.
    public static final int REQUEST_CODE = 64206;
    static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty(ACCOUNT_PROPERTY, "learner@example.test");
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            // Every permission asked for is granted.
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_ACCOUNT, account)
                    .putExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)));
        }
        finish();
    }
}
