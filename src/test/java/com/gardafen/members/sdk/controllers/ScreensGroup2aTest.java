/*
 * Robolectric tests for the medical history, allergy, help, account, PIN, doctor and pharmacy
 * screens. Each screen is written as single-quoted JSON that show turns into real JSON. show also
 * resets process-wide flags and the server's answers, starts the screens through FreshStart, and
 * then empties the recorded forms. After that, tap, type and clickText drive fields or visible
 * texts. idle and waitFor let background work and the main looper run, and awaitForm returns the
 * params of the newest form posted on a path. top follows presented modals down to the innermost
 * navigation stack, so assertions see the screen the user would see.
 */
package com.gardafen.members.sdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.Start;

/** Screens of the second group (medical history modals to the new pharmacy), each delivered as the server would and worked through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup2aTest {

    /**
     * The osController iOS entry names the controller class that backs the screen. The two labels
     * open the medication search and the allergy type choice.
     */
    static final String MEDICAL_HISTORY = "{'name':'MyMedicalHistory','title':'Medical history','osController':{'iOS':'MedicalHistoryViewController'},"
            + "'fields':[{'name':'addMedicineLink','type':'formTextLabel','title':'Add medication'},"
            + "{'name':'addAllergyLink','type':'formTextLabel','title':'Add allergy'}]}";

    @Test
    public void addMedicationHandsThePickedMedicationToTheMedicalHistory() throws Exception {
        // The three screens form the medication path: history, then search, then the add form.
        MainActivity activity = show(MEDICAL_HISTORY,
                "{'name':'SearchMedicationModal','progress':1,'title':'Find a medication','osController':{'iOS':'SearchMedicationViewController'},"
                        + "'fields':[{'name':'medication_search','type':'formTextField','title':'Medication','params':'TDFieldOptionSearch'}]}",
                "{'name':'AddMedication','progress':1,'title':'Add medication','osController':{'iOS':'AddMedicationViewController'},'fields':["
                        + "{'name':'medication_name','type':'formTextField','title':'Medication'},"
                        + "{'name':'medication_dosage','type':'formTextField','title':'Dosage'},"
                        + "{'name':'medication_frequency','type':'formTextField','title':'Frequency'},"
                        + "{'name':'addButton','type':'callToActionButton','title':'Add'}]}");
        // Tapping the add-medication label opens SearchMedicationModal on top.
        tap(top(activity), "addMedicineLink");
        SearchViewController search = (SearchViewController) top(activity);
        type(search, "medication_search", "ibu");
        // The server is expected to answer "ibu" with exactly one result.
        waitFor(() -> search.searchResultsAdapter.getCount() == 1);
        // Picking the result pushes AddMedication with the medication filled in.
        search.onRowSelected(0);
        idle(300);
        BaseViewController add = top(activity);
        assertTrue(add instanceof AddMedicationViewController);
        type(add, "medication_dosage", "200 mg");
        type(add, "medication_frequency", "Twice a day");
        tap(add, "addButton");
        idle(2000);
        assertEquals("MyMedicalHistory", top(activity).screenData.name);
        // The history row shows the medication name in upper case, then a new line and the dosage
        // and frequency joined by ", ". For example, "200 mg" and "Twice a day" become "200 mg,
        // Twice a day".
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("IBUPROFEN 200 MG TABLET\n200 mg, Twice a day"));
    }

    @Test
    public void addAllergyChecksItsFieldsThenHandsTheAllergyToTheMedicalHistory() throws Exception {
        MainActivity activity = show(MEDICAL_HISTORY,
                "{'name':'AddAllergyOther','progress':1,'title':'Add allergy','osController':{'iOS':'AddAllergyViewController'},'fields':["
                        + "{'name':'allergy_reactantName','type':'formTextField','title':'Allergy'},"
                        + "{'name':'allergy_reaction','type':'formTextField','title':'Reaction'},"
                        + "{'name':'addButton','type':'callToActionButton','title':'Add'}]}");
        // The allergy link shows a dialog of allergy kinds. The "Food/Other" choice leads to the
        // AddAllergyOther screen.
        tap(top(activity), "addAllergyLink");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Food/Other");
        idle(300);
        BaseViewController add = top(activity);
        assertTrue(add instanceof AddAllergyViewController);
        // Tapping Add with both fields empty shows the missing-field message and keeps the add
        // screen on top.
        tap(add, "addButton");
        assertTrue(FreshStart.texts(activity).contains("Allergy field is missing"));
        assertEquals(add, top(activity));

        type(add, "allergy_reactantName", "Cats");
        type(add, "allergy_reaction", "Sneezing");
        tap(add, "addButton");
        idle(2000);
        assertEquals("MyMedicalHistory", top(activity).screenData.name);
        // The history row shows the reactant in upper case, then a new line and the reaction.
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("CATS\nSneezing"));
    }

    @Test
    public void searchAllergyListsTheServersMatchesAndOpensTheAddScreenWithThePick() throws Exception {
        MainActivity activity = show(
                "{'name':'SearchAllergyModal','title':'Find an allergy','osController':{'iOS':'SearchAllergyViewController'},"
                        + "'fields':[{'name':'allergy_search','type':'formTextField','title':'Allergy','params':'TDFieldOptionSearch'}]}",
                "{'name':'AddAllergy','title':'Add allergy','osController':{'iOS':'AddAllergyViewController'},"
                        + "'fields':[{'name':'allergy_reactantName','type':'formTextField','title':'Allergy'}]}");
        SearchViewController search = (SearchViewController) top(activity);
        type(search, "allergy_search", "pe");
        // For "pe" the server is expected to return two results, and the second one is picked.
        waitFor(() -> search.searchResultsAdapter.getCount() == 2);
        assertEquals("Peanut", search.getTextForIndex(1));
        search.onRowSelected(1);
        idle(300);
        BaseViewController add = top(activity);
        assertTrue(add instanceof AddAllergyViewController);
        assertEquals("Peanut", ((FormTextFieldContainer) add.fields.get("allergy_reactantName")).getFieldValue());
    }

    @Test
    public void imagesListShowsItsRowsAndARowOpensItsScreen() throws Exception {
        // Each list_data entry gives a cell title and subtitle plus a runAction that opens its
        // screen when the row is clicked.
        MainActivity activity = show(
                "{'name':'VisitImages','title':'Your images','osController':{'iOS':'ImagesListViewController'},"
                        + "'data':{'list_data':[{'cell_data':{'title':'Rash, left arm','subtitle':'Added 3 May'},"
                        + "'runAction':{'type':'screen','value':'ImageDetail'}}]}}",
                "{'name':'ImageDetail','progress':1,'title':'Image','osController':{'iOS':'BaseViewController'},'fields':[]}");
        assertTrue(FreshStart.texts(activity).contains("Added 3 May"));
        clickText(activity.getWindow().getDecorView(), "Rash, left arm");
        idle(300);
        assertEquals("ImageDetail", top(activity).screenData.name);
    }

    @Test
    public void helpCenterOffersTheServersMailChoicesAndOpensAMailChooser() throws Exception {
        MainActivity activity = show("{'name':'HelpCenter','title':'Help','osController':{'iOS':'HelpCenterSettingsViewController'},"
                + "'fields':[{'name':'reportAProblemButton','type':'callToActionButton','title':'Report a problem'}],"
                + "'data':{'report_a_problem':{'title':'What went wrong?','email_options':[{'title':'The app',"
                + "'recipient':'help@example.test','subject':'App problem','body':'Hello'}]}}}");
        // The report button opens a dialog titled from report_a_problem, with one row per email
        // option.
        tap(top(activity), "reportAProblemButton");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Start.visibleTexts(dialog, new java.util.ArrayList<>()).contains("What went wrong?"));
        clickText(dialog, "The app");
        // The started activity is a chooser. The mail intent itself is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // With a mailto URI, the scheme-specific part is the recipient address.
        assertEquals("help@example.test", mail.getData().getSchemeSpecificPart());
        assertEquals("App problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void accountBillingEditPostsTheCardDetailsAndGoesBack() throws Exception {
        MainActivity activity = show(accountSettings("AccountBillingEdit"),
                "{'name':'AccountBillingEdit','progress':1,'title':'Billing','osController':{'iOS':'AccountBillingEditViewController'},'fields':["
                        + textFields("first_nm", "last_nm", "masked_card_number", "exp_month", "exp_year", "address1", "address2", "city", "state", "zip")
                        + "," + saveButton("screens/account/save") + "]}");
        // The settings screen's edit button pushes the edit screen named in accountSettings.
        tap(top(activity), "edit");
        BaseViewController edit = top(activity);
        type(edit, "first_nm", "Alex");
        type(edit, "masked_card_number", "4111111111111111");
        tap(edit, "save");
        JsonObject params = awaitForm("screens/account/save");
        assertEquals("Alex", params.get("first_nm").getAsString());
        idle(2000);
        // After the save is answered, the edit screen pops back to AccountSettings.
        assertEquals("AccountSettings", top(activity).screenData.name);
    }

    @Test
    public void pinSwitchOpensThePinScreenToSetANewPin() throws Exception {
        // Both switches start off ("N"). The change button is expected to be hidden while the PIN
        // switch is off.
        MainActivity activity = show("{'name':'SettingsPin','title':'Pin','osController':{'iOS':'PinTouchIDSettingsViewController'},'fields':["
                        + "{'name':'pinSwitch','type':'cellWithSwitch','title':'Use a PIN','options':[{'text':'N','value':'N','name':'N'}]},"
                        + "{'name':'touchIDSwitch','type':'cellWithSwitch','title':'Fingerprint','options':[{'text':'N','value':'N','name':'N'}]},"
                        + "{'name':'changeButton','type':'callToActionButton','title':'Change PIN'}]}",
                "{'name':'SettingsPinScreen','title':'PIN','osController':{'iOS':'PinScreenViewController'},"
                        + "'fields':[{'name':'pinInstructions','type':'formTextLabel','title':'Enter a PIN'}]}");
        BaseViewController settings = top(activity);
        assertEquals(View.GONE, settings.fields.get("changeButton").getVisibility());
        ((FormCellWithSwitch) settings.fields.get("pinSwitch")).setChecked(true);
        idle(300);
        BaseViewController pin = activity.navigationController.presentedViewController;
        assertTrue(pin instanceof PinScreenViewController);
        // The PIN screen opens in set-a-new-PIN mode rather than asking for an existing PIN.
        assertTrue(((PinScreenViewController) pin).isSettingNew);
    }

    @Test
    public void doctorsListEhrHandsThePickedDoctorToTheScreenThatOpenedIt() throws Exception {
        // The button's modal_screen action presents PcpDoctors. Picking a doctor there fills the
        // pcp name fields of the screen below.
        MainActivity activity = show("{'name':'VisitPcp','title':'Your doctor','osController':{'iOS':'ConsultationImagesPcp'},'fields':["
                        + textFields("pcp.first_nm", "pcp.last_nm") + ","
                        + "{'name':'findDoctor','type':'callToActionButton','title':'Pick from my doctors','action':{'type':'modal_screen','value':'PcpDoctors'}}]}",
                "{'name':'PcpDoctors','title':'My doctors','osController':{'iOS':'DoctorsListEHRViewController'},"
                        + "'data':{'doctors':[{'member_provider_relation_id':7,'provider':{'first_nm':'Dana','last_nm':'Lopez','provider_id':3}}]}}");
        tap(top(activity), "findDoctor");
        assertTrue(activity.navigationController.presentedViewController instanceof DoctorsListEHRViewController);
        // The click goes to the presented controller's root view, because the doctor list lives in
        // the modal.
        clickText(activity.navigationController.presentedViewController.getRootView(), "Dana Lopez");
        idle(2000);
        // Picking a doctor dismisses the modal and writes the doctor's first and last name into
        // the fields of the screen that opened it.
        assertNull(activity.navigationController.presentedViewController);
        assertEquals("Dana", ((FormTextFieldContainer) top(activity).fields.get("pcp.first_nm")).getFieldValue());
        assertEquals("Lopez", ((FormTextFieldContainer) top(activity).fields.get("pcp.last_nm")).getFieldValue());
    }

    @Test
    public void accountProfileEditSplitsThePhoneNumberAndGoesBack() throws Exception {
        MainActivity activity = show(accountSettings("AccountProfileEdit"),
                "{'name':'AccountProfileEdit','progress':1,'title':'Profile','osController':{'iOS':'AccountProfileEditViewController'},'fields':["
                        + textFields("phone_faxes.0.phone_number") + ","
                        + "{'name':'hearing_impaired','type':'formCheckboxContainer','title':'Hearing impaired'}," + saveButton("screens/account/save") + "]}");
        tap(top(activity), "edit");
        // The phone is typed in display form and split before posting.
        type(top(activity), "phone_faxes.0.phone_number", "(555) 123-4567");
        tap(top(activity), "save");
        JsonObject params = awaitForm("screens/account/save");
        // "(555) 123-4567" is sent as area_code "555" and phone_number "1234567", with the
        // punctuation and the space dropped.
        assertEquals("555", params.get("phone_faxes.0.area_code").getAsString());
        assertEquals("1234567", params.get("phone_faxes.0.phone_number").getAsString());
        idle(2000);
        assertEquals("AccountSettings", top(activity).screenData.name);
    }

    @Test
    public void accountSecurityEditSendsOnlyTheHalfThatIsChanged() throws Exception {
        // Both buttons post to the same path with validation. Each one sends only its own half of
        // the form.
        MainActivity activity = show("{'name':'AccountSecurity','title':'Security','osController':{'iOS':'AccountSecurityEditViewController'},'fields':["
                + textFields("old_password", "password", "password_confirmation", "verification_response") + ","
                + "{'name':'passwordButton','type':'callToActionButton','title':'Change password','action':{'type':'url','value':'screens/account/save','needsValidation':true}},"
                + "{'name':'questionButton','type':'callToActionButton','title':'Change answer','action':{'type':'url','value':'screens/account/save','needsValidation':true}}]}");
        BaseViewController security = top(activity);
        // The password button needs old_password. Since textFields makes each title equal to the
        // field name, the message shows the raw name, and nothing is posted.
        tap(security, "passwordButton");
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("old_password field is missing"));
        assertFalse(posted("screens/account/save"));

        type(security, "verification_response", "Blue");
        tap(security, "questionButton");
        JsonObject params = awaitForm("screens/account/save");
        assertEquals("Blue", params.get("verification_response").getAsString());
        // user_nm is added to the question half even though the screen has no such field.
        assertTrue(params.has("user_nm"));
        assertFalse(params.has("password"));
        assertFalse(params.has("old_password"));
    }

    @Test
    public void contactPreferencesHidesTheSettingsHintsAndOpensTheAppSettings() throws Exception {
        MainActivity activity = show("{'name':'ContactPreferences','title':'Contact preferences','osController':{'iOS':'AccountContactPreferencesViewController'},'fields':["
                + "{'name':'descriptionText','type':'formTextLabel','title':'Notifications are off'},"
                + "{'name':'notificationsLabel','type':'formTextLabel','title':'Notifications'},"
                + "{'name':'gotoSettingsLabel','type':'formTextLabel','title':'Go to settings'},"
                + "{'name':'settings','type':'callToActionButton','title':'Phone settings','action':{'type':'selector','value':'gotoPhoneSettings'}}]}");
        List<String> texts = FreshStart.texts(activity);
        // The notifications-off description and the go-to-settings hint are hidden on this screen.
        assertFalse(texts.contains("Notifications are off"));
        assertFalse(texts.contains("Go to settings"));
        // The gotoPhoneSettings selector opens the system page for this app, identified by a
        // package: URI.
        tap(top(activity), "settings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void emergencyContactEditPostsTheContactAndReturnsToTheRefreshedSettings() throws Exception {
        MainActivity activity = show(accountSettings("AccountEmergencyContactEdit"),
                "{'name':'AccountEmergencyContactEdit','progress':1,'title':'Emergency contact','osController':{'iOS':'AccountEmergencyContactEditViewController'},'fields':["
                        + textFields("first_nm", "phone_number") + "," + saveButton("screens/account/emergency_contact") + "]}");
        tap(top(activity), "edit");
        type(top(activity), "first_nm", "Jo");
        type(top(activity), "phone_number", "555-123-4567");
        tap(top(activity), "save");
        JsonObject params = awaitForm("screens/account/emergency_contact");
        // "555-123-4567" is split into area_code "555" and phone_number "1234567".
        assertEquals("555", params.get("area_code").getAsString());
        assertEquals("1234567", params.get("phone_number").getAsString());
        idle(2500);
        assertEquals("AccountSettings", top(activity).screenData.name);
        // The label changes from "none" to a name ending in a last name that was never typed. This
        // shows that AccountSettings was reloaded from the server after the save.
        assertTrue(FreshStart.texts(activity).contains("Emergency contact: Jo Sample"));
    }

    @Test
    public void newPharmacyPostsThePharmacyAndTheListShowsIt() throws Exception {
        // The list's add entry presents PharmacyAddSearch, which is backed here by
        // NewPharmacyViewController, as a modal.
        MainActivity activity = show("{'name':'Pharmacies','title':'Pharmacies','osController':{'iOS':'PharmacyListViewController'},"
                        + "'data':{'pharmacies':[{'pharmacy_id':'1','pharmacy_nm':'Main Street Pharmacy'}]}}",
                "{'name':'PharmacyAddSearch','title':'New pharmacy','osController':{'iOS':'NewPharmacyViewController'},'fields':["
                        + textFields("pharmacy_nm", "phone_faxes.0.phone_number") + "," + saveButton("screens/pharmacy/create") + "]}");
        clickText(activity.getWindow().getDecorView(), "Add a Pharmacy");
        idle(300);
        BaseViewController add = activity.navigationController.presentedViewController;
        assertTrue(add instanceof NewPharmacyViewController);
        type(add, "pharmacy_nm", "Lakeside Drugs");
        type(add, "phone_faxes.0.phone_number", "555 012 2000");
        tap(add, "save");
        JsonObject params = awaitForm("screens/pharmacy/create");
        assertEquals("555", params.get("phone_faxes.0.area_code").getAsString());
        // "555 012 2000" is sent as area code "555" and number "0122000". The number stays a
        // string, so its leading zero is kept.
        assertEquals("0122000", params.get("phone_faxes.0.phone_number").getAsString());
        idle(2500);
        // After the create is answered, the modal is dismissed and the list shows the new
        // pharmacy.
        assertNull(activity.navigationController.presentedViewController);
        assertTrue(FreshStart.texts(activity).contains("Lakeside Drugs"));
    }

    // ---- helpers ----

    static MainActivity show(String... screens) throws Exception {
        // Every single quote becomes a double quote, so values in these definitions cannot contain
        // an apostrophe.
        String[] json = new String[screens.length];
        for (int i = 0; i < screens.length; i++) json[i] = screens[i].replace('\'', '"');
        // Process-wide state a new host process starts without (earlier tests may leave a video visit running).
        ApiInstance.videoConsultRunning = false;
        // User interaction is switched back on in case an earlier test left it off.
        ApiInstance.userInteractionEnabled = true;
        // Answers set up by earlier tests are dropped before the screens start.
        if (Start.server() != null) Start.server().answers.clear();
        MainActivity activity = FreshStart.show(json);
        // Forms posted while the screens start are discarded. posted and awaitForm therefore see
        // only what the test's own taps sent.
        Start.server().forms.clear();
        return activity;
    }

    /**
     * A settings screen with an emergency-contact label and an Edit button that pushes the named
     * edit screen.
     */
    static String accountSettings(String editScreen) {
        return "{'name':'AccountSettings','title':'Account settings','osController':{'iOS':'BaseViewController'},'fields':["
                + "{'name':'contact','type':'formTextLabel','title':'Emergency contact: none'},"
                + "{'name':'edit','type':'callToActionButton','title':'Edit','action':{'type':'screen','value':'" + editScreen + "'}}]}";
    }

    /**
     * Builds comma-separated text-field definitions with each title equal to its name. For ("a",
     * "b") the result is two objects joined by one comma. The quotes are single, so the result
     * only works through show.
     */
    static String textFields(String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            if (out.length() > 0) out.append(',');
            out.append("{'name':'").append(name).append("','type':'formTextField','title':'").append(name).append("'}");
        }
        return out.toString();
    }

    /**
     * Always named "save". The url action has no needsValidation, so fields are not checked before
     * posting.
     */
    static String saveButton(String url) {
        return "{'name':'save','type':'callToActionButton','title':'Save','action':{'type':'url','value':'" + url + "'}}";
    }

    /** The controller on top of the innermost shown navigation stack (a modal's own stack when one is up). */
    static BaseViewController top(MainActivity activity) {
        NavigationController nav = activity.navigationController;
        // The walk stops at the first presented controller that has no navigation stack of its
        // own, and takes the top of the stack reached so far.
        while (nav.presentedViewController != null && nav.presentedViewController.navigationController != null) {
            nav = nav.presentedViewController.navigationController;
        }
        return nav.getTopController();
    }

    static void tap(BaseViewController controller, String name) throws InterruptedException {
        // The field is looked up in the screen's fields first, then in its footer fields. A name
        // found in neither leaves field null, and the next check then throws.
        Field field = Field.getFieldByName(controller.screenData.fields, name);
        if (field == null) field = Field.getFieldByName(controller.screenData.footerFields, name);
        // A view with a click listener is clicked as a user would. Otherwise the field's click
        // action listener is called directly.
        if (field.view != null && field.view.hasOnClickListeners()) {
            field.view.performClick();
        } else {
            field.clickActionListener.onFieldClicked(field);
        }
        idle(1000);
    }

    static void type(BaseViewController controller, String name, String text) {
        ((FormTextFieldContainer) controller.fields.get(name)).editTextView.setText(text);
    }

    /** Clicks the nearest clickable view holding a visible text view with the given text. */
    static void clickText(View root, String text) throws InterruptedException {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(1000);
    }

    static View findText(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so texts on hidden screens or fields
        // are never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags the screen's pull-to-refresh layout down past its trigger distance. */
    static void pull(BaseViewController controller) throws InterruptedException {
        View layout = (View) controller.swipeRefresh;
        long t = android.os.SystemClock.uptimeMillis();
        // A single gesture at x 100 that goes down at y 10, moves through y 400 to y 1200 in 50 ms
        // steps, and lifts at y 1200.
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 400, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, 1200, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, 100, 1200, 0));
        idle(100);
    }

    /** Lets the SDK's threads answer and moves the main looper's clock on, so delayed posts and animations run. */
    static void idle(long millis) throws InterruptedException {
        // A short pause on the SDK's own threads comes first, so their replies are posted before
        // the looper clock moves.
        Start.idle(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times, idling 20 ms of looper time between checks. The final assertion
        // fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) idle(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static boolean posted(String path) {
        // The list is locked while scanned, since forms arrive from the server's threads.
        synchronized (Start.server().forms) {
            for (JsonObject form : Start.server().forms) {
                if (form.get("path").getAsString().equals(path)) return true;
            }
        }
        return false;
    }

    /** The params of the latest form the stand-in received on the path since the screens were shown, waiting for it. */
    static JsonObject awaitForm(String path) throws InterruptedException {
        waitFor(() -> posted(path));
        synchronized (Start.server().forms) {
            List<JsonObject> forms = Start.server().forms;
            // The list is scanned from its end, so the newest form on the path wins when the same
            // path was posted more than once.
            for (int i = forms.size() - 1; i >= 0; i--) {
                if (forms.get(i).get("path").getAsString().equals(path)) return forms.get(i).getAsJsonObject("params");
            }
        }
        // Reached only if the form disappears between waitFor and the scan.
        throw new AssertionError(path);
    }

    /**
     * Adds one treatment from an intake screen. It opens the search from add_treatment_link,
     * searches the term, picks the single result, and fills the month and year before tapping add.
     */
    static void addTreatment(MainActivity activity, String term, String month, String year) throws InterruptedException {
        BaseViewController intake = top(activity);
        Field link = Field.getFieldByName(intake.screenData.fields, "add_treatment_link");
        // The link's view is clicked directly rather than through tap, so only the main looper is
        // idled afterwards.
        link.view.performClick();
        idle(300);
        SearchViewController search = (SearchViewController) top(activity);
        type(search, "treatment_search", term);
        waitFor(() -> search.searchResultsAdapter.getCount() == 1);
        // Picking a result opens the treatment's next screen.
        search.onRowSelected(0);
        idle(1000);
        BaseViewController add = top(activity);
        assertTrue(add instanceof AddTreatmentViewController);
        // Month and year go into the add screen's fields named derm_TREAT.2 and derm_TREAT.3.
        type(add, "derm_TREAT.2", month);
        type(add, "derm_TREAT.3", year);
        tap(add, "addButton");
        idle(2000);
    }
}
