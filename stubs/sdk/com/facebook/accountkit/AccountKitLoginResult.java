// Stand-in for Account Kit's AccountKitLoginResult: the access token of a verification, or none when it was cancelled.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccessToken accessToken;

    AccountKitLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    // The stand-in screen fails no verification; it can only be cancelled.
    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return accessToken == null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    // Only token responses are given, so there is never an authorization code.
    public String getAuthorizationCode() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken == null ? null : accessToken.getAccountId());
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            return new AccountKitLoginResult(accountId == null ? null : new AccessToken(accountId));
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
