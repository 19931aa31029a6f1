package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the GCM network manager's task service (see GcmNetworkManager): the alarm of a
 * task starts it with the task's tag as the action and its extras, and it runs onRunTask with them.
 */
public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams taskParams);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread and drops the result; the real service runs tasks on worker
        // threads.
        onRunTask(new TaskParams(intent.getAction(), intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
