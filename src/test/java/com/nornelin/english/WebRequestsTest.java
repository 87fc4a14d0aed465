/*
 * Runs the app's two HTTP clients against the server at BASE from ServerTestBase: the blocking
 * WebApiRequest.makeServiceCall and the Volley-based GZipRequest. Each Volley test passes box::set
 * as both the success and the error listener, so one Box receives either the reply string or a
 * VolleyError, and await yields that object for the test to cast. The login tests first create a
 * fresh account through signUp under a new name, so each test logs in to an account of its own.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nornelin.Util;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.new_async_tasks.GZipRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** WebApiRequest and GZipRequest against the stub server over plain http. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest extends ServerTestBase {

    @Test
    public void webApiRequestPostsItsBodyAndUnpacksTheGzipReply() {
        // The body is sent as a form-encoded string, and the reply comes back as text that GSON
        // maps onto OfflineMediaInfo.
        String reply = new WebApiRequest().makeServiceCall(BASE + "/hoc/offline/GetOfflineMediaInfo",
                "courseId=1&sectionId=11", 2);
        OfflineMediaInfo info = GSON.fromJson(reply, OfflineMediaInfo.class);
        assertEquals(1, info.getStatus());
        // Dates arrive in the /Date(ms)/ form, with 13 digits of milliseconds, which is the form
        // Util.dateStringToLong reads.
        assertTrue(info.getLastUpdateTime().matches("/Date\\(\\d{13}\\)/"));

        // An error status comes back as null.
        assertNull(new WebApiRequest().makeServiceCall(BASE + "/v2/account/profile?tokenId=none", null, 1));
    }

    @Test
    public void gzipRequestPostsItsParamsAndGunzipsTheReplyWhileErrorsStayReadable() throws Exception {
        String user = newName();
        Token account = signUp(user);
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());

        Box<Object> ok = new Box<>();
        queue.add(login(user, "pw", ok));
        // On success the reply is a String, parsed into a Token that carries the same user id as
        // the sign-up.
        Token token = GSON.fromJson((String) await(ok), Token.class);
        assertFalse(token.getTokenId().isEmpty());
        assertEquals(account.getUserId(), token.getUserId());

        Box<Object> refused = new Box<>();
        queue.add(login(user, "wrong", refused));
        // A wrong password has to reach the error listener; if the request succeeded instead, this
        // cast would fail.
        VolleyError error = (VolleyError) await(refused);
        assertEquals(400, error.networkResponse.statusCode);
        // The error body must still read as plain UTF-8 JSON naming invalid_grant.
        assertEquals("invalid_grant", new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("Error"));
    }

    @Test
    public void gzipRequestPostsTheParamsMapItIsBuiltWith() {
        String user = newName();
        Token account = signUp(user);
        HashMap<String, String> args = new HashMap<>();
        args.put("UserName", user);
        args.put("Password", "pw");
        final Box<Object> box = new Box<>();
        // There is no getParams override here, so the login only succeeds if the args map given to
        // the constructor is itself posted.
        Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(new GZipRequest(Request.Method.POST,
                BASE + "/v2/account/login", args, box::set, box::set));
        Object reply = await(box);
        assertTrue(reply instanceof String);
        assertEquals(account.getUserId(), GSON.fromJson((String) reply, Token.class).getUserId());
    }

    /** The form LoginActivity.Login sends: appId in the URL, the account in the POST body. */
    private static GZipRequest login(final String user, final String pass, final Box<Object> box) {
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", "com.nornelin.english");
        // appId goes into the URL and also into the constructor map, but the override below
        // replaces getParams, so the body carries only UserName and Password.
        return new GZipRequest(Request.Method.POST, Util.encodeUrl(BASE + "/v2/account/login", args), args, box::set, box::set) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("UserName", user);
                params.put("Password", pass);
                return params;
            }
        };
    }
}
