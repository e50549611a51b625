/*
 * Runs one screen controller per test through MainActivity under Robolectric. Each test builds
 * screen JSON with screen(), shows it through FreshStart, then acts on the views by clicks, taps
 * on text or typed values, and checks either the window's texts or the form the server recorded,
 * read back through lastForm. Between steps, settle() sleeps in real time so SDK threads can
 * answer, and advances the paused main looper by the same amount. The polling loops call settle()
 * until a form arrives or a view changes. freshProcessState() before each test and
 * leaveNoStateBehind() after it reset static state that outlives a test in the JVM, and
 * ScreensGroup3bTest reuses these and the view-search helpers.
 */
package com.gardafen.members.sdk.controllers;

import static com.gardafen.members.sdk.FreshStart.lastForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import start.Start;

/** The screens from FilterViewController to SwitchServerViewController, shown through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup3aTest {

    /**
     * Runs before every test, because kinsaData, the interaction flag and the spinner property are
     * process-wide and would otherwise carry over from whichever test ran before.
     */
    @Before
    public void freshProcess() {
        freshProcessState();
    }

    /**
     * The Pharmacies button opens Filter through a modal_screen action, so the filter sits in
     * presentedViewController rather than on the stack. A picked option travels in buildURLRequest
     * params under filter_options, and Save dismisses the modal, so presentedViewController is
     * null again.
     */
    @Test
    public void filterModalShowsItsRowsAndSavingClosesIt() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("Pharmacies", "BaseViewController",
                        "{\"name\":\"filterButton\",\"type\":\"callToActionButton\",\"title\":\"Filter\",\"action\":{\"type\":\"modal_screen\",\"value\":\"Filter\"}}", ""),
                screen("Filter", "FilterViewController",
                        "{\"name\":\"saveButton\",\"type\":\"callToActionButton\",\"title\":\"Save\"}",
                        ",\"data\":{\"filter_data\":[{\"filter_header\":\"Hours\",\"filter_name\":\"hours\",\"filter_options\":["
                                + "{\"cell_data\":{\"title\":\"Open 24 hours\",\"value\":\"24h\"}},{\"cell_data\":{\"title\":\"Mail order\",\"value\":\"mail\"}}]}]}"));
        activity.navigationController.getTopController().fields.get("filterButton").performClick();
        // The modal presentation animates, and 300 ms of settle lets it finish before
        // presentedViewController is read.
        settle(300);
        BaseViewController filter = activity.navigationController.presentedViewController;
        assertTrue(filter instanceof FilterViewController);
        assertTrue(FreshStart.texts(activity).contains("Hours"));

        // tap climbs from the label to its clickable row, so the row's value 24h, not its title,
        // ends up in filter_options.
        tap(activity, "Open 24 hours");
        assertEquals(List.of("24h"), filter.buildURLRequest().params.get("filter_options"));
        filter.fields.get("saveButton").performClick();
        settle(500);
        assertNull(activity.navigationController.presentedViewController);
    }

    @Test
    public void providerFilterAppliedAsksForTheListAgainWithItAndResetWithout() throws Exception {
        // The path is resolved against the test's working directory, so the test must run with the
        // module root as current directory.
        String providers = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/screens/bh/providers.json")));
        JSONObject list = new JSONObject(providers).getJSONArray("screens").getJSONObject(0);
        list.getJSONObject("data").getJSONArray("list_data").getJSONObject(0).getJSONObject("cell_data").put("title", "Dr. Ana Ruiz");
        MainActivity activity = FreshStart.show(list.toString(),
                screen("Filter", "FilterViewController",
                        "{\"name\":\"saveButton\",\"type\":\"callToActionButton\",\"title\":\"Apply\"},{\"name\":\"resetButton\",\"type\":\"callToActionButton\",\"title\":\"Reset\"}",
                        ",\"data\":{\"filter_data\":[{\"filter_header\":\"Language\",\"filter_name\":\"language\",\"filter_options\":["
                                + "{\"cell_data\":{\"title\":\"Spanish\",\"value\":\"es\"}},{\"cell_data\":{\"title\":\"English\",\"value\":\"en\"}}]}]}"));
        BaseViewController providerList = activity.navigationController.getTopController();
        providerList.fields.get("filterButton").performClick();
        settle(300);
        tap(activity, "Spanish");
        activity.navigationController.presentedViewController.fields.get("saveButton").performClick();
        // Polls up to 100 slices of 20 ms, about 2 s, until the list has been asked for again. The
        // extra 500 ms lets the reply be drawn before the window's texts are read.
        for (int i = 0; i < 100 && lastForm("screens/bh/providers") == null; i++) settle(20);
        settle(500);
        // The reloaded list's form carries selected_filters.language as the list of option titles,
        // here Spanish, while the filter's own request below carries the value es.
        assertEquals("[\"Spanish\"]", lastForm("screens/bh/providers").getAsJsonObject("selected_filters").get("language").toString());
        assertTrue(FreshStart.texts(activity).contains("Dr. Lucia Vega"));

        providerList.fields.get("filterButton").performClick();
        settle(300);
        BaseViewController filter = activity.navigationController.presentedViewController;
        // Reopening the filter keeps the earlier pick, so its request still carries es.
        assertEquals(List.of("es"), filter.buildURLRequest().params.get("filter_options"));
        filter.fields.get("resetButton").performClick();
        settle(300);
        // The dialog's RESET button is the last view with that exact text in the window, which is
        // what tapLast clicks. Exact, case-sensitive matching keeps the screen's own Reset label
        // from being taken instead.
        ScreensGroup3bTest.tapLast(activity, "RESET");
        // Waits until the list is fetched again with the selected_filters key left out altogether,
        // rather than sent empty.
        for (int i = 0; i < 100 && lastForm("screens/bh/providers").has("selected_filters"); i++) settle(20);
        assertFalse(lastForm("screens/bh/providers").has("selected_filters"));
    }

    /**
     * A field whose detail_data value is the empty string is left out with its title, so Phone
     * never appears. The filled name field shows its data value.
     */
    @Test
    public void detailShowsOnlyTheFieldsItsDataFills() throws Exception {
        MainActivity activity = FreshStart.show(screen("Detail", "DetailViewController",
                "{\"name\":\"name\",\"type\":\"formTextLabel\",\"title\":\"Doctor\"},"
                        + "{\"name\":\"phone\",\"type\":\"formTextLabel\",\"title\":\"Phone\"}",
                ",\"data\":{\"detail_data\":{\"name\":\"Dr. Ada Lee\",\"phone\":\"\"}}"));
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.contains("Dr. Ada Lee"));
        assertFalse(texts.contains("Phone"));
    }

    /**
     * The text of the field named email_notification is posted under the key email, not under the
     * field's own name.
     */
    @Test
    public void contactInfoSendsTheEmailItShows() throws Exception {
        MainActivity activity = FreshStart.show(screen("Contact", "ConsultationContactInfo",
                "{\"name\":\"email_notification\",\"type\":\"formTextField\",\"title\":\"Email\",\"text\":\"ada@example.com\"},"
                        + SUBMIT_BUTTON, ""));
        submit(activity);
        JsonObject params = lastForm("screens/request_consult/update");
        assertEquals("ada@example.com", params.get("email").getAsString());
    }

    /**
     * With no email field on the screen, the posted form still carries email_notification, as the
     * string 0 rather than a number.
     */
    @Test
    public void contactInfoWithoutEmailFieldsTurnsEmailNotificationOff() throws Exception {
        MainActivity activity = FreshStart.show(screen("Contact", "ConsultationContactInfo", SUBMIT_BUTTON, ""));
        submit(activity);
        assertEquals("0", lastForm("screens/request_consult/update").get("email_notification").getAsString());
    }

    /**
     * A row's own runAction takes precedence over the screen's action, and a row without one falls
     * back to the screen's action. relaunch() between the two halves starts again from List,
     * because the first tap left Own on top.
     */
    @Test
    public void listRowRunsItsOwnActionOrTheScreenAction() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("List", "ListViewController", "",
                        ",\"action\":{\"type\":\"screen\",\"value\":\"Plain\"},\"data\":{\"list_data\":["
                                + "{\"cell_data\":{\"title\":\"Own action\",\"subtitle\":\"first\"},\"runAction\":{\"type\":\"screen\",\"value\":\"Own\"}},"
                                + "{\"cell_data\":{\"title\":\"Screen action\",\"subtitle\":\"second\"}}]}"),
                screen("Own", "BaseViewController", LABEL.replace("%s", "Own screen"), ""),
                screen("Plain", "BaseViewController", LABEL.replace("%s", "Plain screen"), ""));
        assertTrue(FreshStart.texts(activity).contains("Screen action"));
        tap(activity, "Own action");
        settle(800);
        assertEquals("Own", activity.navigationController.getTopController().screenData.name);

        activity = relaunch();
        tap(activity, "Screen action");
        settle(800);
        BaseViewController top = activity.navigationController.getTopController();
        assertEquals("Plain", top.screenData.name);
    }

    @Test
    public void imageUploadOpensTheImageUploadInfoScreen() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        // imageUpload is run through Start.await, and a null result is required before the
        // activity is started. The screen it queued then shows first when MainActivity starts.
        assertNull(Start.await(gardafen::imageUpload));
        settle(200);
        MainActivity activity = Start.launchStartedActivity();
        assertTrue(activity.navigationController.getTopController() instanceof ImageUploadInfoViewController);
        assertTrue(FreshStart.texts(activity).contains("Photos help the doctor see what you describe."));
    }

    /**
     * The temps.list intent extra ends up in the static KinsaViewController.kinsaData. Logging out
     * and then relaunching leaves it null, so no reading survives into the next session.
     */
    @Test
    public void kinsaReadingsHandedOverAreKeptForTheLoggedInMemberOnly() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        String kinsa = screen("Kinsa", "KinsaViewController", LABEL.replace("%s", "Temperatures"), "");
        // The screen is parsed into ApiInstance.data by hand so that MainActivity can be built
        // from an Intent carrying the extra.
        ApiInstance.data.screens.clear();
        ApiInstance.data.screens.add(com.gardafen.members.sdk.utils.ScreenParser.parseScreenJson(new org.json.JSONObject(kinsa), null, 0));
        Intent handedOver = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("temps.list", "[{\"temp\":37.2}]");
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, handedOver).setup().get();
        assertTrue(activity.navigationController.getTopController() instanceof KinsaViewController);
        assertEquals("[{\"temp\":37.2}]", KinsaViewController.kinsaData);

        gardafen.logout();
        relaunch();
        assertNull(KinsaViewController.kinsaData);
    }

    /**
     * The label's title is replaced by a text that starts "Last Completed Date: " and is built
     * from completed_at_date. The check accepts either a four- or a two-digit year, so it holds
     * for long and short date formats alike.
     */
    @Test
    public void bhIntakeShowsTheLastCompletionDate() throws Exception {
        MainActivity activity = FreshStart.show(screen("BhIntake", "BhIntakeViewController",
                "{\"name\":\"last_completed_field\",\"type\":\"formTextLabel\",\"title\":\"Not completed yet\","
                        + "\"data\":{\"completed_at_date\":\"2026-03-01T10:00:00Z\"}}", ""));
        String title = null;
        // Keeps the last text with the prefix. If none is found, title stays null and the
        // assertion below prints every text on the screen.
        for (String text : FreshStart.texts(activity)) if (text.startsWith("Last Completed Date: ")) title = text;
        assertNotNull(FreshStart.texts(activity).toString(), title);
        assertTrue(title, title.contains("2026") || title.contains("26"));
    }

    /**
     * The username field with the async-validation option keeps the sign-up button disabled until
     * the server accepts the name. The two-letter ab brings up a message starting "Usernames have"
     * and leaves the button disabled.
     */
    @Test
    public void activationSignUpWaitsForTheServerToAcceptTheUsername() throws Exception {
        MainActivity activity = FreshStart.show(screen("Activation", "ActivationAccountViewController",
                "{\"name\":\"username\",\"type\":\"formTextField\",\"title\":\"Username\",\"params\":\"TDFieldOptionAsyncValidation\"},"
                        + "{\"name\":\"signUpButton\",\"type\":\"callToActionButton\",\"title\":\"Sign me up\"}", ""));
        BaseViewController top = activity.navigationController.getTopController();
        View button = top.fields.get("signUpButton");
        assertFalse(button.isEnabled());
        EditText username = find(top.fields.get("username"), EditText.class);

        username.setText("ab");
        // waitFor polls up to 150 slices of 20 ms, about 3 s. The assertion right after it is what
        // fails if the message never appears.
        waitFor(() -> FreshStart.texts(activity).stream().anyMatch(t -> t.startsWith("Usernames have")));
        assertTrue(FreshStart.texts(activity).stream().anyMatch(t -> t.startsWith("Usernames have")));
        assertFalse(button.isEnabled());
        username.setText("ada.lee");
        waitFor(button::isEnabled);
        assertTrue(button.isEnabled());
    }

    /**
     * An invoice with an empty invoice_items array makes no row, so the two invoices here give one
     * row, showing its item's description.
     */
    @Test
    public void invoicesListOneRowPerInvoiceWithItems() throws Exception {
        MainActivity activity = FreshStart.show(screen("Invoices", "AccountInvoicesListViewController", "",
                ",\"data\":{\"invoices\":[{\"invoice_items\":[{\"description\":\"Video visit\",\"created_at\":\"2026-02-03T09:30:00Z\"}]},"
                        + "{\"invoice_items\":[]}]}"));
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("Video visit"));
        assertEquals(1, ((ListViewController) activity.navigationController.getTopController()).tableRows.size());
    }

    /**
     * Turning the switch on asks for ACCESS_FINE_LOCATION, and a refusal leaves the switch
     * unchecked.
     */
    @Test
    public void locationSwitchAsksForLocationAndARefusalTurnsItOff() throws Exception {
        MainActivity activity = FreshStart.show(screen("Location", "LocationNotificationsViewController",
                "{\"name\":\"locationAlertsSwitch\",\"type\":\"cellWithSwitch\",\"title\":\"Location alerts\"}", ""));
        CompoundButton locationSwitch = find(activity.navigationController.getTopController().fields.get("locationAlertsSwitch"), CompoundButton.class);
        assertFalse(locationSwitch.isChecked());
        locationSwitch.performClick();
        settle(300);
        // Robolectric records the request on the activity's shadow but never answers it, so the
        // test reads the request back from there.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The result is delivered by hand, with one PERMISSION_DENIED per requested permission, so
        // the array matches the request in length and order.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        settle(300);
        assertFalse(locationSwitch.isChecked());
    }

    /**
     * With Other chosen, Switch sets GardafenAPI.tasBaseUrl to the other_server text and closes
     * the modal. With AWS chosen and no server name or cluster given, the URL stays as it was, yet
     * the modal still closes.
     */
    @Test
    public void switchServerPointsTheSdkAtTheGivenServer() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("Home", "BaseViewController",
                        "{\"name\":\"servers\",\"type\":\"callToActionButton\",\"title\":\"Servers\",\"action\":{\"type\":\"modal_screen\",\"value\":\"ServerSwitcher\"}}", ""),
                screen("ServerSwitcher", "SwitchServerViewController",
                        "{\"name\":\"currentServer\",\"type\":\"formTextLabel\",\"title\":\"\"},"
                                + "{\"name\":\"environment\",\"type\":\"formTextField\",\"title\":\"Environment\",\"options\":["
                                + "{\"name\":\"Other\",\"text\":\"Other\",\"value\":\"Other\",\"selected\":true},"
                                + "{\"name\":\"AWS\",\"text\":\"AWS\",\"value\":\"AWS\"}]},"
                                + "{\"name\":\"other_server\",\"type\":\"formTextField\",\"title\":\"Server\"},"
                                + "{\"name\":\"aws_server_name\",\"type\":\"formTextField\",\"title\":\"AWS server\"},"
                                + "{\"name\":\"aws_server_cluster\",\"type\":\"formTextField\",\"title\":\"AWS cluster\"},"
                                + "{\"name\":\"switch\",\"type\":\"callToActionButton\",\"title\":\"Switch\",\"action\":{\"type\":\"selector\",\"value\":\"switchServer\"}}", ""));
        // The URL in use before switching, which the switcher shows after "Current Server:" and a
        // line break.
        String before = GardafenAPI.tasBaseUrl;
        activity.navigationController.getTopController().fields.get("servers").performClick();
        settle(800);
        BaseViewController switcher = activity.navigationController.presentedViewController;
        assertTrue(FreshStart.texts(activity).contains("Current Server:\n" + before));
        // The stand-in again, under another spelling of its address: only ever this machine's stand-in.
        String other = before + "/";
        ((com.gardafen.members.sdk.views.FormTextFieldContainer) switcher.fields.get("other_server")).editTextView.setText(other);
        switcher.fields.get("switch").performClick();
        settle(1500);
        assertEquals(other, GardafenAPI.tasBaseUrl);
        assertNull(activity.navigationController.presentedViewController);

        // AWS with no server or cluster given keeps the server in use.
        activity.navigationController.getTopController().fields.get("servers").performClick();
        settle(800);
        switcher = activity.navigationController.presentedViewController;
        ((com.gardafen.members.sdk.views.FormTextFieldContainer) switcher.fields.get("environment")).dropDown.setSelection(1);
        // The spinner's selection callback is posted to the looper, and this settle runs it before
        // Switch is clicked, so the AWS branch is taken.
        settle(200);
        switcher.fields.get("switch").performClick();
        settle(800);
        assertEquals(other, GardafenAPI.tasBaseUrl);
        assertNull(activity.navigationController.presentedViewController);
    }

    /**
     * With PHONE preselected, the posted form still carries VIDEO as method_of_delivery and
     * Scheduled as mode_of_delivery. With needsValidation on the submit action, nothing is posted
     * and alternative_time_error_text is shown instead.
     */
    @Test
    public void bhScheduleSendsTheVideoDefaultOrRefusesRepeatedTimes() throws Exception {
        String method = "{\"name\":\"communication_method\",\"type\":\"formTextField\",\"title\":\"How\",\"options\":["
                + "{\"name\":\"VIDEO\",\"text\":\"Video\",\"value\":\"VIDEO\"},{\"name\":\"PHONE\",\"text\":\"Phone\",\"value\":\"PHONE\",\"selected\":true}]}";
        MainActivity activity = FreshStart.show(screen("BhSchedule", "ConsultationBhScheduleViewController", method + "," + SUBMIT_BUTTON, ""));
        submit(activity);
        JsonObject params = lastForm("screens/request_consult/update");
        assertEquals("VIDEO", params.get("method_of_delivery").getAsString());
        assertEquals("Scheduled", params.get("mode_of_delivery").getAsString());

        // Counts the forms already recorded, so an unchanged count after the click proves the
        // refused submit posted nothing.
        int posted = Start.server().forms.size();
        activity = FreshStart.show(screen("BhSchedule", "ConsultationBhScheduleViewController",
                method + "," + SUBMIT_BUTTON.replace("\"url\",", "\"url\",\"needsValidation\":true,"),
                ",\"data\":{\"alternative_time_error_text\":\"Pick three different times\"}"));
        activity.navigationController.getTopController().fields.get("submit").performClick();
        settle(500);
        assertEquals(posted, Start.server().forms.size());
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Pick three different times"));
    }

    ////

    static final String LABEL = "{\"name\":\"label\",\"type\":\"formTextLabel\",\"title\":\"%s\"}";
    /**
     * Posts to screens/request_consult/update, the path the tests read through lastForm. The
     * schedule test inserts needsValidation by replacing the exact text "url",, so that spelling
     * must stay.
     */
    static final String SUBMIT_BUTTON = "{\"name\":\"submit\",\"type\":\"callToActionButton\",\"title\":\"Continue\","
            + "\"action\":{\"type\":\"url\",\"value\":\"screens/request_consult/update\"}}";

    /**
     * Builds one screen's JSON by concatenation, with no escaping, so names must not contain
     * quotes. fields is the raw inside of the fields array and may be empty. more is either empty
     * or starts with a comma and adds top-level keys such as data, action or params. For example,
     * screen("A", "X", "", "") gives
     * {"name":"A","title":"A","osController":{"iOS":"X"},"fields":[]}.
     */
    static String screen(String name, String controller, String fields, String more) {
        return "{\"name\":\"" + name + "\",\"title\":\"" + name + "\",\"osController\":{\"iOS\":\"" + controller + "\"},"
                + "\"fields\":[" + fields + "]" + more + "}";
    }

    /** A new process: state that FreshStart leaves, and Robolectric's spinners selecting as Android's do. */
    static void freshProcessState() {
        // Set back to true because the field is static and a value left by an earlier test would
        // otherwise apply here.
        ApiInstance.userInteractionEnabled = true;
        KinsaViewController.kinsaData = null;
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void leaveNoState() {
        leaveNoStateBehind();
    }

    /** Tests that start MainActivity on their own find no screens of these tests in the process-wide data. */
    static void leaveNoStateBehind() {
        // Cleared so that test classes running later in the same JVM get Robolectric's default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Guarded because data may never have been created when a test ended early.
        if (ApiInstance.data != null) ApiInstance.data.screens.clear();
    }

    /** Shows the given screens for the member already logged in, as a screens call leaves them. */
    static MainActivity showAgain(String... screens) throws Exception {
        // Clearing first leaves only the given screens. Each one is parsed the same way as the
        // Kinsa test does, and relaunch() then builds MainActivity on them.
        ApiInstance.data.screens.clear();
        for (String screen : screens) {
            ApiInstance.data.screens.add(com.gardafen.members.sdk.utils.ScreenParser.parseScreenJson(new org.json.JSONObject(screen), null, 0));
        }
        return relaunch();
    }

    /** Starts MainActivity again on the screens in place. */
    static MainActivity relaunch() throws Exception {
        // Starts from a plain Intent with no extras. setup() takes the activity through create,
        // start, resume and visible.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // Lets the first screen's setup and any animation finish before the caller reads views.
        settle(300);
        return activity;
    }

    /** Lets the SDK's threads answer and the main looper's clock run on, so animations and delays end. */
    static void settle(long millis) throws InterruptedException {
        // Each 20 ms slice sleeps in real time, so SDK threads can post, then advances the main
        // looper by 20 ms, so those posts and delays run. millis is rounded up to whole slices: 30
        // gives two slices, 40 ms in all, and zero or less gives none.
        for (long done = 0; done < millis; done += 20) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    static void submit(MainActivity activity) throws InterruptedException {
        // Counts forms before the click, then polls up to 100 slices of 20 ms for one more. The
        // last 200 ms lets the reply be handled. If no form arrives, the loop simply ends and the
        // caller's lastForm check fails.
        int before = Start.server().forms.size();
        activity.navigationController.getTopController().fields.get("submit").performClick();
        for (int i = 0; i < 100 && Start.server().forms.size() == before; i++) settle(20);
        settle(200);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Returns as soon as the condition holds. After 150 slices it returns quietly, so callers
        // assert the condition again themselves.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) settle(20);
    }

    /** Clicks the nearest view around the given text that listens for clicks. */
    static void tap(MainActivity activity, String text) {
        // Finds the first exact text match depth-first across the whole decor view, and fails the
        // test when none is found.
        View view = textView(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first, returning the first TextView in child order whose text equals the given text
     * exactly. Buttons count too, because Button extends TextView.
     */
    static TextView textView(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the view itself when it is of the type, otherwise the first match among its
     * descendants depth-first, or null when there is none.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
