/*
 * When a broadcast arrives with extras, the receiver reads the "gcm.notification.body" and "url"
 * extras, wraps them in a NorneLinNotify with a time-based id and saves it through
 * Globals.saveNotifyToLocal. Each value falls back to an empty string when its extra is absent.
 * Any exception thrown along the way is printed and logged instead of being propagated.
 */
package com.nornelin.english.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.nornelin.english.Globals;
import com.nornelin.english.my_objects.NorneLinNotify;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "FirebaseService";

    public FirebaseDataReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "I'm in!!! ");

        try {
            if (intent.getExtras() != null) {
                String currentDateTimeString = new SimpleDateFormat("yyyy/MM/dd HH:mm")
                        .format(new Date());

                String body = "";
                String url = "";

                if (intent.getExtras().get("gcm.notification.body") != null &&
                        intent.getExtras().get("gcm.notification.body") != "") {

                    body = intent.getExtras().get("gcm.notification.body").toString();
                }

                if (intent.getExtras().get("url") != null &&
                        intent.getExtras().get("url") != "") {

                    url = intent.getExtras().get("url").toString();
                }


                // The id is the current time in milliseconds as a decimal string, so a reading of
                // 12345 gives "12345".
                String id = "" + System.currentTimeMillis();
                NorneLinNotify notify = new NorneLinNotify(id, body, url);
                Globals.saveNotifyToLocal(notify);
                Log.e(TAG, "xong: " + body + " ::: " + url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "" + ex.getLocalizedMessage());
        }
    }
}
