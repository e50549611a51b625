/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls:
 * a camera publisher. cycleCamera asks the capturer for the next camera and tells the camera
 * listener its id.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int cameraId);

        void onCameraError(Publisher publisher, OpentokError error);
    }

    public static class Builder {
        private final Context context;
        private BaseVideoRenderer renderer;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, renderer, capturer);
        }
    }

    private CameraListener cameraListener;

    private Publisher(Context context, BaseVideoRenderer renderer, BaseVideoCapturer capturer) {
        super(context, renderer, capturer);
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    public void cycleCamera() {
        if (capturer == null) {
            return;
        }
        int cameraId = capturer.cycleCamera();
        handler.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChanged(this, cameraId);
            }
        });
    }
}
