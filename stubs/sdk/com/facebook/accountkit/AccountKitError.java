// Stand-in for Account Kit's AccountKitError: a failed Account Kit request and its type.
package com.facebook.accountkit;

public class AccountKitError {

    public enum Type {
        NO_ACCOUNT("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
