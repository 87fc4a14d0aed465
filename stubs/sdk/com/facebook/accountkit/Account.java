// Stand-in for Account Kit's Account: the verified phone number or e-mail address and an id derived from it.
package com.facebook.accountkit;

public class Account {
    private final String id;
    private final PhoneNumber phoneNumber;
    private final String email;

    Account(String id, PhoneNumber phoneNumber, String email) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
