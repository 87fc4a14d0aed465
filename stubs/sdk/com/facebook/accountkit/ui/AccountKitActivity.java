// Stand-in for Account Kit's verification screen: verifies the phone number or e-mail address its configuration gives (none given: cancelled) and finishes at once.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

/**
 * Logs in the configuration's initial phone number or e-mail at once and sends no code, unlike
 * Account Kit, whose user must confirm it; a missing value counts as cancelled.
 */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "account_kit_activity_configuration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration =
                (AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        AccountKitLoginResult result;
        if (configuration == null) {
            result = AccountKit.logIn(null, null);
        } else if (configuration.loginType == LoginType.PHONE) {
            result = AccountKit.logIn(configuration.initialPhoneNumber, null);
        } else {
            result = AccountKit.logIn(null, configuration.initialEmail);
        }
        setResult(result.wasCancelled() ? RESULT_CANCELED : RESULT_OK,
                new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        finish();
    }
}
