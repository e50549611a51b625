/*
 * Runs Kotlin clipboard code under Robolectric: copyToClipboard must put the given text first in
 * the system clipboard's primary clip.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.gardafen.ui.ClipboardUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build under Robolectric: first-commit code that is in the build runs against Android. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the text is read back; the label argument is passed but never checked.
        ClipboardUtilsKt.copyToClipboard(context, "hello", "label");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads item 0 of the primary clip, where the copied text must be.
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
