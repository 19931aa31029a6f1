/*
 * Needs API 23 here; the support library also answers older devices.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.support.annotation.NonNull;

/** Stand-in for the support library's FragmentCompat, not served: android.app.Fragment's own permission calls. */
public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
