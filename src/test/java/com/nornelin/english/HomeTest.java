/*
 * Runs MainActivity on server data for the course id passed as courseIdFromSplash: the section
 * grid with names, progress bars and images, its cache file per course, pull-to-refresh, the
 * return from a section, switching course in the navigation drawer and the drawer's share, rate,
 * support and app-launch items. Helpers start the home and wait for grid rows, then build rows
 * afresh from the adapter so asserts see current data rather than drawn children. Progress is
 * seeded with the same usercourse call a finished lecture makes, and offline is made by clearing
 * the active network in the ConnectivityManager shadow.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.NoCache;
import com.bumptech.glide.request.Request;
import com.nornelin.MyJSON;
import com.nornelin.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

/** Home sections, the course switch and the drawer shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTestBase {

    /**
     * The text the home toasts when a course can't be loaded with no network and no cache.
     */
    private static final String OFFLINE = "Mở kết nối mạng để tải\nkhóa học này!";

    private static MainActivity start(int courseId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("courseIdFromSplash", courseId)).setup().get();
        waitUntil(() -> shown(main));
        return main;
    }

    private static boolean shown(MainActivity main) {
        // Ready once the grid has an adapter with at least one section.
        return grid(main).getAdapter() != null && grid(main).getAdapter().getCount() > 0;
    }

    private static GridView grid(MainActivity main) {
        return main.findViewById(R.id.sectionGridView);
    }

    /** Row i as the grid draws it now. */
    private static View row(MainActivity main, int i) {
        // With a null convertView the adapter builds a new row from its current data, so the bar
        // reflects refreshed progress even when the grid hasn't redrawn.
        return grid(main).getAdapter().getView(i, null, grid(main));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.sectionName)).getText().toString();
    }

    private static int bar(View row) {
        return ((ProgressBar) row.findViewById(R.id.section_progress_bar)).getProgress();
    }

    /** The server-side Progress record a finished lecture saves: key = the section, value = lectures done. */
    private static void saveProgress(int courseId, int sectionId, int done) {
        new WebApiRequest().makeServiceCall(BASE + "/v2/courses/usercourse", "token=" + Globals.token.getTokenId()
                + "&courseId=" + courseId + "&key=" + sectionId + "&value=" + done + "&type=Progress", 2);
    }

    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.activity_main_swipe);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a swipe would; this depends on that field's
        // name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void tap(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(item, 0);
    }

    /** Runs the drawer's slide to its end: Robolectric draws nothing, so its frames' computeScroll is called here. */
    private static void animate(DrawerLayout drawer) {
        // 60 frames of 16 ms, about one second, run the open or close slide to its end.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void goOffline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) Globals.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void signedInHomeShowsSectionsWithProgressAndRefreshesIt() throws Exception {
        signIn();
        saveProgress(1, 11, 1);
        MainActivity main = start(1);
        assertEquals("Unit 1: Greetings", name(row(main, 0)));
        assertEquals("Unit 2: Numbers", name(row(main, 1)));
        // The bar shows lectures done over the section's lectures as a whole percent: unit 1 with
        // 1 of 3 gives 33, and later 3 of 3 gives 100.
        assertEquals(33, bar(row(main, 0)));
        assertEquals(0, bar(row(main, 1)));
        // The cache keeps the full name with its level prefix, while the rows show it without,
        // e.g. "A3 - Cached unit" shows as Cached unit.
        assertTrue(MyJSON.getData(main, "my_section_data1.json").contains("A1 - Unit 2: Numbers"));
        waitUntil(() -> grid(main).getChildCount() == 2);
        ImageView image = grid(main).getChildAt(0).findViewById(R.id.sectionImage);
        waitUntil(() -> ((Request) image.getTag()).isComplete()); // the server's picture, not the error placeholder

        // Opening the last section, finishing its first lecture (of two) and coming back redraws that section's bar.
        View last = grid(main).getChildAt(1);
        last.performClick();
        ShadowActivity.IntentForResult toSection = shadowOf(main).getNextStartedActivityForResult();
        // The section is opened for a result with request code 111, carrying section 12.
        assertEquals(111, toSection.requestCode);
        assertEquals(12, ((Section) toSection.intent.getSerializableExtra("Section")).getSectionId());
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, toSection.intent).setup().get();
        // What the finished lecture does (VocabularyActivity): save Progress, then reload the usercourses.
        saveProgress(1, 12, 1);
        Globals.getProfile(new WebApiRequest().makeServiceCall(Util.USERCOURSES_API,
                "token=" + Globals.token.getTokenId() + "&courseId=1", 1));
        section.onBackPressed();
        // The result is handed back by hand, since these activities are built separately and
        // nothing routes it between them.
        shadowOf(main).receiveResult(toSection.intent, shadowOf(section).getResultCode(), shadowOf(section).getResultIntent());
        // Unit 2 now has 1 of its 2 lectures done, so the child already drawn shows 50, being
        // redrawn on the result.
        assertEquals(50, bar(last));

        // Pull to refresh asks the server again.
        saveProgress(1, 11, 3);
        pullToRefresh(main);
        waitUntil(() -> bar(row(main, 0)) == 100);

        // The user courses reloaded after an activation fail: the sections still come, and the spinner stops.
        RequestQueue failing = new RequestQueue(new NoCache(), request -> {
            throw new ServerError();
        });
        failing.start();
        ReflectionHelpers.setField(main, "queue", failing);
        // Request code 19991 with isCodeActived set is the return from code activation, which
        // reloads the user courses.
        main.onActivityResult(19991, Activity.RESULT_OK, new Intent().putExtra("isCodeActived", true));
        SwipeRefreshLayout swipe = main.findViewById(R.id.activity_main_swipe);
        waitUntil(() -> !swipe.isRefreshing());
        // The failed reload leaves the earlier progress in place.
        assertEquals(100, bar(row(main, 0)));
    }

    @Test
    public void guestSeesTheServerListAndOfflineTheCache() {
        String cached = "[{\"SectionId\":71,\"CourseId\":7,\"Name\":\"A3 - Cached unit\",\"Status\":2,\"Count\":2}]";
        MyJSON.saveData(Globals.instance, cached, "my_section_data7.json");
        // Online, the server's list replaces the cached one and is cached in its place.
        MainActivity main = start(7);
        // Online, the server's list for course 7 replaces the cached one.
        waitUntil(() -> name(row(main, 0)).equals("Unit 1: Travel"));
        assertTrue(MyJSON.getData(main, "my_section_data7.json").contains("Travel"));

        goOffline();
        ShadowToast.reset();
        MyJSON.saveData(Globals.instance, cached, "my_section_data7.json");
        // Offline the cached list is shown with no progress and no toast.
        MainActivity offline = start(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Cached unit", name(row(offline, 0)));
        assertEquals(0, bar(row(offline, 0)));
        assertNull(ShadowToast.getLatestToast());

        // Nothing was cached for course 9 in this test, so offline the grid stays empty and the
        // offline toast appears.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("courseIdFromSplash", 9)).setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(OFFLINE, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_mes_text)).getText().toString());
        assertEquals(0, grid(empty).getAdapter().getCount());
    }

    @Test
    public void switchingCourseFromTheDrawerMovesTheHomeAndTheSavedCourse() throws Exception {
        signIn();
        Globals.setUserInfo(new JSONObject().put("LoginType", "").put("CourseId", 1));
        MainActivity main = start(1);
        assertEquals("Unit 1: Greetings", name(row(main, 0)));

        // Picked in the open drawer, the item runs once the drawer has closed.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout_main);
        // The slide has to run to its end before the drawer counts as open.
        drawer.openDrawer(GravityCompat.START);
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        tap(main, R.id.nav_english_a3);
        // Closing the drawer runs the picked item, which loads course 7's sections.
        animate(drawer);
        waitUntil(() -> name(row(main, 0)).equals("Unit 1: Travel"));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, grid(main).getAdapter().getCount());
        assertEquals(main.getString(R.string.english_a3), main.getSupportActionBar().getTitle().toString());
        assertEquals(R.id.nav_english_a3, ((NavigationView) main.findViewById(R.id.nav_view_main)).getCheckedItem().getItemId());
        // Course 7 is saved in the profile, in Globals and in both the profile and user-info
        // files.
        assertEquals(7, Globals.profile.getCourseId());
        assertEquals(7, Globals.getCourseId());
        assertTrue(MyJSON.getData(main, "english_profile.json").contains("\"CourseId\":7"));
        assertEquals(7, new JSONObject(MyJSON.getData(main, "english_user_info.json")).getInt("CourseId"));
    }

    @Test
    public void drawerShortcutsOpenTheirPagesAndBackTwiceExits() {
        MainActivity main = start(1);
        NavigationView nav = main.findViewById(R.id.nav_view_main);
        assertEquals("Phiên bản: 1.0.42", nav.getMenu().findItem(R.id.nav_about).getTitle().toString());

        // Share opens a chooser around an ACTION_SEND intent carrying the app name and its store
        // link.
        tap(main, R.id.nav_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.nornelin.english"));

        tap(main, R.id.nav_rate);
        assertEquals("market://details?id=com.nornelin.english", shadowOf(main).getNextStartedActivity().getDataString());
        tap(main, R.id.nav_support);
        assertEquals("https://support.learnhub.example/hotro", shadowOf(main).getNextStartedActivity().getDataString());
        // With no flashcard app installed, its item opens the app's store page.
        tap(main, R.id.nav_flashcard);
        assertEquals("market://details?id=com.nornelin.flashcard", shadowOf(main).getNextStartedActivity().getDataString());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.nornelin.flashcard");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.nornelin.flashcard";
        info.activityInfo.name = "com.nornelin.flashcard.Main";
        // Once the package manager resolves a launcher for the flashcard package, the same item
        // starts that app instead.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(launch, info);
        tap(main, R.id.nav_flashcard);
        assertEquals("com.nornelin.flashcard.Main", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first back only toasts a warning; after 3 s the window has passed, so the next back
        // only warns again and the third, within the window, exits.
        main.onBackPressed();
        assertEquals("Nhấn lần nữa để thoát.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
