/*
 * Groups separate checks on JSON parsing, view lookup, label layout and the operation queue, each
 * run under Robolectric. The view tests build small view trees by hand. The queue test adds work
 * from two threads in turn and expects the second add to run its work before returning.
 */
package com.gardafen.members.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.stackedbargraph.StackedBarGraphLabel;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.operations.Operation;
import com.gardafen.members.sdk.utils.operations.OperationQueue;
import com.gardafen.members.sdk.utils.operations.OperationStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** Rules of the data and helper parts that screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {
    @Test
    public void parsedDataKeepsItsParts() throws Exception {
        // A graph label without a step has no steps, not a division by zero.
        assertEquals(0, StackedBarGraphLabel.Factory.fromJson(new JSONObject("{\"label_min\":0,\"label_max\":10}")).getSteps());
        // The header details' links belong to the field the data came with.
        Field field = new Field();
        // The links sit inside the first header detail, so the assertion walks details[0].links[0]
        // back to the Field passed in here.
        FieldData data = new FieldData(new JSONObject("{\"header_details\":[{\"title\":\"Visit\",\"value\":\"Today\","
                + "\"links\":[{\"string\":\"Today\",\"url\":\"https://example.org\"}]}]}"), field);
        assertSame(field, data.details.get(0).links.get(0).field);
    }

    @Test
    public void accessibilityFocusIsFoundInADescendant() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        // Overriding isAccessibilityFocused gives this view focus without an accessibility
        // service; it is the second child of a nested row, so the lookup must go past a sibling
        // and down a level.
        View focused = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isAccessibilityFocused() {
                return true;
            }
        };
        row.addView(new View(RuntimeEnvironment.getApplication()));
        row.addView(focused);
        root.addView(row);
        assertSame(focused, AccessibilityUtils.findAccessibilityFocus(root));
    }

    @Test
    public void aTagLabelTakesTheWidthOfItsNewText() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        com.gardafen.members.sdk.views.TagLabel tag = new com.gardafen.members.sdk.views.TagLabel(activity);
        // With WRAP_CONTENT the width follows the text; the last assertion then needs the params
        // width to hold a pixel value equal to the measured width, since getWidth is never
        // negative.
        root.addView(tag, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        tag.setText("24 hr");
        // Idling the main looper runs the pending layout pass, so getWidth reflects the new text.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        int shortWidth = tag.getWidth();
        tag.setText("Twenty four hours");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(tag.getWidth() > shortWidth);
        assertEquals(tag.getLayoutParams().width, tag.getWidth());
    }

    @Test
    public void aFailedOperationLeavesTheQueueToTheNextDrain() throws Exception {
        OperationQueue queue = new OperationQueue(true, null, kotlinx.coroutines.Dispatchers.getDefault());
        // The failure may escape add; catching it keeps this thread from ending with an uncaught
        // exception while the test waits in join.
        Thread other = new Thread(() -> {
            try {
                queue.add(new Operation() {
                    @Override
                    protected OperationStatus work() {
                        throw new IllegalStateException("no network");
                    }
                });
            } catch (IllegalStateException expected) {
            }
        });
        other.start();
        other.join();
        AtomicBoolean ran = new AtomicBoolean();
        queue.add(new Operation() {
            @Override
            protected OperationStatus work() {
                ran.set(true);
                return OperationStatus.SUCCESS;
            }
        });
        // ran is read right after add, so this passes only if add runs the work before returning,
        // despite the earlier failure.
        assertTrue(ran.get());
    }
}
