/*
 * Exercises the video item inside a lecture, the video library with its cache, and VideoActivity's
 * controls, swipe gestures and scoring. Every media player is shadowed to a short clip that
 * answers wrong-state calls as a device does, so the tests can seek, run to the end and check what
 * is saved. Lectures and save checks come from ConversationTest's helpers. The helpers here give
 * the local video's path, a four-step swipe, an empty video list and the first library row's name.
 */
package com.nornelin.english;

import static com.nornelin.english.ConversationTest.idle;
import static com.nornelin.english.ConversationTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornelin.MyJSON;
import com.nornelin.english.fragments.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The Video item in a lecture, the video library and VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends ServerTestBase {

    @Before
    public void playersLastFiveSecondsAndAnswerWrongStateCallsAsADeviceDoes() {
        // Each player reports a 5000 ms clip that needs no preparation time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The players answer a call in a wrong state as a device's do.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /**
     * Where a downloaded or pre-placed copy of the greetings video is looked for.
     */
    private static File localVideo(Activity activity) {
        return new File(activity.getFilesDir(), "unzipped/data/a1/greetings.mp4");
    }

    @Test
    public void videoItemDownloadsPlaysWithItsControllerAndScoresAtItsEnd() {
        signIn();
        VocabularyActivity activity = ConversationTest.lecture(1127);
        VideoFragment video = (VideoFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoFragment");
        // The item first downloads the clip and then plays it; 24 bytes is the stub server's file.
        waitUntil(video::isPlaying);
        assertEquals(24, localVideo(activity).length());

        activity.findViewById(R.id.vc_play_pause).performClick();
        assertFalse(video.isPlaying());
        activity.findViewById(R.id.vc_play_pause).performClick();
        assertTrue(video.isPlaying());
        // Full screen turns the activity to landscape and hides the info panel; back brings the
        // panel back.
        activity.findViewById(R.id.vc_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_video_info).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_video_info).getVisibility());

        // Dragged to four fifths of the seek bar, the video ends a second later.
        SeekBar bar = activity.findViewById(R.id.vc_seek_bar);
        // Touches run along the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        // From the middle to 0.8 of the width, so the position lands near 0.8 × 5000 = 4000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y, 0));
        idle(10);
        assertTrue(video.getCurrentPosition() >= 4000);
        View next = activity.findViewById(R.id.video_next_btn);
        // 1100 ms covers the remaining 1000 ms of the 5000 ms clip.
        idle(1100);
        assertTrue(video.isComplete());
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        idle(300);
        // Next finishes the lecture with finishLecture set, then a Point of 1 for key 112 is
        // awaited.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("finishLecture", false));
        waitUntil(() -> saved("112,\"DataValue\":1,\"Type\":\"Point"));
    }

    @Test
    public void theDrawerOpensTheLibraryWhoseVideoPlaysWithoutSaving() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("courseIdFromSplash", 1)).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view_main);
        // The drawer's video item becomes visible only after the screen's data has loaded.
        waitUntil(() -> drawer.getMenu().findItem(R.id.nav_video).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_video, 0);
        Intent toLibrary = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoLibraryActivity.class.getName(), toLibrary.getComponent().getClassName());
        VideoLibraryActivity library = Robolectric.buildActivity(VideoLibraryActivity.class, toLibrary).setup().get();
        ListView list = library.findViewById(R.id.video_list);
        // The library's first row is the Greetings video.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Greetings", ((TextView) row.findViewById(R.id.video_item_name)).getText().toString());
        row.performClick();

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        waitUntil(player::isPlaying);
        assertEquals(24, localVideo(player).length());
        // 5100 ms runs past the 5000 ms clip.
        idle(5100);
        assertTrue(player.isComplete());
        // Played from the library, there is no lecture to go on to, so no next button.
        assertEquals(View.GONE, player.findViewById(R.id.video_activity_next_btn).getVisibility());
        player.findViewById(R.id.vc_exit).performClick();
        assertTrue(player.isFinishing());
        // Leaving a library video returns RESULT_CANCELED and saves nothing for ids 19 or 0.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertFalse(saved("19,") || saved("0,"));

        // Opened with neither a video nor a lecture, the screen stays, with nothing to play.
        assertFalse(Robolectric.buildActivity(VideoActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theLibraryReadsItsCacheElseTheServerAndAPullReloads() {
        // Started with no list at all, as with an empty one.
        VideoLibraryActivity fromServer = Robolectric.buildActivity(VideoLibraryActivity.class, new Intent()).setup().get();
        ListView list = fromServer.findViewById(R.id.video_list);
        waitUntil(() -> list.getAdapter() != null);
        String cached = MyJSON.getData(fromServer, "my_videos_data1.json");
        assertTrue(cached.contains("\"SectionId\":19"));

        // The cached name is changed so a list read from the cache can be told apart from the
        // server's.
        MyJSON.saveData(fromServer, cached.replace("VIDEO: Greetings", "VIDEO: Cached"), "my_videos_data1.json");
        // An empty list makes the screen read the saved cache first.
        VideoLibraryActivity fromCache = Robolectric.buildActivity(VideoLibraryActivity.class, noList()).setup().get();
        ListView cachedList = fromCache.findViewById(R.id.video_list);
        waitUntil(() -> cachedList.getAdapter() != null);
        assertEquals("Cached", name(cachedList));

        SwipeRefreshLayout swipe = fromCache.findViewById(R.id.activity_videolibrary_swipe);
        // The refresh listener is called directly, as a pull would, and the server's name returns.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> name(cachedList).equals("Greetings"));
    }

    @Test
    public void swipesOnThePlayingVideoSeekByAStepAndRaiseTheVolumeOnTheRight() {
        // A 60000 ms clip leaves room for a 5000 ms step from the current position.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoLibraryActivity library = Robolectric.buildActivity(VideoLibraryActivity.class, noList()).setup().get();
        waitUntil(() -> ((ListView) library.findViewById(R.id.video_list)).getAdapter() != null);
        library.openVideo(0);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        waitUntil(player::isPlaying);
        // Paused so the position changes only by the swipe.
        player.findViewById(R.id.vc_play_pause).performClick();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View controller = player.controller;
        float w = controller.getWidth(), h = controller.getHeight();
        int position = player.getCurrentPosition();

        // A step for every twentieth of the width swiped.
        swipe(controller, w * 0.2f, h / 2, w * 0.28f, h / 2);
        idle(10);
        assertEquals(position + 5000, player.getCurrentPosition());
        // An upward swipe on the right side, from 0.7 to 0.3 of the height, raises the music
        // stream's volume.
        swipe(controller, w * 0.8f, h * 0.7f, w * 0.8f, h * 0.3f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
    }

    /**
     * Sends a down, four evenly spaced moves 10 ms apart and an up at 50 ms; from 0.2w to 0.28w
     * the moves fall at 0.22w, 0.24w, 0.26w and 0.28w.
     */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * An empty list in the "videos" extra, which makes the library use its cache.
     */
    private static Intent noList() {
        return new Intent().putExtra("videos", new ArrayList<Section>());
    }

    /**
     * The first row's video name as the list shows it.
     */
    private static String name(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.video_item_name)).getText().toString();
    }

    @Test
    public void aVideoLectureFoundLocallySavesPointAndProgressAndIsMarkedDone() throws IOException {
        signIn();
        Section unit = ConversationTest.unit1();
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, new Intent().putExtra("Section", unit)).setup().get();
        // Lets the section's cards load before they are searched for by text.
        idle(1500);
        ArrayList<View> found = new ArrayList<>();
        section.getWindow().getDecorView().findViewsWithText(found, "Lecture 3: Video", View.FIND_VIEWS_WITH_TEXT);
        View card = found.get(0);
        // Climbs from the matched title view to the enclosing card view.
        while (card.getId() != R.id.lecture_card) {
            card = (View) card.getParent();
        }
        card.performClick();
        ShadowActivity.IntentForResult toVideo = shadowOf(section).getNextStartedActivityForResult();

        // Writes a 3-byte file at the local path before the player opens, so it finds a local
        // copy.
        File local = localVideo(section);
        local.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(new byte[]{1, 2, 3});
        }
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, toVideo.intent).setup().get();
        // Found there, it is played at once, with no download first.
        assertTrue(shadowOf(player.mMediaPlayer).getDataSource() != null);
        waitUntil(player::isPlaying);
        idle(5100);
        View next = player.findViewById(R.id.video_activity_next_btn);
        assertEquals(View.VISIBLE, next.getVisibility());
        // Reaching the end saves a Point of 1 for key 113 and a Progress of 1 for section 11.
        waitUntil(() -> saved("113,\"DataValue\":1,\"Type\":\"Point") && saved("11,\"DataValue\":1,\"Type\":\"Progress"));

        next.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        shadowOf(section).receiveResult(toVideo.intent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        // The finished result marks the card done in its parent view.
        assertEquals(View.VISIBLE, ((View) card.getParent()).findViewById(R.id.lecture_card_done).getVisibility());
    }
}
