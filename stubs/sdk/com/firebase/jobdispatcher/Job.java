// Stand-in for Firebase JobDispatcher's Job: the service to run, its extras and its tag.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {
    final Class<? extends JobService> service;
    final Bundle extras;
    final String tag;

    private Job(Builder builder) {
        service = builder.service;
        extras = builder.extras;
        tag = builder.tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private Bundle extras;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * This stub builds without checks, unlike the library's build(), which throws when the job
         * is invalid, such as when the service or tag is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
