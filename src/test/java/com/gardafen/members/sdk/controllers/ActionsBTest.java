/*
 * Tests the button actions that end outside the screen stack: alerts and dialogs, web views,
 * permission requests, and intents to the phone, browser, store, settings, mail and calendar apps.
 * Each test builds its screen with the ActionsATest helpers, taps a button, then checks the shown
 * texts, the intents recorded by Robolectric's shadow activity or the forms posted to the local
 * server. The calendar test registers CalendarStandIn, a content provider under the calendar
 * authority, to receive the inserted event.
 */
package com.gardafen.members.sdk.controllers;

import static com.gardafen.members.sdk.controllers.ActionsATest.SECOND;
import static com.gardafen.members.sdk.controllers.ActionsATest.button;
import static com.gardafen.members.sdk.controllers.ActionsATest.find;
import static com.gardafen.members.sdk.controllers.ActionsATest.label;
import static com.gardafen.members.sdk.controllers.ActionsATest.lastForm;
import static com.gardafen.members.sdk.controllers.ActionsATest.screen;
import static com.gardafen.members.sdk.controllers.ActionsATest.settle;
import static com.gardafen.members.sdk.controllers.ActionsATest.show;
import static com.gardafen.members.sdk.controllers.ActionsATest.started;
import static com.gardafen.members.sdk.controllers.ActionsATest.tap;
import static com.gardafen.members.sdk.controllers.ActionsATest.top;
import static com.gardafen.members.sdk.controllers.ActionsATest.webView;
import static com.gardafen.members.sdk.controllers.ActionsATest.withMembers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.webkit.WebView;

import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import start.Start;

/** Button actions that show alerts, dialogs and web views, or hand over to other apps (helpers in ActionsATest). */
@RunWith(RobolectricTestRunner.class)
public class ActionsBTest {

    @Test
    public void alertAndHelpShowTheirMessage() throws Exception {
        MainActivity activity = show(screen("Home", button("Alert", "{type:'alert',value:'Something failed'}"),
                button("Help", "{type:'gardafenHelp',value:'Ask us'}")));
        tap(activity, "Alert");
        assertTrue(FreshStart.texts(activity).contains("Something failed"));
        // Okay closes the first alert so the Help button is reachable; the help alert must also
        // offer a button titled Call followed by the display phone.
        tap(activity, "Okay");
        tap(activity, "Help");
        assertTrue(FreshStart.texts(activity).contains("Ask us"));
        assertTrue(FreshStart.texts(activity).stream().anyMatch(t -> t.equalsIgnoreCase("Call " + Gardafen.getDisplayPhone())));
    }

    @Test
    public void pushAlertShowsTheMessageAndItsButtonRunsTheAction() throws Exception {
        MainActivity activity = show(screen("Home", button("Push", "{type:'pushAlert',value:'',data:{message_text:'Your doctor wrote',"
                + "action_button_title:'Open it',action:'screen',value:'Second'}}")), SECOND);
        tap(activity, "Push");
        assertTrue(FreshStart.texts(activity).contains("Your doctor wrote"));
        tap(activity, "Open it");
        assertEquals("Second", top(activity).screenData.name);
    }

    @Test
    public void callConfirmsThenDials() throws Exception {
        MainActivity activity = show(screen("Home", button("Phone us", "{type:'call',value:'(800) 555-0100'}")));
        // CALL_PHONE is granted before the tap; the action first shows the number and starts
        // ACTION_CALL only after Okay.
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(activity, "Phone us");
        assertTrue(FreshStart.texts(activity).contains("(800) 555-0100"));
        assertNull(started(activity, Intent.ACTION_CALL));
        tap(activity, "Okay");
        // The dialed tel: URI keeps the digits and one space but drops the parentheses and the
        // dash.
        assertEquals("tel:800 5550100", started(activity, Intent.ACTION_CALL).getData().toString());
    }

    @Test
    public void webviewOpensTheUrlInAModal() throws Exception {
        String url = Start.server().baseUrl() + "/documents/visit_summary.pdf";
        MainActivity activity = show(screen("Home", button("Read", "{type:'webview',value:'" + url + "'}")));
        tap(activity, "Read");
        assertTrue(activity.navigationController.showingModalScreen());
        // The modal's web view must have loaded the exact URL; only the loaded URL is checked, not
        // the page.
        assertEquals(url, shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl());
        activity.findViewById(R.id.modal_webview_done_button).performClick();
        settle();
        assertFalse(activity.navigationController.showingModalScreen());
    }

