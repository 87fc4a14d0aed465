/*
 * Exercises the conversation exercise shown inside VocabularyActivity. The helpers load course 1's
 * sections from the server, seed Globals as the home screen would, keep only the chosen item in
 * the unit's second lecture and start the activity with speech ready. Tests tap answer chips into
 * the blanks of the conversation rows, press next to check the answer, and follow playback by
 * advancing the main looper, since every sound is made to last five seconds. Highlighting is read
 * from views' background resource ids, and scoring from the user's records on the server.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nornelin.Util;
import com.nornelin.english.fragments.ConversationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

/** The Conversation item 1126, in a lecture of its own as SectionActivity opens one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends ServerTestBase {

    @Before
    public void everySoundLastsFiveSeconds() {
        // At 5000 ms per sound, idle(5100) always carries playback just past the end of one sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Whether the server holds such a record of the user, e.g. "113,\"DataValue\":1,\"Type\":\"Point". */
    static boolean saved(String record) {
        // Matches on the raw reply text: the record is appended after "KeyValue":, so the key
        // comes first and the fields after it must appear in exactly this order and spelling.
        return new WebApiRequest().makeServiceCall(Util.USERCOURSES_API + "?courseId=1&type=&token="
                + Globals.token.getTokenId(), null, 1).contains("\"KeyValue\":" + record);
    }

    static Section unit1() {
        ArrayList<Section> sections = GSON.fromJson(new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=1&type=&token=", null, 1),
                new TypeToken<ArrayList<Section>>() {}.getType());
        // Known to Globals as the home screen leaves them (an open section marks its download there).
        Globals.setSectionsA1(sections);
        // Unit 1 becomes both the global and the current section, the state an open section relies
        // on.
        Globals.setGlobalSection(sections.get(0));
        Globals.setCurrentSectionLearning(sections.get(0));
        return sections.get(0);
    }

    /** Lecture 112 holding only the given item, started and shown. */
    static VocabularyActivity lecture(int itemId) {
        Section unit = unit1();
        // Index 1 is the lecture the class works in; removeIf keeps only items whose section id
        // equals itemId, so an id the lecture lacks leaves it empty.
        Lecture lecture = unit.getChildren().get(1);
        lecture.getChildren().removeIf(item -> item.getSectionId() != itemId);
        VocabularyActivity activity = Robolectric.buildActivity(VocabularyActivity.class, new Intent()
                .putExtra("SectionName", unit.getName()).putExtra("Lecture", lecture)).setup().get();
        // Speech is usable only after init, so onInit is called here with SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Advances the main looper 2.5 s so the work posted during start-up has run before the
        // test looks at the views.
        idle(2500);
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int drawn(View view) {
        // The id of the resource the background was made from, so highlight states can be compared
        // as drawables.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static TextView find(ViewGroup group, Predicate<View> which) {
        // Scans children from 0 until the predicate matches; if none does, getChildAt runs past
        // the end, returns null, and the predicate throws.
        int i = 0;
        while (!which.test(group.getChildAt(i))) {
            i++;
        }
        return (TextView) group.getChildAt(i);
    }

    private static TextView blank(ViewGroup rows, int row) {
        // The blank of a row is the child of its charConversation group tagged with a
        // ConversationText.
        return find(rows.getChildAt(row).findViewById(R.id.charConversation), v -> v.getTag() instanceof ConversationFragment.ConversationText);
    }

    private static TextView chip(VocabularyActivity activity, String word) {
        return find(activity.findViewById(R.id.choiceList), v -> ((TextView) v).getText().toString().equals(word));
    }

    private static void fill(VocabularyActivity activity, String... words) {
        for (String word : words) {
            // Each chip tapped fills the next open blank, e.g. fill(activity, "Hello", "fine")
            // puts Hello in row 0 and fine in row 1; the 100 ms idle lets the views update.
            chip(activity, word).performClick();
        }
        idle(100);
    }

    @Test
    public void chipsFillTheBlanksAndTheRightAnswerScoresAndGoesOn() {
        signIn();
        VocabularyActivity activity = lecture(1126);
        ViewGroup rows = activity.findViewById(R.id.conversationList);
        // The second row is drawn in a right-hand bubble.
        assertEquals(R.drawable.bubble_right, drawn(rows.getChildAt(1).findViewById(R.id.conversationBubble)));
        View next = activity.findViewById(R.id.cNextButton);

        fill(activity, "fine");
        assertEquals("fine", blank(rows, 0).getText().toString());
        assertEquals(View.GONE, chip(activity, "fine").getVisibility());
        // Tapping a filled blank empties it and shows its chip again.
        blank(rows, 0).performClick();
        assertEquals("", blank(rows, 0).getText().toString());
        assertEquals(View.VISIBLE, chip(activity, "fine").getVisibility());
        // Next stays hidden until every blank is filled.
        assertEquals(View.GONE, next.getVisibility());

        fill(activity, "Hello", "fine");
        assertEquals("fine", blank(rows, 1).getText().toString());
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // 1.8 s of looper time lets the check finish: the popup shows with no note, the blank is
        // marked right, the result sound plays and next turns into continue.
        idle(1800);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popupLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.popupDesc).getVisibility());
        assertEquals(R.drawable.conversation_fillable_true, drawn(blank(rows, 1)));
        assertTrue(Util.mediaPlayer.isPlaying());
        assertEquals(activity.getString(R.string.cont), ((TextView) next).getText().toString());

        next.performClick();
        idle(300);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("finishLecture", false));
        // Finishing saves a Point record with key 112 and value 1, which is polled for because it
        // reaches the server later.
        waitUntil(() -> saved("112,\"DataValue\":1,\"Type\":\"Point"));
    }

    @Test
    public void aConversationWithoutRowsOffersNextAtOnce() {
        // LectureTestBase builds a lecture around this item, whose conversation has no rows, so
        // there is nothing to fill and next shows at once; tapping play-all with nothing to play
        // still lets the lecture finish.
        VocabularyActivity activity = LectureTestBase.lectureOfItem(1, 5, "{\"Point\": 1}");
        View next = activity.findViewById(R.id.cNextButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        activity.findViewById(R.id.playConversation).performClick();
        next.performClick();
        idle(1800);
        next.performClick();
        idle(300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongAnswerShowsTheNote() {
        VocabularyActivity activity = lecture(1126);
        ViewGroup rows = activity.findViewById(R.id.conversationList);
        fill(activity, "fine", "Hello");
        activity.findViewById(R.id.cNextButton).performClick();
        idle(1800);
        TextView note = activity.findViewById(R.id.popupDesc);
        assertEquals(View.VISIBLE, note.getVisibility());
        // The note gives the right order, Hello then fine, and the first blank, filled with fine,
        // is marked wrong.
        assertEquals("Hello / fine", note.getText().toString().trim());
        assertEquals(R.drawable.conversation_fillable_false, drawn(blank(rows, 0)));
    }

    @Test
    public void rowsPlayTheirAudioOneOrAllInTurnAndAStoppedPlayAllStaysStopped() {
        VocabularyActivity activity = lecture(1126);
        ViewGroup rows = activity.findViewById(R.id.conversationList);
        View first = rows.getChildAt(0).findViewById(R.id.conversationBubble);
        View second = rows.getChildAt(1).findViewById(R.id.conversationBubble);
        View playAll = activity.findViewById(R.id.playConversation);

        // Tapping one row plays its sound; its bubble is active while playing and goes back to
        // plain once the five seconds are up.
        rows.getChildAt(1).performClick();
        waitUntil(() -> Util.mediaPlayer != null && Util.mediaPlayer.isPlaying());
        assertEquals(R.drawable.bubble_right_active, drawn(second));
        idle(5100);
        assertEquals(R.drawable.bubble_right, drawn(second));

        // Play-all plays the rows in turn: the first row's bubble is active, then after its five
        // seconds the second row's takes over, and after that nothing plays.
        playAll.performClick();
        waitUntil(() -> Util.mediaPlayer.isPlaying());
        assertEquals(R.drawable.bubble_left_active, drawn(first));
        idle(5100);
        waitUntil(() -> Util.mediaPlayer.isPlaying());
        assertEquals(R.drawable.bubble_left, drawn(first));
        assertEquals(R.drawable.bubble_right_active, drawn(second));
        idle(5100);
        assertFalse(Util.mediaPlayer.isPlaying());
        assertEquals(R.drawable.bubble_right, drawn(second));

        // Stopped during the first row, play-all does not come back after the result's sound.
        fill(activity, "Hello", "fine");
        // The second play-all tap stops it during the first row; after the result's own sound
        // ends, the second row never turns active.
        playAll.performClick();
        waitUntil(() -> Util.mediaPlayer.isPlaying());
        playAll.performClick();
        activity.findViewById(R.id.cNextButton).performClick();
        idle(1800);
        assertTrue(Util.mediaPlayer.isPlaying());
        idle(5100);
        assertEquals(R.drawable.bubble_right, drawn(second));
    }
}
