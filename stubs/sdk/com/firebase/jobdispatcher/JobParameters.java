// Stand-in for Firebase JobDispatcher's JobParameters: the extras a job was scheduled with.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
