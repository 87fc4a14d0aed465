// Stand-in for Firebase JobDispatcher's JobService: a Service that runs scheduled jobs in onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    // Returns whether work is still going on.
    public abstract boolean onStartJob(JobParameters job);

    // Returns whether the job should be retried.
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context context) {
        attachBaseContext(context);
    }
}
