// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher: builds jobs and hands them to its driver to run.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        driver.schedule(job);
    }
}
