package com.gardafen.members.sdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.internal.ShadowedCircleButton;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import start.Start;

/**
 * The video visit from Gardafen.startVideo to the video room, its waiting room, the status polling and the end
 * of the call. The video service is a stand-in: the session connects and publishes, but no doctor ever joins.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    @Test
    public void startVideoOpensTheVideoRoomOfTheConsult() throws Exception {
        MainActivity activity = startVisit();
        assertEquals("501", lastPost("screens/video_room").get("consult_id").getAsString());
        assertTrue(activity.getIntent().getBooleanExtra("sdk_intent_standalone_activity", false));
        assertTrue(FreshStart.texts(activity).contains("Your doctor will join shortly."));
        assertTrue(ApiInstance.videoConsultRunning);
        // The session connected and the member's camera is published, each logged to the backend.
        assertTrue(loggedStatuses().containsAll(List.of("SESSION_SESSION_CONNECTED", "PUBLISHER_STREAM_CREATED")));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WaitingRoomPollingService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void eachStartVideoFormSendsItsConsult() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        assertNull(Start.await(l -> gardafen.startVideo("one-click-7", l)));
        JsonObject byToken = lastPost("screens/video_room");
        assertEquals("one-click-7", byToken.get("one_click_token").getAsString());
        assertFalse(byToken.has("consult_id"));

        assertNull(Start.await(gardafen::startVideo));
        assertFalse(lastPost("screens/video_room").has("consult_id"));

        gardafen.setVideoDemoMode(true);
        try {
            assertNull(Start.await(l -> gardafen.startVideo(501, "one-click-8", l)));
        } finally {
            gardafen.setVideoDemoMode(false);
        }
        JsonObject demo = lastPost("screens/video_room");
        assertEquals("-2", demo.get("consult_id").getAsString());
        assertEquals("alex.sample", demo.get("user_nm").getAsString());
        assertEquals("one-click-8", demo.get("one_click_token").getAsString());
    }

    @Test
    public void leavingTheVisitRunsItsExitActionsAndEndsTheCall() throws Exception {
        MainActivity activity = startVisit();
        int detailsBefore = posts("screens/sdk/consult_details").size();
        hangUpButton(activity).performClick();
        Start.idle(500);
        assertTrue(FreshStart.texts(activity).contains("Are you sure you want to leave this Video visit?"));

        tap(activity, activity.getString(android.R.string.yes));
        for (int i = 0; i < 100 && posts("screens/sdk/consult_details").size() == detailsBefore; i++) Start.idle(20);
        assertEquals("501", lastPost("screens/sdk/consult_details").get("consult_id").getAsString());
        assertTrue(activity.isFinishing());

        // The SDK's next screens take the member's input again: back on the home screen closes it.
        Gardafen gardafen = Gardafen.getInstance(activity);
        assertNull(Start.await(gardafen::dashboard));
        Start.idle(300);
        MainActivity home = Start.launchStartedActivity();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aCancelledConsultEndsTheWaitingRoom() throws Exception {
        MainActivity activity = startVisit();
        Gardafen gardafen = Gardafen.getInstance(activity);
        assertNull(Start.await(l -> gardafen.cancelConsult("501", l)));

        // Android runs the polling service that the video room started; its first poll reads the consult's status.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<WaitingRoomPollingService> service =
                Robolectric.buildService(WaitingRoomPollingService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) Start.idle(20);

        // The video room hears the status, ends the session and closes the SDK's activity.
        assertTrue(activity.isFinishing());
        assertTrue(loggedStatuses().contains("SESSION_SESSION_DISCONNECTED"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aConsultUpdateOffersToJoinTheVideoVisit() throws Exception {
        MainActivity activity = FreshStart.show(visits("Started", false));
        VideoVisitTest.tap(activity, "Update");
        assertTrue(FreshStart.texts(activity).contains("Your video visit is ready!"));
        assertTrue(FreshStart.texts(activity).contains("Dr. Robin Field is ready for you."));
        int before = posts("screens/video_room").size();
        tap(activity, "Start");
        for (int i = 0; i < 100 && posts("screens/video_room").size() == before; i++) Start.idle(20);
        assertEquals("501", lastPost("screens/video_room").get("consultation_id").getAsString());
    }

    @Test
    public void aCancelledOrNotifiedConsultUpdateNeedsNoJoinPrompt() throws Exception {
        MainActivity activity = FreshStart.show(visits("Cancelled", false));
        tap(activity, "Update");
        assertTrue(FreshStart.texts(activity).contains("The doctor cancelled your visit."));
        assertFalse(FreshStart.texts(activity).contains("Your video visit is ready!"));

        // Opened from a notification, the visit is loaded at once.
        activity = FreshStart.show(visits("Started", true));
        int before = posts("screens/video_room").size();
        tap(activity, "Update");
        for (int i = 0; i < 100 && posts("screens/video_room").size() == before; i++) Start.idle(20);
        assertFalse(FreshStart.texts(activity).contains("Your video visit is ready!"));
        assertEquals(before + 1, posts("screens/video_room").size());
    }

    ////

    /**
     * A screen whose button delivers a status update of consult 501, as a push message would (the video room's
     * address as the action's value and in its data); an update of a cancelled consult comes without it.
     */
    static String visits(String status, boolean fromNotification) {
        String room = status.equals("Cancelled") ? "" : "\"value\":\"/screens/video_room\",";
        return "{\"name\":\"Visits\",\"title\":\"Your visits\",\"osController\":{\"iOS\":\"BaseViewController\"},\"fields\":["
                + "{\"name\":\"update\",\"type\":\"callToActionButton\",\"title\":\"Update\",\"color\":\"purple\",\"action\":"
                + "{\"type\":\"update_consult\"," + room + "\"data\":{\"consultation_id\":\"501\",\"consult_status\":\"" + status + "\","
                + "\"status_text\":\"The doctor cancelled your visit.\",\"message_text\":\"Dr. Robin Field is ready for you.\","
                + room + "\"push_from_notification\":" + fromNotification + "}}}]}";
    }

    /** Logs in, grants camera and microphone as the member would, starts the video visit of consult 501. */
    static MainActivity startVisit() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String failure = Start.await(l -> gardafen.startVideo(501, l));
        if (failure != null) throw new IllegalStateException("startVideo failed: " + failure);
        // The listener hears of success before the SDK starts its activity.
        Start.idle(300);
        MainActivity activity = Start.launchStartedActivity();
        Start.idle(1000);
        return activity;
    }

    static List<JsonObject> posts(String path) {
        List<JsonObject> posts = new ArrayList<>();
        synchronized (Start.server().forms) {
            for (JsonObject form : Start.server().forms) {
                if (form.get("path").getAsString().equals(path)) posts.add(form.getAsJsonObject("params"));
            }
        }
        return posts;
    }

    /** The statuses of the video logs the backend received. */
    static List<String> loggedStatuses() throws InterruptedException {
        Start.idle(300);
        List<String> statuses = new ArrayList<>();
        for (JsonObject log : posts("video/log")) statuses.add(log.get("log_status_cd").getAsString());
        return statuses;
    }

    static JsonObject lastPost(String path) {
        List<JsonObject> posts = posts(path);
        assertFalse("no post to " + path, posts.isEmpty());
        return posts.get(posts.size() - 1);
    }

    /** Clicks the clickable view around the visible text. */
    static void tap(MainActivity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Start.idle(500);
    }

    /** The video room's hang-up button, found by its icon. */
    static View hangUpButton(MainActivity activity) {
        List<View> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ShadowedCircleButton.class, buttons);
        for (View button : buttons) {
            if (shadowOf(((ShadowedCircleButton) button).icon.getDrawable()).getCreatedFromResId() == R.drawable.icn_midconsult_hangup) {
                return button;
            }
        }
        throw new AssertionError("no hang-up button");
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
