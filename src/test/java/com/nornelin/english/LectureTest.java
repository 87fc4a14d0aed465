/*
 * Runs lectures the way a user does, through the helpers of LectureTestBase. A lecture is opened
 * from its section, and each item is reached either by its Next button or by a direct jump with
 * showItem. What was saved is then read back from the stub server with record. A lecture reports
 * back as RESULT_OK with a finishLecture extra, true only when it was completed. Only a signed-in
 * user gets records and a bookmark button. Where a test checks that a reply changed nothing, pause
 * gives that reply real time to arrive.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.fragments.ArticleFragment;
import com.nornelin.english.fragments.CheckPointFragment;
import com.nornelin.english.fragments.CheckboxesQuestionFragment;
import com.nornelin.english.fragments.ChoicesQuestionFragment;
import com.nornelin.english.fragments.FillQuestionFragment;
import com.nornelin.english.fragments.FlashCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** A lecture run, Article, FlashCard, CheckPoint and a bookmark in a lecture. */
@RunWith(RobolectricTestRunner.class)
public class LectureTest extends LectureTestBase {

    /**
     * Reads a TextView inside the view of whichever item fragment is on screen at the moment of
     * the call.
     */
    private static String text(VocabularyActivity lecture, int id) {
        return ((TextView) shownItem(lecture).getView().findViewById(id)).getText().toString();
    }

