package com.permissioneverywhere;

/** Stand-in for PermissionEverywhere's callback (see PermissionEverywhere). */
public interface PermissionResultCallback {
    void onComplete(PermissionResponse response);
}
