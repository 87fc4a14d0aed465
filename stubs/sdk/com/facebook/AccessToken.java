// Stand-in for the Facebook SDK's AccessToken: the token "stub-facebook:" + user id of an account named by its e-mail address, the id derived from it.
package com.facebook;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    final String userId;
    final String email;
    final String name;
    final Set<String> permissions;

    AccessToken(String email, String[] permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("facebook:" + email.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        this.userId = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
        this.token = "stub-facebook:" + userId;
        this.email = email;
        int at = email.indexOf('@');
        this.name = at > 0 ? email.substring(0, at) : email;
        this.permissions = new HashSet<>(permissions == null ? Arrays.<String>asList() : Arrays.asList(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * The stub keeps the token only in this static field and calls the trackers at once on the
     * caller's thread. The SDK also saves the token to storage and notifies trackers through a
     * local broadcast.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        if (old != accessToken) {
            AccessTokenTracker.notifyChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }
}
