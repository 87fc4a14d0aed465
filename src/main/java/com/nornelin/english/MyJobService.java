package com.nornelin.english;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Runs a job carrying "Message" and "url" extras. It shows a snackbar only while a screen of the
 * app is in front and returns without doing anything otherwise.
 */
public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.e(TAG, "Performing long running task in scheduled job");
        final Bundle bundle = params.getExtras();
        boolean isRunning = Helpers.isAppRunning(this.getApplicationContext(), "com.nornelin.english");
        if (isRunning) {
            // A job without a "Message" extra does nothing.
            if (bundle != null && bundle.getString("Message") != null) {
                Log.e(TAG, "Message # null");
                final String url = bundle.getString("url");
                final Activity activity = Globals.activityLifeCycleCallback.getCurrentActivity();
                if (activity == null) {
                    return false;
                }
                final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView(), bundle.getString("Message") + "", Snackbar.LENGTH_LONG);
                Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
                TextView tv = (TextView) layout.findViewById(android.support.design.R.id.snackbar_text);
                Button btn = (Button) layout.findViewById(android.support.design.R.id.snackbar_action);
                tv.setVisibility(View.VISIBLE);
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

                layout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
                // Here only a null link counts as no link; an empty link still gets the "XEM"
                // button.
                btn.setText(url == null ? "ẨN" : "XEM");
                btn.setVisibility(View.VISIBLE);
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (url != null) {
                            // Play Store detail links go to the rating flow; any other link opens
                            // through ACTION_VIEW from the current activity, and one that no app
                            // can open is only logged.
                            if (url.contains("play.google.com/store/apps/details?id"))
                                Globals.openAppRating();
                            else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }
        }
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
