/*
 * Lets the user pick one of four courses and returns the choice to the activity that started it.
 * The four buttons start hidden and fade in one after another: a1 appears after 250 ms, and the
 * end of each animation reveals the next, until the end of a4's animation sets isReady. Taps are
 * ignored before then. The first accepted tap disables all four buttons and passes that button's
 * fixed course id to goBackSplash, which sets RESULT_OK with the id under "courseIdFromCourse" and
 * finishes.
 */
package com.nornelin.english;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CourseActivity extends AppCompatActivity {
    private static final String TAG = CourseActivity.class.getSimpleName();
    /**
     * Stays false until the last button's entry animation ends; every click handler checks it.
     */
    private boolean isReady = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        setTitle("Chọn khóa học");
        // Keeps the screen awake while this activity is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final LinearLayout a1 = (LinearLayout)findViewById(R.id.english_a1_btn);
        final LinearLayout a2 = (LinearLayout)findViewById(R.id.english_a2_btn);
        final LinearLayout a3 = (LinearLayout)findViewById(R.id.english_a3_btn);
        final LinearLayout a4 = (LinearLayout)findViewById(R.id.english_a4_btn);
        final ImageView profileBtn = (ImageView) findViewById(R.id.user_icon);
        // The profile icon is hidden, and nothing in this class shows it again.
        profileBtn.setVisibility(View.INVISIBLE);
        a1.setVisibility(View.INVISIBLE);
        a2.setVisibility(View.INVISIBLE);
        a3.setVisibility(View.INVISIBLE);
        a4.setVisibility(View.INVISIBLE);
        // MULTIPLY tints each button's background drawable with its own colour.
        a1.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        a2.getBackground().setColorFilter(getResources().getColor(R.color.web_color), PorterDuff.Mode.MULTIPLY);
        a3.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        a4.getBackground().setColorFilter(getResources().getColor(R.color.a4color), PorterDuff.Mode.MULTIPLY);
        a1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isReady){
                    // Disabling all four before finishing stops a quick second tap from sending
                    // another result.
                    a1.setEnabled(false);
                    a2.setEnabled(false);
                    a3.setEnabled(false);
                    a4.setEnabled(false);
                    // Button a1 returns course id 1; a2, a3 and a4 return 3, 7 and 9.
                    goBackSplash(1);
                }
            }
        });
        a2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isReady){
                    a1.setEnabled(false);
                    a2.setEnabled(false);
                    a3.setEnabled(false);
                    a4.setEnabled(false);
                    goBackSplash(3);
                }
            }
        });
        a3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isReady) {
                    a1.setEnabled(false);
                    a2.setEnabled(false);
                    a3.setEnabled(false);
                    a4.setEnabled(false);
                    goBackSplash(7);
                }
            }
        });
        a4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isReady) {
                    a1.setEnabled(false);
                    a2.setEnabled(false);
                    a3.setEnabled(false);
                    a4.setEnabled(false);
                    goBackSplash(9);
                }
            }
        });
        // Four separate Animation objects are needed because each carries its own listener that
        // starts the next button, and one shared instance could hold only one listener.
        final Animation a1Animate = AnimationUtils.loadAnimation(this,R.anim.zoom_fade_in);
        final Animation a2Animate = AnimationUtils.loadAnimation(this,R.anim.zoom_fade_in);
        final Animation a3Animate = AnimationUtils.loadAnimation(this,R.anim.zoom_fade_in);
        final Animation a4Animate = AnimationUtils.loadAnimation(this,R.anim.zoom_fade_in);
        a1Animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of a1's animation makes a2 visible and starts it; the same chain
                // continues to a3 and a4.
                a2.setVisibility(View.VISIBLE);
                a2.startAnimation(a2Animate);
            }
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        a2Animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                a3.setVisibility(View.VISIBLE);
                a3.startAnimation(a3Animate);
            }
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a3Animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                a4.setVisibility(View.VISIBLE);
                a4.startAnimation(a4Animate);
            }
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a4Animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Taps are accepted only from here on, that is, after the 250 ms delay plus four
                // animation lengths.
                isReady = true;
            }
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The chain starts with a1 250 ms after onCreate posts this runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                a1.setVisibility(View.VISIBLE);
                a1.startAnimation(a1Animate);
            }
        },250);

    }
    /**
     * Starts no activity itself; it only sets the result and finishes, returning to the caller.
     */
    public void goBackSplash(int courseId){
        Intent intent = new Intent();
        // Set result code and bundle data for response
        intent.putExtra("courseIdFromCourse",courseId);
        setResult(RESULT_OK, intent);
        // Finish activity
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Every menu item, including the home arrow, goes to the default handling.
            default : return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The default Back finishes without calling setResult, so the caller receives
        // RESULT_CANCELED and no course id.
        super.onBackPressed();
    }
}
