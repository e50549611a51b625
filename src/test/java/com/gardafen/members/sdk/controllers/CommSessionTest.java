package com.gardafen.members.sdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import start.Start;

/**
 * The waiting room and the call of the maker's call client. The call client and call UI are stand-ins: the member
 * waits and is in a call, but no doctor ever joins.
 */
@RunWith(RobolectricTestRunner.class)
public class CommSessionTest {
    static final String URLS = "\"live_signaling_url\":\"ws://localhost/signaling\",\"presence_base_url\":\"http://localhost/presence\","
            + "\"home_server_url\":\"http://localhost/chat\",\"conference_id\":\"conf-501\",\"attendee_id\":7,\"attendee_token\":\"attendee-token-7\"";

    @Test
    public void theWaitingRoomRunsItsTimeoutActionWhenNoDoctorJoins() throws Exception {
        MainActivity activity = show(waitingRoom(60, ""),
                "{\"name\":\"NoDoctor\",\"title\":\"No doctor\",\"osController\":{\"iOS\":\"BaseViewController\"},"
                        + "\"fields\":[{\"name\":\"sorry\",\"type\":\"formTextLabel\",\"title\":\"No doctor could join\",\"text\":\"Please try again.\"}]}");
        assertFalse(FreshStart.texts(activity).contains("No doctor could join"));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Start.idle(300);
        assertTrue(FreshStart.texts(activity).contains("No doctor could join"));
    }

    @Test
    public void hangingUpTheCallRunsItsCompletedAction() throws Exception {
        String join = ",\"fields\":[{\"name\":\"join\",\"type\":\"callToActionButton\",\"title\":\"Join the call\",\"color\":\"purple\","
                + "\"action\":{\"type\":\"screen\",\"value\":\"Call\"}}]";
        MainActivity activity = show(waitingRoom(3600, join),
                "{\"name\":\"Call\",\"title\":\"Call\",\"osController\":{\"iOS\":\"CommSessionViewController\"},\"data\":{"
                        + "\"session_payload\":{\"session_id\":\"session-501\"},\"is_chat_enabled\":false,"
                        + "\"session_completed_actions\":[{\"type\":\"url\",\"value\":\"/screens/sdk/consult_details\",\"data\":{\"consult_id\":\"501\"}}]}}");
        int detailsBefore = VideoVisitTest.posts("screens/sdk/consult_details").size();
        VideoVisitTest.tap(activity, "Join the call");
        Start.idle(500);
        VideoVisitTest.tap(activity, "Hang up");
        for (int i = 0; i < 100 && VideoVisitTest.posts("screens/sdk/consult_details").size() == detailsBefore; i++) Start.idle(20);
        assertEquals("501", VideoVisitTest.lastPost("screens/sdk/consult_details").get("consult_id").getAsString());
        assertFalse(FreshStart.texts(activity).contains("Hang up"));
    }

    ////

    static String waitingRoom(int globalTimeoutSeconds, String fields) {
        return "{\"name\":\"Waiting\",\"title\":\"Waiting room\",\"osController\":{\"iOS\":\"WaitingRoomViewController\"},\"data\":{" + URLS
                + ",\"global_timeout\":" + globalTimeoutSeconds + ",\"timeout_actions\":[{\"type\":\"screen\",\"value\":\"NoDoctor\"}]}" + fields + "}";
    }

    /** Grants camera and microphone as the member would, then shows the screens. */
    static MainActivity show(String... screens) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return FreshStart.show(screens);
    }
}
