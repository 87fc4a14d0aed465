// Stand-in for Google Sign-In's GoogleSignInAccount: an account named by its e-mail address, with an id derived from it.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
        UUID uuid = UUID.nameUUIDFromBytes(("google:" + email.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        this.id = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
