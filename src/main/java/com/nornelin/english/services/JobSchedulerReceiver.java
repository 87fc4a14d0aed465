/*
 * Receives broadcasts but only logs "onReceive"; it reads neither the context nor the intent.
 */
package com.nornelin.english.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JobSchedulerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("JobSchedulerReceiver", "onReceive");
    }
}