    /**
     * Both completing and leaving after confirmation set RESULT_OK, so only the extra tells them
     * apart; its default false covers an intent without it.
     */
    private static boolean finishedLecture(Activity lecture) {
        assertEquals(Activity.RESULT_OK, shadowOf(lecture).getResultCode());
        return shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false);
    }

    /**
     * Clicks a button of the most recently shown dialog, then idles the looper so the click's work
     * has run before the next assertion.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean playing() {
        // Util.mediaPlayer is shared and may be null before any sound was played, hence the null
        // check ahead of the state check.
        return Util.mediaPlayer != null && shadowOf(Util.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void lectureShowsItsItemsInOrderAndSavesScoreAndProgressAtTheEnd() {
        signIn();
        // Opened but not started: even after three seconds of looper time, item 0 stays hidden and
        // the loading indicator visible until startSpeech reports the speech engine ready.
        VocabularyActivity lecture = openLecture(1, 11, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shownItem(lecture));
        assertEquals(View.VISIBLE, lecture.findViewById(R.id.voca_loading_progress).getVisibility());
        startSpeech(lecture);
        assertEquals(View.GONE, lecture.findViewById(R.id.voca_loading_progress).getVisibility());
        assertEquals("Words", lecture.getTitle().toString());
        assertTrue(shownItem(lecture) instanceof FlashCardFragment);
        tapNext(lecture, R.id.fcNextButton);
        assertTrue(shownItem(lecture) instanceof FlashCardFragment);
        tapNext(lecture, R.id.fcNextButton);
        assertTrue(shownItem(lecture) instanceof ArticleFragment);
        WebView page = shownItem(lecture).getView().findViewById(R.id.aContent);
        // Relative image paths in the article's HTML come out resolved against the stub server's
        // BASE.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + BASE + "/data/a1/hello.png\""));
        tapNext(lecture, R.id.aNextButton);
        assertTrue(shownItem(lecture) instanceof ChoicesQuestionFragment);
        // Items 4 to 6 are reached with showItem, which skips the Next buttons of items 3 to 5.
        // The 3 in 3 / 6 is therefore the one point from each of the two cards and the article
        // passed by Next.
        assertTrue(showItem(lecture, 4) instanceof CheckboxesQuestionFragment);
        assertTrue(showItem(lecture, 5) instanceof FillQuestionFragment);
        assertTrue(showItem(lecture, 6) instanceof CheckPointFragment);
        assertEquals("3 / 6", text(lecture, R.id.checkPointPoint));

        // Reaching the checkpoint saves by itself: the point is stored under lecture key 111 and
        // progress under section key 11, both on course 1.
        waitUntil(() -> Globals.getProgressOfLesson(11) == 1);
        assertEquals(Integer.valueOf(3), record(1, "Point", 111));
        assertEquals(Integer.valueOf(1), record(1, "Progress", 11));
        tapNext(lecture, R.id.checkPointNext);
        assertTrue(finishedLecture(lecture));
    }

    @Test
    public void guestRunsTheLectureWithoutSavingOrBookmarking() {
        VocabularyActivity lecture = startLecture(1, 11, 0);
        // Without signIn the run is a guest's: no bookmark menu item is created.
        assertNull(lecture.findViewById(R.id.action_bookmark));
        lecture.addPoint(6);
        showItem(lecture, 6);
        tapNext(lecture, R.id.checkPointNext);
        // The test expects the absence of saved data, so pause gives any save a second to happen
        // before the checks.
        pause(1000);
        assertTrue(finishedLecture(lecture));
        assertNull(MyJSON.getData(lecture, "english_user_courses1.json"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void retryStartsAgainFromTheFirstItemAndBackAsksFirst() {
        VocabularyActivity lecture = startLecture(1, 11, 0);
        // Only the first card is passed by Next, so the checkpoint shows 1 / 6, the lowest tier's
        // text and a disabled Next. Again then restarts at item 0.
        tapNext(lecture, R.id.fcNextButton);
        showItem(lecture, 6);
        assertEquals("1 / 6", text(lecture, R.id.checkPointPoint));
        assertEquals("Cần cố gắng thêm", text(lecture, R.id.checkPointDescription));
        assertFalse(shownItem(lecture).getView().findViewById(R.id.checkPointNext).isEnabled());
        shownItem(lecture).getView().findViewById(R.id.checkPointAgain).performClick();
        assertTrue(shownItem(lecture) instanceof FlashCardFragment);
        tapNext(lecture, R.id.fcNextButton);
        showItem(lecture, 6);
        assertEquals("1 / 6", text(lecture, R.id.checkPointPoint));
        shownItem(lecture).getView().findViewById(R.id.checkPointAgain).performClick();

        // Back asks for confirmation first: the negative button keeps the lecture open, and the
        // positive one finishes it with finishLecture false.
        lecture.onBackPressed();
        assertEquals("Bạn có chắc không?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(lecture.isFinishing());
        lecture.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lecture.isFinishing());
        assertFalse(finishedLecture(lecture));
    }

    @Test
    public void leavingRightAfterNextOnACardClosesTheLectureWithoutACrash() {
        VocabularyActivity lecture = startLecture(1, 11, 0);
        View next = shownItem(lecture).getView().findViewById(R.id.fcNextButton);
        waitUntil(next::isEnabled);
        // Next and Back follow each other with no wait, so the move to the second card is still
        // pending when the lecture is destroyed. The 300 ms of looper time then lets that pending
        // work run.
        next.performClick();
        lecture.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The test holds only the activity, so the ActivityController in its shadow is read by
        // reflection to drive the lifecycle to destroy.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(lecture), "controller").pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(finishedLecture(lecture));
    }

    @Test
    public void scoreIsSavedUnderTheLectureAndProgressCountsItOnceAfterARetry() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 0);
        // The first run scores 2 and saves progress 1. The retry scores the card's 1 plus 3. The
        // saved point becomes 4 rather than 6, so the retry's score starts again from zero and
        // replaces the old one.
        lecture.addPoint(2);
        showItem(lecture, 6);
        waitUntil(() -> Integer.valueOf(1).equals(record(1, "Progress", 11)));
        shownItem(lecture).getView().findViewById(R.id.checkPointAgain).performClick();
        tapNext(lecture, R.id.fcNextButton);
        lecture.addPoint(3);
        showItem(lecture, 6);
        waitUntil(() -> Integer.valueOf(4).equals(record(1, "Point", 111)));
        // pause lets a late progress write arrive before checking that the retry did not raise
        // progress above 1.
        pause(1500);
        assertEquals(Integer.valueOf(1), record(1, "Progress", 11));
    }

    /** Taps the only item's next button: the lecture ends and saves its progress and the item's point. */
    private static void endLecture(VocabularyActivity lecture, int nextButton, int course, int section, int lectureId) {
        tapNext(lecture, nextButton);
        assertTrue(finishedLecture(lecture));
        // Progress is written when the lecture ends, so waiting on it comes before expecting the
        // item's single point under the lecture's id.
        waitUntil(() -> record(course, "Progress", section) != null);
        assertEquals(Integer.valueOf(1), record(course, "Point", lectureId));
    }

    @Test
    public void articleAndFlashCardShowTheirPagePlayTheirSoundAndScoreWhenTheyEndTheLecture() {
        signIn();
        VocabularyActivity lecture = startLecture(7, 71, 0);
        View page = shownItem(lecture).getView();
        // Next is still disabled when the item first shows; the test waits for its sound to play,
        // and tapNext waits for the button.
        assertFalse(page.findViewById(R.id.aNextButton).isEnabled());
        assertEquals("At the airport", text(lecture, R.id.aTitle));
        String html = shadowOf((WebView) page.findViewById(R.id.aContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<div class=\"article\"><p>Show your <b>passport</b>"));
        waitUntil(LectureTest::playing);
        endLecture(lecture, R.id.aNextButton, 7, 71, 711);

        VocabularyActivity cards = startLecture(3, 31, 0);
        View card = shownItem(cards).getView();
        assertFalse(card.findViewById(R.id.fcNextButton).isEnabled());
        assertEquals("mother", text(cards, R.id.fcName));
        html = shadowOf((WebView) card.findViewById(R.id.fcDescription)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<div class=\"flashcard\"><p>mẹ</p></div>"));
        waitUntil(LectureTest::playing);
        // A tap on the speaker while the card's sound plays leaves the player no longer in the
        // STARTED state.
        card.findViewById(R.id.fcSpeaker).performClick();
        assertFalse(playing());
        // The card's image arrives after the view is built, so its drawable is polled.
        waitUntil(() -> ((ImageView) card.findViewById(R.id.fcImage)).getDrawable() != null);
        endLecture(cards, R.id.fcNextButton, 3, 31, 311);
    }

    @Test
    public void checkPointShowsTheTierReachedAndCertifiesOnlyASubscribedCourse() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 0);
        // A full 6 of 6 reaches the top tier's text and enables Next. Without a subscription no
        // certificate record is saved.
        lecture.addPoint(6);
        showItem(lecture, 6);
        assertEquals("Xuất sắc", text(lecture, R.id.checkPointDescription));
        assertTrue(shownItem(lecture).getView().findViewById(R.id.checkPointNext).isEnabled());
        ImageView stick = shownItem(lecture).getView().findViewById(R.id.checkPointImage);
        waitUntil(() -> stick.getDrawable() != null);
        waitUntil(() -> Globals.getProgressOfLesson(11) == 1);
        assertNull(record(1, "Certificate", 111));

        // The usercourses reply of a user subscribed to the course.
        Globals.getProfile("{\"Course\": {\"CourseId\": 1, \"IsSubscription\": true}}");
        // With the subscribed profile loaded, a retry scoring 3 reaches a lower tier and saves the
        // certificate value 1117 under lecture 111. Progress for section 11 stays 1.
        shownItem(lecture).getView().findViewById(R.id.checkPointAgain).performClick();
        lecture.addPoint(3);
        showItem(lecture, 6);
        assertEquals("Khá tốt", text(lecture, R.id.checkPointDescription));
        waitUntil(() -> record(1, "Certificate", 111) != null);
        assertEquals(Integer.valueOf(1117), record(1, "Certificate", 111));
        pause(1500);
        assertEquals(Integer.valueOf(1), record(1, "Progress", 11));
    }

    @Test
    public void checkPointWithoutTiersShowsTheScoreAndOffersTheRetry() {
        // The lecture is cut down to the checkpoint alone, with metadata giving MaxPoint and no
        // tiers. The score is therefore 0 / 6, and Again reshows the same checkpoint as the only
        // item.
        VocabularyActivity lecture = lectureOfItem(0, 6, "{\"MaxPoint\": 6}");
        assertEquals("0 / 6", text(lecture, R.id.checkPointPoint));
        assertFalse(shownItem(lecture).getView().findViewById(R.id.checkPointNext).isEnabled());
        shownItem(lecture).getView().findViewById(R.id.checkPointAgain).performClick();
        assertTrue(shownItem(lecture) instanceof CheckPointFragment);
    }

    @Test
    public void bookmarkOnAFlashCardIsConfirmedSavedAndShown() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 0);
        // The bookmark is an action bar button: its view is clicked, and its MenuItem is checked
        // for the title and icon changes.
        ActionMenuItemView button = lecture.findViewById(R.id.action_bookmark);
        MenuItem item = button.getItemData();
        assertEquals(lecture.getString(R.string.book_mark), item.getTitle().toString());
        button.performClick();
        assertEquals("Xác nhận : Đánh dấu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming saves Favourite 1 under key 1111, which Globals.getBookmarks reports as the
        // first bookmark's section id.
        waitUntil(() -> record(1, "Favourite", 1111) != null);
        assertEquals(Integer.valueOf(1), record(1, "Favourite", 1111));
        assertEquals(lecture.getString(R.string.un_book_mark), item.getTitle().toString());
        assertEquals(R.drawable.ic_star_48dp, shadowOf(item.getIcon()).getCreatedFromResId());
        assertEquals(1111, Globals.getBookmarks().get(0).getSectionId());

        // pause lets the save's reply settle before the second tap, which deletes the record and
        // empties the bookmarks.
        pause(2000);
        button.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> record(1, "Favourite", 1111) == null);
        assertEquals(lecture.getString(R.string.book_mark), item.getTitle().toString());
        assertTrue(Globals.getBookmarks().isEmpty());
        // Item 2 is the article, where the bookmark item is hidden.
        showItem(lecture, 2);
        assertFalse(item.isVisible());
    }
}
