// Stand-in for Account Kit's LoginType: verify a phone number or an e-mail address.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE,
    EMAIL
}
