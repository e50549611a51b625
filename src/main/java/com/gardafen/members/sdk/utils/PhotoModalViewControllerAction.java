/*
 * Single-method callback that receives the resulting Photo and the dontUpload flag.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Photo;

public interface PhotoModalViewControllerAction {
    public void photoModalDidFinishWithImage(Photo photo, boolean dontUpload);
}
