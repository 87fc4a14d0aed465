/*
 * Runs each request task from async_tasks and new_async_tasks against the server at BASE, with a
 * plain Robolectric activity as context, and checks what each task hands to its callback. Tasks
 * with a two-string callback run through call; its result array is read with the URL or status at
 * index 0 and the reply body at index 1. Tasks with typed callbacks store their list in a Box that
 * await returns. Data the tasks read is seeded first by signUp or by direct WebApiRequest posts to
 * the usercourse API, and the last test starts its own loopback HTTP server to send a reply that
 * has no length.
 */
package com.nornelin.english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornelin.MyJSON;
import com.nornelin.english.async_tasks.BookmarkApiTask;
import com.nornelin.english.async_tasks.CacheSectionTask;
import com.nornelin.english.async_tasks.CheckUpdateTask;
import com.nornelin.english.async_tasks.CourseApiTask;
import com.nornelin.english.async_tasks.DownloadTask;
import com.nornelin.english.async_tasks.DownloadingTask;
import com.nornelin.english.async_tasks.GetProfileAsyncTask;
import com.nornelin.english.async_tasks.GetUserCourseTask;
import com.nornelin.english.async_tasks.LoginAsyncTask;
import com.nornelin.english.async_tasks.LogoutAsyncTask;
import com.nornelin.english.async_tasks.OnlineSectionTask;
import com.nornelin.english.async_tasks.SaveProfileAsyncTask;
import com.nornelin.english.async_tasks.SubscriptionAsyncTask;
import com.nornelin.english.async_tasks.WalletsAsyncTask;
import com.nornelin.english.interfaces.CacheResponse;
import com.nornelin.english.interfaces.GetUserCourseAsyncResponse;
import com.nornelin.english.interfaces.OnlineResponse;
import com.nornelin.english.interfaces.SubsAsyncResponse;
import com.nornelin.english.interfaces.WalletAsyncResponse;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.new_async_tasks.LoginTask;
import com.nornelin.english.new_async_tasks.OauthLoginTask;
import com.nornelin.english.new_async_tasks.SignUpTask;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/** The request tasks of async_tasks/ and new_async_tasks/ against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest extends ServerTestBase {

    /**
     * The activity is only created, not resumed; it supplies the context and the files directory
     * the download tasks write into.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void accountTasksSignUpLogInSaveTheProfileAndLogOut() {
        final String user = newName();
        // The signup reply at index 1 parses into a token whose id must not be empty.
        Token token = GSON.fromJson(call(r -> new SignUpTask(activity, r, true)
                .execute(BASE + "/v2/account/signup", "UserName=" + user + "&Password=pw", "post"))[1], Token.class);
        assertFalse(token.getTokenId().isEmpty());

        // Both login task classes must return the same user id as the signup did.
        String[] out = call(r -> new LoginTask(activity, r, true)
                .execute(BASE + "/v2/account/login", "UserName=" + user + "&Password=pw", "post"));
        assertEquals(token.getUserId(), GSON.fromJson(out[1], Token.class).getUserId());
        out = call(r -> new LoginAsyncTask(activity, r, true)
                .execute(BASE + "/v2/account/login", "UserName=" + user + "&Password=pw", "post"));
        assertEquals(token.getUserId(), GSON.fromJson(out[1], Token.class).getUserId());
        // The OAuth login sends an access token built from the user name, with Google as the
        // provider; only a non-empty token id is checked.
        out = call(r -> new OauthLoginTask(activity, r, true)
                .execute(BASE + "/v2/account/oauth/login", "AccessToken=stub-google:" + user + "&ProviderName=Google", "post"));
        assertFalse(GSON.fromJson(out[1], Token.class).getTokenId().isEmpty());

        final String tokenId = token.getTokenId();
        // Saving the name Anna and reading the profile back shows that the save reached the server
        // for the same user.
        call(r -> new SaveProfileAsyncTask(activity, r, true)
                .execute(BASE + "/v2/account/profile", "tokenId=" + tokenId + "&Name=Anna&Gender=1", "post"));
        out = call(r -> new GetProfileAsyncTask(activity, r, true)
                .execute(BASE + "/v2/account/profile?tokenId=" + tokenId, null, "get"));
        NorneLinProfile profile = GSON.fromJson(out[1], NorneLinProfile.class);
        assertEquals("Anna", profile.getName());
        assertEquals(token.getUserId(), profile.getUserId());

        // After logout the same token no longer yields a profile, so the body at index 1 is null.
        call(r -> new LogoutAsyncTask(activity, r, true).execute(BASE + "/v2/account/logout", "tokenId=" + tokenId, "post"));
        out = call(r -> new GetProfileAsyncTask(activity, r, true)
                .execute(BASE + "/v2/account/profile?tokenId=" + tokenId, null, "get"));
        assertNull(out[1]);
    }

    @Test
    public void courseTasksSaveRecordsAndAskForTheSectionMedia() throws Exception {
        final String tokenId = signUp(newName()).getTokenId();
        // The saved record comes back in the reply, and its value 5 is read from it.
        String[] out = call(r -> new CourseApiTask(activity, r, true).execute(BASE + "/v2/courses/usercourse",
                "courseId=1&key=111&value=5&type=Point&token=" + tokenId, "post"));
        assertEquals(5, GSON.fromJson(out[1], UserCourse.class).getDataValue());
        // BookmarkApiTask reports the request URL at index 0 along with the reply body.
        out = call(r -> new BookmarkApiTask(activity, r, true).execute(BASE + "/v2/courses/usercourse",
                "courseId=1&key=1111&value=1&type=Favourite&token=" + tokenId, "post"));
        assertEquals(BASE + "/v2/courses/usercourse", out[0]);
        assertEquals("Favourite", GSON.fromJson(out[1], UserCourse.class).getType());

        // CheckUpdateTask takes two arguments. Section 12 has offline media info and gives Status
        // 1, while section 404 gives Status 0.
        out = call(r -> new CheckUpdateTask(activity, r, true)
                .execute(BASE + "/hoc/offline/GetOfflineMediaInfo", "courseId=1&sectionId=12"));
        assertEquals(1, new JSONObject(out[1]).getInt("Status"));
        out = call(r -> new CheckUpdateTask(activity, r, true)
                .execute(BASE + "/hoc/offline/GetOfflineMediaInfo", "courseId=1&sectionId=404"));
        assertEquals(0, new JSONObject(out[1]).getInt("Status"));
    }

    @Test
    public void getUserCourseTaskReadsTheUsersRecordsAndFallsBackToItsCache() {
        final String tokenId = signUp(newName()).getTokenId();
        // A single Progress record with value 2 is saved, so the list below has exactly one entry.
        new WebApiRequest().makeServiceCall(BASE + "/v2/courses/usercourse",
                "courseId=1&key=11&value=2&type=Progress&token=" + tokenId, 2);
        // The token is appended to this URL on each call, so the same URL serves both the known
        // and the unknown token cases.
        final String url = BASE + "/v2/courses/usercourses?courseId=1&type=&token=";

        ArrayList<UserCourse> records = userCourses(true, url + tokenId);
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).getDataValue());
        // A successful fetch also sets the CDN base to BASE and caches the reply in a JSON file
        // named after the profile's course id.
        assertEquals(BASE, Globals.getCDN());
        assertNotNull(MyJSON.getData(activity, "english_user_courses" + Globals.profile.getCourseId() + ".json"));

        // Globals.getProfile("null") runs before the offline read; with connected set to false,
        // the task still returns the one record from the cache.
        Globals.getProfile("null");
        assertEquals(1, userCourses(false, url + tokenId).size());
        // A token the server does not know is not authenticated.
        assertNull(userCourses(true, url + "unknown"));
    }

    @Test
    public void sectionTasksFetchSaveAndReadBackTheLessons() throws Exception {
        final Box<ArrayList<Section>> online = new Box<>();
        // The third argument names the file the sections are saved to, the same name the cache
        // task reads below.
        new OnlineSectionTask(activity, new OnlineResponse() {
            @Override
            public void processFinishOnline(ArrayList<Section> output) {
                online.set(output);
            }
        }, true).execute(BASE + "/v2/courses/sections?courseId=1&type=", "", "my_section_data1.json");
        ArrayList<Section> sections = await(online);
        // Course 1 has two sections. The first child of the first section holds the items; the
        // first item has parent id 111, and the fourth carries Choices metadata as a JSON string.
        assertEquals(2, sections.size());
        ArrayList<Item> items = sections.get(0).getChildren().get(0).getChildren();
        assertEquals(111, items.get(0).getParentId());
        assertEquals("Choices", new JSONObject(items.get(3).getMetaData()).getString("Type"));

        final Box<ArrayList<Section>> cached = new Box<>();
        // Run with false, the cache task reads the file written above, and the second section's id
        // 12 must survive the round trip.
        new CacheSectionTask(activity, new CacheResponse() {
            @Override
            public void processFinishCache(ArrayList<Section> output) {
                cached.set(output);
            }
        }, false).execute("my_section_data1.json");
        assertEquals(12, await(cached).get(1).getSectionId());
    }

    @Test
    public void walletAndSubscriptionTasksParseTheServerLists() {
        Token token = signUp(newName());
        // Two Point records of 4 each are saved on course 3 under different keys, so the user's
        // wallet balance must be their sum, 8.
        for (String key : new String[]{"311", "3111"}) {
            new WebApiRequest().makeServiceCall(BASE + "/v2/courses/usercourse",
                    "courseId=3&key=" + key + "&value=4&type=Point&token=" + token.getTokenId(), 2);
        }
        final Box<ArrayList<Wallet>> wallets = new Box<>();
        new WalletsAsyncTask(activity, new WalletAsyncResponse() {
            @Override
            public void processFinishWallet(ArrayList<Wallet> output) {
                wallets.set(output);
            }
        }, true).execute(BASE + "/v2/courses/wallets?courseId=3&type=Point&sort=Balance", null, "get");
        // balance stays -1 if the user has no wallet, which fails the check. previous starts at
        // Integer.MAX_VALUE, so the first wallet passes the descending check that sort=Balance
        // implies.
        int balance = -1;
        int previous = Integer.MAX_VALUE;
        for (Wallet w : await(wallets)) {
            assertTrue(w.getBalance() <= previous);
            previous = w.getBalance();
            if (w.getUserId() == token.getUserId()) {
                balance = w.getBalance();
            }
        }
        assertEquals(8, balance);

        final Box<ArrayList<Subscription>> subscriptions = new Box<>();
        new SubscriptionAsyncTask(activity, new SubsAsyncResponse() {
            @Override
            public void processFinishSubscription(ArrayList<Subscription> output) {
                subscriptions.set(output);
            }
        }, true).execute(BASE + "/v2/courses/shop/subscriptions?token=" + token.getTokenId(), null, "get");
        // A new user has bought nothing, so the list must be empty; a null list would throw here
        // instead.
        assertTrue(await(subscriptions).isEmpty());
    }

    @Test
    public void downloadTaskWritesTheSectionZipOrReportsAFailure() throws Exception {
        // The parent folder is created first, so the task has a directory to write the zip into.
        final File zip = new File(activity.getFilesDir(), "zipped/section.11.zip");
        zip.getParentFile().mkdirs();
        String[] out = call(r -> new DownloadTask(activity, r, zip, "", true)
                .execute(BASE + "/hoc/offline/GetOfflineMedia", "courseId=1&sectionId=11"));
        // Success reports "done" at index 0, and the file must open as a zip holding the section's
        // media; section 404 reports the string "null" instead.
        assertEquals("done", out[0]);
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("data/a1/hello.mp3"));
        }
        out = call(r -> new DownloadTask(activity, r, zip, "", true)
                .execute(BASE + "/hoc/offline/GetOfflineMedia", "courseId=1&sectionId=404"));
        assertEquals("null", out[0]);
    }

    @Test
    public void downloadingTaskWritesTheMediaFileOrReportsAFailure() throws Exception {
        final File dir = new File(activity.getFilesDir(), "unzipped/data/a1");
        dir.mkdirs();
        // DownloadingTask takes its URL, file name and directory in the constructor and runs with
        // no arguments; the written bytes must equal the server's source file.
        String[] out = call(r -> new DownloadingTask(BASE + "/data/a1/greetings.mp4", "greetings.mp4", dir, r).execute());
        assertEquals("done", out[0]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/media/a1/greetings.mp4").toPath()),
                Files.readAllBytes(new File(dir, "greetings.mp4").toPath()));
        // A media file the server lacks makes the task report the string "null".
        out = call(r -> new DownloadingTask(BASE + "/data/a1/none.mp4", "none.mp4", dir, r).execute());
        assertEquals("null", out[0]);
    }

    @Test
    public void downloadsOfAReplyWithoutALengthAreSaved() throws Exception {
        final byte[] body = Files.readAllBytes(new File("stubs/server/data/media/a1/greetings.mp4").toPath());
        // A loopback server that sends the body chunked, with no Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Passing 0 to sendResponseHeaders makes the JDK server use chunked encoding, so both
        // tasks must read until the stream ends rather than rely on a Content-Length.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // The server was bound to port 0, so the system chose a free port, which is read back
            // here.
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/a1/greetings.mp4";
            final File zip = new File(activity.getFilesDir(), "chunked.zip");
            // DownloadTask gets no query string here and must still save the whole body byte for
            // byte.
            assertEquals("done", call(r -> new DownloadTask(activity, r, zip, "", true).execute(url, null))[0]);
            assertArrayEquals(body, Files.readAllBytes(zip.toPath()));
            final File dir = activity.getFilesDir();
            assertEquals("done", call(r -> new DownloadingTask(url, "chunked.mp4", dir, r).execute())[0]);
            assertArrayEquals(body, Files.readAllBytes(new File(dir, "chunked.mp4").toPath()));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Runs GetUserCourseTask with the given connected flag and returns the list it delivers; a
     * null result passes through unchanged, as in the unknown-token case.
     */
    private ArrayList<UserCourse> userCourses(boolean connected, String url) {
        final Box<ArrayList<UserCourse>> box = new Box<>();
        new GetUserCourseTask(activity, new GetUserCourseAsyncResponse() {
            @Override
            public void processFinish(ArrayList<UserCourse> output) {
                box.set(output);
            }
        }, connected).execute(url, null, "get");
        return await(box);
    }
}
