/*
 * Checks under Robolectric that a drawable given a colour for ERROR reports exactly one animation
 * update, for ERROR, when its state set holds enabled plus the pulse error attribute.
 */
package com.gardafen.members.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.gardafen.members.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A field flagged with the pulse error state draws its error colours. */
@RunWith(RobolectricTestRunner.class)
public class AnimationViewStateListDrawableTest {
    @Test
    public void pulseErrorStateShowsTheErrorState() {
        AnimationViewStateListDrawable drawable = new AnimationViewStateListDrawable();
        drawable.addColorState(AnimationViewStateListDrawable.State.ERROR, new AnimationViewStateListDrawable.ViewState(Color.RED));
        List<AnimationViewStateListDrawable.State> shown = new ArrayList<>();
        // The listener records every state it is told of, so the assertion also fails on extra or
        // missing updates, not only on a wrong state.
        drawable.setOnAnimationUpdateListener((state, fraction) -> shown.add(state));

        drawable.setState(new int[] { android.R.attr.state_enabled, R.attr.pulse_state_error });

        assertEquals(Collections.singletonList(AnimationViewStateListDrawable.State.ERROR), shown);
    }
}
