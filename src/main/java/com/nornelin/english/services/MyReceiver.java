/*
 * A wakeful broadcast receiver whose only action is logging "onReceive"; it ignores the context
 * and the intent.
 */
package com.nornelin.english.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MyReceiver extends WakefulBroadcastReceiver {
    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("MyReceiver", "onReceive");
    }
}
