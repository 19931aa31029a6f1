package com.permissioneverywhere;

import android.app.Activity;
import android.os.Bundle;

/**
 * PermissionEverywhere stand-in's own small activity (see PermissionEverywhere): asks for the
 * permissions of its notification and hands the answer to the waiting callback.
 */
public class PermissionActivity extends Activity {

    static final String PERMISSIONS = "permissions";
    static final String REQUEST_CODE = "requestCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS), getIntent().getIntExtra(REQUEST_CODE, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultCallback callback = PermissionEverywhere.callbacks.get(requestCode);
        PermissionEverywhere.callbacks.remove(requestCode);
        if (callback != null)
            callback.onComplete(new PermissionResponse(permissions, grantResults));
        finish();
    }
}
