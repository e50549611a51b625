/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree uses:
 * the base of a publisher's camera source.
 */
package com.opentok.android;

public abstract class BaseVideoCapturer {

    /** Switches to the next camera and returns its id. */
    public abstract int cycleCamera();
}
