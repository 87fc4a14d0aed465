// Stand-in for Account Kit's AccountKitConfiguration: what the verification screen verifies and the number or address it starts with.
package com.facebook.accountkit.ui;

import com.facebook.accountkit.PhoneNumber;

import java.io.Serializable;

public class AccountKitConfiguration implements Serializable {
    final LoginType loginType;
    final PhoneNumber initialPhoneNumber;
    final String initialEmail;

    private AccountKitConfiguration(AccountKitConfigurationBuilder builder) {
        loginType = builder.loginType;
        initialPhoneNumber = builder.initialPhoneNumber;
        initialEmail = builder.initialEmail;
    }

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private PhoneNumber initialPhoneNumber;
        private String initialEmail;

        /**
         * The response type is ignored in this stub; the Account Kit builder uses it to choose
         * between an access token and an authorization code.
         */
        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
        }

        public AccountKitConfigurationBuilder setInitialPhoneNumber(PhoneNumber initialPhoneNumber) {
            this.initialPhoneNumber = initialPhoneNumber;
            return this;
        }

        public AccountKitConfigurationBuilder setInitialEmail(String initialEmail) {
            this.initialEmail = initialEmail;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(this);
        }
    }
}
