/*
 * Single-method callback that receives a request code, a result code and an Intent.
 */
package com.gardafen.members.sdk.utils;

import android.content.Intent;

public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
