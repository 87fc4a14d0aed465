package com.nornelin.english;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.gson.Gson;
import com.nornelin.english.interfaces.AsyncResponse;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;
import com.nornelin.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Base of the tests that talk to the stub server: it is started (once per JVM) before the test
 * class is used, and these tests build their URLs from its base.
 */
public abstract class ServerTestBase {

    protected static final String BASE = StubServer.startForTests();
    protected static final Gson GSON = new Gson();

    /** Holds what a callback handed back; null is a value too. */
    protected static final class Box<T> {
        private volatile boolean done;
        private volatile T value;

        public void set(T v) {
            value = v;
            done = true;
        }
    }

    protected interface Start {
        void start(AsyncResponse response);
    }

    /** Idles the main looper until the box is filled (background tasks run on real threads). */
    protected static <T> T await(Box<T> box) {
        long end = System.currentTimeMillis() + 10000;
        while (!box.done) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return box.value;
    }

    protected interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds (network
     * replies come on real threads, and the screens post delayed steps).
     */
    protected static void waitUntil(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a task that answers through AsyncResponse.processFinish(String[]) and waits for it. */
    protected static String[] call(Start start) {
        final Box<String[]> box = new Box<>();
        start.start(new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                box.set(output);
            }

            @Override
            public void processFinish(ArrayList<Section> output) {
            }
        });
        return await(box);
    }

    /**
     * Sets the app up as an installed one: the home screen's permissions were granted earlier, and
     * the package is signed (LoginActivity logs its key hash).
     */
    protected static void installedApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.nornelin.english").signatures = new Signature[]{new Signature("00")};
    }

    protected static String newName() {
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A new account signed in as the login screen leaves it: token and profile in Globals and saved. */
    protected static void signIn() {
        Globals.token = signUp(newName());
        String profile = new WebApiRequest().makeServiceCall(BASE + "/v2/account/profile", "token=" + Globals.token.getTokenId(), 2);
        Globals.profile = GSON.fromJson(profile, NorneLinProfile.class);
        Globals.SaveTokenToLocal();
        Globals.SaveProfileToLocal();
    }

    /** A new account on the server with password "pw", signed in. */
    protected static Token signUp(String userName) {
        String reply = new WebApiRequest().makeServiceCall(BASE + "/v2/account/signup",
                "UserName=" + userName + "&Password=pw", 2);
        return GSON.fromJson(reply, Token.class);
    }
}