    @Test
    public void openUrlStartsTheBrowserUnlessItNeedsValidation() throws Exception {
        String home = screen("Home", button("Site", "{type:'openUrl',value:'https://example.org/help'}"),
                button("Checked site", "{type:'openUrl',value:'https://example.org/form',needsValidation:true,data:{validationDialog:'first'}}"));
        // The dialogs member defines the dialog named in validationDialog; the label is re-quoted
        // because withMembers expects double quotes.
        MainActivity activity = show(withMembers(home, "\"dialogs\":[{\"name\":\"first\",\"fields\":[" + label("Fill in the form first").replace('\'', '"') + "]}]"));
        tap(activity, "Site");
        assertEquals("https://example.org/help", started(activity, Intent.ACTION_VIEW).getData().toString());
        tap(activity, "Checked site");
        // With needsValidation the browser is not started and the named dialog shows in its place.
        assertNull(started(activity, Intent.ACTION_VIEW));
        assertTrue(FreshStart.texts(activity).contains("Fill in the form first"));
    }

    @Test
    public void appStoreActionsOpenThePlayStore() throws Exception {
        MainActivity activity = show(screen("Home", button("Store", "{type:'gardafenAppStore',value:''}"),
                button("Other app", "{type:'appStore',value:'org.example.other'}")));
        tap(activity, "Store");
        // The SDK's own store entry asks first and opens the market details of this app's package
        // after Okay; appStore opens the given package straight away.
        assertTrue(FreshStart.texts(activity).contains("Go to Play Store"));
        tap(activity, "Okay");
        assertEquals("market://details?id=" + activity.getPackageName(), started(activity, Intent.ACTION_VIEW).getData().toString());
        tap(activity, "Other app");
        assertEquals("market://details?id=org.example.other", started(activity, Intent.ACTION_VIEW).getData().toString());
    }

    @Test
    public void enableFieldEnablesTheNamedButton() throws Exception {
        MainActivity activity = show(screen("Home",
                "{name:'go',type:'callToActionButton',title:'Go',params:'TDFieldOptionIsInactive',action:{type:'screen',value:'Second'}}",
                button("Enable", "{type:'enableField',value:'go'}")));
        CallToActionButton go = find(activity.getWindow().getDecorView(), "Go");
        assertFalse(go.isEnabled());
        tap(activity, "Enable");
        // enableField enables the same button object by its field name, so the reference found
        // before the tap sees the change.
        assertTrue(go.isEnabled());
    }

    @Test
    public void settingsStartOverAndScreenActionSelectors() throws Exception {
        String home = screen("Home", button("Settings", "{type:'selector',value:'openSettings'}"),
                button("Restart", "{type:'selector',value:'promptToStartOver'}"), button("Act", "{type:'selector',value:'screenActionRequested'}"));
        // The screen-level action is what screenActionRequested runs, pushing Second.
        MainActivity activity = show(withMembers(home, "\"action\":{\"type\":\"screen\",\"value\":\"Second\"}"), SECOND);
        tap(activity, "Settings");
        // openSettings starts the app details settings for this package.
        assertEquals("package:" + activity.getPackageName(),
                started(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getData().toString());
        tap(activity, "Restart");
        assertTrue(FreshStart.texts(activity).contains("Start over?"));
        // Back closes the start-over prompt so Act can be found.
        activity.onBackPressed();
        tap(activity, "Act");
        assertEquals("Second", top(activity).screenData.name);
    }

    @Test
    public void shareSocialOpensTheChooserWithTheBrand() throws Exception {
        MainActivity activity = show(screen("Home", button("Share", "{type:'shareSocial',value:''}")));
        tap(activity, "Share");
        // The share starts a chooser wrapping an ACTION_SEND whose text includes the display
        // brand.
        Intent send = started(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Gardafen.getDisplayBrand()));
    }

