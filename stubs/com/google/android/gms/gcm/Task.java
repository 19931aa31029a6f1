package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for a GCM network manager task (see GcmNetworkManager): the service that runs it, its
 * tag, its extras and the start of its execution window, in seconds from now.
 */
public class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;

    final String serviceName;
    final String tag;
    final Bundle extras;
    final long windowStart;

    Task(String serviceName, String tag, Bundle extras, long windowStart) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.extras = extras;
        this.windowStart = windowStart;
    }
}
