/*
 * Opens the link carried in the launching intent's "url" extra, then finishes without showing a
 * layout: a Play Store app-details link opens the rating page, and any other non-empty link is
 * opened as a URL.
 */
package com.nornelin.english.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.nornelin.english.Globals;

public class NotifyActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		Log.e("NotifyActivity","Ok");
		if ( bundle != null ) {
			try {
				final String url = (String) bundle.get("url");
				if ( url != null && !url.isEmpty() ) {
					// Both actions are posted to the main thread's queue, so they run after
					// onCreate returns and after finish is requested; a non-string extra throws
					// ClassCastException, which is caught and logged.
					Handler handler = new Handler();
					if ( url.contains("play.google.com/store/apps/details?id") ) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Globals.openAppRating();
							}
						}, 0);
					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Globals.openUrl(url);
							}
						}, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NotifyActivity",e.getLocalizedMessage());
			}
		}
		this.finish();
	}
}
