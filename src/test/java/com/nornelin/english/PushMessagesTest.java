/*
 * Checks how the app surfaces incoming messages from three sources. These are calls straight to
 * MyFirebaseMessagingService, raw FCM broadcasts, and jobs scheduled through FirebaseJobDispatcher
 * for MyJobService. Whether a CourseActivity is resumed decides the outcome. With one in front, a
 * snackbar shows the text, and its button opens the url, the rating page for the app's store link,
 * or only hides the snackbar. With the screen stopped, one notification is posted, and its tap
 * goes through the splash. urlOpened drains the application's started-activity queue to find what
 * a tap opened.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.RemoteMessage;
import com.nornelin.MyJSON;
import com.nornelin.english.activities.NotifyActivity;
import com.nornelin.english.services.JobSchedulerReceiver;
import com.nornelin.english.services.MyReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Push messages, the notification history, scheduled messages and NotifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * The app's store page link, and the market uri a message carrying that link is expected to
     * open instead.
     */
    private static final String PLAY_LINK = "https://play.google.com/store/apps/details?id=com.nornelin.english";
    private static final String RATING = "market://details?id=com.nornelin.english";

    /**
     * The application under test; its started-activity queue collects the starts of every activity
     * and receiver in the test.
     */
    private final Globals app = (Globals) RuntimeEnvironment.getApplication();

    private static Map<String, String> url(String url) {
        return Collections.singletonMap("url", url);
    }

    /**
     * A new service instance handles each message. Idling the main looper lets the snackbar or
     * notification it posts appear before the assertions.
     */
    private static void push(String body, Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", body, data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView snackbar(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /** Taps the snackbar's button and gives its hiding time to end. */
    private static void tapSnackbar(Activity activity) {
        // The snackbar's views are found in the activity's decor view by the design library's ids.
        // After a second of looper time the text view must be gone, meaning the snackbar was
        // dismissed.
        snackbar(activity, android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(snackbar(activity, android.support.design.R.id.snackbar_text));
    }

    /**
     * Schedules a job carrying Message and url extras; once the looper idles, the tests expect the
     * message's effect on screen.
     */
    private void schedule(String message, String url) {
        Bundle extras = new Bundle();
        extras.putString("Message", message);
        extras.putString("url", url);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
        dispatcher.schedule(dispatcher.newJobBuilder().setService(MyJobService.class).setExtras(extras).setTag("t").build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The url the last started activities opened, null when none. */
    private String urlOpened() {
        Intent intent;
        // Drains the queue up to the first ACTION_VIEW start, discarding the starts before it;
        // returns null when the queue empties without one.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent.getDataString();
            }
        }
        return null;
    }

    @Test
    public void pushWithNoScreenInFrontIsNotifiedAndItsTapOpensTheUrlAfterTheSplash() throws Exception {
        // The user has left the app: no screen is in front.
        Robolectric.buildActivity(CourseActivity.class).setup().pause().stop();
        push("Bài cũ", url("https://learnsite.example/old"));
        push("Bài mới", url("https://learnsite.example/new"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes with no screen in front leave a single notification, which shows the newer
        // text.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bài mới", notification.extras.getString(Notification.EXTRA_TEXT));

        // Clearing earlier starts makes the next started activity the one the notification's tap
        // launched.
        shadowOf(app).clearNextStartedActivities();
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toFirst = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), toFirst.getComponent().getClassName());

        // The pushed url is opened only once FirstActivity is created from the splash's intent.
        Robolectric.buildActivity(FirstActivity.class, toFirst).setup();
        assertEquals("https://learnsite.example/new", urlOpened());
    }

    @Test
    public void pushOverAScreenShowsASnackbarThatOpensTheUrlOrTheRatingPageOrOnlyHides() {
        Activity screen = Robolectric.buildActivity(CourseActivity.class).setup().get();

        push("Bài học mới", url("https://learnsite.example/news"));
        assertEquals("Bài học mới", snackbar(screen, android.support.design.R.id.snackbar_text).getText().toString());
        assertEquals("XEM", snackbar(screen, android.support.design.R.id.snackbar_action).getText().toString());
        tapSnackbar(screen);
        assertEquals("https://learnsite.example/news", urlOpened());

        // A push carrying the store link opens the market uri instead of the web page.
        push("Đánh giá ứng dụng", url(PLAY_LINK));
        tapSnackbar(screen);
        assertEquals(RATING, urlOpened());

        // A message without data gets a button that only hides the snackbar. Nothing is opened,
        // and no notification is posted while a screen is in front.
        push("Chào bạn", null);
        assertEquals("ẨN", snackbar(screen, android.support.design.R.id.snackbar_action).getText().toString());
        tapSnackbar(screen);
        assertNull(urlOpened());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void fcmBroadcastsAreKeptInTheNotificationHistoryThatTheServiceReadsBack() throws Exception {
        // Raw FCM broadcasts are kept in the local notify file in arrival order, and a missing
        // body is stored as an empty string.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.body", "Bài học mới").putExtra("url", "https://learnsite.example/news"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("url", PLAY_LINK));
        shadowOf(Looper.getMainLooper()).idle();

        String history = MyJSON.getData(app, "nornelin_notify.json");
        JSONArray notifies = new JSONArray(history);
        assertEquals(2, notifies.length());
        assertEquals("Bài học mới", notifies.getJSONObject(0).getString("Body"));
        assertEquals("https://learnsite.example/news", notifies.getJSONObject(0).getString("Url"));
        assertEquals("", notifies.getJSONObject(1).getString("Body"));
        assertEquals(PLAY_LINK, notifies.getJSONObject(1).getString("Url"));

        // The next push makes the service log the stored history under the tag
        // MyFirebaseMsgService; a log message equal to the file's content is enough.
        push("Bài học mới", url("https://learnsite.example/news"));
        boolean readBack = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMsgService")) {
            readBack |= history.equals(item.msg);
        }
        assertTrue(readBack);
    }

    @Test
    public void scheduledMessageShowsTheSnackbarAndNotifyActivityOpensItsUrl() {
        Activity screen = Robolectric.buildActivity(CourseActivity.class).setup().get();
        schedule("Đến giờ học", "https://learnsite.example/lesson");
        assertEquals("Đến giờ học", snackbar(screen, android.support.design.R.id.snackbar_text).getText().toString());
        assertEquals("XEM", snackbar(screen, android.support.design.R.id.snackbar_action).getText().toString());
        tapSnackbar(screen);
        assertEquals("https://learnsite.example/lesson", urlOpened());

        // Paired by index: a lesson url opens as it is, the store link opens the market uri, and
        // an empty url opens nothing. NotifyActivity finishes itself in each case.
        String[] urls = {"https://learnsite.example/lesson", PLAY_LINK, ""};
        String[] opened = {"https://learnsite.example/lesson", RATING, null};
        for (int i = 0; i < urls.length; i++) {
            Activity notify = Robolectric.buildActivity(NotifyActivity.class, new Intent().putExtra("url", urls[i])).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(notify.isFinishing());
            assertEquals(opened[i], urlOpened());
        }

        // The two receivers are only expected to log onReceive first under their own tags.
        app.sendBroadcast(new Intent(app, MyReceiver.class));
        app.sendBroadcast(new Intent(app, JobSchedulerReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onReceive", ShadowLog.getLogsForTag("MyReceiver").get(0).msg);
        assertEquals("onReceive", ShadowLog.getLogsForTag("JobSchedulerReceiver").get(0).msg);
    }

    @Test
    public void messagesWithNoScreenInFrontOrALinkNoAppOpensKeepTheAppRunning() {
        Robolectric.buildActivity(CourseActivity.class).setup().pause().stop();
        // A scheduled message while the only screen is stopped must return without throwing.
        schedule("Đến giờ học", "https://learnsite.example/lesson");

        // From here Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves. The snackbar taps below must still return normally, and no ACTION_VIEW start
        // is left for urlOpened.
        shadowOf(app).checkActivities(true);
        Activity screen = Robolectric.buildActivity(CourseActivity.class).setup().get();
        schedule("Đến giờ học", "");
        tapSnackbar(screen);
        push("Bài học mới", url("https://learnsite.example/news"));
        tapSnackbar(screen);
        assertNull(urlOpened());

        // onTaskRemoved with a launcher intent is only required to return without throwing.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onTaskRemoved(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
