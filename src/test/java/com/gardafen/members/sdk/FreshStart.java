package com.gardafen.members.sdk;

import android.content.Intent;
import android.view.View;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.utils.ScreenParser;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import start.Start;

/**
 * Test helper: Robolectric gives each test a new Application but keeps static fields, so each test clears the
 * SDK's process-wide singletons and starts it as a new host process would, through the start.
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static Gardafen sdk() throws Exception {
        clear(Gardafen.class, "instance");
        clear(GardafenAPI.class, "instance");
        DataManager.instance = null;
        ApiInstance.gardafenAPI = null;
        ApiInstance.currentUser = null;
        ApiInstance.data = null;
        ApiInstance.activityHelper = null;
        ApiInstance.prefs = null;
        ApiInstance.prefsEditor = null;
        ApiInstance.videoConsultRunning = false;
        ApiInstance.userInteractionEnabled = true;
        MainActivity.mainActivity = null;
        return Start.configure("stubs/server/data");
    }

    /** Configures the SDK and logs the registered sample member in. */
    public static Gardafen loggedIn() throws Exception {
        Gardafen gardafen = sdk();
        String failure = Start.await(l -> gardafen.loginWithToken("member-token-1", l));
        if (failure != null) throw new IllegalStateException("login failed: " + failure);
        return gardafen;
    }

    /**
     * Logs the sample member in, puts the given screens where a screens call leaves them (the first is shown)
     * and starts MainActivity as the SDK does.
     */
    public static MainActivity show(String... screens) throws Exception {
        loggedIn();
        ApiInstance.data.screens.clear();
        for (String screen : screens) {
            ApiInstance.data.screens.add(ScreenParser.parseScreenJson(new JSONObject(screen), null, 0));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Start.idle(300);
        return activity;
    }

    /** The texts of the visible text views in the activity's window. */
    public static List<String> texts(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        return Start.visibleTexts(window, new ArrayList<>());
    }

    /** The params of the last form posted to the stand-in at the path, or null when none was. */
    public static JsonObject lastForm(String path) {
        synchronized (Start.server().forms) {
            for (int i = Start.server().forms.size() - 1; i >= 0; i--) {
                JsonObject form = Start.server().forms.get(i);
                if (form.get("path").getAsString().equals(path)) return form.getAsJsonObject("params");
            }
        }
        return null;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