    @Test
    public void agreementAcceptChecksTheBox() throws Exception {
        MainActivity activity = show(screen("Home",
                "{name:'terms',type:'formCheckboxContainer',title:'Terms',options:[{name:'terms',text:'I agree'}]}",
                button("Read terms", "{type:'agreement',value:'terms',data:{file_url:'" + Start.server().baseUrl() + "/documents/visit_summary.pdf'}}")));
        // The checkbox container is taken from the controller's fields map by its field name
        // before the tap, so the check after closing reads the same object.
        FormCheckboxContainer terms = (FormCheckboxContainer) top(activity).fields.get("terms");
        tap(activity, "Read terms");
        assertTrue(FreshStart.texts(activity).contains("Accept"));
        // The agreement web view shows Accept; its done button closes it and ticks the box named
        // by the action's value.
        activity.findViewById(R.id.modal_webview_done_button).performClick();
        settle();
        assertTrue(terms.getCheckbox().isChecked());
    }

    @Test
    public void calendarAddsTheVisit() throws Exception {
        MainActivity activity = show(screen("Home", button("Add",
                "{type:'calendar',value:'',data:{consult_id:'5',consult_type:'Video',patient_name:'Alex',scheduled_dt:'2030-01-02T10:00:00Z'}}")));
        // The provider is registered under CalendarContract.AUTHORITY and both calendar
        // permissions granted before the tap, so the action finds a calendar and inserts; the
        // title joins the display brand, the consult type and "Visit".
        CalendarStandIn calendar = Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        tap(activity, "Add");
        assertEquals(Gardafen.getDisplayBrand() + " Video Visit", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
        assertTrue(FreshStart.texts(activity).contains("Visit event was added"));
    }

    @Test
    public void mapSaysSoWithoutGoogleMaps() throws Exception {
        // The doubled backslash puts \n into the JSON, which decodes to line breaks in the
        // address; with no Maps app resolvable under Robolectric the action shows its message.
        MainActivity activity = show(screen("Home", button("Map", "{type:'map',value:'Clinic\\n1 Main St\\nSpringfield, IL 62701'}")));
        tap(activity, "Map");
        assertTrue(FreshStart.texts(activity).contains("Google Maps Not Found."));
    }

    @Test
    public void trackEventReachesTheHost() throws Exception {
        MainActivity activity = show(screen("Home", button("Track", "{type:'trackEvent',value:'opened_help'}")));
        List<HashMap<String, String>> events = new ArrayList<>();
        // The listener is set after the show, so only the tap's events are recorded; each event is
        // a map whose name entry is checked.
        Gardafen.getInstance(RuntimeEnvironment.getApplication()).setOnTrackingEventListener(events::add);
        tap(activity, "Track");
        assertTrue(events.stream().anyMatch(e -> "opened_help".equals(e.get("name"))));
    }

    @Test
    public void locationPermissionThenTheScreenActionRuns() throws Exception {
        String home = screen("Home", button("Locate", "{type:'requestLocationPermissionAndContinue',value:''}"));
        // The permission action asks for location and, once granted, runs the screen-level action,
        // here a push of Second.
        MainActivity activity = show(withMembers(home, "\"action\":{\"type\":\"screen\",\"value\":\"Second\"}"), SECOND);
        tap(activity, "Locate");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        // The grant is delivered to the activity by hand, with two granted results, and settle
        // lets the screen action run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("Second", top(activity).screenData.name);
    }

    @Test
    public void oAuthRunsTheSuccessActionWithTheCodeOnTheRedirect() throws Exception {
        MainActivity activity = show(screen("Home", button("Connect", "{type:'oAuth',value:'https://id.example.org/authorize?redirect_uri=https://app.example.org',"
                + "data:{oAuth_success_action:{type:'url',value:'screens/actions/next',data:{}}}}")));
        tap(activity, "Connect");
        WebView web = webView(activity.getWindow().getDecorView());
        // The nonce is read from the URL the web view loaded, where the SDK put it as a query
        // parameter.
        String nonce = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("nonce");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example.org/?code=stolen");
        settle();
        // A redirect to a host other than the redirect_uri posts nothing.
        assertTrue(Start.server().forms.isEmpty());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example.org/?code=abc123");
        settle();
        // On the matching redirect the code and the same nonce are posted and the modal closes.
        assertEquals("abc123", lastForm().getAsJsonObject("params").get("code").getAsString());
        assertEquals(nonce, lastForm().getAsJsonObject("params").get("nonce").getAsString());
        assertFalse(activity.navigationController.showingModalScreen());
    }

    /** The page's own scripts don't run here: the test stops where the page would answer, and sets the change-password state it would reach. */
    @Test
    public void oAuthLoginLoadsTheLoginPageAndOAuthChangePasswordFillsItsForm() throws Exception {
        // The username and password fields give the values the scripts fill in; the form_element
        // names are the page's element ids.
        MainActivity activity = show(screen("Home", "{name:'username',type:'formTextField',title:'User',text:'alex'}",
                "{name:'password',type:'formTextField',title:'Password',text:'new-secret'}",
                button("Sign in", "{type:'oAuthLogin',value:'https://id.example.org/login',data:{form_element_username:'u',form_element_password:'p',"
                        + "form_element_login_button:'go',form_element_change_password:'np',form_element_change_password_confirm:'np2',"
                        + "conditions:['#access_token'],stop_conditions:[],max_redirects:5,completion_action:{type:'screen',value:'Second'}}}"),
                button("Change", "{type:'oAuthChangePassword',value:'',data:{completion_action:{type:'screen',value:'Second'}}}")), SECOND);
        tap(activity, "Sign in");
        // The login page loads in the navigation controller's OAuthWebView, attached to the view
        // tree while Home stays on top.
        OAuthWebView web = activity.navigationController.oAuthWebView;
        assertNotNull(web.getParent());
        assertEquals("https://id.example.org/login", shadowOf(web).getLastLoadedUrl());
        assertEquals("Home", top(activity).screenData.name);
        web.stateChangePassword = true;
        tap(activity, "Change");
        // The change-password script sets the element with id np to the password field's text.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById('np').value='new-secret'"));
    }

    @Test
    public void emailOpensTheMailApp() throws Exception {
        MainActivity activity = show(screen("Home", button("Mail", "{type:'email',value:'help@example.org',data:{title:'Question',body:'Hi'}}")));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Robolectric resolves no intent unless told to, so a mail app is registered for
        // ACTION_SENDTO with mailto: before the tap.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        tap(activity, "Mail");
        Intent intent = started(activity, Intent.ACTION_SENDTO);
        // The address arrives as the first entry of EXTRA_EMAIL and the data title as
        // EXTRA_SUBJECT.
        assertEquals("help@example.org", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void dialogShowsAndDismisses() throws Exception {
        String home = screen("Home", button("Tip", "{type:'dialog',value:'tip'}"));
        // The quotes are swapped after joining, so the label and button inside the dialog member
        // become double-quoted JSON too; the dialog value dismiss closes the shown dialog.
        MainActivity activity = show(withMembers(home, ("'dialogs':[{'name':'tip','fields':[" + label("A tip for you") + ","
                + button("Got it", "{type:'dialog',value:'dismiss'}") + "]}]").replace('\'', '"')));
        tap(activity, "Tip");
        assertTrue(FreshStart.texts(activity).contains("A tip for you"));
        tap(activity, "Got it");
        assertFalse(FreshStart.texts(activity).contains("A tip for you"));
    }

    @Test
    public void previewShowsTheImageOverlay() throws Exception {
        MainActivity activity = show(screen("Home", button("See", "{type:'preview',value:'" + Start.server().baseUrl() + "/documents/x.png'}")));
        // The preview overlay is absent before the tap, so findViewById returns null.
        assertNull(activity.findViewById(R.id.ivImagePreview));
        tap(activity, "See");
        assertNotNull(activity.findViewById(R.id.ivImagePreview));
    }

    ////

    /** The device's calendar as the calendar action sees it: one primary calendar; inserted events are kept. */
    public static final class CalendarStandIn extends ContentProvider {
        /**
         * Inserted event values in order, read by the test; each registered provider starts with
         * an empty list.
         */
        final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A calendars query gets one row in the caller's projection; its five values must
            // match the projection's column count, or MatrixCursor throws. Other queries get an
            // empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) cursor.addRow(new Object[] {1L, "alex", "Alex", "alex", "1"});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only event inserts are kept; every insert answers with the uri plus /1, e.g.
            // .../events becomes .../events/1.
            if (uri.getPath().startsWith("/events")) events.add(values);
            return Uri.withAppendedPath(uri, "1");
        }

        /**
         * Updates change nothing and report zero rows.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /**
         * Deletes change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
