/*
 * Drives the second group of screens end to end under Robolectric: each test hands one or more
 * screen definitions, written as single-quoted JSON, to the helpers statically imported from the
 * first group's test, then clicks, types, taps or pulls through the rendered views. Assertions
 * check visible texts, the top or presented controller, or the form parameters captured for a
 * request path. Short idle pauses separate each action from the checks on its result. The
 * consenter forms and the treatment screens are shared as constants so that several tests can use
 * the same screens.
 */
package com.gardafen.members.sdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.gardafen.members.sdk.controllers.ScreensGroup2aTest.*;

/** Screens of the second group (authorized consenters to the provider list), each delivered as the server would and worked through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup2bTest {

    /**
     * List screen with a single consenter row carrying non_member_id 42; the screen-level action
     * names the edit screen, and the edit test expects that id to come back in the post even
     * though no field holds it.
     */
    static final String CONSENTERS = "{'name':'AccountAuthorizedConsenters','title':'Authorized consenters','osController':{'iOS':'AuthorizedConsentersListViewController'},"
            + "'action':{'type':'screen','value':'AccountAuthorizedConsenterEdit'},"
            + "'data':{'authorized_consenters':[{'first_nm':'Jo','last_nm':'Sample','home_phone':'555-0100','non_member_id':'42'}]}}";
    /**
     * Modal add form with three text fields and a save button bound to the create path; the list
     * test needs it only as a navigation target, while the new-consenter test waits for a post to
     * exactly this path.
     */
    static final String CONSENTER_NEW = "{'name':'AccountAuthorizedConsenterNew','title':'New consenter','osController':{'iOS':'AuthorizedConsenterNewViewController'},'fields':["
            + textFields("first_nm", "last_nm", "phone_number") + "," + saveButton("screens/account/authorized_consenters/create") + "]}";

    @Test
    public void consentersListShowsTheConsentersAndOffersToAddOne() throws Exception {
        MainActivity activity = show(CONSENTERS, CONSENTER_NEW);
        List<String> texts = FreshStart.texts(activity);
        // The cell joins first and last name with a space, so the two separate JSON values are
        // expected as one text.
        assertTrue(texts.contains("Jo Sample"));
        assertTrue(texts.contains("555-0100"));
        // The add entry does not appear in the screen JSON, so the list controller is expected to
        // supply it and to open the new form as a presented controller, not a pushed one.
        clickText(activity.getWindow().getDecorView(), "Add an authorized consenter");
        idle(300);
        assertTrue(activity.navigationController.presentedViewController instanceof AuthorizedConsenterNewViewController);
    }

    @Test
    public void consenterEditIsFilledFromTheRowAndPostsTheChange() throws Exception {
        // The edit form posts to a different path than the create form, so waiting on the path
        // identifies which request was sent.
        MainActivity activity = show(CONSENTERS,
                "{'name':'AccountAuthorizedConsenterEdit','progress':1,'title':'Edit consenter','osController':{'iOS':'AuthorizedConsenterEditViewController'},'fields':["
                        + textFields("first_nm", "last_nm", "phone_number") + "," + saveButton("screens/account/save") + "]}");
        // The tap lands on the row itself; the edit screen is reached through the list screen's
        // action, not through a button.
        clickText(activity.getWindow().getDecorView(), "Jo Sample");
        idle(300);
        BaseViewController edit = top(activity);
        assertTrue(edit instanceof AuthorizedConsenterEditViewController);
        // A filled last name shows the form is seeded from the tapped row's data.
        assertEquals("Sample", ((FormTextFieldContainer) edit.fields.get("last_nm")).getFieldValue());
        // Formatted input with parentheses, a space and a hyphen, to check the split below.
        type(edit, "phone_number", "(555) 010-0199");
        tap(edit, "save");
        JsonObject params = awaitForm("screens/account/save");
        // The id is not typed anywhere, so the post must carry it over from the row.
        assertEquals("42", params.get("non_member_id").getAsString());
        // Worked example: the typed text holds the ten digits 5550100199; the first three become
        // the area code 555 and the remaining seven, 0100199, the phone number, with the
        // punctuation dropped.
        assertEquals("555", params.get("area_code").getAsString());
        assertEquals("0100199", params.get("phone_number").getAsString());
        idle(2000);
        // After the save, the list is expected to be on top again.
        assertEquals("AccountAuthorizedConsenters", top(activity).screenData.name);
    }

    @Test
    public void consenterNewPostsTheConsenterAndTheRefreshedListShowsIt() throws Exception {
        MainActivity activity = show(CONSENTERS, CONSENTER_NEW);
        clickText(activity.getWindow().getDecorView(), "Add an authorized consenter");
        idle(300);
        BaseViewController add = activity.navigationController.presentedViewController;
        type(add, "first_nm", "Sam");
        type(add, "last_nm", "Rivers");
        // Ten plain digits are split the same way, giving area code 555.
        type(add, "phone_number", "5550100200");
        tap(add, "save");
        JsonObject params = awaitForm("screens/account/authorized_consenters/create");
        assertEquals("555", params.get("area_code").getAsString());
        idle(2500);
        // A null presented controller means the modal form closed after the post.
        assertNull(activity.navigationController.presentedViewController);
        // The shown JSON lists only one consenter, so the new name can appear only if the list was
        // reloaded after the create request.
        assertTrue(FreshStart.texts(activity).contains("Sam Rivers"));
    }

    @Test
    public void messageCenterListShowsTheThreadsAndAPullRefreshesThem() throws Exception {
        // One viewed thread to start with; the pull must bring a subject that is not in this JSON.
        MainActivity activity = show("{'name':'MessageCenter','title':'Messages','osController':{'iOS':'MessageCenterListViewController'},"
                + "'data':{'threads_list':[{'consultation_id':'502','message_id':'9','subject':'Your visit summary','thread_title':'Your visit summary',"
                + "'latest_message':'Here is the summary of your visit.','updated_at':'2026-03-01T14:05:00+0000','viewed':true}]}}");
        assertTrue(FreshStart.texts(activity).contains("Your visit summary"));
        pull(top(activity));
        awaitForm("screens/message_center/refresh");
        idle(2500);
        // The expected subject is absent from the initial data, so it can only come from the
        // answer to the refresh request; on failure, the message shows every text found.
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Your lab results"));
    }

    @Test
    public void messageCenterDetailShowsTheMessagesAndAPullRefreshesThem() throws Exception {
        // One message, checked by sender and body before the pull.
        MainActivity activity = show("{'name':'MessageCenterDetail','title':'Your visit summary','osController':{'iOS':'MessageCenterDetailViewController'},"
                + "'data':{'thread_details':[{'sender_name':'Dr. Lee Brook','body':'Rest and drink plenty of water.','updated_at':'2026-03-01T14:05:00+0000'}]}}");
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.contains("Dr. Lee Brook"));
        assertTrue(texts.contains("Rest and drink plenty of water."));
        pull(top(activity));
        awaitForm("screens/message_center/thread_details_for_consult");
        idle(2500);
        // The expected text is not in the initial thread details, so it proves the pull replaced
        // them with the refreshed ones.
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Thank you, I feel better."));
    }

    @Test
    public void messageCenterDetailLinksAskBeforeOpening() throws Exception {
        // A link listed twice for a word the body holds once, and an HTML body that begins with a link.
        MainActivity activity = show("{'name':'MessageCenterDetail','title':'Your visit summary','osController':{'iOS':'MessageCenterDetailViewController'},"
                + "'data':{'thread_details':[{'sender_name':'Dr. Lee Brook','body':'See our site.','updated_at':'2026-03-01T14:05:00+0000',"
                + "'links':[{'url':'https://example.org/a','string':'site'},{'url':'https://example.org/b','string':'site'}]},"
                + "{'sender_name':'Dr. Lee Brook','html':true,'body':'<a href=\\'https://example.org/care\\'>Care guide</a> for your recovery.','updated_at':'2026-03-01T14:06:00+0000'}]}}");
        // Clicking the link in the HTML body must show an "Opening link..." prompt rather than
        // open the URL at once; reaching this line also shows that the duplicate link entry for a
        // single "site" did not stop the screen from rendering.
        clickText(activity.getWindow().getDecorView(), "Care guide");
        assertTrue(FreshStart.texts(activity).contains("Opening link..."));
    }

    @Test
    public void messageCenterReplyPostsTheReplyAndCloses() throws Exception {
        // The thread screen uses the plain base controller and reaches the reply form only through
        // the modal_screen action on its button.
        MainActivity activity = show("{'name':'Thread','title':'Your visit summary','osController':{'iOS':'BaseViewController'},'fields':["
                        + "{'name':'reply','type':'callToActionButton','title':'Reply','action':{'type':'modal_screen','value':'MessageCenterReply'}}]}",
                "{'name':'MessageCenterReply','title':'Reply','osController':{'iOS':'MessageCenterReplyViewController'},'fields':["
                        + textFields("message") + "," + saveButton("screens/message_center/reply") + "]}");
        tap(top(activity), "reply");
        BaseViewController reply = activity.navigationController.presentedViewController;
        assertTrue(reply instanceof MessageCenterReplyViewController);
        type(reply, "message", "Thank you, I feel better.");
        tap(reply, "save");
        JsonObject params = awaitForm("screens/message_center/reply");
        // The reply text is posted exactly as typed.
        assertEquals("Thank you, I feel better.", params.get("message").getAsString());
        idle(2000);
        // Null after the post shows the reply modal closed itself.
        assertNull(activity.navigationController.presentedViewController);
    }

    @Test
    public void mapScreenHoldsTheMapAndAMapActionNeedsGoogleMaps() throws Exception {
        // Robolectric has no Google Play services: the map view is built but its map never loads, and the map action takes the code's
        // "no Google Maps" branch.
        hostGivesGoogleMaps();
        // The map action's value packs the place name and address into newline-separated lines.
        MainActivity activity = show("{'name':'MapScreen','title':'Map','osController':{'iOS':'MapViewController'},'fields':["
                + "{'name':'pharmacyMap','type':'mapViewField'},"
                + "{'name':'directions','type':'callToActionButton','title':'Directions','action':{'type':'map','value':'Main Street Pharmacy\\n12 Main Street\\nSpringfield, IL 62701'}}]}");
        BaseViewController map = top(activity);
        assertTrue(map instanceof MapViewController);
        // The mapViewField entry is expected to be stored in the fields map as a MapView.
        assertTrue(map.fields.get("pharmacyMap") instanceof MapView);
        tap(map, "directions");
        assertTrue(FreshStart.texts(activity).contains("Google Maps Not Found."));
    }

    /** The host's merged manifest gives the Maps key and the Play services version. */
    static void hostGivesGoogleMaps() {
        // Robolectric's package manager shadow hands back the package info it keeps for the app,
        // so changes made to it are visible to later lookups.
        PackageInfo host = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A new Bundle replaces any metadata that was there, leaving these two entries as the only
        // ones.
        host.applicationInfo.metaData = new Bundle();
        host.applicationInfo.metaData.putString("com.google.android.geo.API_KEY", "host-maps-key");
        // The declared version is the library's own constant, so the manifest version matches the
        // linked Play services code.
        host.applicationInfo.metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * Intake screen whose add link opens the search modal; the empty-history label is expected to
     * vanish once a treatment is added and to return when it is removed.
     */
    static final String DERM_INTAKE = "{'name':'DermIntake','title':'Your treatments','osController':{'iOS':'ConsultationDermIntakeViewController'},'fields':["
            + "{'name':'add_treatment_link','type':'text','image':'icn-add','title':'Add treatment','action':{'type':'modal_screen','value':'DermSearchTreatment'}},"
            + "{'name':'empty_treatment_history','type':'formTextLabel','title':'No treatments yet'}]}";
    /**
     * Search modal whose screen-level action leads to the add screen; its one field is marked
     * TDFieldOptionSearch in params.
     */
    static final String DERM_SEARCH = "{'name':'DermSearchTreatment','title':'Treatment','osController':{'iOS':'SearchTreatmentViewController'},"
            + "'action':{'type':'screen','value':'DermAddTreatment'},"
            + "'fields':[{'name':'treatment_search','type':'formTextField','title':'Treatment','params':'TDFieldOptionSearch'}],"
            + "'footerFields':[{'name':'nextButton','type':'callToActionButton','title':'Next'}]}";
    /**
     * Details screen with three text fields named derm_TREAT.1 to derm_TREAT.3 and an Add footer
     * button; all three treatment screens are passed together to the treatment tests.
     */
    static final String DERM_ADD = "{'name':'DermAddTreatment','title':'Treatment','osController':{'iOS':'AddTreatmentViewController'},"
            + "'fields':[" + textFields("derm_TREAT.1", "derm_TREAT.2", "derm_TREAT.3") + "],"
            + "'footerFields':[{'name':'addButton','type':'callToActionButton','title':'Add'}]}";

    @Test
    public void addTreatmentHandsTheSearchedTreatmentToTheIntake() throws Exception {
        MainActivity activity = show(DERM_INTAKE, DERM_SEARCH, DERM_ADD);
        addTreatment(activity, "lis", "May", "2025");
        assertNull(activity.navigationController.presentedViewController);
        List<String> texts = FreshStart.texts(activity);
        // Worked example: the search term "lis" leads to the upper-case name, and the row puts
        // "May, 2025", the month and year joined by a comma, on a second line.
        assertTrue(texts.toString(), texts.contains("LISINOPRIL 10 MG TABLET\nMay, 2025"));
        assertFalse(texts.contains("No treatments yet"));
    }

    @Test
    public void dermIntakeRemovesATreatmentAndShowsTheEmptyHistoryAgain() throws Exception {
        MainActivity activity = show(DERM_INTAKE, DERM_SEARCH, DERM_ADD);
        addTreatment(activity, "lis", "May", "2025");
        clickText(activity.getWindow().getDecorView(), "LISINOPRIL 10 MG TABLET\nMay, 2025");
        // The row tap opens a dialog, so its option is clicked through the latest dialog's own
        // window, which is not part of the activity's views.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove Treatment");
        idle(300);
        List<String> texts = FreshStart.texts(activity);
        assertFalse(texts.contains("LISINOPRIL 10 MG TABLET\nMay, 2025"));
        // Removing the only treatment empties the list, so the empty-history label shows again.
        assertTrue(texts.contains("No treatments yet"));
    }

    @Test
    public void searchTreatmentReopensATreatmentForEditingWithItsName() throws Exception {
        MainActivity activity = show(DERM_INTAKE, DERM_SEARCH, DERM_ADD);
        addTreatment(activity, "lis", "May", "2025");
        clickText(activity.getWindow().getDecorView(), "LISINOPRIL 10 MG TABLET\nMay, 2025");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit Treatment");
        idle(300);
        BaseViewController edit = activity.navigationController.presentedViewController;
        assertTrue(edit instanceof SearchTreatmentViewController);
        // Reopened for editing, the search modal shows "Edit treatment" instead of its JSON title.
        assertTrue(FreshStart.texts(activity).contains("Edit treatment"));
        // The field holds the name in mixed case, unlike the upper-case text of the row.
        assertEquals("Lisinopril 10 mg tablet", ((FormTextFieldContainer) edit.fields.get("treatment_search")).getFieldValue());
    }

    @Test
    public void consultationSuccessStartsTheVideoOfTheNamedConsult() throws Exception {
        // The child screen holds consult 501 with video credentials keyed by "501", and the
        // success screen's action data names the same 501, which links the OK tap to those
        // credentials.
        MainActivity activity = show("{'name':'MyGardafen','title':'Home','osController':{'iOS':'MyGardafenViewController'},"
                        + "'fields':[{'name':'done','type':'callToActionButton','title':'Request','action':{'type':'modal_screen','value':'ConsultationSuccess'}}],"
                        + "'childScreens':[{'name':'UpcomingConsult','osController':{'iOS':'UpcomingConsultViewController'},'hiddenFields':{'consult_id':'501'},"
                        + "'data':{'video_auth_details':{'501':{'apiKey':'k','sessionId':'s','token':'t'}}},'fields':[]}]}",
                "{'name':'ConsultationSuccess','title':'All done','osController':{'iOS':'ConsultationSuccessViewController'},"
                        + "'action':{'type':'none','data':{'start_onDemand_consult_id':'501'}},"
                        + "'fields':[{'name':'ok','type':'callToActionButton','title':'OK'}]}");
        tap(top(activity), "done");
        assertTrue(top(activity) instanceof ConsultationSuccessViewController);
        // No video room exists before OK, so the room is started by the success screen's button
        // and not when that screen appears.
        assertNull(activity.videoRoomViewController);
        tap(top(activity), "ok");
        assertNotNull(activity.videoRoomViewController);
    }

    @Test
    public void providerListShowsTheProvidersAndOpensAProfile() throws Exception {
        // provider_id is a JSON number here, while the other ids in these tests are strings.
        MainActivity activity = show("{'name':'Providers','title':'Choose a provider','osController':{'iOS':'ProviderListViewController'},"
                        + "'data':{'list_data':[{'provider_id':11,'cell_data':{'title':'Dr. Ana Ruiz','subtitle':'Psychologist','accepts_video':true}}]}}",
                "{'name':'ConsultationBhProviderProfile','title':'Provider profile','osController':{'iOS':'BaseViewController'},'fields':[]}");
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.contains("Dr. Ana Ruiz"));
        assertTrue(texts.contains("Psychologist"));
        // "Profile" does not appear in the JSON, so the cell is expected to add it; tapping it
        // presents the profile screen, found by its name.
        clickText(activity.getWindow().getDecorView(), "Profile");
        idle(300);
        BaseViewController profile = activity.navigationController.presentedViewController;
        assertEquals("ConsultationBhProviderProfile", profile.screenData.name);
    }
}
