/*
 * Each test builds screen JSON with the helpers at the end of the class and shows it through
 * FreshStart.show. It then gets the controller on top with top and works its fields by name.
 * Finally it polls until the UI or the server's records show the expected result. The server's
 * forms and calls are cleared before each test, so checks on lastForm or on empty forms see only
 * that test's traffic. Waiting is either a fixed Start.idle pause or await, which polls up to 250
 * times at 20 ms.
 */
package com.gardafen.members.sdk.controllers;

import static com.gardafen.members.sdk.FreshStart.lastForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.registration.EmployerSearchViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import start.Start;

/** The first screens of the screen table (login to payment), delivered as the server sends them and shown through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup1aTest {

    /**
     * When Start.server() returns null there is nothing to clear. Otherwise, forms and calls from
     * earlier tests would stay visible to lastForm and to the isEmpty checks.
     */
    @Before
    public void forgetEarlierCalls() {
        if (Start.server() != null) {
            Start.server().forms.clear();
            Start.server().calls.clear();
        }
    }

    @Test
    public void loginPostsTheCredentialsAndShowsTheNextScreen() throws Exception {
        MainActivity activity = FreshStart.show(screen("AuthorizationLogin", "LoginViewController", "",
                textField("username", "Username", "") + "," + textField("password", "Password", "\"params\":\"TDFieldOptionPassword\"") + ","
                        + button("nextButton", "Log in", url("screens/login"))));
        // top picks a presented modal's controller over the main stack, so this is the login
        // screen itself.
        BaseViewController login = top(activity);
        assertTrue(login instanceof LoginViewController);
        type(login, "username", "alex.member");
        type(login, "password", "s3cret!");
        click(login, "nextButton");
        // "Signed in" is in none of the screens given here. The test waits for it before reading
        // the posted form.
        await(() -> FreshStart.texts(activity).contains("Signed in"));
        JsonObject form = lastForm("screens/login");
        assertEquals("alex.member", form.get("username").getAsString());
        assertEquals("s3cret!", form.get("password").getAsString());
    }

    @Test
    public void haveCodeTogglesBetweenActivationAndLogin() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("ActivationCallType", "HaveCodeViewController", "",
                        button("toggle", "I have an account", "{\"type\":\"selector\",\"value\":\"toggleLoginActivate\"}")),
                screen("AuthorizationLogin", "HaveCodeViewController", "",
                        label("loginIntro", "Log in to your account") + "," + button("toggle", "Activate", "{\"type\":\"selector\",\"value\":\"toggleLoginActivate\"}")));
        // Both screens are served by the same controller and use the toggleLoginActivate selector.
        // Tapping it on ActivationCallType must put AuthorizationLogin on top, which is checked
        // after an 800 ms idle.
        click(top(activity), "toggle");
        Start.idle(800);
        assertEquals("AuthorizationLogin", top(activity).screenData.name);
        assertTrue(FreshStart.texts(activity).contains("Log in to your account"));
    }

    @Test
    public void employerSearchListsMatchesAndPostsThePick() throws Exception {
        MainActivity activity = FreshStart.show(screen("ActivationEmployer", "EmployerSearchViewController", "",
                textField("employer", "Employer", "\"params\":\"TDFieldOptionSearch\"") + "," + button("next", "Next", url("screens/profile/save"))));
        EmployerSearchViewController search = (EmployerSearchViewController) top(activity);
        ((FormTextFieldContainer) search.fields.get("employer")).editTextView.setText("acm");
        // Typing "acm" into the inner edit text is what starts the lookup. The await expects
        // exactly one match in the adapter within about 5 seconds.
        await(() -> search.searchResultsAdapter.getCount() == 1);
        assertEquals("Acme Tools", search.getTextForIndex(0));

        // Selecting row 0 records the pick. The posted form carries it under tag_name, not under
        // the field name employer.
        search.onRowSelected(0);
        click(search, "next");
        await(() -> FreshStart.texts(activity).contains("Saved"));
        assertEquals("Acme Tools", lastForm("screens/profile/save").get("tag_name").getAsString());
    }

    @Test
    public void employerSearchRefusesToGoOnWithoutAPick() throws Exception {
        MainActivity activity = FreshStart.show(screen("ActivationEmployer", "EmployerSearchViewController", "",
                textField("employer", "Employer", "\"params\":\"TDFieldOptionSearch\"") + "," + button("next", "Next", url("screens/profile/save"))));
        ((FormTextFieldContainer) top(activity).fields.get("employer")).editTextView.setText("Acme");
        click(top(activity), "next");
        Start.idle(500);
        assertTrue(FreshStart.texts(activity).contains("A valid company name must be selected"));
        assertTrue(Start.server().forms.isEmpty());
    }

    @Test
    public void medicalHistoryOpensTheMedicationSearchAndPromptsBeforeLeavingChanges() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("MedicalHistory", "MedicalHistoryViewController", "",
                        textField("ehr.height", "Height", "") + ","
                                + "{\"name\":\"addMedicineLink\",\"type\":\"text\",\"title\":\"Add medication\"}"),
                screen("SearchMedicationModal", "SearchMedicationViewController", "", textField("term", "Medication", "\"params\":\"TDFieldOptionSearch\"")));
        MedicalHistoryViewController history = (MedicalHistoryViewController) top(activity);
        // Back navigation is allowed while the form is untouched and refused once height changes.
        // The refusal brings up the leave prompt, which is dismissed with false before the link is
        // tapped.
        assertTrue(history.backNavigationAllowed());
        type(history, "ehr.height", "180");
        assertFalse(history.backNavigationAllowed());
        Start.idle(500);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Are you sure you want to leave?"));
        activity.dismissAlertView(false);

        // addMedicineLink has no action in its JSON. Tapping it must still present
        // SearchMedicationModal, the second screen shown.
        history.fields.get("addMedicineLink").performClick();
        Start.idle(800);
        assertTrue(top(activity) instanceof SearchMedicationViewController);
    }

    @Test
    public void allSetMovesOnByItself() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("AllSet", "AllSetViewController", ",\"action\":{\"type\":\"screen\",\"value\":\"Home\"}", label("done", "You're all set")),
                screen("Home", "BaseViewController", "", label("welcome", "Welcome home")));
        // AllSet has a screen action to Home but no button. Within 2500 ms of idle the controller
        // must run that action by itself.
        Start.idle(2500);
        assertEquals("Home", top(activity).screenData.name);
    }

    @Test
    public void pinScreenSetsTheMembersPinAfterConfirmation() throws Exception {
        MainActivity activity = FreshStart.show(screen("PinSetup", "PinScreenViewController", "",
                "{\"name\":\"welcomeHeader\",\"type\":\"text\",\"title\":\"Choose a PIN\"}," + label("pinInstructions", "Enter 4 digits")));
        // These four keys give "1984". They are entered twice, once to choose and once to confirm,
        // with a 1 second pause after each round. Afterwards currentUser.pin must be "1984".
        int[] keys = {R.id.pin_numpad_1, R.id.pin_numpad_9, R.id.pin_numpad_8, R.id.pin_numpad_4};
        for (int round = 0; round < 2; round++) {
            for (int key : keys) {
                activity.findViewById(key).performClick();
                Start.idle(100);
            }
            Start.idle(1000);
        }
        await(() -> "1984".equals(ApiInstance.currentUser.pin));
    }

    @Test
    public void consultSearchPostsTheChosenStateAndRefusesAnUnknownOne() throws Exception {
        MainActivity activity = FreshStart.show(screen("ConsultationState", "ConsultSearchViewController", "",
                "{\"name\":\"state\",\"type\":\"formTextField\",\"title\":\"State\",\"params\":\"TDFieldOptionSearch\","
                        + "\"data\":{\"search_data\":[{\"text\":\"New York\",\"value\":\"NY\"},{\"text\":\"Texas\",\"value\":\"TX\"}]}},"
                        + button("next", "Next", url("screens/request_consult/update"))));
        ConsultSearchViewController search = (ConsultSearchViewController) top(activity);
        // An empty term lists the search_data entries. Texas is second in search_data but is
        // expected at index 2, so the list has one row ahead of New York.
        search.reloadData("");
        assertEquals("Texas", search.getTextForIndex(2));
        search.onRowSelected(2);
        click(search, "next");
        await(() -> !Start.server().forms.isEmpty());
        // The form posts the entry's value TX, not its shown text.
        assertEquals("TX", lastForm("screens/request_consult/update").get("state").getAsString());

        // Second round on a fresh activity: a state typed by hand that is not in search_data. Next
        // must show "field is invalid" and post nothing. Forms are cleared first, so the isEmpty
        // check sees only this round.
        Start.server().forms.clear();
        MainActivity again = FreshStart.show(screen("ConsultationState", "ConsultSearchViewController", "",
                "{\"name\":\"state\",\"type\":\"formTextField\",\"title\":\"State\",\"params\":\"TDFieldOptionSearch\","
                        + "\"data\":{\"search_data\":[{\"text\":\"Texas\",\"value\":\"TX\"}]}},"
                        + button("next", "Next", url("screens/request_consult/update"))));
        ((FormTextFieldContainer) top(again).fields.get("state")).setTextValue("Atlantis");
        click(top(again), "next");
        Start.idle(500);
        assertTrue(String.join("|", FreshStart.texts(again)).contains("field is invalid"));
        assertTrue(Start.server().forms.isEmpty());
    }

    @Test
    public void creditCardFormIsSentAndStaysUnpaid() throws Exception {
        MainActivity activity = FreshStart.show(screen("BillingInfo", "CreditCardController", "",
                textField("billing.first_name", "First name", "") + "," + textField("billing.last_name", "Last name", "") + ","
                        + textField("billing.card_number", "Card number", "") + "," + textField("addresses.2.postal", "Zip", "") + ","
                        + button("pay", "Pay", url("screens/request_consult/submit"))));
        BaseViewController card = top(activity);
        type(card, "billing.first_name", "Alex");
        type(card, "billing.last_name", "Member");
        type(card, "billing.card_number", "4111111111111111");
        type(card, "addresses.2.postal", "62701");
        click(card, "pay");
        // The server answers the submit with 402. The test waits for that exact call record, then
        // checks that the message is shown and BillingInfo stays on top.
        await(() -> Start.server().calls.contains("POST /screens/request_consult/submit -> 402"));
        Start.idle(500);
        assertTrue(FreshStart.texts(activity).contains("Payment not completed."));
        assertEquals("BillingInfo", top(activity).screenData.name);
    }

    @Test
    public void myGardafenShowsItsChildScreensAndRequestsAVisit() throws Exception {
        // The two child screens render inside this screen, and the button's title is expected
        // upper-cased. findField walks the whole decor view by field name instead of going through
        // top(activity).fields.
        MainActivity activity = FreshStart.show("{\"name\":\"MyGardafen\",\"title\":\"\",\"osController\":{\"iOS\":\"MyGardafenViewController\"},\"childScreens\":["
                + screen("TopCard", "BaseViewController", ",\"params\":\"TDScreenOptionIsTopCard\"",
                        button("requestConsultButton", "Request a visit now", url("screens/request_consult/start"))) + ","
                + screen("Upcoming", "BaseViewController", "", label("none", "No upcoming visits")) + "]}");
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("REQUEST A VISIT NOW"));
        assertTrue(texts.contains("No upcoming visits"));
        BaseViewController home = top(activity);
        View button = findField(activity.getWindow().getDecorView(), "requestConsultButton");
        button.performClick();
        // Waiting until a different controller is on top shows the start request was answered.
        // After that, its posted form is checked.
        await(() -> top(activity) != home);
        assertNotNull(lastForm("screens/request_consult/start"));
    }

    @Test
    public void upcomingConsultOpensTheWaitingRoomOnlyNearTheTime() throws Exception {
        // Runs twice. A consult 5 minutes away must enable the start button and show JOIN WAITING
        // ROOM. One 120 minutes away must disable it and show PENDING VIDEO VISIT. The time goes
        // into the label's text with a numeric zone offset.
        for (int minutes : new int[] {5, 120}) {
            String when = new DateTime().plusMinutes(minutes).toString("yyyy-MM-dd'T'HH:mm:ssZ");
            MainActivity activity = FreshStart.show(screen("UpcomingConsult", "UpcomingConsultViewController", ",\"hiddenFields\":{\"consult_id\":\"501\"}",
                    "{\"name\":\"when\",\"type\":\"formTextLabel\",\"title\":\"When\",\"text\":\"" + when + "\"},"
                            + label("startVideoCaption", "") + "," + button("start_video", "Start", url("screens/video_room"))));
            CallToActionButton start = (CallToActionButton) top(activity).fields.get("start_video");
            List<String> texts = FreshStart.texts(activity);
            if (minutes == 5) {
                assertTrue(start.isEnabled());
                assertTrue(texts.toString(), texts.contains("JOIN WAITING ROOM"));
            } else {
                assertFalse(start.isEnabled());
                assertTrue(texts.toString(), texts.contains("PENDING VIDEO VISIT"));
            }
        }
    }

    @Test
    public void settingsLandingShowsTheVersionAndSwitchesDemoMode() throws Exception {
        MainActivity activity = FreshStart.show(screen("SettingsLanding", "SettingsLandingViewController", "",
                "{\"name\":\"versionLabel\",\"type\":\"text\",\"title\":\"Version\"}"));
        List<String> texts = FreshStart.texts(activity);
        // The version label gets text beginning "Version ". demoModeButton is not in the screen
        // JSON, so the controller adds that field itself.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Version ")));
        assertTrue(texts.contains("Demo Mode"));
        assertTrue(texts.contains("OFF"));
        top(activity).fields.get("demoModeButton").performClick();
        Start.idle(300);
        // Turning demo mode on goes through a dialog. clickText finds "Turn ON" in the latest
        // dialog and clicks it, after which the screen must read ON.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(clickText(dialog.getWindow().getDecorView(), "Turn ON"));
        Start.idle(300);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("ON"));
    }

    @Test
    public void paymentByPaypalStaysUnpaid() throws Exception {
        MainActivity activity = FreshStart.show(screen("Payment", "PaymentScreenViewController", "",
                label("cost", "$25.00") + "," + button("paypalButton", "Pay with PayPal", url("screens/request_consult/submit"))));
        click(top(activity), "paypalButton");
        // The payments call is answered with 402. Afterwards no modal may stay open, nothing may
        // be posted to the button's url, and Payment must stay on top.
        await(() -> Start.server().calls.contains("POST /paypal/payments -> 402"));
        Start.idle(500);
        assertFalse(activity.navigationController.showingModalScreen());
        assertTrue(Start.server().forms.isEmpty());
        assertEquals("Payment", top(activity).screenData.name);
    }

    // ---- helpers

    static String screen(String name, String controller, String extra, String fields) {
        // extra goes right after osController and must bring its own leading comma, so pass "" or
        // a string starting with ",". fields is placed raw inside the array.
        return "{\"name\":\"" + name + "\",\"title\":\"" + name + "\",\"osController\":{\"iOS\":\"" + controller + "\"}" + extra
                + ",\"fields\":[" + fields + "]}";
    }

    static String textField(String name, String title, String extra) {
        // When extra is not empty it holds raw JSON members, and the comma before them is added
        // here.
        return "{\"name\":\"" + name + "\",\"type\":\"formTextField\",\"title\":\"" + title + "\"" + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    static String label(String name, String title) {
        return "{\"name\":\"" + name + "\",\"type\":\"formTextLabel\",\"title\":\"" + title + "\"}";
    }

    static String button(String name, String title, String action) {
        return "{\"name\":\"" + name + "\",\"type\":\"callToActionButton\",\"title\":\"" + title + "\",\"action\":" + action + "}";
    }

    static String url(String path) {
        return "{\"type\":\"url\",\"value\":\"" + path + "\"}";
    }

    /** The controller on top: the modal's when one is shown. */
    static BaseViewController top(MainActivity activity) {
        BaseViewController modal = activity.navigationController.presentedViewController;
        if (modal != null && modal.navigationController != null && modal.navigationController.getTopController() != null) {
            return modal.navigationController.getTopController();
        }
        return modal != null ? modal : activity.navigationController.getTopController();
    }

    /**
     * The named field must be a FormTextFieldContainer; any other view type fails the cast with
     * ClassCastException.
     */
    static void type(BaseViewController controller, String field, String text) {
        ((FormTextFieldContainer) controller.fields.get(field)).setTextValue(text);
    }

    static void click(BaseViewController controller, String field) throws InterruptedException {
        controller.fields.get(field).performClick();
        // A 100 ms idle after each click lets the work queued by the click run before the test
        // goes on.
        Start.idle(100);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, () -> "condition not met in time");
    }

    static void await(BooleanSupplier condition, java.util.function.Supplier<String> state) throws InterruptedException {
        // At most 250 polls of 20 ms, about 5 seconds. The condition is tested once more for the
        // assertion, and state supplies the failure message.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Start.idle(20);
        assertTrue(state.get(), condition.getAsBoolean());
    }

    /**
     * Depth-first walk that returns the first CallToActionButton whose field's name matches, or
     * null if there is none.
     */
    static View findField(View view, String name) {
        if (view instanceof CallToActionButton && ((CallToActionButton) view).getField() != null
                && name.equals(((CallToActionButton) view).getField().name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findField(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view that takes the clicks for the given text: the text view or its nearest parent with a click listener. */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Logs in, puts the screens where a screens call leaves them, lets the test add what the SDK itself adds, and starts MainActivity. */
    static MainActivity showWith(Consumer<Screen> prepare, String... screens) throws Exception {
        FreshStart.loggedIn();
        ApiInstance.data.screens.clear();
        for (String screen : screens) {
            ApiInstance.data.screens.add(ScreenParser.parseScreenJson(new JSONObject(screen), null, 0));
        }
        prepare.accept(ApiInstance.data.screens.get(0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // A 300 ms idle lets the first screen finish showing before the activity is returned.
        Start.idle(300);
        return activity;
    }
}
