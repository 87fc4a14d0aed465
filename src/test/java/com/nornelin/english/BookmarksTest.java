/*
 * Drives the bookmarks screen under Robolectric against the server that WebApiRequest reaches.
 * Each test signs a user in, stores Favourite records for course 1, opens MainActivity until its
 * sections and bookmark list have loaded, then builds BookmarkActivity from the intent the drawer
 * started. The helpers share state through Globals (token, profile, bookmarks), so the order sign
 * in, save favourites, open home, open bookmarks has to hold. Removals are checked on the screen,
 * in Globals and on the server by reading the user's records back.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.my_objects.Token;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;

/** Bookmarks: the list, a card in the pager, its sound and word, removal, the empty list. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends ServerTestBase {

    /** A new user signed in as LoginActivity leaves one, with Favourite records saved on the server. */
    private static Token signInWithFavourites(int... itemIds) {
        // signIn comes from ServerTestBase, and the token is read from Globals only after it
        // returns, so each call works under a freshly signed-in user.
        signIn();
        Token token = Globals.token;
        // Course 1 is set and saved locally, so the home screen and the usercourse calls below all
        // use the same course.
        Globals.profile.setCourseId(1);
        Globals.SaveProfileToLocal();
        for (int id : itemIds) {
            // Each id becomes one Favourite record with value 1, sent with mode 2, the mode this
            // file uses for writes. A null reply fails here, not later as a missing card. With no
            // ids nothing is sent, and the user starts with no bookmarks.
            assertNotNull(new WebApiRequest().makeServiceCall(Util.USERCOURSE_API, "token=" + token.getTokenId()
                    + "&courseId=1&key=" + id + "&value=1&type=Favourite", 2));
        }
        return token;
    }

    /** The home screen loads the user courses and sections, then its drawer opens the bookmarks. */
    private static BookmarkActivity fromDrawer(int count) {
        // Clearing the cached list makes the wait below see the bookmarks MainActivity loads now,
        // not a list left by an earlier sign-in in the same test.
        Globals.setBookmarks(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("courseIdFromSplash", 1)).setup().get();
        GridView sections = main.findViewById(R.id.sectionGridView);
        // Both the section grid and the bookmark list must be ready; count stops it from going on
        // mid-load, e.g. fromDrawer(2) waits until Globals holds two bookmarks.
        waitUntil(() -> sections.getAdapter() != null && sections.getAdapter().getCount() > 0
                && Globals.getBookmarks() != null && Globals.getBookmarks().size() == count);
        ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(R.id.nav_bookmark, 0);
        Intent next;
        // MainActivity may start other activities on the way, so started intents are skipped until
        // the BookmarkActivity one; if none comes, next ends null and the assert below fails.
        while ((next = shadowOf(main).getNextStartedActivity()) != null
                && !BookmarkActivity.class.getName().equals(next.getComponent().getClassName())) {
        }
        assertNotNull(next);
        // Drains the rest of main's started intents so none of them stays queued.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // The bookmarks screen is built from the very intent the drawer produced, so its extras
        // reach BookmarkActivity as they would on a device.
        return Robolectric.buildActivity(BookmarkActivity.class, next).setup().get();
    }

    private static GridView grid(BookmarkActivity screen) {
        GridView grid = screen.findViewById(R.id.bookmark_gridview);
        // Ready once the grid is visible and has one child per adapter entry, so getChildAt(i)
        // matches bookmark i.
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    private static String name(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** The page of the pager's current card, once the pager has faded in. */
    private static View page(BookmarkActivity screen) {
        ViewPager pager = screen.findViewById(R.id.flashcard_viewpager);
        waitUntil(() -> pager.getVisibility() == View.VISIBLE);
        // The pager also keeps neighbouring pages as children; the shown page is the child whose
        // left edge is currentItem times the pager width, e.g. item 1 in a 480-wide pager is the
        // child at left 480.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    private static ArrayList<Integer> favouritesOnServer(Token token) throws JSONException {
        // Reads all of the user's course-1 records (empty type filter, mode 1) and keeps the
        // KeyValue of the Favourite ones in server order, e.g. [1211] once 1111 is removed from
        // 1111 and 1211.
        UserCourse[] records = GSON.fromJson(new JSONObject(new WebApiRequest().makeServiceCall(Util.USERCOURSES_API
                + "?token=" + token.getTokenId() + "&courseId=1&type=", null, 1)).getString("UserCourses"), UserCourse[].class);
        ArrayList<Integer> keys = new ArrayList<>();
        for (UserCourse record : records) {
            if ("Favourite".equals(record.getType())) {
                keys.add(record.getKeyValue());
            }
        }
        return keys;
    }

    @Test
    public void drawerListsTheBookmarksAndACardPlaysSpeaksAndGoesBack() {
        signInWithFavourites(1111, 1211);
        // Every media source reports 60 seconds, so the sound is still playing when the second
        // speaker tap stops it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        BookmarkActivity screen = fromDrawer(2);
        assertEquals(screen.getString(R.string.nav_bookmark_string), screen.getTitle().toString());
        GridView grid = grid(screen);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bookmark_tip).getVisibility());
        // The cells follow the saved favourites: 1111 shows as hello, 1211 as one.
        assertEquals("hello", name(grid.getChildAt(0), R.id.flashcard_bookmark_name));
        assertEquals("one", name(grid.getChildAt(1), R.id.flashcard_bookmark_name));

        // A tap on the word speaks it.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech works only after init, so onInit is called here with SUCCESS before the word is
        // tapped.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        grid.getChildAt(1).findViewById(R.id.flashcard_bookmark_name).performClick();
        assertEquals("one", tts.getLastSpokenText());

        // A tap on the cell opens its card; the speaker plays the card's sound, a second tap stops it.
        grid.getChildAt(1).performClick();
        View card = page(screen);
        // Opening a card hides the grid behind the pager.
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals("one", name(card, R.id.bookmark_fc_name));
        ImageView speaker = card.findViewById(R.id.bookmark_fc_speaker);
        speaker.performClick();
        waitUntil(() -> Util.mediaPlayer != null && shadowOf(Util.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        String sound = Util.checkFileIsLocal("/data/a1/one.mp3");
        // The sound is cached in the cache dir as "audio" plus the hash code of the path
        // checkFileIsLocal returns; a non-empty file means the download finished before playback.
        assertTrue(new File(screen.getCacheDir(), "audio" + sound.hashCode()).length() > 0);
        waitUntil(() -> shadowOf(speaker.getDrawable()).getCreatedFromResId() == R.drawable.speaker_pause_bg);
        speaker.performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(Util.mediaPlayer).getState());
        waitUntil(() -> shadowOf(speaker.getDrawable()).getCreatedFromResId() == R.drawable.speaker_play_bg);

        // Back goes from the card to the grid, then leaves.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        waitUntil(() -> grid.getVisibility() == View.VISIBLE);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removingABookmarkTellsTheServerAndLeavesBothViews() throws JSONException, InterruptedException {
        Token token = signInWithFavourites(1111, 1211);
        BookmarkActivity screen = fromDrawer(2);
        GridView grid = grid(screen);
        // Child 0 is hello, bookmark 1111.
        grid.getChildAt(0).findViewById(R.id.flashcard_bookmark_star).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        // Only the tapped card goes: the server keeps 1211 and the local list drops to one entry.
        assertEquals("[1211]", favouritesOnServer(token).toString());
        assertEquals(1, Globals.getBookmarks().size());
        // Waits again for the grid to lay out after the removal, so child 0 is now one.
        grid(screen);
        assertEquals("one", name(grid.getChildAt(0), R.id.flashcard_bookmark_name));
        grid.getChildAt(0).performClick();
        assertEquals("one", name(page(screen), R.id.bookmark_fc_name));
        screen.onBackPressed();

        // Removing the last one shows the tip.
        grid(screen).getChildAt(0).findViewById(R.id.flashcard_bookmark_star).performClick();
        // Once the last bookmark is gone, the tip shows while the grid and the pager are both
        // hidden.
        waitUntil(() -> screen.findViewById(R.id.bookmark_tip).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.flashcard_viewpager).getVisibility());
        assertTrue(favouritesOnServer(token).isEmpty());
        assertTrue(Globals.getBookmarks().isEmpty());

        // The second star tapped while the first one's reply waits: each reply takes off its own card.
        token = signInWithFavourites(1111, 1211);
        GridView both = grid(fromDrawer(2));
        both.getChildAt(0).findViewById(R.id.flashcard_bookmark_star).performClick();
        // Waits only until the server has dropped 1111, at most 2000 × 5 ms = 10 s, so the second
        // tap can land before the app handles the first reply; the lists must still end empty both
        // locally and on the server.
        for (int i = 0; i < 2000 && favouritesOnServer(token).contains(1111); i++) {
            Thread.sleep(5);
        }
        both.getChildAt(1).findViewById(R.id.flashcard_bookmark_star).performClick();
        waitUntil(() -> Globals.getBookmarks().isEmpty());
        assertTrue(favouritesOnServer(token).isEmpty());
    }

    @Test
    public void noBookmarksShowTheTipAndAMissingOrExpiredTokenSignsOut() throws JSONException {
        // With no ids no Favourite is saved, so the screen opens on an empty list.
        signInWithFavourites();
        BookmarkActivity screen = fromDrawer(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bookmark_tip).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bookmark_gridview).getVisibility());
        // An empty list shows the tip and starts no other activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // An expired token: removing a bookmark signs the user out instead of calling the server.
        Token token = signInWithFavourites(1111);
        screen = fromDrawer(1);
        // The expiry is set in the past, so the next star tap finds the token expired.
        Globals.token.setExpiredOn("/Date(1000)/");
        grid(screen).getChildAt(0).findViewById(R.id.flashcard_bookmark_star).performClick();
        // The tap starts FirstActivity and finishes the screen without removing anything, so the
        // server still holds 1111 under the token captured above.
        assertEquals(FirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(-99, Globals.token.getUserId());
        assertEquals("[1111]", favouritesOnServer(token).toString());

        // Opened with no profile in memory and no token saved: the same.
        signInWithFavourites(1111);
        // No profile in memory and no saved token file leave BookmarkActivity nothing to sign in
        // with.
        Globals.profile = null;
        MyJSON.clearData(Globals.instance, Util.TOKEN_STRING_DATA_FILE + Util.JSON_EXT);
        // Built with a plain intent, as if opened without the drawer.
        screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        assertEquals(FirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(-99, Globals.token.getUserId());
        assertTrue(Globals.getBookmarks().isEmpty());
    }
}
