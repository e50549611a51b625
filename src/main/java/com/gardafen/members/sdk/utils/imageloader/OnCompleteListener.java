/*
 * Callback for a finished image load, inheriting the failure callback.
 */
package com.gardafen.members.sdk.utils.imageloader;

import android.graphics.Bitmap;

public interface OnCompleteListener extends OnFailListener {
    void onImageLoaded(final Bitmap bmp);
}
