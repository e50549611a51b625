/*
 * Drives the SDK's public calls on Gardafen against the local server that Start runs, then checks
 * what each call shows and which form params the server received through FreshStart.lastForm. Each
 * call test starts from FreshStart.sdk() or FreshStart.loggedIn() and calls the SDK through
 * Start.await, whose result the assertions expect to be null on success or an error text. The
 * screen tests skip the server: they fill ApiInstance.data.screens and start MainActivity through
 * launch(), then search the view tree. Host settings live in static ApiInstance fields and on the
 * Gardafen instance, which outlast a test, so restoreHostSettings puts them back after each one.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.FreshStart.lastForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.utils.ScreenParser;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import start.Start;

/** The SDK calls that GardafenCallsTest leaves out, through the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreSdkCallsTest {

    @After
    public void restoreHostSettings() {
        // What a host sets on the SDK stays for the process; later tests start from the defaults.
        ApiInstance.theme = "";
        ApiInstance.headerHeight = 0;
        ApiInstance.headerResId = null;
        ApiInstance.sdkDemoModeEnabled = false;
        // Typefaces are rebuilt only when ApiInstance already holds an app context, which a test
        // that never started the SDK may lack.
        if (ApiInstance.appContext != null) ApiInstance.populateTypefaces();
        // The header and both listeners are cleared through the public Gardafen setters: zero
        // height and no layout for the header, and null listeners so a later test's callbacks
        // can't add to a list from an earlier test.
        Gardafen gardafen = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        gardafen.setCustomHeader(0, 0, false);
        gardafen.setProgressStatusListener(null);
        gardafen.setOnErrorEventListener(null);
    }

    @Test
    public void registrationWithTokenShowsTheRegistrationScreen() throws Exception {
        Gardafen gardafen = FreshStart.sdk();
        // With no route waiting, the registration form carries the token as sso_token and leaves
        // post_registration_path out.
        assertNull(Start.await(l -> gardafen.registrationWithToken("new-member-token", l)));
        assertTrue(GardafenCallsTest.shownTexts().contains("Create your account"));
        JsonObject form = lastForm("screens/sdk/registration");
        assertEquals("new-member-token", form.get("sso_token").getAsString());
        assertFalse(form.has("post_registration_path"));
    }

    @Test
    public void anUnregisteredMemberIsRegisteredBeforeTheRoute() throws Exception {
        Gardafen gardafen = FreshStart.sdk();
        // The login answers with an error text, yet the SDK stays usable and records the member as
        // not registered.
        assertEquals("1 Member not registered", Start.await(l -> gardafen.loginWithToken("new-member-token", l)));
        assertEquals(Gardafen.TDRegistrationStatus.TDRegistrationStatusNotRegistered, gardafen.getRegistrationStatus());

        // Each route tried while not registered opens registration first and sends the requested
        // route as post_registration_path: the dashboard as /screens/dashboard, the message center
        // as a path containing message_center.
        assertNull(Start.await(gardafen::dashboard));
        assertTrue(GardafenCallsTest.shownTexts().contains("Create your account"));
        assertEquals("/screens/dashboard", lastForm("screens/sdk/registration").get("post_registration_path").getAsString());

        assertNull(Start.await(l -> gardafen.callRoute(Gardafen.TDRoute.TDRouteMessageCenter, "new-member-token", l)));
        assertTrue(GardafenCallsTest.shownTexts().contains("Create your account"));
        assertTrue(lastForm("screens/sdk/registration").get("post_registration_path").getAsString().contains("message_center"));
    }

    @Test
    public void tokenRefreshReplacesTheToken() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        String first = ApiInstance.gardafenAPI.jwt.token;
        gardafen.tokenRefresh();
        // tokenRefresh returns without waiting, so the test polls up to 200 rounds of
        // Start.idle(20) until the JWT token differs from the first one.
        for (int i = 0; i < 200 && first.equals(ApiInstance.gardafenAPI.jwt.token); i++) Start.idle(20);
        assertNotEquals(first, ApiInstance.gardafenAPI.jwt.token);
        // The member stays the same after the refresh, and the dashboard call that follows still
        // succeeds.
        assertEquals("123", ApiInstance.currentUser.getMemberID());
        // the next call goes out with the new token
        assertNull(Start.await(gardafen::dashboard));
    }

    @Test
    public void consultDetailsOpensTheVisit() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        assertNull(Start.await(l -> gardafen.consultDetails("501", l)));
        assertTrue(GardafenCallsTest.shownTexts().contains("Visit details"));
        JsonObject form = lastForm("screens/sdk/consult_details");
        assertEquals("501", form.get("consult_id").getAsString());
        // Consult details opens as a modal: the form holds the consult id and is_modal set to
        // true.
        assertTrue(form.get("is_modal").getAsBoolean());
    }

    @Test
    public void messageOpensTheThreadOfAConsult() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        JSONObject consult = new JSONObject().put("consult_id", 501);
        assertNull(Start.await(l -> gardafen.message(consult, l)));
        assertTrue(GardafenCallsTest.shownTexts().contains("Your visit summary"));
        // The consult id goes in as the number 501; getAsString gives "501" whether the server
        // stored it as a number or a string.
        assertEquals("501", lastForm("screens/sdk/message_center/thread_details_for_consult").get("consult_id").getAsString());
    }

    @Test
    public void videoDemoModeAsksForTheDemoVisit() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        gardafen.setVideoDemoMode(true);
        assertNull(Start.await(gardafen::startVideo));
        JsonObject form = lastForm("screens/video_room");
        // With demo mode on, startVideo asks the video room for consult_id -2 and user_nm
        // alex.sample, not for a consult chosen by the member.
        assertEquals("-2", form.get("consult_id").getAsString());
        assertEquals("alex.sample", form.get("user_nm").getAsString());
    }

    @Test
    public void typefacesAndThemeShowOnTheScreen() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        Typeface serif = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        // Every slot gets the same serif face, so whichever slot the label uses, assertSame can
        // demand this exact instance.
        Typeface[] faces = new Typeface[8];
        Arrays.fill(faces, serif);
        gardafen.setTypefaces(faces);
        gardafen.setTheme("TDThemeCustom1");
        MainActivity activity = launch(json("{'name':'Home','title':'Welcome','osController':{'iOS':'BaseViewController'},"
                + "'fields':[{'name':'intro','type':'formTextLabel','title':'Hello'},"
                + "{'name':'next','type':'callToActionButton','title':'Next','params':'TDFieldOptionTextAlignCenter',"
                + "'action':{'type':'screen','value':'Home'}}]}"));
        // The button title is matched ignoring case, and exactly one view may match; the failure
        // message lists the shown texts.
        List<View> labels = views(activity, v -> v instanceof TextView && "Next".equalsIgnoreCase(((TextView) v).getText().toString()));
        assertTrue(FreshStart.texts(activity).toString(), labels.size() == 1);
        TextView next = (TextView) labels.get(0);
        // Masking with Gravity.CENTER and comparing to it demands both the vertical and the
        // horizontal centre bits, while other gravity flags on the view don't matter.
        assertEquals(Gravity.CENTER, next.getGravity() & Gravity.CENTER);
        TextView hello = (TextView) views(activity, v -> v instanceof TextView && "Hello".equals(((TextView) v).getText().toString())).get(0);
        assertSame(serif, hello.getTypeface());
    }

    @Test
    public void theCustomHeaderHearsTheNavigationProgress() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        List<float[]> changes = new ArrayList<>();
        List<View> bars = new ArrayList<>();
        // 56 is taken as dp: the height check below expects it scaled by the display density, e.g.
        // 112 px at density 2.0.
        gardafen.setCustomHeader(56, R.layout.gardafen_spinner_item, true);
        gardafen.setProgressStatusListener((statusBar, status) -> {
            bars.add(statusBar);
            // Each status array is copied when heard, so a later change to the same array can't
            // alter what was recorded.
            changes.add(status.clone());
        });
        MainActivity activity = launch(SCREEN);
        assertNotNull(ApiInstance.headerView);
        // The header must hang directly on the activity root view, and the last progress callback
        // must come with that same header view.
        assertSame(activity.findViewById(R.id.gardafen_activity_root), ApiInstance.headerView.getParent());
        assertEquals(Math.round(56 * activity.getResources().getDisplayMetrics().density), ApiInstance.headerView.getLayoutParams().height);
        assertTrue(!changes.isEmpty());
        assertSame(ApiInstance.headerView, bars.get(bars.size() - 1));
    }

    @Test
    public void aShownErrorReachesTheHost() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        List<String> errors = new ArrayList<>();
        gardafen.setOnErrorEventListener((message, isFatal) -> errors.add(message + "|" + isFatal));
        MainActivity activity = launch(SCREEN);
        // A url action to a route the server doesn't know makes the SDK report an error; the
        // listener records message and fatal flag as message|flag.
        activity.navigationController.getTopController().handleAction(
                ScreenParser.parseAction(new JSONObject(json("{'type':'url','value':'screens/no_such_route'}"))), null);
        // The error arrives asynchronously, so the test polls up to 100 rounds; exactly one report
        // is expected, with a Not found message and isFatal true.
        for (int i = 0; i < 100 && errors.isEmpty(); i++) Start.idle(20);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("Not found") && errors.get(0).endsWith("|true"));
    }

    ////

    static final String SCREEN = json("{'name':'Home','title':'Welcome','osController':{'iOS':'BaseViewController'},"
            + "'fields':[{'name':'intro','type':'formTextLabel','title':'Hello'}]}");

    /** Puts the screens where a screens call leaves them and starts MainActivity as the SDK does (after the host's settings). */
    static MainActivity launch(String... screens) throws Exception {
        // Clearing first makes the launched activity see only these screens, in the order given.
        ApiInstance.data.screens.clear();
        for (String screen : screens) ApiInstance.data.screens.add(ScreenParser.parseScreenJson(new JSONObject(screen), null, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        Start.idle(300);
        return activity;
    }

    static String json(String singleQuoted) {
        // Lets tests write JSON with single quotes; every apostrophe becomes a double quote, so no
        // text inside can hold an apostrophe.
        return singleQuoted.replace('\'', '"');
    }

    /** The params of the last form the stand-in received on the path. */
    static List<View> views(MainActivity activity, Predicate<View> which) {
        // Walks the whole window from the decor view and returns, in depth-first order, each
        // visible view the predicate accepts.
        return collect(activity.getWindow().getDecorView(), which, new ArrayList<>());
    }

    private static List<View> collect(View view, Predicate<View> which, List<View> found) {
        // A view that isn't VISIBLE is skipped together with all its children, so views inside
        // hidden or gone groups never match.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (which.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), which, found);
        }
        return found;
    }
}
