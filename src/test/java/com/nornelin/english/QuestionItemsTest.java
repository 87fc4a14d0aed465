/*
 * Robolectric tests that answer Matching, WordChoice, WordOrder and Voice items inside a running
 * VocabularyActivity and check the outcome through the screen. The lecture setup, waiting and
 * score lookup come from LectureTestBase. Most tests answer the same item twice, wrong and then
 * right. Each answer goes through grade, which presses the item's button and reads the popup. The
 * lecture is then ended through its video item, and savedScore reads the score that was stored.
 * The helpers fake user input: tile looks up a word, drag sends touch and drag events, and listen
 * and say drive the shadowed SpeechRecognizer.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.fragments.MatchingQuestionFragment;
import com.nornelin.english.fragments.VoiceQuestionFragment;
import com.nornelin.english.fragments.WordChoiceQuestionFragment;
import com.nornelin.english.fragments.WordOrderQuestionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/** Matching, WordChoice, WordOrder and Voice, answered in lecture 112 as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class QuestionItemsTest extends LectureTestBase {

    /**
     * These are the values passed to showItem to bring up each item of lecture 112. The numbers
     * that are skipped belong to items these tests never open.
     */
    private static final int MATCHING = 1, WORD_CHOICE = 2, WORD_ORDER = 3, VOICE = 4, VIDEO = 6;

    /** Taps the item's button for grading and waits for the popup; true when it tells "right". */
    private static boolean grade(View item, int buttonId) {
        View button = item.findViewById(buttonId);
        // A grade is tried only once the item takes an answer, so a disabled button fails the test
        // here instead of the click being silently ignored.
        assertTrue(button.isEnabled());
        button.performClick();
        View popup = item.findViewById(R.id.popupLayout);
        // The popup appears after the click returns, so the test polls for it rather than checking
        // right away.
        waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        // Whether the answer was right is read from the drawable resource the popup background was
        // created from, not from the title text.
        boolean right = shadowOf(item.findViewById(R.id.popupContent).getBackground()).getCreatedFromResId() == R.drawable.popup_true_bg;
        String title = ((TextView) item.findViewById(R.id.popupTitle)).getText().toString();
        // The title must come from the message list that matches the background, so a right
        // background with a wrong-answer title fails the test.
        assertTrue(Arrays.asList(right ? Util.correctMessages : Util.wrongMessages).contains(title));
        return right;
    }

    /** Ends lecture 112 through its last item (a video worth 1) and returns the score saved for it. */
    private static int savedScore(VocabularyActivity lecture) {
        // Pressing the video's continue button ends the lecture, which is what makes the score get
        // saved.
        showItem(lecture, VIDEO).getView().findViewById(R.id.video_next_btn).performClick();
        // record gives null until the save lands, so the test waits for a value before reading it.
        waitUntil(() -> record(1, "Point", 112) != null);
        return record(1, "Point", 112);
    }

    /**
     * Every child of the row is cast to TextView, so the row must hold only text tiles. When no
     * tile matches, the word is named in the failure.
     */
    private static View tile(ViewGroup row, String word) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(word)) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError(word + " not in the row");
    }

    /** Drags the offered word (touch, as the user starts it) and drops it on the cell. */
    private static void drag(TextView word, View cell) {
        // A touch down on the offered word starts the drag, and the word hides while it is being
        // dragged.
        word.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.INVISIBLE, word.getVisibility());
        // The clip carries empty text. The drop target recognises the dragged word by the local
        // state, which is the TextView itself.
        ClipData clip = ClipData.newPlainText("", "");
        // STARTED is sent before DROP because a view that has not handled ACTION_DRAG_STARTED gets
        // no further drag events from Android.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            cell.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, word, clip.getDescription(), clip, null, null, false));
        }
    }

    @Test
    public void matchingIsRightOnlyWhenEveryCellHoldsItsMeaning() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 1);
        // The first round answers wrong and the second answers right, both on the same item, and
        // both count toward the saved score.
        for (boolean answerRight : new boolean[] {false, true}) {
            Fragment item = showItem(lecture, MATCHING);
            assertTrue(item instanceof MatchingQuestionFragment);
            View screen = item.getView();
            GridView grid = screen.findViewById(R.id.matchingGridView);
            TextView offered = screen.findViewById(R.id.questionText);
            View next = screen.findViewById(R.id.mqNextButton);
            // The grid fills in after the item shows, and it has one cell for each of the two
            // pairs.
            waitUntil(() -> grid.getChildCount() == 2);
            assertEquals("hello", ((TextView) grid.getChildAt(0).findViewById(R.id.matchingGridText)).getText().toString());
            // Each placement makes the next word the offered one, so two passes place both words.
            for (int word = 0; word < 2; word++) {
                assertFalse(next.isEnabled());
                // In the right round, "xin chào" goes to cell 0, the hello cell, and the other
                // word goes to cell 1. In the wrong round this is swapped. For example, with "xin
                // chào" offered and answerRight false, the equals gives true, true == false is
                // false, and the word goes to cell 1.
                int cell = offered.getText().toString().equals("xin chào") == answerRight ? 0 : 1;
                // The right round places words by tapping a cell and the wrong round places them
                // by dragging, so both ways of placing a word are used.
                if (answerRight) {
                    grid.getChildAt(cell).findViewById(R.id.matchingGridImage).performClick();
                } else {
                    drag(offered, grid.getChildAt(cell));
                }
            }
            // Once both cells are filled, no word is left to offer.
            assertEquals(View.INVISIBLE, offered.getVisibility());
            // A tap on a filled cell gives its word back to be placed again.
            View image = grid.getChildAt(0).findViewById(R.id.matchingGridImage);
            image.performClick();
            // Cell 0 holds "xin chào" after the right round and "tạm biệt" after the wrong one,
            // and the tap makes that word the offered one again.
            assertEquals(answerRight ? "xin chào" : "tạm biệt", offered.getText().toString());
            // With a cell empty again, the answer cannot be graded.
            assertFalse(next.isEnabled());
            // A second tap on the now empty cell puts the offered word back where it was, so the
            // answer is the same as before.
            image.performClick();
            assertEquals(answerRight, grade(screen, R.id.mqNextButton));
            // A wrong answer shows the item's note.
            TextView note = screen.findViewById(R.id.popupDesc);
            assertEquals(answerRight ? View.GONE : View.VISIBLE, note.getVisibility());
            // The note keeps its text even while it is hidden after a right answer.
            assertEquals("hello = xin chào, goodbye = tạm biệt", note.getText().toString());
        }
        // The video counts 1, so the expected 2 leaves 1 earned by the two rounds on this item.
        assertEquals(2, savedScore(lecture));
    }

    @Test
    public void aWordDroppedOnACellScrolledIntoSightGoesToThatCell() {
        // This builds 20 pairs, d0/m0 through d19/m19, which is more than fit on the screen at
        // once.
        StringBuilder answers = new StringBuilder("{\"Description\": \"d0\", \"MatchedDescription\": \"m0\"}");
        for (int i = 1; i < 20; i++) {
            answers.append(", {\"Description\": \"d" + i + "\", \"MatchedDescription\": \"m" + i + "\"}");
        }
        VocabularyActivity lecture = lectureOfItem(1, MATCHING, "{\"Type\": \"Matching\", \"Answers\": [" + answers + "]}");
        View screen = shownItem(lecture).getView();
        GridView grid = screen.findViewById(R.id.matchingGridView);
        TextView offered = screen.findViewById(R.id.questionText);
        String word = offered.getText().toString();
        // Scrolling to 10 and then to 19 makes the grid reuse cell views, so position 19 is no
        // longer child 19.
        grid.setSelection(10);
        waitUntil(() -> grid.getChildCount() > 0 && grid.getFirstVisiblePosition() == 10);
        grid.setSelection(19);
        waitUntil(() -> grid.getLastVisiblePosition() == 19);
        // The cell for position 19 is found as its offset from the first visible position. For
        // example, with 12 first visible, it is child 7.
        drag(offered, grid.getChildAt(19 - grid.getFirstVisiblePosition()));
        // The drop is handled after the event returns, so the test waits before reading the cell.
        pause(100);
        // The cell is looked up again instead of reusing the view the word was dropped on, because
        // the grid may have rebound its children.
        TextView placed = grid.getChildAt(19 - grid.getFirstVisiblePosition()).findViewById(R.id.matchingGridWord);
        assertEquals(View.VISIBLE, placed.getVisibility());
        assertEquals(word, placed.getText().toString());
    }

    @Test
    public void matchingWithoutAnswersOffersNoWordAndLetsTheUserGoOn() {
        // The item's JSON has a Point but no Answers.
        VocabularyActivity lecture = lectureOfItem(1, MATCHING, "{\"Type\": \"Matching\", \"Point\": 1}");
        View screen = shownItem(lecture).getView();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.questionText).getVisibility());
        grade(screen, R.id.mqNextButton);
        tapNext(lecture, R.id.mqNextButton);
        // isFinishing shows that the continue tap ended the lecture instead of staying on an item
        // that cannot be answered.
        assertTrue(lecture.isFinishing());
    }

    @Test
    public void wordChoiceIsRightWhenTheBracketedWordsAndOnlyThoseAreTapped() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 1);
        for (boolean answerRight : new boolean[] {false, true}) {
            Fragment item = showItem(lecture, WORD_CHOICE);
            assertTrue(item instanceof WordChoiceQuestionFragment);
            View screen = item.getView();
            ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.questionContent)).getChildAt(0);
            // The first row of the question content holds six word tiles.
            assertEquals(6, row.getChildCount());
            tile(row, "am").performClick();
            // Tapping a tile also speaks its word.
            assertEquals("am", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            tile(row, "student").performClick();
            tile(row, "teacher").performClick();
            // A second tap on "teacher" deselects it. That leaves "am" and "student" tapped, which
            // is graded right, while the wrong round also keeps "teacher".
            if (answerRight) {
                tile(row, "teacher").performClick();
            }
            assertEquals(answerRight, grade(screen, R.id.wcqNextButton));
        }
        assertEquals(2, savedScore(lecture));
    }

    @Test
    public void wordOrderIsRightWhenTheTilesAreTappedInTheAnswersOrder() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 1);
        for (boolean answerRight : new boolean[] {false, true}) {
            Fragment item = showItem(lecture, WORD_ORDER);
            assertTrue(item instanceof WordOrderQuestionFragment);
            View screen = item.getView();
            ViewGroup source = screen.findViewById(R.id.flowSource), target = screen.findViewById(R.id.flowTarget);
            View next = screen.findViewById(R.id.woNextBtn);
            // The three words of the answer are offered as three tiles.
            assertEquals(3, source.getChildCount());
            // Tapping a source tile moves it to the target. This order gives "you How are", which
            // is graded wrong.
            tile(source, "you").performClick();
            tile(source, "How").performClick();
            tile(source, "are").performClick();
            // Continue is enabled once every tile is placed, whatever their order.
            assertTrue(next.isEnabled());
            if (answerRight) {
                // Tapping a placed tile sends it back to the source. With only two tiles placed,
                // continue turns off again.
                tile(target, "you").performClick();
                assertFalse(next.isEnabled());
                assertEquals(2, target.getChildCount());
                // Placing "you" last gives "How are you", which is graded right, and the tap
                // speaks the word.
                tile(source, "you").performClick();
                assertEquals("you", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            }
            assertEquals(answerRight, grade(screen, R.id.woNextBtn));
            tapNext(lecture, R.id.woNextBtn);
            // In lecture 112, the item after the WordOrder item is the Voice item.
            assertTrue(shownItem(lecture) instanceof VoiceQuestionFragment);
        }
        assertEquals(2, savedScore(lecture));
    }

    @Test
    public void wordOrderOfTwoAnswersShowsEachWordOnce() {
        VocabularyActivity lecture = lectureOfItem(1, WORD_ORDER, "{\"Type\": \"WordOrder\", \"Point\": 1, "
                + "\"Answers\": [{\"Description\": \"How are you\"}, {\"Description\": \"I am fine\"}]}");
        // The tiles are "How", "are" and "you" plus "I", "am" and "fine". All six words differ, so
        // each shows once.
        assertEquals(6, ((ViewGroup) shownItem(lecture).getView().findViewById(R.id.flowSource)).getChildCount());
    }

    @Test
    public void wordOrderWithoutAnswersShowsNoTileAndLetsTheUserGoOn() {
        VocabularyActivity lecture = lectureOfItem(1, WORD_ORDER, "{\"Type\": \"WordOrder\", \"Point\": 1}");
        View screen = shownItem(lecture).getView();
        // With no answers there are no tiles at all, yet grade still finds the button enabled.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.flowSource)).getChildCount());
        grade(screen, R.id.woNextBtn);
        tapNext(lecture, R.id.woNextBtn);
        assertTrue(lecture.isFinishing());
    }

    /** Lecture 912 has one item, a WordOrder; its continue tap must save the score and end the lecture. */
    @Test
    public void lectureEndingOnAWordOrderItemIsSavedAndFinished() {
        signIn();
        VocabularyActivity lecture = startLecture(9, 91, 1);
        ViewGroup source = shownItem(lecture).getView().findViewById(R.id.flowSource);
        // Tapping the four words in order builds the single answer of lecture 912.
        for (String word : "Nice to meet you".split(" ")) {
            tile(source, word).performClick();
        }
        assertTrue(grade(shownItem(lecture).getView(), R.id.woNextBtn));
        tapNext(lecture, R.id.woNextBtn);
        // The continue tap sets a result intent flag that tells the caller the lecture is done.
        assertTrue(shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false));
        waitUntil(() -> record(9, "Point", 912) != null);
        assertEquals(Integer.valueOf(1), record(9, "Point", 912));
    }

    private static SpeechRecognizer listen(View screen) {
        screen.findViewById(R.id.vqMic).performClick();
        // The mic tap creates a recognizer. The shadow hands back the most recent one so the test
        // can feed it results.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static void say(SpeechRecognizer recognizer, String text) {
        Bundle results = new Bundle();
        // The results hold a single candidate, the given text.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    @Test
    public void voiceIsRightWhenTheRecognizedTextMatchesWithoutPunctuationOrSpaces() {
        signIn();
        VocabularyActivity lecture = startLecture(1, 11, 1);
        for (boolean answerRight : new boolean[] {false, true}) {
            Fragment item = showItem(lecture, VOICE);
            assertTrue(item instanceof VoiceQuestionFragment);
            View screen = item.getView();
            TextView hint = screen.findViewById(R.id.vqHint);
            // This is the text the user has to say.
            assertEquals("Good morning", ((TextView) screen.findViewById(R.id.vqDescription)).getText().toString());
            assertFalse(screen.findViewById(R.id.vqNextButton).isEnabled());
            SpeechRecognizer recognizer = listen(screen);
            assertEquals(lecture.getString(R.string.speech_prompt), hint.getText().toString());
            // The right-round text has a double space, capitals and a "!". It still matches "Good
            // morning", so case, punctuation and spaces are ignored when comparing.
            String said = answerRight ? "good  MORNING!" : "good evening";
            say(recognizer, said);
            // The hint shows what was heard, trimmed only at its ends.
            assertEquals(said.trim(), hint.getText().toString());
            // The mic image switches to a tick or a cross depending on the match.
            assertEquals(answerRight ? R.drawable.correct : R.drawable.incorrect,
                    shadowOf(((ImageView) screen.findViewById(R.id.vqMic)).getDrawable()).getCreatedFromResId());
            assertEquals(answerRight, grade(screen, R.id.vqNextButton));
        }
        assertEquals(2, savedScore(lecture));
    }

    @Test
    public void voiceWhoseFirstAnswerIsNullShowsAnEmptyQuestionThatCanBeSkipped() {
        VocabularyActivity lecture = lectureOfItem(1, VOICE, "{\"Type\": \"Voice\", \"Point\": 1, \"Answers\": [null]}");
        View screen = shownItem(lecture).getView();
        // A null first answer leaves the description empty instead of failing.
        assertEquals("", ((TextView) screen.findViewById(R.id.vqDescription)).getText().toString());
        screen.findViewById(R.id.vSkipBtn).performClick();
        waitUntil(lecture::isFinishing);
    }

    @Test
    public void voicePermissionErrorOffersTheAppSettingsAndOtherErrorsAskAgain() {
        VocabularyActivity lecture = startLecture(1, 11, 1);
        View screen = showItem(lecture, VOICE).getView();
        TextView hint = screen.findViewById(R.id.vqHint);
        View settings = screen.findViewById(R.id.settingBtn);
        // A no-match error puts the no_voice hint up and keeps the settings button hidden, so the
        // user can simply try again.
        shadowOf(listen(screen)).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(lecture.getString(R.string.no_voice), hint.getText().toString());
        assertEquals(View.GONE, settings.getVisibility());
        // Each listen call taps the mic again, so this error goes to a new recognizer.
        shadowOf(listen(screen)).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("Chưa cấp quyền ghi âm", hint.getText().toString());
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        Intent started = shadowOf(lecture).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings intent points at this app's own package.
        assertEquals("package:com.nornelin.english", started.getDataString());
        // The item still cannot be graded after the settings detour.
        assertFalse(screen.findViewById(R.id.vqNextButton).isEnabled());
        // Coming back from settings, even cancelled, keeps the Voice item on screen.
        lecture.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(shownItem(lecture) instanceof VoiceQuestionFragment);
    }
}
