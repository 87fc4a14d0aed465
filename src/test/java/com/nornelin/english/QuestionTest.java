/*
 * Robolectric tests that answer Choices, Checkboxes, Fill and Crossword items in a lecture, both
 * right and wrong, and check the feedback that follows. check first uses tapCheck to press the
 * item's button, which goes into a waiting state. It then uses result, which waits for the popup
 * and checks that its title, background, title colour, icon, note, sound and button text all agree
 * on right or wrong. The sound check relies on the file descriptor naming set up before each test.
 * Fill items are driven by calling the page's JavaScriptInterface directly and by watching the
 * javascript: URLs the WebView loads. Crossword items are spelled with the tap and letters
 * helpers.
 */
package com.nornelin.english;

import static com.nornelin.english.ConversationTest.drawn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.fragments.CheckPointFragment;
import com.nornelin.english.fragments.CheckboxesQuestionFragment;
import com.nornelin.english.fragments.FillQuestionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** Choices, Checkboxes, Fill and Crossword: answered right and wrong in a lecture. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest extends LectureTestBase {

    /** Sounds played from the app's assets are told apart by where they start in the package. */
    @Before
    public void nameAssetSounds() {
        // Asset sounds come from file descriptors that have no path. This turns each one into
        // "asset@" plus its offset, and result builds the same key from openFd to check which
        // sound was loaded.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private static View view(Fragment item, int id) {
        return item.getView().findViewById(id);
    }

    private static String text(Fragment item, int id) {
        return ((TextView) view(item, id)).getText().toString().trim();
    }

    /** Row i of the list, scrolled into sight. */
    private static View row(Fragment item, int listId, int i) {
        ListView list = (ListView) view(item, listId);
        // After setSelection, the looper is advanced so layout runs and the row gets a view.
        list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        waitUntil(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= i && i <= list.getLastVisiblePosition());
        // Rows are reused as the list scrolls, so the child index is i minus the first visible
        // position. For example, with row 3 first and i = 5, it is child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Taps Next once to check the answer; the button waits while it checks. */
    private static void tapCheck(Fragment item, int nextId) {
        View next = view(item, nextId);
        assertTrue(next.isEnabled());
        next.performClick();
        // While the answer is being checked, the button stays disabled and shows a waiting label,
        // so a second tap cannot grade twice.
        assertFalse(next.isEnabled());
        assertEquals("Đang kiểm tra", text(item, nextId));
    }

    private static boolean check(Fragment item, int nextId) throws IOException {
        tapCheck(item, nextId);
        return result(item, nextId);
    }

    /** Waits for the popup and reads it, its sound and the button; true when it tells "right". */
    private static boolean result(Fragment item, int nextId) throws IOException {
        View next = view(item, nextId);
        waitUntil(() -> view(item, R.id.popupLayout).getVisibility() == View.VISIBLE);
        // Right or wrong is decided from the title. Every check below must then agree with it.
        boolean right = Arrays.asList(Util.correctMessages).contains(text(item, R.id.popupTitle));
        assertEquals(right ? R.drawable.popup_true_bg : R.drawable.popup_false_bg, drawn(view(item, R.id.popupContent)));
        assertEquals(item.getResources().getColor(right ? R.color.colorPrimary : R.color.wrongColor),
                ((TextView) view(item, R.id.popupTitle)).getCurrentTextColor());
        int icon = drawn(view(item, R.id.popupIcon));
        // The icon only has to be one of the icons of its kind, so which one was picked does not
        // matter.
        assertTrue(Arrays.stream(right ? Util.correctIcon : Util.wrongIcon).anyMatch(id -> id == icon));
        // The note explaining the answer shows only after a wrong answer.
        assertEquals(right ? View.GONE : View.VISIBLE, view(item, R.id.popupDesc).getVisibility());
        // Opening the asset gives its start offset, which is matched against the key the media
        // player got. Try-with-resources closes the descriptor again.
        try (AssetFileDescriptor sound = item.getActivity().getAssets().openFd(right ? "sounds/right.mp3" : "sounds/wrong.mp3")) {
            assertEquals(DataSource.toDataSource("asset@" + sound.getStartOffset()), shadowOf(Util.mediaPlayer).getDataSource());
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Util.mediaPlayer).getState());
        // The button comes back enabled, now labelled as continue, once the popup is up.
        waitUntil(next::isEnabled);
        assertEquals(item.getString(R.string.cont), text(item, nextId));
        return right;
    }

    /** Waits for a sound fetched from the server (an item's own starts half a second after it shows). */
    private static void soundPlays() {
        // Util.mediaPlayer stays null until a first sound is played, hence the null check before
        // the shadow is read.
        waitUntil(() -> Util.mediaPlayer != null && shadowOf(Util.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static boolean finishedLecture(Activity lecture) {
        // The flag is read from the activity's result intent, with false when it is missing.
        return shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false);
    }

    @Test
    public void choicesTakesTheLastTappedRowAndScoresOnlyTheRightOne() throws IOException {
        VocabularyActivity lecture = startLecture(1, 11, 0);
        Fragment item = showItem(lecture, 3);
        soundPlays();
        assertEquals("\"hello\" nghĩa là gì?", text(item, R.id.cqNameTextView));
        // Row 1 holds the wrong meaning.
        assertEquals("tạm biệt", ((TextView) row(item, R.id.questionList, 1).findViewById(R.id.cqItemName)).getText().toString());
        assertFalse(view(item, R.id.cqNextButton).isEnabled());
        row(item, R.id.questionList, 1).performClick();
        // Only the tapped row looks selected.
        assertEquals(R.drawable.choice_select, drawn(row(item, R.id.questionList, 1)));
        assertEquals(R.drawable.choice_not_select, drawn(row(item, R.id.questionList, 0)));
        assertFalse(check(item, R.id.cqNextButton));
        assertEquals("hello = xin chào", text(item, R.id.popupDesc));
        // Taps after grading do not change the selection, so row 0 stays unselected.
        row(item, R.id.questionList, 0).performClick();
        assertEquals(R.drawable.choice_not_select, drawn(row(item, R.id.questionList, 0)));
        tapNext(lecture, R.id.cqNextButton);
        // The continue tap moves on to the next item, a Checkboxes item.
        assertTrue(shownItem(lecture) instanceof CheckboxesQuestionFragment);
        // Item 6 is the check point. It shows 0 of 6 because the only item answered was answered
        // wrong.
        assertEquals("0 / 6", text(showItem(lecture, 6), R.id.checkPointPoint));

        // Again starts the lecture over, so the same Choices item can be answered a second time.
        view(shownItem(lecture), R.id.checkPointAgain).performClick();
        item = showItem(lecture, 3);
        soundPlays();
        row(item, R.id.questionList, 1).performClick();
        // The second tap replaces the first choice, so only the last tapped row is graded.
        row(item, R.id.questionList, 0).performClick();
        assertTrue(check(item, R.id.cqNextButton));
        tapNext(lecture, R.id.cqNextButton);
        assertEquals("1 / 6", text(showItem(lecture, 6), R.id.checkPointPoint));
    }

    @Test
    public void checkboxesAreRightOnlyWhenEveryRowMatchesAndEndingOnOneSavesTheLecture() throws IOException {
        signIn();
        VocabularyActivity lecture = lectureOfItem(0, 4, null);
        Fragment item = shownItem(lecture);
        View next = view(item, R.id.cbqNextButton);
        // Ticking any row enables checking, and unticking the only ticked row disables it again.
        row(item, R.id.cbQuestionList, 0).performClick();
        assertTrue(next.isEnabled());
        soundPlays();
        row(item, R.id.cbQuestionList, 0).performClick();
        assertFalse(next.isEnabled());
        row(item, R.id.cbQuestionList, 0).performClick();
        // Only row 0 is ticked, so a right row is missing. The note lists the right meanings.
        assertFalse("a right row left out", check(item, R.id.cbqNextButton));
        assertEquals("hello, hi", text(item, R.id.popupDesc));

        // Showing item 0 again resets its rows.
        item = showItem(lecture, 0);
        for (int i = 0; i < 3; i++) {
            row(item, R.id.cbQuestionList, i).performClick();
        }
        assertFalse("a wrong row taken", check(item, R.id.cbqNextButton));

        item = showItem(lecture, 0);
        // Row 2 is tapped twice, which unticks it and leaves rows 0 and 1, the right set.
        for (int i : new int[] {0, 1, 2, 2}) {
            row(item, R.id.cbQuestionList, i).performClick();
        }
        assertEquals(R.drawable.choice_select, drawn(row(item, R.id.cbQuestionList, 1)));
        assertEquals(R.drawable.choice_not_select, drawn(row(item, R.id.cbQuestionList, 2)));
        assertTrue(check(item, R.id.cbqNextButton));
        // Taps after grading leave the row as it is.
        row(item, R.id.cbQuestionList, 2).performClick();
        assertEquals(R.drawable.choice_not_select, drawn(row(item, R.id.cbQuestionList, 2)));
        // The score is saved as soon as the last item is answered right, before continue is
        // tapped.
        waitUntil(() -> Integer.valueOf(1).equals(record(1, "Point", 111)));
        tapNext(lecture, R.id.cbqNextButton);
        assertTrue(finishedLecture(lecture));
    }

    private static void scriptRuns(Fragment item, String call) {
        WebView page = (WebView) view(item, R.id.fillDescription);
        // Script calls reach the WebView after the tap returns, so the test polls its last loaded
        // URL.
        waitUntil(() -> call.equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void fillSendsItsBlanksToTheScriptAndGradesByTheScriptsAnswer() throws IOException {
        VocabularyActivity lecture = startLecture(1, 11, 0);
        Fragment item = showItem(lecture, 5);
        WebView page = (WebView) view(item, R.id.fillDescription);
        // The item is sent to the WebView as HTML built from the item, with a blank for each gap,
        // a word bank and the page script at the end.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p><span class=\"android-data-fill android-big\"  contenteditable=\"false\" android-data-fill=\"Hello\"></span>, my name is Anna.</p>"));
        assertTrue(html.contains("<span class=\"android-word\" android-data-fill=\"Thanks\">Thanks</span>"));
        assertTrue(html.endsWith("<script src=\"scripts/english.js\" type=\"text/javascript\"></script></body></html>"));
        // Nothing is called before onPageFinished, which is faked on the next line.
        assertNull("the page's script is called once the page has loaded", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        assertEquals("javascript:setExactlyAllowDeny('false,,')", shadowOf(page).getLastLoadedUrl());
        // This is the object the page's script calls back into. The test calls it directly to
        // stand in for the page.
        FillQuestionFragment.JavaScriptInterface script =
                (FillQuestionFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("JSInterface");
        View next = view(item, R.id.fillNextBtn);
        assertFalse(next.isEnabled());
        // isFilled turns the button on or off each time it is called, so the page decides when an
        // answer can be checked.
        script.isFilled(true);
        waitUntil(next::isEnabled);
        script.isFilled(false);
        waitUntil(() -> !next.isEnabled());
        script.isFilled(true);
        waitUntil(next::isEnabled);
        tapCheck(item, R.id.fillNextBtn);
        // Checking first locks the page, and only then asks it to check the blanks.
        assertEquals("javascript:disableAll()", shadowOf(page).getLastLoadedUrl());
        scriptRuns(item, "javascript:checkFill()");
        script.showText("Goodbye");
        // The grade comes from getResult, not from what showText passed in.
        script.getResult(false);
        assertFalse(result(item, R.id.fillNextBtn));
        tapNext(lecture, R.id.fillNextBtn);
        assertTrue(shownItem(lecture) instanceof CheckPointFragment);
        assertEquals("0 / 6", text(shownItem(lecture), R.id.checkPointPoint));

        // A typing item that ends its lecture.
        signIn();
        lecture = startLecture(9, 91, 0);
        item = shownItem(lecture);
        page = (WebView) view(item, R.id.fillDescription);
        // In this lecture the gaps are typed into an input field instead of filled from a word
        // bank, so isEdited and checkEdit are used in place of isFilled and checkFill.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(
                "<p>The <input class=\"android-data-edit\" type=\"text\" android-data-fill=\"meeting\"/> starts at nine.</p>"));
        script = (FillQuestionFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("JSInterface");
        script.isEdited(true);
        waitUntil(view(item, R.id.fillNextBtn)::isEnabled);
        tapCheck(item, R.id.fillNextBtn);
        scriptRuns(item, "javascript:checkEdit()");
        script.getResult(true);
        assertTrue(result(item, R.id.fillNextBtn));
        // A right answer on the last item stores its point, 1, for lecture 911.
        waitUntil(() -> Integer.valueOf(1).equals(record(9, "Point", 911)));
        tapNext(lecture, R.id.fillNextBtn);
        assertTrue(finishedLecture(lecture));
    }

    /** The letters of the slots, or of the tiles still shown. */
    private static String letters(ViewGroup tiles) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Hidden children add nothing. For the tile row this means only tiles not yet used are
            // counted.
            s.append(tiles.getChildAt(i).getVisibility() == View.VISIBLE ? ((TextView) tiles.getChildAt(i)).getText() : "");
        }
        return s.toString();
    }

    /** Taps the first shown tile with this letter. */
    private static void tap(ViewGroup tiles, char letter) {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView tile = (TextView) tiles.getChildAt(i);
            // Used tiles are hidden, so a repeated letter such as the second l in "hello" goes to
            // the next tile that still shows.
            if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals(String.valueOf(letter))) {
                tile.performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + letter);
    }

    private static ViewGroup tiles(Fragment item, int layoutId) {
        // The tiles sit in the first child of the layout, not in the layout itself.
        return (ViewGroup) ((ViewGroup) view(item, layoutId)).getChildAt(0);
    }

    /** Shows the crossword again and spells the word with its tiles; true when told "right". */
    private static boolean spell(VocabularyActivity lecture, String word) throws IOException {
        // Showing item 0 again brings back a fresh crossword for each attempt.
        Fragment item = showItem(lecture, 0);
        soundPlays();
        for (char c : word.toCharArray()) {
            tap(tiles(item, R.id.crossSourceLayout), c);
        }
        return check(item, R.id.crossNextBtn);
    }

    @Test
    public void crosswordTilesFillTheSlotsInOrderAndMustSpellTheAnswer() throws IOException {
        signIn();
        VocabularyActivity lecture = lectureOfItem(1, 0, null);
        Fragment item = shownItem(lecture);
        soundPlays();
        ViewGroup slots = tiles(item, R.id.crossTargetLayout);
        ViewGroup tiles = tiles(item, R.id.crossSourceLayout);
        assertEquals(5, slots.getChildCount());
        // The answer "hello" has five letters, one slot for each.
        assertEquals("five letters of the answer and six others", 11, tiles.getChildCount());
        View next = view(item, R.id.crossNextBtn);
        assertFalse(next.isEnabled());
        tap(tiles, 'o');
        tap(tiles, 'l');
        assertEquals("ol", letters(slots));
        // The two tiles used are hidden, leaving 9.
        assertEquals(9, letters(tiles).length());
        // Checking is allowed as soon as any slot is filled, even before the word is complete.
        assertTrue(next.isEnabled());
        slots.getChildAt(0).performClick();
        // Tapping slot 0 hands its letter back. The l stays in slot 1.
        assertEquals("l", letters(slots));
        tap(tiles, 'h');
        // The new tile goes into the first empty slot, slot 0, ahead of the l. If the l had moved
        // into slot 0, this would read "lh".
        assertEquals("hl", letters(slots));
        slots.getChildAt(0).performClick();
        slots.getChildAt(1).performClick();
        assertEquals("", letters(slots));
        // Emptying both slots returns their tiles, so all 11 show again.
        assertEquals(11, letters(tiles).length());
        assertFalse(next.isEnabled());
        for (char c : "hell".toCharArray()) {
            tap(tiles, c);
        }
        // "hell" leaves one slot empty and is graded wrong.
        assertFalse("an unfinished word", check(item, R.id.crossNextBtn));

        assertFalse("the letters in another order", spell(lecture, "olleh"));
        assertTrue(spell(lecture, "hello"));
        // The right spelling stores 1 for lecture 112, after the two wrong attempts before it.
        waitUntil(() -> Integer.valueOf(1).equals(record(1, "Point", 112)));
        tapNext(lecture, R.id.crossNextBtn);
        assertTrue(finishedLecture(lecture));
    }
}
