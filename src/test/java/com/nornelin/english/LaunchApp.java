/*
 * Walks the app's startup chain under Robolectric and prints what each screen shows. Each next
 * activity is built from the intent the previous one started. main starts the stub server and then
 * runs this class through JUnitCore, so it can also run as a plain program whose exit code
 * reflects the result. Where a screen posts delayed work or waits for the server, the main looper
 * is advanced by virtual time. The course step runs only when FirstActivity asked for a result.
 */
package com.nornelin.english;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.nornelin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app from its launcher activity under Robolectric, against the stub server, and prints
 * what each screen shows: splash, FirstActivity, the course choice (the course button given as
 * -Dcourse=1..4, default 1), the home screen with its sections.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends ServerTestBase {

    /**
     * The stub server must be up before JUnitCore runs the test; the exit status is 0 only when
     * the run was successful.
     */
    public static void main(String[] args) {
        StubServer.startForTests();
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        System.out.println("stub server: " + BASE);
        installedApp();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        System.out.println("screen: SplashScreenActivity");
        // Runs the tasks the splash posted within two seconds of looper time; the next line
        // expects the splash to have started an activity by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        System.out.println("screen: FirstActivity");
        // Null means FirstActivity opened no screen for a result, and the flow goes straight to
        // the home screen.
        ShadowActivity.IntentForResult toCourse = shadowOf(first).getNextStartedActivityForResult();
        if (toCourse != null) {
            CourseActivity course = Robolectric.buildActivity(CourseActivity.class, toCourse.intent).setup().get();
            System.out.println("screen: CourseActivity \"" + course.getTitle() + "\"");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            int[] buttons = {R.id.english_a1_btn, R.id.english_a2_btn, R.id.english_a3_btn, R.id.english_a4_btn};
            // -Dcourse picks the index: course=3 gives buttons[2], the third button; a value
            // outside 1..4 throws ArrayIndexOutOfBoundsException.
            course.findViewById(buttons[Integer.getInteger("course", 1) - 1]).performClick();
            // Activities built one by one are not linked by Robolectric, so the course screen's
            // result is handed to FirstActivity by hand before its next started intent is read.
            shadowOf(first).receiveResult(toCourse.intent, shadowOf(course).getResultCode(), shadowOf(course).getResultIntent());
        }
        Intent toMain = shadowOf(first).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        GridView grid = main.findViewById(R.id.sectionGridView);
        // The grid fills only after the server replies, so this polls for a non-empty adapter
        // instead of waiting a fixed time.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        System.out.println("screen: MainActivity \"" + main.getSupportActionBar().getTitle() + "\"");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.sectionName);
            System.out.println("  section: " + name.getText());
        }
    }
}
