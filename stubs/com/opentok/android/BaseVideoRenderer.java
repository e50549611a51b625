/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree uses:
 * the base of a renderer that shows a publisher's video in its view. No media flows through the
 * stand-in, so a renderer is only told once that its first frame arrived.
 */
package com.opentok.android;

import android.view.View;

public abstract class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    public abstract View getView();

    /** Called when the first frame is there to draw. */
    public abstract void onFrame();
}
