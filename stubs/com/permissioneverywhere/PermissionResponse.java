package com.permissioneverywhere;

/** Stand-in for PermissionEverywhere's answer (see PermissionEverywhere): each permission and its grant result. */
public class PermissionResponse {

    public final String[] permissions;
    public final int[] grantResults;

    PermissionResponse(String[] permissions, int[] grantResults) {
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
