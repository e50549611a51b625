/*
 * Checks that MainActivity, started after one parsed screen is placed in the SDK's data, renders
 * that screen's label title visibly.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.utils.ScreenParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity shows the first delivered screen and its fields. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    /**
     * A Home screen with one formTextLabel field whose title is Hello.
     */
    static final String SCREEN = "{\"name\":\"Home\",\"title\":\"Welcome\",\"osController\":{\"iOS\":\"BaseViewController\"},"
            + "\"fields\":[{\"name\":\"intro\",\"type\":\"formTextLabel\",\"title\":\"Hello\",\"text\":\"Fill in and continue\"}]}";

    /**
     * Searches depth-first for a visible text view containing text. An invisible view returns
     * false before its children are checked, so its whole subtree counts as hidden.
     */
    static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void theFirstScreenIsShown() throws Exception {
        // Configures the SDK without logging in; showing the screen doesn't need a member.
        FreshStart.sdk();
        ApiInstance.data.screens.add(ScreenParser.parseScreenJson(new JSONObject(SCREEN), null, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending tasks, so posted layout work finishes before the window
        // is searched.
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(activity.getWindow().getDecorView(), "Hello"));
    }
}
