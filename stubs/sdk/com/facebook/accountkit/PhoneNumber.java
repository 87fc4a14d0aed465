// Stand-in for Account Kit's PhoneNumber: a country calling code and a number, written "+" + code + number.
package com.facebook.accountkit;

import java.io.Serializable;

public class PhoneNumber implements Serializable {
    private final String countryCode;
    private final String phoneNumber;

    // The region code is not needed by the stand-in.
    public PhoneNumber(String countryCode, String phoneNumber, String countryCodeIso) {
        this.countryCode = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        this.phoneNumber = phoneNumber;
    }

    boolean isEmpty() {
        return phoneNumber == null || phoneNumber.isEmpty();
    }

    @Override
    public String toString() {
        return "+" + countryCode + phoneNumber;
    }
}
