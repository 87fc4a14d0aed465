// Stand-in for Account Kit's AccountKit: keeps the account the stand-in verification screen logged in.
package com.facebook.accountkit;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class AccountKit {
    private static Account currentAccount;
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount == null) {
            callback.onError(new AccountKitError(AccountKitError.Type.NO_ACCOUNT));
        } else {
            callback.onSuccess(currentAccount);
        }
    }

    // Called by the stand-in AccountKitActivity with the phone number or e-mail address it
    // verified; with neither the login counts as cancelled and the current account stays.
    public static AccountKitLoginResult logIn(PhoneNumber phoneNumber, String email) {
        String verified;
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            verified = phoneNumber.toString();
            email = null;
        } else if (email != null && !email.isEmpty()) {
            verified = email.toLowerCase(Locale.ROOT);
            phoneNumber = null;
        } else {
            return new AccountKitLoginResult(null);
        }
        UUID uuid = UUID.nameUUIDFromBytes(("accountkit:" + verified).getBytes(StandardCharsets.UTF_8));
        currentAccount = new Account(Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE), phoneNumber, email);
        currentAccessToken = new AccessToken(currentAccount.getId());
        return new AccountKitLoginResult(currentAccessToken);
    }
}
