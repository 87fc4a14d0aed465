/*
 * Follows a first start from the splash screen through the course choice to the chosen course's
 * section grid, and checks that a second start skips the choice. Each screen is built from the
 * Intent the previous one started, and CourseActivity's result is handed back to FirstActivity by
 * hand. The second test checks that each course button is ignored until the entrance has run and
 * then returns its course id.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.nornelin.MyJSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The start and the course choice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    @Test
    public void firstRunGoesFromSplashThroughTheCourseChoiceToItsSections() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Before any sign-in the splash screen leaves a guest token with user id -99.
        assertEquals(-99, Globals.token.getUserId());
        // Two seconds of looper time let the splash screen's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toFirst = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), toFirst.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, toFirst).setup().get();
        ShadowActivity.IntentForResult toCourse = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(CourseActivity.class.getName(), toCourse.intent.getComponent().getClassName());

        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, toCourse.intent).setup().get();
        // Five seconds let the course buttons' entrance finish, after which taps are answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        course.findViewById(R.id.english_a2_btn).performClick();
        assertTrue(course.isFinishing());
        shadowOf(first).receiveResult(toCourse.intent, shadowOf(course).getResultCode(), shadowOf(course).getResultIntent());

        Intent toMain = shadowOf(first).getNextStartedActivity();
        // The A2 button chose course id 3, which reaches MainActivity through this extra.
        assertEquals(3, toMain.getIntExtra("courseIdFromSplash", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        final GridView grid = main.findViewById(R.id.sectionGridView);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(main.getString(R.string.english_a2), main.getSupportActionBar().getTitle().toString());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.sectionName);
        assertFalse(name.getText().toString().isEmpty());
        // The fetched sections are cached in a file named with the course id, here 3.
        assertTrue(MyJSON.getData(main, "my_section_data3.json").contains("\"CourseId\":3"));

        // A second start keeps the chosen course and skips the choice.
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("courseIdFromSplash", 0));
    }

    @Test
    public void courseButtonsAnswerOnlyAfterTheirEntrance() {
        int[] buttons = {R.id.english_a1_btn, R.id.english_a2_btn, R.id.english_a3_btn, R.id.english_a4_btn};
        // Course ids returned by the four buttons, in the same order as the buttons.
        int[] courses = {1, 3, 7, 9};
        for (int i = 0; i < buttons.length; i++) {
            CourseActivity course = Robolectric.buildActivity(CourseActivity.class).setup().get();
            course.findViewById(buttons[i]).performClick();
            // A tap before the entrance neither finishes the screen nor sets a result.
            assertFalse(course.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            course.findViewById(buttons[i]).performClick();
            // After five seconds the same button returns RESULT_OK with its course id.
            assertEquals(Activity.RESULT_OK, shadowOf(course).getResultCode());
            assertEquals(courses[i], shadowOf(course).getResultIntent().getIntExtra("courseIdFromCourse", 0));
        }
    }
}
