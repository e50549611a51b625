package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.hardware.Camera;

import com.opentok.android.BaseVideoCapturer;

/**
 * The publisher's camera source. It starts on the front camera when the device has one, and
 * cycleCamera steps through the device's cameras; ids are android.hardware.Camera ids, so the
 * front camera is usually 1.
 */
public class VideoCapturer extends BaseVideoCapturer {

    private int cameraId;

    public VideoCapturer(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
    }

    @Override
    public int cycleCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 0) {
            cameraId = (cameraId + 1) % count;
        }
        return cameraId;
    }
}
