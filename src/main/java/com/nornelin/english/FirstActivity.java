package com.nornelin.english;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nornelin.MyJSON;
import com.nornelin.Util;

/**
 * The screen between the splash and the home: opens the url a notification brought, lets a first
 * run choose its course (CourseActivity), then starts MainActivity on the course. A reset or
 * expired session lands here too.
 */
public class FirstActivity extends AppCompatActivity {

    private static final int COURSE_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.isEmpty() && !url.equals("null")) {
            // Play Store detail links go to the rating page, as in NotifyActivity.
            if (url.contains("play.google.com/store/apps/details?id")) {
                Globals.openAppRating();
            } else {
                Globals.openUrl(url);
            }
        }
        // A saved profile holds the course chosen before.
        if (MyJSON.getData(this, Util.PROFILE_FILE + Util.JSON_EXT) == null) {
            startActivityForResult(new Intent(this, CourseActivity.class), COURSE_REQUEST);
        } else {
            gotoMainActivity(Globals.profile.getCourseId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COURSE_REQUEST && resultCode == RESULT_OK && data != null) {
            int courseId = data.getIntExtra("courseIdFromCourse", Globals.profile.getCourseId());
            Globals.profile.setCourseId(courseId);
            Globals.setCourseId(courseId);
            Globals.SaveProfileToLocal();
            gotoMainActivity(courseId);
        } else {
            finish();
        }
    }

    private void gotoMainActivity(int courseId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("courseIdFromSplash", courseId);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
