package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM network manager, which is not served: each task becomes an alarm of
 * Android's AlarmManager at the start of its window, through one pending intent per tag, so that
 * a task replaces the earlier one of its tag. The alarm starts the task's GcmTaskService.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        Intent intent = new Intent(task.tag).setClassName(context, task.serviceName).putExtras(task.extras);
        PendingIntent operation = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at the window start; the real manager may run the task anywhere in its window.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + task.windowStart * 1000, operation);
    }
}
