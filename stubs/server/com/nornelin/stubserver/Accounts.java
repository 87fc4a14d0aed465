/*
 * Stand-in for the app's backend: the account part of the stub server. Keeps accounts (password
 * or OAuth provider), their profiles and the session tokens, each with an expiry that every later
 * call checks.
 */
package com.nornelin.stubserver;

import com.google.gson.JsonObject;
import com.nornelin.stubserver.StubServer.Reply;
import com.nornelin.stubserver.StubServer.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Accounts {

    static final long DEFAULT_TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    /** Profile fields a save may change (those the app sends or reads): text ones, then whole numbers. */
    private static final String[] SAVED = {"Name", "Birthday"};
    private static final String[] SAVED_INT = {"Gender", "CourseId"};

    static final class Account {
        final int id;
        final String userName;
        final String password;
        final JsonObject profile = new JsonObject();

        Account(int id, String userName, String password) {
            this.id = id;
            this.userName = userName;
            this.password = password;
        }

        String name() {
            return profile.has("Name") && !profile.get("Name").isJsonNull() ? profile.get("Name").getAsString() : "";
        }

        String avatar() {
            return profile.get("AvatarUrl").getAsString();
        }
    }

    private static final class Session {
        final int userId;
        final long expires;

        Session(int userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    private final long lifetime;
    private final Map<Integer, Account> byId = new LinkedHashMap<>();
    /** Lower-case user name, or "provider:accountId" for an OAuth account. */
    private final Map<String, Account> byLogin = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1001;

    Accounts(long lifetimeMs) {
        this.lifetime = lifetimeMs;
    }

    synchronized Account byId(int id) {
        return byId.get(id);
    }

    /** The account of the request's token, or null for the guest token "", an unknown or expired one. */
    synchronized Account user(Request r) {
        Session s = sessions.get(r.token());
        return s == null || s.expires <= System.currentTimeMillis() ? null : byId.get(s.userId);
    }

    /** The 401 reply for a request whose token gives no account. */
    synchronized Reply refused(Request r) {
        Session s = sessions.get(r.token());
        return s == null ? Reply.error(401, "Phiên đăng nhập không hợp lệ, vui lòng đăng nhập lại.", "InvalidToken")
                : Reply.error(401, "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.", "TokenExpired");
    }

    /** UserName (a name, or the phone or e-mail the verification gave), Password and Name. */
    synchronized Reply signUp(Request r) {
        String user = r.get("UserName");
        String pass = r.get("Password");
        if (user.isEmpty() || pass.isEmpty()) {
            return Reply.error(400, "Bạn chưa nhập tài khoản hoặc mật khẩu.", "InvalidRequest");
        }
        String key = user.toLowerCase(Locale.ROOT);
        if (byLogin.containsKey(key)) {
            return Reply.error(400, "Tài khoản đã tồn tại.", "DuplicateUserName");
        }
        Account a = create(key, user, pass);
        a.profile.addProperty("Name", r.get("Name"));
        return Reply.json(token(a, r));
    }

    synchronized Reply login(Request r) {
        String user = r.get("UserName");
        Account a = byLogin.get(user.toLowerCase(Locale.ROOT));
        if (a == null || a.password == null || !a.password.equals(r.get("Password"))) {
            return Reply.error(400, "Tên đăng nhập hoặc mật khẩu không đúng.", "invalid_grant");
        }
        return Reply.json(token(a, r));
    }

    /**
     * ProviderName and AccessToken; the sign-in stand-ins hand out "stub-<provider>:<account id>".
     * The first login of a provider account creates it, with an empty name.
     */
    synchronized Reply oauthLogin(Request r) {
        String provider = r.get("ProviderName").toLowerCase(Locale.ROOT);
        String access = r.get("AccessToken");
        String prefix = "stub-" + provider + ":";
        if (provider.isEmpty() || !access.startsWith(prefix) || access.length() == prefix.length()) {
            return Reply.error(400, "Không xác thực được tài khoản " + r.get("ProviderName") + ".", "InvalidProviderToken");
        }
        String key = provider + ":" + access.substring(prefix.length());
        Account a = byLogin.get(key);
        if (a == null) {
            a = create(key, provider + "_" + access.substring(prefix.length()), null);
            a.profile.addProperty("Name", "");
        }
        return Reply.json(token(a, r));
    }

    /** Ends the session of token/tokenId, or else every session of userId. */
    synchronized Reply logout(Request r) {
        int ended = 0;
        if (sessions.remove(r.token()) != null) {
            ended = 1;
        } else if (r.getInt("userId") != null) {
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
                if (it.next().userId == r.getInt("userId")) {
                    it.remove();
                    ended++;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("Status", ended > 0 ? 1 : 0);
        o.addProperty("Message", ended > 0 ? "Đã đăng xuất." : "Không có phiên đăng nhập nào.");
        return Reply.json(o);
    }

    /** The token's profile; when the request carries profile fields they are saved first. */
    synchronized Reply profile(Request r) {
        Account a = user(r);
        if (a == null) {
            return refused(r);
        }
        for (String f : SAVED) {
            if (r.params.containsKey(f)) {
                a.profile.addProperty(f, r.get(f));
            }
        }
        for (String f : SAVED_INT) {
            if (r.params.containsKey(f)) {
                if (r.getInt(f) == null) {
                    return Reply.error(400, "Giá trị không hợp lệ: " + f, "InvalidRequest");
                }
                a.profile.addProperty(f, r.getInt(f));
            }
        }
        return Reply.json(a.profile);
    }

    private Account create(String key, String userName, String password) {
        Account a = new Account(nextId++, userName, password);
        a.profile.addProperty("UserId", a.id);
        a.profile.addProperty("UserName", userName);
        a.profile.addProperty("AvatarUrl", "/data/avatar.png");
        a.profile.addProperty("Gender", -1);
        byId.put(a.id, a);
        byLogin.put(key, a);
        return a;
    }

    /** A new session for the account, in the shape of the app's Token. */
    private JsonObject token(Account a, Request r) {
        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(a.id, now + lifetime));
        JsonObject t = new JsonObject();
        t.addProperty("Code", "");
        t.addProperty("TokenId", id);
        t.addProperty("AppId", r.get("appId"));
        t.addProperty("UserId", a.id);
        t.addProperty("ExpiredOn", date(now + lifetime));
        t.addProperty("CreatedOn", date(now));
        t.addProperty("Scope", "user");
        return t;
    }

    /** The "/Date(ms)/" form the app parses (Util.dateStringToLong). */
    static String date(long ms) {
        return "/Date(" + ms + ")/";
    }
}
