package com.gardafen.members.sdk.utils;

/**
 * On Android 6.0+ the permissions are requested when they are needed, and the user can click Yes or No to
 * "Allow access to ...", requested permissions result can be used by implementing this Callback in an Activity.
 */
public interface RequestPermissionResultCallback {

    /**
     * Arrays are parallel: grantResults[i] is the outcome for permissions[i], tagged by the
     * caller's requestCode.
     */
    public void onPermissionRequestResult(int requestCode, String permissions[], int[] grantResults);
}
