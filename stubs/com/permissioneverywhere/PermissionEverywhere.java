/*
 * Keeps each waiting callback in a static array keyed by request code, which PermissionActivity
 * reads and removes once the user answers; a second request with the same code replaces the
 * earlier callback and notification. Held permissions answer at once on the calling thread.
 */
package com.permissioneverywhere;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Stand-in for the PermissionEverywhere library, which is not served: asks for permissions from
 * anywhere, an activity or not. Where they are held it answers at once; else it posts a
 * notification with the given title, text and icon, whose tap opens PermissionActivity, which asks
 * for them and hands the answer to the callback.
 */
public class PermissionEverywhere {

    static final String CHANNEL = "permissions";
    static final SparseArray<PermissionResultCallback> callbacks = new SparseArray<>();

    public static Request getPermission(Context context, String[] permissions, int requestCode,
                                        String title, String text, int icon) {
        return new Request(context, permissions, requestCode, title, text, icon);
    }

    public static class Request {
        private final Context context;
        private final String[] permissions;
        private final int requestCode;
        private final String title;
        private final String text;
        private final int icon;

        Request(Context context, String[] permissions, int requestCode, String title, String text, int icon) {
            this.context = context;
            this.permissions = permissions;
            this.requestCode = requestCode;
            this.title = title;
            this.text = text;
            this.icon = icon;
        }

        public void enqueue(PermissionResultCallback callback) {
            if (held()) {
                int[] granted = new int[permissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                callback.onComplete(new PermissionResponse(permissions, granted));
                return;
            }
            callbacks.put(requestCode, callback);
            Intent intent = new Intent(context, PermissionActivity.class)
                    .putExtra(PermissionActivity.PERMISSIONS, permissions)
                    .putExtra(PermissionActivity.REQUEST_CODE, requestCode)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_HIGH));
            manager.notify(requestCode, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }

        private boolean held() {
            for (String permission : permissions)
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            return true;
        }
    }
}
