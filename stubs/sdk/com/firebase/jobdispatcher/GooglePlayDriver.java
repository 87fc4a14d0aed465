// Stand-in for Firebase JobDispatcher's GooglePlayDriver: runs each job at once in this process, with no Play services.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    // Creates the job's service on the main thread, with the application as its context, and
    // starts the job; a service whose work is done is destroyed.
    void schedule(final Job job) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JobService service;
                try {
                    service = job.service.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException("Cannot create " + job.service, e);
                }
                service.attach(appContext);
                service.onCreate();
                if (!service.onStartJob(new JobParameters(job.extras))) {
                    service.onDestroy();
                }
            }
        });
    }
}
