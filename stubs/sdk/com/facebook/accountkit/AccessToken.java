// Stand-in for Account Kit's AccessToken: names the account a verification logged in.
package com.facebook.accountkit;

public class AccessToken {
    private final String accountId;

    AccessToken(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
