/*
 * Shows the splash layout, reads an optional "url" extra from the launching intent, and after a
 * two-second delay hands that url on to FirstActivity and finishes itself. openUrl is a second
 * route: it shows a snackbar whose action button either schedules opening a link through Globals
 * or only dismisses, and in both cases moves on to FirstActivity after 250 ms. The url field is
 * the state shared by onCreate and gotoFirstActivity, while openUrl works from its own url
 * parameter.
 */
package com.nornelin.english;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Objects;

public class SplashScreenActivity extends AppCompatActivity {
    final String TAG = "SplashScreen";
    /**
     * When true, onCreate skips scheduling the timed hand-off; it starts false, so the two-second
     * timer is scheduled.
     */
    private boolean isShowSnack = false;
    /**
     * Holds the "url" extra from the launching intent and is forwarded unchanged to FirstActivity;
     * it becomes null when the extras exist but lack that key.
     */
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.e(TAG, "Create :" + FirebaseInstanceId.getInstance().getToken());

        setContentView(R.layout.activity_splash_screen);
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.get returns null for a missing key, and a non-String value stored under
                // "url" would throw ClassCastException at this cast.
                url = (String) bundle.get("url");
            }
        }
        if (!isShowSnack) {
            // The Handler is bound to the main thread's looper, so gotoFirstActivity runs on the
            // UI thread about 2000 ms after onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoFirstActivity();
                }
            }, 2000);
        }

    }

    public void gotoFirstActivity() {
        Intent intent = new Intent(this, FirstActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
        // Called right after startActivity and finish so the fade animations replace the default
        // transition between the two screens.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void openUrl(final String url, String message) {
        // Prefixing with "" turns a null message into the text "null" instead of failing.
        final Snackbar snackbar = Snackbar.make(this.getWindow().getDecorView(), "" + message, Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) layout.findViewById(android.support.design.R.id.snackbar_text);
        Button button = (Button) layout.findViewById(android.support.design.R.id.snackbar_action);
        textView.setVisibility(View.VISIBLE);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Replaces the LENGTH_LONG given to make, so the snackbar stays until the action button
        // dismisses it.
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        layout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));

        // Without a usable url the action button only hides the snackbar
        boolean isHidden = (url == null) || Objects.equals(url, "") || Objects.equals(url, "null");
        // The button label differs between the dismiss-only case and the open-link case.
        button.setText(isHidden ? "ẨN" : "XEM");
        button.setVisibility(View.VISIBLE);
        button.setTextColor(getResources().getColor(R.color.white));
        Log.e(TAG, "URL = " + url);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isHidden) {
                    final Handler handler = new Handler();
                    // A url such as play.google.com/store/apps/details?id=x goes to
                    // Globals.openAppRating rather than being opened as given; any other usable
                    // url goes to Globals.openUrl.
                    if (url.contains("play.google.com/store/apps/details?id")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Globals.openAppRating();
                            }
                        }, 1500);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Globals.openUrl(url);
                            }
                        }, 1500);
                    }
                }
                // This 250 ms hand-off runs whether or not a link was scheduled, so FirstActivity
                // starts before the 1500 ms link action fires.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoFirstActivity();
                    }
                }, 250);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");
    }

    /**
     * Empty override that does not call super, so the back key does nothing and the splash cannot
     * be left before the hand-off.
     */
    @Override
    public void onBackPressed() {
    }
}
