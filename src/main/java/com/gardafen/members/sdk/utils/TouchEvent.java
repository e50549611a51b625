/*
 * Tracks recent horizontal touch positions in a LinkedList owned by the caller and turns them into
 * a velocity-like value. calculateGestureVelocity appends one TouchEvent for each down or move
 * action, and each TouchEvent constructor calls the delegate's removeEventsOverLimit, which can
 * prune the list with the static helper so that only samples from the last 100 ms remain. Any
 * other action, a change of direction, or fewer than two samples gives null.
 */
package com.gardafen.members.sdk.utils;

import android.view.MotionEvent;

import java.util.LinkedList;

public final class TouchEvent {
    private static final long GESTURE_TRACK_TIME_LIMIT = 100;
    public float posX;
    public float posY;
    public long time;

    public interface TouchEventHandler {
        void removeEventsOverLimit();
    }

    public TouchEvent(float x, float y, TouchEventHandler delegate) {
        this.posX = x;
        this.posY = y;
        this.time = System.currentTimeMillis();
        // The delegate runs before the caller adds this event, so pruning only ever drops older
        // samples; a null delegate throws NullPointerException.
        delegate.removeEventsOverLimit();
    }

    // Method to remove track records over 100 ms age
    public static void removeEventsOverLimit(LinkedList<TouchEvent> gestureTrack) {
        long timeLimit = System.currentTimeMillis() - TouchEvent.GESTURE_TRACK_TIME_LIMIT;
        // Removes from the head while the head is older than the limit; this relies on the list
        // being in time order, which append-only use keeps.
        while (gestureTrack.peekFirst() != null && gestureTrack.peekFirst().time < timeLimit) {
            gestureTrack.poll();
        }
    }

    // Method to calculate the gesture velocity after every touch
    // Tracking the gesture as long as the horizontal track stays incremental,
    // but if the gesture changed direction it resets tracking
    public static Float calculateGestureVelocity(MotionEvent event, LinkedList<TouchEvent> gestureTrack, TouchEventHandler delegate, float velocityDivisor) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                gestureTrack.add(new TouchEvent(event.getRawX(), event.getY(), delegate));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                gestureTrack.add(new TouchEvent(event.getRawX(), event.getY(), delegate));
                break;
            }
            default: {
                gestureTrack.clear();
            }
        }

        if (gestureTrack.size() < 2)
            return null;
        else {
            float firstValue = gestureTrack.peekFirst().posX;
            float lastValue = gestureTrack.peekLast().posX;
            boolean increasing = lastValue > firstValue;
            // If the newest step goes the other way from the overall first-to-last direction,
            // tracking starts over from an empty list.
            if ((lastValue > gestureTrack.get(gestureTrack.size() - 2).posX) != increasing) {
                gestureTrack.clear();
                return null;
            }
            // Example: first x 100, last x 160 and divisor 12 give 60 / 12 * 5 = 25; the result is
            // negative for leftward motion.
            return (lastValue - firstValue) / velocityDivisor * 5.0F;
        }
    }
}
