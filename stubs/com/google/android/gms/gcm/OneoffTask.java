package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for a GCM one-off task (see GcmNetworkManager). A task always replaces the earlier
 * one of its tag, and network and charging needs are not waited for.
 */
public class OneoffTask extends Task {

    private OneoffTask(Builder builder) {
        super(builder.serviceName, builder.tag, builder.extras, builder.windowStart);
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private Bundle extras = new Bundle();
        private long windowStart;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        /**
         * The window end is dropped; the real task may run anywhere up to it.
         */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
