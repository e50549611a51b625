/*
 * Runs the SDK's background and system-triggered paths under Robolectric: timed token refresh,
 * message decryption, a chat polling service, the start-up download, geofence transitions,
 * tracking, and intents that reach a running MainActivity. Each test first resets the SDK's static
 * singletons through FreshStart, usually logging the sample member in. It then drives the code
 * through shadowed system services, hand-built services, new intents or parsed actions. It checks
 * what was recorded by the test server, what text shows in the window, or what the host listeners
 * received. Results arrive asynchronously, so tests poll in bounded loops of Start.idle rounds
 * instead of waiting once.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.geofence.GeofenceHandler;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptListener;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import start.Start;

/** The SDK's background parts and the other things a user or the system triggers, through the start. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    /**
     * Static state survives from one test to the next, so this removes the canned server answers,
     * both host listeners and the chat controller held statically by ChatPollingService, any of
     * which a test may have set.
     */
    @After
    public void restore() {
        // The null check covers a test that ended before any server was started.
        if (Start.server() != null) Start.server().answers.clear();
        Gardafen gardafen = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        gardafen.setOnGeofenceEventListener(null);
        gardafen.setOnTrackingEventListener(null);
        ChatPollingService.chatViewController = null;
    }

    /**
     * Login must arm an ELAPSED_REALTIME_WAKEUP alarm. Firing it must issue a new token for the
     * same member and arm the next alarm. Firing it after seven idle hours must leave the token as
     * it was.
     */
    @Test
    public void theJwtAlarmRefreshesTheToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's merged manifest starts WorkManager (its startup initializer); Robolectric reads only the SDK's,
        // and names no process, where Android runs the app in the process named after its package.
        ShadowApplication.setProcessName(app.getPackageName());
        // WorkManager is process-wide, so an earlier test may already have initialized it;
        // initialize then throws IllegalStateException, and the empty catch keeps the existing
        // instance.
        try {
            WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        } catch (IllegalStateException alreadyStarted) {
        }
        FreshStart.loggedIn();
        // The token issued at login, kept to compare against after the alarm fires.
        String first = ApiInstance.gardafenAPI.jwt.token;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm must lie more than 19 minutes ahead: 19 * 60,000 ms = 1,140,000 ms past the
        // current elapsed time.
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime() + 19 * 60_000L);

        alarms.fireAlarm(alarm);
        // The refresh is a network round trip, so this polls up to 500 rounds of Start.idle(20)
        // and stops as soon as the token differs.
        for (int i = 0; i < 500 && first.equals(ApiInstance.gardafenAPI.jwt.token); i++) Start.idle(20);
        assertNotEquals(first, ApiInstance.gardafenAPI.jwt.token);
        assertEquals("123", ApiInstance.currentUser.getMemberID());
        // The next alarm is armed only after the refresh answer is handled, so it gets a separate
        // bounded wait.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Start.idle(20);
        assertNotNull("the next refresh is armed", alarms.peekNextScheduledAlarm());

        // A session with no request for more than six hours is not refreshed any more.
        String second = ApiInstance.gardafenAPI.jwt.token;
        // Backdates the last request by 7 * 3,600,000 ms = 25,200,000 ms, past the six-hour limit.
        ApiInstance.lastRequestTime = System.currentTimeMillis() - 7 * 3600_000L;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // When the SDK declines, this loop runs all 100 rounds; that gives an unwanted refresh
        // time to change the token before the equality check.
        for (int i = 0; i < 100 && second.equals(ApiInstance.gardafenAPI.jwt.token); i++) Start.idle(20);
        assertEquals(second, ApiInstance.gardafenAPI.jwt.token);
    }

    /**
     * Two decrypt calls on one manager must post exactly two forms, one carrying each message,
     * whatever order they finish in.
     */
    @Test
    public void eachLiveMessageIsSentForDecryptionOnce() throws Exception {
        MainActivity activity = launch(MoreSdkCallsTest.SCREEN);
        com.gardafen.members.sdk.data.Action refresh = new com.gardafen.members.sdk.data.Action();
        refresh.value = "screens/message_center/refresh";
        // The constructor's listener does nothing; the test judges only by the forms the server
        // records.
        MessageDecryptManager manager = new MessageDecryptManager(activity, refresh, new URLRequest(), new MessageDecryptListener() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onError(com.gardafen.members.sdk.api.Error error) {
            }
        });
        // Forms recorded so far, so that only the posts made by the two decrypt calls are read
        // below.
        int before = Start.server().forms.size();
        // The callbacks are Kotlin function types returning Unit, so each Java lambda returns
        // Unit.INSTANCE.
        manager.decrypt("first", response -> kotlin.Unit.INSTANCE, error -> kotlin.Unit.INSTANCE);
        manager.decrypt("second", response -> kotlin.Unit.INSTANCE, error -> kotlin.Unit.INSTANCE);
        // Waits until at least two forms have arrived after the recorded count.
        for (int i = 0; i < 200 && Start.server().forms.size() < before + 2; i++) Start.idle(20);
        List<String> sent = new ArrayList<>();
        // Collects the encrypt_message param of every form recorded after the count. A third post
        // would make the list longer than two and fail the equality check.
        for (JsonObject form : new ArrayList<>(Start.server().forms).subList(before, Start.server().forms.size())) {
            sent.add(form.getAsJsonObject("params").get("encrypt_message").getAsString());
        }
        // Sorted because the two requests may complete in either order.
        java.util.Collections.sort(sent);
        assertEquals(List.of("first", "second"), sent);
    }

    /**
     * Opening the Chat screen and handing it chatPollingStart must start ChatPollingService in the
     * foreground. The service must poll with the action's chat_id and stop itself when the server
     * answers. A chatPollingStop action from the screen must also stop it.
     */
    @Test
    public void chatPollingPostsUntilTheServerStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch(MoreSdkCallsTest.SCREEN, json("{'name':'Chat','title':'Chat with us',"
                + "'params':'TDScreenOptionStickyFooter','osController':{'iOS':'ChatViewController'},'fields':[]}"));
        // A screen action handed to the top controller pushes the Chat screen, which the
        // osController maps to ChatViewController.
        activity.navigationController.getTopController().handleAction(
                ScreenParser.parseAction(new JSONObject(json("{'type':'screen','value':'Chat'}"))), null);
        Start.idle(300);
        assertTrue(activity.navigationController.getTopController() instanceof com.gardafen.members.sdk.controllers.ChatViewController);
        // The nested url action is what the service posts on each round, carrying chat_id 7 in its
        // data.
        JSONObject start = new JSONObject(json("{'type':'chatPollingStart','data':{'interval_no_connection_wait':1,"
                + "'action':{'type':'url','value':'screens/chat/poll','data':{'chat_id':'7'}}}}"));
        activity.navigationController.getTopController().handleAction(ScreenParser.parseAction(start), null);
        // Robolectric records startService calls without running them, so the recorded intent is
        // taken and the service is built by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatPollingService.class.getName(), started.getComponent().getClassName());

        // create then startCommand(flags 0, startId 1) runs the service's start path as the system
        // would.
        ServiceController<ChatPollingService> service = Robolectric.buildService(ChatPollingService.class, started).create().startCommand(0, 1);
        // The foreground notification id the service uses is 3.
        assertEquals(3, shadowOf(service.get()).getLastForegroundNotificationId());
        // Waits up to 200 rounds for the service to call stopSelf.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Start.idle(20);
        assertTrue("a chatPollingStop answer ends polling", shadowOf(service.get()).isStoppedBySelf());
        // lastForm returns the params of the most recent post to the poll path, showing that the
        // chat_id from the start action reached the request.
        assertEquals("7", FreshStart.lastForm("screens/chat/poll").get("chat_id").getAsString());

        // Stopping is requested from the screen side, and the shadow records it as a stopped
        // service.
        activity.navigationController.getTopController().handleAction(ScreenParser.parseAction(new JSONObject("{\"type\":\"chatPollingStop\"}")), null);
        assertEquals(ChatPollingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Colours set by the host before start must give way to the server's settings. A start-up
     * download whose answer has show_screens true must show the Maintenance screen it carries.
     */
    @Test
    public void settingsAndTheStartUpDownloadComeWithEveryStart() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        // Host colours set before launch, so the last assertion shows that the server's settings
        // replaced them.
        gardafen.setColors(0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFF000000, 0xFFFFFFFF);
        // Canned answer for the start-up download path. Its one screen has a label whose title the
        // test then looks for.
        Start.server().answers.put("screens/background_download", json("{'show_screens':true,'screens':[{'name':'Maintenance',"
                + "'title':'Back soon','osController':{'iOS':'BlockingViewController'},"
                + "'fields':[{'name':'why','type':'formTextLabel','title':'We are updating the service'}]}]}"));
        MainActivity activity = launch(MoreSdkCallsTest.SCREEN);
        // The download runs after launch, so the label's text is polled for rather than expected
        // at once.
        for (int i = 0; i < 100 && !FreshStart.texts(activity).contains("We are updating the service"); i++) Start.idle(20);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("We are updating the service"));
        // the server's settings take the place of the host's colours
        assertEquals(0xFF5B2C83, com.gardafen.members.sdk.utils.ColorUtils.brandPrimaryColor(activity));
    }

    /**
     * With fine location granted, login loads the geo campaigns, and a last-location reply lets
     * the SDK store its geofence notifications. A hand-built enter event must then reach the host
     * twice with the same payload: once through the listener and once as a broadcast.
     */
    @Test
    public void aGeofenceTransitionReachesTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted before login, because campaigns and their geofences are fetched
        // only when location is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Gardafen gardafen = FreshStart.sdk();
        List<Map<?, ?>> heard = new ArrayList<>();
        gardafen.setOnGeofenceEventListener(heard::add);
        // Captures the SDK's geofence broadcast, so the test can compare its payload with the
        // listener's.
        List<Intent> broadcasts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("gardafen.intent.action.GEOFENCE_EVENT"));

        // login fetches the campaigns and their geofences when location is allowed
        assertNull(Start.await(l -> gardafen.loginWithToken("member-token-1", l)));
        // Waits for the campaigns fetched after login to land in the data manager.
        for (int i = 0; i < 200 && ApiInstance.data.getGeoCampaigns().isEmpty(); i++) Start.idle(20);
        assertEquals(2, ApiInstance.data.getGeoCampaigns().get(0).geofences.size());

        // Location Services' answer to the last-location request
        Location here = new Location("fused");
        here.setLatitude(40.7130);
        here.setLongitude(-74.0058);
        // Hands the location straight to the helper's callback, as the last-location request's
        // answer would.
        ApiInstance.activityHelper.onLastLocationReceived(here);
        // A non-null geofence-notifications preference marks that the SDK has handled the
        // location.
        for (int i = 0; i < 200 && Misc.getSDKPref(app).getString(GeofenceHandler.GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS, null) == null; i++) {
            Start.idle(20);
        }

        // Location Services reports entering the nearest store's geofence
        TDGeofence store = ApiInstance.data.getGeoCampaigns().get(0).geofences.get(0);
        // The request id joins the notification name, the store id and the store name prefixed
        // with __ using colons. The region has a 150 m radius, and -1 means no expiry.
        Geofence entered = new Geofence.Builder().setRequestId("pickup_reminder:" + store.id + ":__" + store.name)
                .setCircularRegion(store.latitude, store.longitude, 150).setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // Geofences travel in the intent as marshalled Parcel bytes in a list, which is how
        // GeofencingEvent.fromIntent reads them. The parcel is recycled once its bytes are copied
        // out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) entered).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        // The extras use the keys GeofencingEvent reads for the transition, the triggering
        // geofences and the location.
        Intent event = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", here);
        // The service is only created; onHandleIntent is not public, so it is called through
        // reflection on the test thread.
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().get();
        Method handle = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, event);
        // Lets main-thread work posted by the handler, such as the listener call and the
        // broadcast, run before the checks.
        Start.idle(50);

        assertEquals(1, heard.size());
        Map<?, ?> payload = heard.get(0);
        assertEquals("store-1", payload.get("name"));
        assertEquals("Pharmacy nearby", ((Map<?, ?>) payload.get("notification")).get("title"));
        assertEquals("pharmacy_pickup", ((Map<?, ?>) payload.get("campaign")).get("name"));
        assertEquals(1, broadcasts.size());
        // The broadcast carries the same map as a serializable extra under
        // GARDAFEN_INTENT_GEOFENCE_PAYLOAD.
        assertEquals(payload, broadcasts.get(0).getSerializableExtra(Gardafen.GARDAFEN_INTENT_GEOFENCE_PAYLOAD));
    }

    /**
     * Showing a screen must queue a screen view in the tracker. A trackEvent action must reach
     * both the host listener and the tracker.
     */
    @Test
    public void screenViewsAndEventsAreTracked() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        List<Map<String, String>> hostEvents = new ArrayList<>();
        gardafen.setOnTrackingEventListener(hostEvents::add);
        MainActivity activity = launch(MoreSdkCallsTest.SCREEN);
        // The tracker's queue must hold a view of the Home screen tagged with dimension2 android.
        assertTrue(tracked().stream().anyMatch(e -> "Home".equals(e.get("screen")) && "android".equals(e.get("dimension2"))));

        // No idle follows this call, so the host listener must be called synchronously while the
        // action is handled.
        activity.navigationController.getTopController().handleAction(
                ScreenParser.parseAction(new JSONObject(json("{'type':'trackEvent','value':'Opened help'}"))), null);
        assertEquals(1, hostEvents.size());
        assertEquals("event", hostEvents.get(0).get("type"));
        assertEquals("Opened help", hostEvents.get(0).get("name"));
        assertTrue(tracked().stream().anyMatch(e -> "Opened help".equals(e.get("action"))));
    }

    /**
     * A VIEW link to the forgot-password-token path, delivered to a running activity, must open
     * the screen the server answers with.
     */
    @Test
    public void aPasswordResetLinkOpensTheResetScreen() throws Exception {
        FreshStart.loggedIn();
        // Canned answer for the path in the link. Its screen has a field titled New password,
        // which the test waits for.
        Start.server().answers.put("screens/authentication/forgot_password_token", json("{'show_screens':true,'screens':[{"
                + "'name':'ResetPassword','title':'Choose a new password','osController':{'iOS':'BaseViewController'},"
                + "'fields':[{'name':'password','type':'formTextField','title':'New password'}]}]}"));
        ActivityController<MainActivity> controller = start(MoreSdkCallsTest.SCREEN);
        // newIntent delivers the link to the running activity's onNewIntent, as a link opened
        // while the app is already up would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://members.example/screens/authentication/forgot_password_token?token=reset-1&message=Opening")));
        for (int i = 0; i < 200 && !FreshStart.texts(controller.get()).contains("New password"); i++) Start.idle(20);
        assertTrue(FreshStart.texts(controller.get()).toString(), FreshStart.texts(controller.get()).contains("New password"));
    }

    /**
     * A geofence notification saved in a campaign carries a url action to screens/medical_info. A
     * new intent naming that notification must run the action and show Medical information.
     */
    @Test
    public void aGeofenceNotificationRunsItsAction() throws Exception {
        FreshStart.loggedIn();
        JSONObject action = new JSONObject(json("{'type':'url','value':'screens/medical_info'}"));
        com.gardafen.members.sdk.data.geofencing.GeoCampaign campaign = new com.gardafen.members.sdk.data.geofencing.GeoCampaign();
        campaign.name = "pharmacy_pickup";
        com.gardafen.members.sdk.data.geofencing.Notification notification = new com.gardafen.members.sdk.data.geofencing.Notification(
                campaign, "pickup_reminder", "Pharmacy nearby", "Ready", "enter", 0, 1, 0, "", "");
        // The action is set after construction, and the intent later finds the notification by its
        // name, pickup_reminder.
        notification.action = ScreenParser.parseAction(action);
        campaign.notifications.add(notification);
        // Saved into the shared data manager, where the activity looks notifications up.
        ApiInstance.data.saveGeoCampaign(campaign);
        ActivityController<MainActivity> controller = start(MoreSdkCallsTest.SCREEN);
        // Extras as a tapped geofence notification would deliver them: the notification name and a
        // label.
        controller.newIntent(new Intent().putExtra("intent_geofence_notification_name", "pickup_reminder")
                .putExtra("intent_geofence_label", "<40.7128,-74.006>"));
        for (int i = 0; i < 200 && !FreshStart.texts(controller.get()).contains("Medical information"); i++) Start.idle(20);
        assertTrue(FreshStart.texts(controller.get()).toString(), FreshStart.texts(controller.get()).contains("Medical information"));
    }

    /**
     * A temps.list extra must be kept in KinsaViewController.kinsaData while a member is logged in
     * and cleared after logout.
     */
    @Test
    public void thermometerReadingsAreKeptForTheMember() throws Exception {
        FreshStart.loggedIn();
        ActivityController<MainActivity> controller = start(MoreSdkCallsTest.SCREEN);
        // The JSON string is kept as it arrives, unparsed, as the next assertion shows.
        Intent readings = new Intent().putExtra("temps.list", "[{\"temp\":37.9}]");
        controller.newIntent(readings);
        assertEquals("[{\"temp\":37.9}]", KinsaViewController.kinsaData);

        Gardafen.getInstance(RuntimeEnvironment.getApplication()).logout();
        controller.newIntent(new Intent().putExtra("temps.list", "[{\"temp\":36.6}]"));
        assertNull("no readings without a member", KinsaViewController.kinsaData);
    }

    /**
     * A push whose action is url with a mobile_url must open the screen at that path.
     */
    @Test
    public void aPushMessageRunsItsAction() throws Exception {
        MainActivity activity = FreshStart.show(MoreSdkCallsTest.SCREEN);
        activity.processPushMessage("Your results are ready", new JSONObject(json(
                "{'push_notification_id':'9','action':'url','mobile_url':'screens/medical_info'}")));
        for (int i = 0; i < 200 && !FreshStart.texts(activity).contains("Medical information"); i++) Start.idle(20);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Medical information"));
    }

    /**
     * A screen with TDScreenOptionAutoRefresh must post its refresh_action repeatedly while shown
     * and must stop once the member goes back.
     */
    @Test
    public void anAutoRefreshingScreenAsksAgainUntilItIsClosed() throws Exception {
        FreshStart.loggedIn();
        // Forms already recorded, so posted checks only what comes after opening the screen.
        int before = Start.server().forms.size();
        // Two screens: Home, whose button opens Status, and Status, whose data gives
        // refresh_interval 1 and a url action to screens/account/save.
        ActivityController<MainActivity> controller = start(json("{'name':'Home','title':'Home','osController':{'iOS':'BaseViewController'},"
                        + "'fields':[{'name':'open','type':'callToActionButton','title':'Status','action':{'type':'screen','value':'Status'}}]}"),
                json("{'name':'Status','title':'Visit status','progress':1,'params':'TDScreenOptionAutoRefresh','osController':{'iOS':'BaseViewController'},"
                        + "'data':{'refresh_interval':1,'refresh_action':{'type':'url','value':'screens/account/save'}},"
                        + "'fields':[{'name':'status','type':'formTextLabel','title':'Waiting'}]}"));
        MainActivity activity = controller.get();
        // Clicking the open field runs its screen action, pushing Status onto the navigation
        // stack.
        activity.navigationController.getTopController().fields.get("open").performClick();
        for (int i = 0; i < 150 && !posted("screens/account/save", before); i++) Start.idle(20);
        assertTrue(posted("screens/account/save", before));

        // back to the screen before: the closed screen asks no more
        activity.onBackPressed();
        // Lets the pop finish before the top controller is checked.
        Start.idle(500);
        assertEquals("Home", activity.navigationController.getTopController().screenData.name);
        // Forms recorded at the moment the screen closed; any later post to the refresh path would
        // mean its timer still runs.
        int closed = Start.server().forms.size();
        // Idles long enough that a timer still running would have posted again.
        Start.idle(2500);
        assertFalse(posted("screens/account/save", closed));
        controller.pause();
    }

    ////

    static String json(String singleQuoted) {
        // Delegates to MoreSdkCallsTest, so screen and action JSON can be written with single
        // quotes inside Java strings.
        return MoreSdkCallsTest.json(singleQuoted);
    }

    /**
     * Logs in only when no member is set, so a test that has already logged in keeps its session
     * and any answers it registered.
     */
    static MainActivity launch(String... screens) throws Exception {
        if (ApiInstance.currentUser == null) FreshStart.loggedIn();
        return MoreSdkCallsTest.launch(screens);
    }

    /** Starts MainActivity on the screens as the SDK does and keeps its controller for later lifecycle steps. */
    static ActivityController<MainActivity> start(String... screens) throws Exception {
        // Clears and refills the screens in order, so MainActivity opens on the first one.
        ApiInstance.data.screens.clear();
        for (String screen : screens) ApiInstance.data.screens.add(ScreenParser.parseScreenJson(new JSONObject(screen), null, 0));
        // setup runs create, start and resume; the controller is returned so tests can later call
        // newIntent or pause.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Lets the first screen's posted layout and calls run before the test inspects it.
        Start.idle(300);
        return controller;
    }

    /**
     * Returns true when any form from index after onward went to path. A count taken earlier thus
     * makes older posts invisible. Copying first means forms added meanwhile don't disturb the
     * loop.
     */
    static boolean posted(String path, int after) {
        List<JsonObject> forms = new ArrayList<>(Start.server().forms);
        for (int i = after; i < forms.size(); i++) {
            if (forms.get(i).get("path").getAsString().equals(path)) return true;
        }
        return false;
    }

    /** What the tracker stand-in holds, not yet dispatched. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> tracked() throws Exception {
        // Reads the Tracker's private queue field through reflection, since it has no accessor.
        Field queue = org.matomo.sdk.Tracker.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // Copies the queue while holding the tracker's monitor, so the caller gets a snapshot that
        // later tracking does not change.
        synchronized (ApiInstance.piwikTracker) {
            return new ArrayList<>((List<Map<String, String>>) queue.get(ApiInstance.piwikTracker));
        }
    }
}
