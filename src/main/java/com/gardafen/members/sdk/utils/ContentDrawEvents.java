/*
 * Defines how a layout talks to an off-screen renderer: the renderer hands out a Canvas, receives
 * the drawn size, reports when it is finished, and requests redraws.
 */
package com.gardafen.members.sdk.utils;

import android.graphics.Canvas;

public interface ContentDrawEvents {
    public static interface OnTextureViewReadyListener {
        public void reDraw();
    }

    void setOnTextureViewReadyListener(OnTextureViewReadyListener onTextureViewReadyListener);

    Canvas onDrawViewBegin();

    void onDrawViewEnd(int minWidth, int minHeight);

    boolean isFinished();

    float getScaleDown();
}
