/*
 * Tests button actions as BaseViewController runs them inside a real MainActivity. Each test
 * writes screens as JSON with the helpers below, shows them through FreshStart.show, finds buttons
 * by their visible title, clicks them and runs the SDK threads and the main looper until the
 * result shows. Results are read from the navigation stack, the shown texts, the intents
 * Robolectric recorded and the records of the server that Start runs, whose calls and forms lists
 * are emptied each time screens are shown. ActionsBTest imports the same helpers, so a change to
 * them affects both classes.
 */
package com.gardafen.members.sdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import start.Start;

/**
 * Button actions (BaseViewController.handleAction) on screens shown through MainActivity: navigation, the
 * server calls and their replies, documents, logout, the back button. The helpers at the bottom serve
 * ActionsBTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsATest {
    /**
     * The target screen for tests whose actions push a screen named Second; a test passes it to
     * show after its first screen.
     */
    static final String SECOND = screen("Second", label("Second screen text"));

    @Test
    public void screenPushesTheDeliveredScreen() throws Exception {
        // Only the first screen is shown; screens listed after it are held by name for the screen
        // action to find.
        MainActivity activity = show(screen("Home", button("Next", "{type:'screen',value:'Second'}")), SECOND);
        tap(activity, "Next");
        assertEquals("Second", top(activity).screenData.name);
        assertTrue(FreshStart.texts(activity).contains("Second screen text"));
    }

    @Test
    public void modalScreenOpensAndCloseModalScreenClosesIt() throws Exception {
        MainActivity activity = show(screen("Home", button("Open", "{type:'modal_screen',value:'Sheet'}")),
                screen("Sheet", label("In the sheet"), button("Close", "{type:'close_modal_screen',value:''}")));
        tap(activity, "Open");
        assertTrue(activity.navigationController.showingModalScreen());
        assertTrue(FreshStart.texts(activity).contains("In the sheet"));
        tap(activity, "Close");
        assertFalse(activity.navigationController.showingModalScreen());
    }

    @Test
    public void preAndPostNavigationCloseTheModalThenPushOnTheParent() throws Exception {
        MainActivity activity = show(screen("Home", button("Open", "{type:'modal_screen',value:'Sheet'}")),
                screen("Sheet", button("Continue", "{type:'screen',value:'Second',"
                        + "preNavigation:'TDActionNavCloseModalScreen',postNavigation:'TDActionNavPushViewController'}")), SECOND);
        tap(activity, "Open");
        tap(activity, "Continue");
        assertFalse(activity.navigationController.showingModalScreen());
        assertEquals("Second", top(activity).screenData.name);
    }

    @Test
    public void urlPostsTheFormAndShowsTheReplyScreen() throws Exception {
        // A url action posts the screen's field values under params, keyed by field name, together
        // with the path, and then shows the screen the server replies with.
        MainActivity activity = show(screen("Home", "{name:'email',type:'formTextField',title:'Email',text:'a@b.co'}",
                button("Send", "{type:'url',value:'screens/actions/next'}")));
        tap(activity, "Send");
        JsonObject form = lastForm();
        assertEquals("screens/actions/next", form.get("path").getAsString());
        assertEquals("a@b.co", form.getAsJsonObject("params").get("email").getAsString());
        assertTrue(FreshStart.texts(activity).contains("Thanks, we got it"));
    }

    @Test
    public void urlWithMethodGetSendsAGet() throws Exception {
        // method GET makes the action send a GET, where the other url tests expect a POST; called
        // matches the start of the server's record.
        MainActivity activity = show(screen("Home", button("Look", "{type:'url',method:'GET',value:'screens/actions/next'}")));
        tap(activity, "Look");
        assertTrue(called("GET /screens/actions/next"));
        assertTrue(FreshStart.texts(activity).contains("Thanks, we got it"));
    }

    @Test
    public void urlWithShowHudShowsItsMessageWhileLoading() throws Exception {
        MainActivity activity = show(screen("Home",
                button("Save", "{type:'url',value:'screens/actions/next',data:{showHUD:true,message:'Saving your answers'}}")));
        // Clicking and running only the next main-thread task catches the HUD while the request is
        // still out; settle then lets the call finish.
        find(activity.getWindow().getDecorView(), "Save").performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Saving your answers", ((TextView) activity.findViewById(R.id.alert_view_title)).getText().toString());
        settle();
        assertTrue(FreshStart.texts(activity).contains("Thanks, we got it"));
    }

    @Test
    public void actionsInTheReplyRun() throws Exception {
        // The with_actions reply carries actions of its own, and running them shows the saved
        // message.
        MainActivity activity = show(screen("Home", button("Save", "{type:'url',value:'screens/actions/with_actions'}")));
        tap(activity, "Save");
        assertTrue(FreshStart.texts(activity).contains("Your answers were saved."));
    }

    @Test
    public void anInvalidFormOrNoNetworkKeepsTheUrlActionFromSending() throws Exception {
        MainActivity activity = show(screen("Home",
                "{name:'email',type:'formTextField',title:'Email',text:'not an address',params:'TDFieldOptionEmail'}",
                button("Send", "{type:'url',value:'screens/actions/next',needsValidation:true}"),
                button("Send anyway", "{type:'url',value:'screens/actions/next'}")));
        tap(activity, "Send");
        assertTrue(FreshStart.texts(activity).contains("Email field is invalid"));
        // Back closes the validation alert so the second button can be found.
        activity.onBackPressed();
        settle();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network the button without validation stops before sending, shows the
        // offline message, and the server never records the POST.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(activity, "Send anyway");
        assertTrue(FreshStart.texts(activity).contains("The Internet connection appears to be offline"));
        assertFalse(called("POST /screens/actions/next"));
    }

    @Test
    public void anUnauthorizedReplyLogsOut() throws Exception {
        MainActivity activity = show(screen("Home", button("Send", "{type:'url',value:'screens/actions/next'}")));
        // With the JWT and the SSO data cleared, the request goes out without a valid token; the
        // SDK is expected to show the server's message, drop the current user and call logout.
        ApiInstance.gardafenAPI.jwt = null;
        ApiInstance.gardafenAPI.ssoAuthJson = null;
        tap(activity, "Send");
        assertTrue(FreshStart.texts(activity).contains("The authentication token passed is not valid."));
        assertNull(ApiInstance.currentUser);
        assertTrue(called("DELETE /authentication/logout"));
    }

    @Test
    public void alertUrlAsksThenPostsTheDataButNotTheAlertTexts() throws Exception {
        MainActivity activity = show(screen("Home", button("Remove",
                "{type:'alert_url',value:'screens/actions/next',data:{alert_title:'Remove it?',button_title:'Yes remove',item_id:'77'}}")));
        tap(activity, "Remove");
        assertTrue(FreshStart.texts(activity).contains("Remove it?"));
        tap(activity, "Yes remove");
        JsonObject params = lastForm().getAsJsonObject("params");
        assertEquals("77", params.get("item_id").getAsString());
        assertFalse(params.has("alert_title"));
        assertTrue(FreshStart.texts(activity).contains("Thanks, we got it"));
    }

    @Test
    public void documentIsFetchedAndOpened() throws Exception {
        // Clearing the FileProvider cache makes it find its roots in this test's files folder.
        freshFileProvider();
        MainActivity activity = show(screen("Home", button("Summary", "{type:'document',value:'documents/visit_summary.pdf'}")));
        tap(activity, "Summary");
        Intent intent = started(activity, Intent.ACTION_VIEW);
        assertEquals("application/pdf", intent.getType());
        // The file handed to the viewer must start with the PDF signature, so the document was
        // saved as fetched.
        assertEquals("%PDF", read(activity, intent).substring(0, 4));
    }

    @Test
    public void base64DocumentIsWrittenAndOpened() throws Exception {
        freshFileProvider();
        // The content is encoded here so the action must decode it back to the same text when it
        // writes note.txt.
        String content = Base64.getEncoder().encodeToString("Take two a day".getBytes());
        MainActivity activity = show(screen("Home", button("Note",
                "{type:'base64_document',value:'',data:{selectedData:{filename:'note.txt',base64_content:'" + content + "'}}}")));
        tap(activity, "Note");
        assertEquals("Take two a day", read(activity, started(activity, Intent.ACTION_VIEW)));
    }

    @Test
    public void submitFieldsStoredDataPostsThem() throws Exception {
        MainActivity activity = show(screen("Home", "{name:'a',type:'formTextField',title:'A',data:{stored_data:{answer:'yes'}}}",
                button("Submit", "{type:'submitFieldsStoredData',value:'screens/actions/next'}")));
        tap(activity, "Submit");
        // The stored_data of each field is collected into a fields_stored_data array; the one
        // field here gives an array of one object.
        assertEquals("[{\"answer\":\"yes\"}]", lastForm().getAsJsonObject("params").get("fields_stored_data").toString());
    }

    @Test
    public void inTextLinksRunTheirActions() throws Exception {
        MainActivity activity = show(screen("Home",
                "{name:'t1',type:'text',title:'Tell us about your teeth',links:[{string:'your teeth',"
                        + "url:'http://gardafen/action/url/screens/actions/with_actions?topic=teeth'}]}",
                "{name:'t2',type:'text',title:'Or read more',links:[{string:'read more',url:'http://gardafen/action/screen/Second'}]}"), SECOND);
        clickLink(activity, "your teeth");
        assertEquals("teeth", lastForm().getAsJsonObject("params").get("topic").getAsString());
        assertTrue(FreshStart.texts(activity).contains("Your answers were saved."));
        // Back leaves the reply screen so the second link is visible again.
        activity.onBackPressed();
        clickLink(activity, "read more");
        assertEquals("Second", top(activity).screenData.name);
    }

    @Test
    public void popScreenPopToScreenNameAndPopFlow() throws Exception {
        MainActivity activity = show(screen("Home", button("Next", "{type:'screen',value:'Second'}")),
                screen("Second", button("Back", "{type:'pop_screen',value:''}"), button("Deeper", "{type:'screen',value:'Third'}")),
                screen("Third", button("Home again", "{type:'popToScreenName',value:'Home'}"), button("Leave", "{type:'pop_flow',value:''}")));
        // Each step starts from Home: pop_screen goes back one screen, popToScreenName returns to
        // Home from two levels up, and pop_flow finishes the activity.
        tap(activity, "Next");
        tap(activity, "Back");
        assertEquals("Home", top(activity).screenData.name);
        tap(activity, "Next");
        tap(activity, "Deeper");
        tap(activity, "Home again");
        assertEquals("Home", top(activity).screenData.name);
        tap(activity, "Next");
        tap(activity, "Deeper");
        tap(activity, "Leave");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPopsThenFinishesAndExitFinishes() throws Exception {
        MainActivity activity = show(screen("Home", button("Next", "{type:'screen',value:'Second'}")), SECOND);
        Gardafen gardafen = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        tap(activity, "Next");
        // The SDK's back pops Second first; on the last screen it finishes the activity. exit()
        // then finishes a newly shown activity at once.
        gardafen.onBackPressed();
        settle();
        assertEquals("Home", top(activity).screenData.name);
        gardafen.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity second = show(screen("Home", label("x")));
        gardafen = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        gardafen.exit();
        assertTrue(second.isFinishing());
    }

    @Test
    public void logoutSelectorAsksThenLogsOut() throws Exception {
        MainActivity activity = show(screen("Home", button("Sign out", "{type:'selector',value:'logout'}")));
        tap(activity, "Sign out");
        assertTrue(FreshStart.texts(activity).contains("Are you sure?"));
        // The selector only asks; the Log out button of the confirmation clears currentUser and
        // sends DELETE /authentication/logout.
        tap(activity, "Log out");
        assertNull(ApiInstance.currentUser);
        assertTrue(called("DELETE /authentication/logout"));
    }

    @Test
    public void appAuthWithForceLogoutLogsOut() throws Exception {
        MainActivity activity = show(screen("Home", button("App auth", "{type:'appAuth',value:'',data:{force_logout:true}}")));
        // force_logout in the appAuth data logs out without a confirmation tap.
        tap(activity, "App auth");
        assertNull(ApiInstance.currentUser);
        assertTrue(called("DELETE /authentication/logout"));
    }

    ////

    /** Shows the screens as FreshStart does, with the stand-in's record of calls and forms emptied. */
    static MainActivity show(String... screens) throws Exception {
        MainActivity activity = FreshStart.show(screens);
        // Clearing after the show keeps the SDK's start-up calls out, so called and lastForm see
        // only what the test's taps caused.
        Start.server().calls.clear();
        Start.server().forms.clear();
        return activity;
    }

    /** A screen of the base controller; progress 1 so that pushing it keeps the screens below. */
    static String screen(String name, String... fields) {
        // The title is the name with " title" appended; the quote swap turns the whole string,
        // fields included, into double-quoted JSON, so no name or field text may hold an
        // apostrophe.
        return ("{name:'" + name + "',title:'" + name + " title',progress:1,osController:{iOS:'BaseViewController'},fields:["
                + String.join(",", fields) + "]}").replace('\'', '"');
    }

    /** The screen with a screen-level action and more top-level keys (JSON members, already quoted). */
    static String withMembers(String screen, String extraMembers) {
        // Drops the screen's closing brace and appends the members, so the screen must end with }
        // and the extra text must already use double quotes, e.g.
        // "action":{"type":"screen","value":"Second"}.
        return screen.substring(0, screen.length() - 1) + "," + extraMembers + "}";
    }

    static String button(String title, String action) {
        // The field name comes from the title's hash, so two buttons with one title get the same
        // name; purple is the colour every button built here gets.
        return "{name:'b" + Math.abs(title.hashCode()) + "',type:'callToActionButton',title:'" + title + "',color:'purple',action:" + action + "}";
    }

    static String label(String text) {
        // Labels are named the same way with an l prefix, so two labels with one text share a
        // name.
        return "{name:'l" + Math.abs(text.hashCode()) + "',type:'formTextLabel',title:'" + text + "'}";
    }

    static BaseViewController top(MainActivity activity) {
        return activity.navigationController.getTopController();
    }

    /** Taps the visible button with the given title (any case) and lets the screen and the server answer. */
    static void tap(MainActivity activity, String title) throws InterruptedException {
        CallToActionButton button = find(activity.getWindow().getDecorView(), title);
        // The failure message lists the visible texts, showing what the screen held instead of the
        // button.
        assertNotNull("no button " + title + " in " + FreshStart.texts(activity), button);
        button.performClick();
        settle();
    }

    /** Runs the SDK's threads, the main looper and the screen transitions (their clock too). */
    static void settle() throws InterruptedException {
        // Two rounds of SDK idling and looper time, because work finished in the first round may
        // queue more; the looper clock is moved on by 2 and then 1 seconds so timed transitions
        // complete.
        Start.idle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Start.idle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static CallToActionButton find(View view, String title) {
        // A button matches when any of its visible texts equals the title ignoring case; a view
        // that isn't VISIBLE hides all its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof CallToActionButton) {
            for (String text : Start.visibleTexts(view, new ArrayList<>())) {
                if (text.equalsIgnoreCase(title)) return (CallToActionButton) view;
            }
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first, so when two visible buttons match, the one
            // drawn on top, such as in an alert over the screen, wins.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                CallToActionButton found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the link span over the given words in the text view that shows them. */
    static void clickLink(MainActivity activity, String words) throws InterruptedException {
        TextView view = textView(activity.getWindow().getDecorView(), words);
        assertNotNull("no text with " + words, view);
        android.text.Spanned text = (android.text.Spanned) view.getText();
        // indexOf finds only the first occurrence of the words, and the first ClickableSpan over
        // it is clicked; with no span there the array access throws.
        int start = text.toString().indexOf(words);
        text.getSpans(start, start + words.length(), android.text.style.ClickableSpan.class)[0].onClick(view);
        settle();
    }

    static TextView textView(View view, String words) {
        // Unlike find, visibility isn't checked: the first text view in tree order whose text
        // contains the words is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebView webView(View view) {
        // The first WebView in tree order, visible or not.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The latest activity start with the given intent action, or null. */
    static Intent started(MainActivity activity, String action) {
        Intent found = null;
        // Drains the activity's queue of started intents, so each intent is returned only once and
        // a later call sees only newer starts; among matches the last one wins.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** The text of the shared document an intent hands over (content://<authority>/files/<path in the files folder>). */
    static String read(MainActivity activity, Intent intent) throws Exception {
        // For a path /files/docs/a.pdf the prefix is removed and docs/a.pdf is read from
        // getFilesDir(), decoded with the platform's default charset.
        String path = intent.getData().getPath().replaceFirst("^/files/", "");
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(), path).toPath()));
    }

    /** FileProvider keeps each authority's roots in a static cache, while each test has its own files folder. */
    static void freshFileProvider() throws Exception {
        // Reaches the private static sCache field of androidx FileProvider by reflection;
        // getDeclaredField throws NoSuchFieldException if the field is absent.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Whether the stand-in answered a call such as "GET /path" since the screens were shown. */
    static boolean called(String call) {
        // Holds the list's lock while scanning, so the server adding entries meanwhile can't
        // disturb the stream; each record is matched on "METHOD /path -> ", which ignores the
        // answer after the arrow.
        synchronized (Start.server().calls) {
            return Start.server().calls.stream().anyMatch(c -> c.startsWith(call + " -> "));
        }
    }

    static JsonObject lastForm() {
        List<JsonObject> forms = Start.server().forms;
        // Fails with a clear message instead of an index error when nothing was posted; each form
        // holds the path and its params.
        assertFalse("no form was posted", forms.isEmpty());
        return forms.get(forms.size() - 1);
    }
}
