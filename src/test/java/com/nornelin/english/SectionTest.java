/*
 * Walks a signed-in user from the home grid into a section, through lecture results and back, and
 * checks that a subscription lecture opens the buy dialog. Screens are built by hand from the
 * Intents they start, and results are fed back with receiveResult so each step's reaction can be
 * checked. The card helpers reach the views through LectureFragmentPagerAdapter.getCardViewAt and
 * that view's parent, where each card's done mark lives. Globals holds the token, profile,
 * sections and subscription flag, all static, so the second test clears its flag in a finally
 * block.
 */
package com.nornelin.english;

import static com.nornelin.english.ConversationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nornelin.Util;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The section screen: its lecture cards, a finished lecture, back to the home grid. */
@RunWith(RobolectricTestRunner.class)
public class SectionTest extends ServerTestBase {

    @Test
    public void homeGridTapShowsTheSectionItsCardsOpenLecturesAndBackUpdatesTheBar() {
        // A real account makes the later progress write and the user-course read work with a real
        // token.
        Token token = signUp(newName());
        Globals.token = token;
        Globals.profile = new NorneLinProfile("An", 1);
        Globals.profile.setUserId(token.getUserId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("courseIdFromSplash", 1)).setup().get();
        GridView grid = main.findViewById(R.id.sectionGridView);
        // Course 1 has two sections on the stub server, so the grid is ready once it has two
        // cells.
        waitUntil(() -> grid.getChildCount() == 2);
        View cell = grid.getChildAt(0);
        cell.performClick();
        // Kept because the result of this request is fed back to MainActivity at the end.
        ShadowActivity.IntentForResult toSection = shadowOf(main).getNextStartedActivityForResult();

        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, toSection.intent).setup().get();
        assertEquals("Unit 1: Greetings", section.getTitle().toString());
        assertEquals("Chào hỏi", ((TextView) section.findViewById(R.id.sectionDesc)).getText().toString());
        ViewPager pager = section.findViewById(R.id.lecturePagers);
        // Three lecture cards for this section; the first is a words lecture, the third a video.
        waitUntil(() -> pager.getChildCount() == 3);
        assertEquals("Lecture 1: Words", ((TextView) cardView(pager, 0, R.id.lecture_card_name)).getText().toString());

        card(pager, 0).performClick();
        ShadowActivity.IntentForResult toLecture = shadowOf(section).getNextStartedActivityForResult();
        assertEquals(VocabularyActivity.class.getName(), toLecture.intent.getComponent().getClassName());
        // The Lecture passed on carries id 111 along with the section's full name and image path
        // as extras.
        assertEquals(111, ((Lecture) toLecture.intent.getSerializableExtra("Lecture")).getSectionId());
        assertEquals("A1 - Unit 1: Greetings", toLecture.intent.getStringExtra("SectionName"));
        assertEquals("/data/a1/unit1.png", toLecture.intent.getStringExtra("SectionImage"));

        // Left without finishing: nothing changes.
        shadowOf(section).receiveResult(toLecture.intent, Activity.RESULT_OK, new Intent());
        // A second lets any delayed carousel move happen, so staying at 0 is meaningful.
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, cardView(pager, 0, R.id.lecture_card_done).getVisibility());

        // Finished: the lecture saved its progress (VocabularyActivity's part, done here on the
        // server) and the card shows it, then the carousel moves on.
        new WebApiRequest().makeServiceCall(Util.USERCOURSE_API, "token=" + token.getTokenId()
                + "&courseId=1&key=11&value=1&type=Progress", 2);
        // The user-course reply is read back into Globals after the write, so the progress is
        // known locally before the result arrives.
        Globals.getProfile(new WebApiRequest().makeServiceCall(Util.USERCOURSES_API + "?courseId=1&type=&token=" + token.getTokenId(), null, 1));
        shadowOf(section).receiveResult(toLecture.intent, Activity.RESULT_OK, new Intent().putExtra("finishLecture", true));
        assertEquals(View.VISIBLE, cardView(pager, 0, R.id.lecture_card_done).getVisibility());
        // Only after a finished result does the carousel advance from card 0 to card 1.
        waitUntil(() -> pager.getCurrentItem() == 1);

        // The third card is the video lecture, which opens VideoActivity instead of
        // VocabularyActivity.
        card(pager, 2).performClick();
        Intent toVideo = shadowOf(section).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), toVideo.getComponent().getClassName());
        // The last lecture finished: the carousel stays.
        shadowOf(section).receiveResult(toVideo, Activity.RESULT_OK, new Intent().putExtra("finishLecture", true));
        idle(1000);
        // The video lecture is the last one, so finishing it leaves the carousel where it was.
        assertEquals(1, pager.getCurrentItem());

        section.onBackPressed();
        assertTrue(section.isFinishing());
        // Back finishes the section with goBackMain set, which MainActivity receives below.
        assertTrue(shadowOf(section).getResultIntent().getBooleanExtra("goBackMain", false));
        shadowOf(main).receiveResult(toSection.intent, shadowOf(section).getResultCode(), shadowOf(section).getResultIntent());
        // Only lecture 11's progress was saved, so one of three lectures done gives 1 × 100 / 3 =
        // 33 on the cell's bar.
        assertEquals(33, ((ProgressBar) cell.findViewById(R.id.section_progress_bar)).getProgress());
    }

    @Test
    public void subscriptionLectureOpensTheBuyDialogUnlessSubscribed() {
        // No user is signed in here, so the token parameter is empty.
        String reply = new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=1&type=&token=", null, 1);
        ArrayList<Section> sections = GSON.fromJson(reply, new TypeToken<ArrayList<Section>>() {}.getType());
        // Known to Globals as the home screen leaves them (an open section marks its download there).
        Globals.setSectionsA1(sections);
        // The second section holds the subscription lecture as its second card.
        Section unit = sections.get(1);
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, new Intent().putExtra("Section", unit)).setup().get();
        ViewPager pager = section.findViewById(R.id.lecturePagers);
        // This section has two cards.
        waitUntil(() -> pager.getChildCount() == 2);

        // No lecture is started; the buy dialog is shown instead.
        card(pager, 1).performClick();
        assertNull(shadowOf(section).getNextStartedActivityForResult());
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof CustomDialogClass && buy.isShowing());
        // The dialog's buy button starts ShopActivity with a plain start, not one for a result.
        buy.findViewById(R.id.dialog_buy_btn).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());

        // Globals is static, so the subscription flag is reset in finally even if the assertion
        // fails, keeping it out of later tests.
        Globals.setIsSubByGooglePlay(true);
        try {
            card(pager, 1).performClick();
            // Once subscribed, the same card starts the lecture with id 122.
            assertEquals(122, ((Lecture) shadowOf(section).getNextStartedActivityForResult().intent.getSerializableExtra("Lecture")).getSectionId());
        } finally {
            Globals.setIsSubByGooglePlay(false);
        }
    }

    /**
     * The card's own clickable view, at id lecture_card.
     */
    private static View card(ViewPager pager, int position) {
        return cardView(pager, position, R.id.lecture_card);
    }

    /**
     * The adapter's card view sits inside a parent that also holds the name and done views, so the
     * search starts from that parent.
     */
    private static View cardView(ViewPager pager, int position, int id) {
        LectureFragmentPagerAdapter adapter = (LectureFragmentPagerAdapter) pager.getAdapter();
        return ((View) adapter.getCardViewAt(position).getParent()).findViewById(id);
    }
}
