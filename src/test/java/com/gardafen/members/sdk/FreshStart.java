package com.gardafen.members.sdk;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.DataManager;

import java.lang.reflect.Field;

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

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
