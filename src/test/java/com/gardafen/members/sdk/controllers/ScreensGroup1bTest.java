/*
 * Robolectric tests that show server-style screen definitions through MainActivity and then drive
 * them by tapping rows, buttons and fields and typing text. The screens are built with the helpers
 * shared from ScreensGroup1aTest and handed to FreshStart.show or showWith. Each test then checks
 * one of three things: the texts gathered from the view tree, the controller on top of the stack,
 * or the last form that Start's server recorded for a path. The forms and calls lists on that
 * server are shared across tests, so they are emptied before each test. Steps that open a screen
 * or post a form are followed by Start.idle or await before anything is asserted.
 */
package com.gardafen.members.sdk.controllers;

import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.await;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.button;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.click;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.clickText;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.label;
import static com.gardafen.members.sdk.FreshStart.lastForm;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.screen;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.showWith;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.textField;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.top;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.type;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import start.Start;

/** The list, pharmacy and visit-request screens of the screen table, delivered as the server sends them and shown through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup1bTest {
    /**
     * One doctor relation flagged as primary care, with one specialty and one work phone. The
     * doctor tests expect the row to show the first and last name joined by a space. The edit test
     * expects provider_id 77 and member_provider_relation_id 9 to come back in the posted form.
     */
    static final String DOCTOR = "{\"member_provider_relation_id\":9,\"pcp_flg\":\"Y\",\"provider\":{\"provider_id\":77,\"first_nm\":\"Dana\",\"last_nm\":\"Reyes\","
            + "\"provider_specialties\":[{\"provider_taxonomy_cd\":\"207Q00000X\",\"specialty_nm\":\"Family Medicine\",\"provider_specialty_id\":5}],"
            + "\"party_phone_faxes\":[{\"phone_fax_type_cd\":\"PHONEFAXTYPE_WORK\",\"formatted_phone_number\":\"(555) 010-2000\",\"party_phone_fax_id\":\"31\"}]}}";
    /**
     * One past visit with one prescription and excuse_note_present set to true. The list test
     * expects the specialty as a row title and the diagnosis at the start of a line that mentions
     * the excuse note. The detail test expects the provider's full name and the prescription
     * prefixed with "- ".
     */
    static final String CONSULT = "{\"consultation_id\":501,\"specialty_name\":\"General Medicine\",\"diagnosis_name\":\"Sinusitis\",\"request_date\":\"2026-11-02T10:00:00Z\","
            + "\"time_zone\":\"America/Chicago\",\"member_first_name\":\"Alex\",\"member_last_name\":\"Member\",\"provider_first_name\":\"Robin\",\"provider_last_name\":\"Hale\","
            + "\"prescriptions\":[\"Amoxicillin 500 mg\"],\"excuse_note_present\":true}";

    /**
     * Before the first show in a process, Start.server() can still be null, so the clearing is
     * skipped then. Without it, lastForm and the calls check could match traffic left by an
     * earlier test.
     */
    @Before
    public void forgetEarlierCalls() {
        if (Start.server() != null) {
            Start.server().forms.clear();
            Start.server().calls.clear();
        }
    }

    /**
     * The screen has no fields of its own; the list is built from data.doctors. The action
     * argument is the screen action that a tapped row follows, so the same list can lead to
     * DoctorDetail or DoctorEdit.
     */
    static String doctorsList(String action) {
        return screen("DoctorsList", "DoctorsListViewController", ",\"data\":{\"doctors\":[" + DOCTOR + "]},\"action\":" + action, "");
    }

    @Test
    public void doctorsListShowsTheMembersDoctors() throws Exception {
        // The DoctorNew screen is registered because the list offers an add entry. This test only
        // reads the list's texts.
        MainActivity activity = FreshStart.show(doctorsList("{\"type\":\"screen\",\"value\":\"DoctorDetail\"}"),
                screen("DoctorNew", "DoctorNewViewController", "", textField("first_nm", "First name", "")));
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("Dana Reyes"));
        // The specialty, the phone and the primary-care wording share one text view. contains is
        // used so that the separators between them are not pinned down.
        assertTrue(texts.stream().anyMatch(t -> t.contains("Family Medicine") && t.contains("(555) 010-2000") && t.contains("Primary Care Physician")));
        assertTrue(texts.contains("Add a Doctor"));
    }

    @Test
    public void doctorDetailShowsThePickedDoctor() throws Exception {
        MainActivity activity = FreshStart.show(doctorsList("{\"type\":\"screen\",\"value\":\"DoctorDetail\"}"),
                screen("DoctorDetail", "DoctorDetailViewController", "",
                        "{\"name\":\"doctor_name\",\"type\":\"formTextLabel\",\"title\":\"Name\"},{\"name\":\"doctor_specialty\",\"type\":\"formTextLabel\",\"title\":\"Specialty\"},"
                                + button("doctor_phone_button", "Call", "{\"type\":\"call\",\"value\":\"\"}")));
        // clickRow taps the table row whose subtree holds a text view equal to the doctor's full
        // name. The list's screen action then pushes DoctorDetail.
        clickRow(activity, "Dana Reyes");
        Start.idle(800);
        assertTrue(top(activity) instanceof DoctorDetailViewController);
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("Dana Reyes"));
        // The match is exact, so the trailing space is part of the expected specialty text.
        assertTrue(texts.contains("Family Medicine "));
    }

    @Test
    public void doctorEditSendsTheChangesAndTheListShowsThem() throws Exception {
        MainActivity activity = FreshStart.show(doctorsList("{\"type\":\"screen\",\"value\":\"DoctorEdit\"}"),
                screen("DoctorEdit", "DoctorEditViewController", ",\"progress\":1",
                        textField("first_nm", "First name", "") + "," + textField("last_nm", "Last name", "") + ","
                                + button("save", "Save", url("screens/doctors/edit"))));
        clickRow(activity, "Dana Reyes");
        Start.idle(800);
        // The edit screen starts with the first name of the doctor whose row was tapped, before
        // anything is typed.
        assertEquals("Dana", ((FormTextFieldContainer) top(activity).fields.get("first_nm")).getFieldValue());
        type(top(activity), "last_nm", "Reyes-Lo");
        click(top(activity), "save");
        // Waits until the server has recorded a form on the edit path. Only then does time move on
        // for the return to the list.
        await(() -> lastForm("screens/doctors/edit") != null);
        // The edit screen goes back to the list a moment after the answer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // The second supplier builds the failure message from the top controller and the current
        // texts.
        await(() -> top(activity) instanceof DoctorsListViewController, () -> top(activity) + " " + FreshStart.texts(activity));
        JsonObject form = lastForm("screens/doctors/edit");
        assertEquals("Reyes-Lo", form.get("last_nm").getAsString());
        // Neither id is a field on the edit screen; both come from the tapped doctor. Their values
        // are 77 and 9 from DOCTOR.
        assertEquals(77, form.get("provider_id").getAsInt());
        assertEquals(9, form.get("member_provider_relation_id").getAsInt());
        Start.idle(500);
        // After the return, the list row joins the unchanged first name with the newly typed last
        // name.
        assertTrue(FreshStart.texts(activity).contains("Dana Reyes-Lo"));
    }

    @Test
    public void doctorNewAddsADoctorToTheList() throws Exception {
        MainActivity activity = FreshStart.show(doctorsList("{\"type\":\"screen\",\"value\":\"DoctorDetail\"}"),
                screen("DoctorNew", "DoctorNewViewController", "",
                        textField("first_nm", "First name", "") + "," + textField("last_nm", "Last name", "") + ","
                                + button("add", "Add", url("screens/doctors/create"))));
        // "Add a Doctor" is not among the list screen's fields, which are empty. The list
        // controller adds this entry itself.
        clickText(activity.getWindow().getDecorView(), "Add a Doctor");
        Start.idle(800);
        assertTrue(top(activity) instanceof DoctorNewViewController);
        type(top(activity), "first_nm", "Lee");
        type(top(activity), "last_nm", "Park");
        click(top(activity), "add");
        // DoctorNew is shown as a modal, so completion is detected by the modal going away rather
        // than by a particular top controller.
        await(() -> !activity.navigationController.showingModalScreen(), () -> top(activity) + " " + FreshStart.texts(activity));
        assertEquals("Park", lastForm("screens/doctors/create").get("last_nm").getAsString());
        Start.idle(500);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Lee Park"));
    }

    @Test
    public void pharmacyListShowsSavedPharmaciesAndOpensTheSearch() throws Exception {
        // One saved pharmacy with a four-part address. The PharmacyAddSearch screen is what the
        // add entry opens, and it is backed by PharmacySearchViewController.
        MainActivity activity = FreshStart.show(
                screen("PharmacyList", "PharmacyListViewController", ",\"data\":{\"pharmacies\":[{\"pharmacy_id\":\"p-100\",\"pharmacy_nm\":\"Main Street Pharmacy\","
                        + "\"address\":{\"address_line1\":\"12 Main Street\",\"city\":\"Springfield\",\"state_province\":\"IL\",\"postal\":\"62701\"}}]}", ""),
                screen("PharmacyAddSearch", "PharmacySearchViewController", "", label("intro", "Find a pharmacy")));
        List<String> texts = FreshStart.texts(activity);
        // "Your pharmacies" is not part of the definition; the list controller supplies the
        // heading itself.
        assertTrue(texts.toString(), texts.contains("Your pharmacies"));
        assertTrue(texts.contains("Main Street Pharmacy"));
        // The address is rendered as line one, then a new line, then "city, state postal".
        assertTrue(texts.contains("12 Main Street\nSpringfield, IL 62701"));
        clickText(activity.getWindow().getDecorView(), "Add a Pharmacy");
        Start.idle(800);
        assertTrue(top(activity) instanceof PharmacySearchViewController);
    }

    @Test
    public void pharmacySearchByZipCodeFindsThePharmaciesThere() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("PharmacySearch", "PharmacySearchViewController", "",
                        textField("searchBy", "Search by", "") + ","
                                + textField("zipCode", "Zip code", "") + "," + button("search", "Search", "{\"type\":\"selector\",\"value\":\"pushMapScreen:\"}")),
                screen("PharmacyMapScreen", "PharmacyMapViewController", "", label("map", "Pharmacies near you")));
        // A direct handle on the search controller, kept so the test can call its drop-down
        // callback and later see that a new screen replaced it.
        PharmacySearchViewController search = (PharmacySearchViewController) top(activity);
        FormTextFieldContainer searchBy = (FormTextFieldContainer) search.fields.get("searchBy");
        // What the drop-down's selection listener does once a row is picked (Robolectric's spinner
        // calls that listener again on every setSelection, so the picker itself is left out).
        searchBy.setTextValue("Zip Code");
        // Called with index 0 and the same text set just above, so the controller treats "Zip
        // Code" as the chosen search mode before the zip is typed.
        search.dropDownItemSelected(searchBy, "Zip Code", 0);
        type(search, "zipCode", "62701");
        // The button's selector action pushMapScreen posts the search to the server. It then
        // pushes PharmacyMapScreen with the results in its data under pharmacies_list_data.
        click(search, "search");
        // Waits only until the search controller is no longer on top. The next lines confirm which
        // screen replaced it.
        await(() -> top(activity) != search);
        assertEquals("PharmacyMapScreen", top(activity).screenData.name);
        List<?> found = (List<?>) top(activity).screenData.data.get("pharmacies_list_data");
        // The server's reply for zip 62701 is expected to hold exactly one pharmacy.
        assertEquals(1, found.size());
        // The calls list records each request as method, path and status. This string pins a POST
        // to the pharmacy search path that answered 200.
        assertTrue(Start.server().calls.contains("POST /erx/pharmacy/search -> 200"));
    }

    @Test
    public void consultationListShowsPastVisitsAndOffersANewOne() throws Exception {
        // ConsultationMembers uses the plain BaseViewController, so only its name is checked after
        // the tap.
        MainActivity activity = FreshStart.show(
                screen("ConsultationList", "ConsultationListViewController", ",\"data\":{\"consultations\":[" + CONSULT + "]}", ""),
                screen("ConsultationMembers", "BaseViewController", "", label("who", "Who is the visit for?")));
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("General Medicine"));
        // The diagnosis leads the row's secondary text, and the excuse note wording is appended
        // when excuse_note_present is true.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Sinusitis") && t.contains("Authorized Excuse Note Available")));
        // Like the doctors' add entry, "Speak to a Doctor" comes from the list controller, since
        // the screen defines no fields.
        clickText(activity.getWindow().getDecorView(), "Speak to a Doctor");
        Start.idle(800);
        assertEquals("ConsultationMembers", top(activity).screenData.name);
    }

    @Test
    public void consultationDetailShowsThePickedVisit() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("ConsultationList", "ConsultationListViewController", ",\"data\":{\"consultations\":[" + CONSULT + "]},\"action\":{\"type\":\"screen\",\"value\":\"ConsultationDetail\"}", ""),
                screen("ConsultationDetail", "ConsultationDetailViewController", "",
                        "{\"name\":\"consult_doctor\",\"type\":\"formTextLabel\",\"title\":\"Doctor\"},{\"name\":\"consult_rx\",\"type\":\"formTextLabel\",\"title\":\"Prescriptions\"},"
                                + button("excuseNoteButton", "Excuse note", url("screens/excuse_note"))));
        clickRow(activity, "General Medicine");
        Start.idle(800);
        assertTrue(top(activity) instanceof ConsultationDetailViewController);
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("Robin Hale"));
        // Each prescription is listed with a "- " prefix.
        assertTrue(texts.contains("- Amoxicillin 500 mg"));
        // The detail controller keeps the excuse note button in its fields map under the field's
        // name.
        assertTrue(top(activity).fields.containsKey("excuseNoteButton"));
    }

    @Test
    public void filesListShowsTheMembersFiles() throws Exception {
        // A single file entry whose content is given in base64. Only the file name is checked on
        // screen.
        MainActivity activity = FreshStart.show(screen("FilesList", "FilesListViewController",
                ",\"data\":{\"files\":[{\"filename\":\"visit-summary.pdf\",\"base64_content\":\"JVBERi0xLjQK\"}]}", ""));
        List<String> texts = FreshStart.texts(activity);
        // The screen's name is expected among the shown texts.
        assertTrue(texts.toString(), texts.contains("FilesList"));
        assertTrue(texts.contains("visit-summary.pdf"));
    }

    @Test
    public void pharmacyDetailShowsItsFieldsAndSendsTheChoice() throws Exception {
        // pharmacy_id is given only as a hidden field. It must still reach the posted form, which
        // the last assertion checks.
        MainActivity activity = FreshStart.show(screen("PharmacyDetail", "PharmacyDetailViewController", ",\"hiddenFields\":{\"pharmacy_id\":\"p-100\"}",
                label("name", "Main Street Pharmacy") + "," + button("selectButton", "Use this pharmacy", url("screens/request_consult/update"))));
        assertTrue(FreshStart.texts(activity).contains("Main Street Pharmacy"));
        click(top(activity), "selectButton");
        await(() -> lastForm("screens/request_consult/update") != null);
        assertEquals("p-100", lastForm("screens/request_consult/update").get("pharmacy_id").getAsString());
    }

    @Test
    public void manualPharmacySendsTheEnteredPharmacy() throws Exception {
        // Field names are dotted paths under manual_pharmacy. The save action has needsValidation
        // set, so the fields are checked before anything is posted.
        MainActivity activity = FreshStart.show(screen("ManualPharmacy", "ManualPharmacyViewController", "",
                textField("manual_pharmacy.pharmacy_nm", "Name", "") + "," + textField("manual_pharmacy.phone.phone_number", "Phone", "") + ","
                        + textField("manual_pharmacy.address.address_line1", "Address", "") + "," + textField("manual_pharmacy.address.city", "City", "") + ","
                        + textField("manual_pharmacy.address.state_province", "State", "") + "," + textField("manual_pharmacy.address.postal", "Zip", "") + ","
                        + button("save", "Save", "{\"type\":\"url\",\"value\":\"screens/request_consult/update\",\"needsValidation\":true}")));
        // Each pair is a field-name suffix and the text to type. The loop below adds the
        // manual_pharmacy. prefix.
        String[][] values = {{"pharmacy_nm", "Corner Drugs"}, {"phone.phone_number", "5550100"}, {"address.address_line1", "1 Elm Street"},
                {"address.city", "Springfield"}, {"address.state_province", "IL"}, {"address.postal", "627010000"}};
        for (String[] value : values) type(top(activity), "manual_pharmacy." + value[0], value[1]);
        click(top(activity), "save");
        await(() -> lastForm("screens/request_consult/update") != null);
        // pharmacy_view is a summary composed for the form: the name, address line one, "city,
        // state zip" and the phone, one per line. The nine-digit postal 627010000 appears as its
        // first five digits, 62701.
        assertEquals("Corner Drugs\n1 Elm Street\nSpringfield, IL 62701\n5550100",
                lastForm("screens/request_consult/update").get("pharmacy_view").getAsString());
    }

    @Test
    public void imagesAndPcpStepSendsThePrimaryCareDoctor() throws Exception {
        // The controller name and the screen name are both ConsultationImagesPcp.
        MainActivity activity = FreshStart.show(screen("ConsultationImagesPcp", "ConsultationImagesPcp", "",
                textField("pcp.first_nm", "First name", "") + "," + textField("pcp.last_nm", "Last name", "") + ","
                        + textField("pcp.phone_faxes.0.phone_number", "Phone", "") + "," + button("next", "Next", url("screens/request_consult/update"))));
        type(top(activity), "pcp.first_nm", "Dana");
        type(top(activity), "pcp.last_nm", "Reyes");
        click(top(activity), "next");
        await(() -> lastForm("screens/request_consult/update") != null);
        JsonObject form = lastForm("screens/request_consult/update");
        assertEquals("Reyes", form.get("pcp.last_nm").getAsString());
        // send_ccr_to_pcp_flg is not a field on the screen; the step adds it as "N".
        assertEquals("N", form.get("send_ccr_to_pcp_flg").getAsString());
        // The phone type code is added for index 0 of phone_faxes even though the phone field was
        // left empty.
        assertEquals("PHONEFAXTYPE_WORK", form.get("pcp.phone_faxes.0.phone_fax_type_cd").getAsString());
    }

    @Test
    public void photoModalUploadsThePhoto() throws Exception {
        // A real 8x8 PNG is written so the upload has readable, non-empty bytes.
        File png = File.createTempFile("rash", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Photo photo = new Photo(png.getPath(), "rash.png", null);
        // The photo is given a file URI and the PNG extension, since the upload reads it through
        // the URI.
        photo.uri = Uri.fromFile(png);
        photo.fileExtension = ResponseFile.Extensions.PNG;
        // The picked photo as the device's content resolver hands it over.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo.uri, () -> {
            // The supplier opens a fresh stream on each call. The checked FileNotFoundException is
            // rethrown unchecked because the supplier cannot throw it.
            try {
                return new java.io.FileInputStream(png);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // The modal's own action posts to photo_uploads. The add button runs the addPhotoToConsult
        // selector.
        String modal = screen("PhotoModal", "PhotoModalViewController", ",\"action\":{\"type\":\"url\",\"value\":\"photo_uploads\"}",
                "{\"name\":\"photoPreview\",\"type\":\"formImage\"}," + textField("photoName", "Name", "") + ","
                        + button("addToConsultButton", "Add to visit", "{\"type\":\"selector\",\"value\":\"addPhotoToConsult\"}"));
        // showWith lets the test put the Photo object into the screen's data under photo_data
        // before the modal is shown.
        MainActivity activity = showWith(screen -> screen.data.put("photo_data", photo), modal);
        // The name field is prefilled from the photo's display name.
        assertEquals("rash.png", ((FormTextFieldContainer) top(activity).fields.get("photoName")).getFieldValue());
        click(top(activity), "addToConsultButton");
        // The photo's uuid is set once the upload has been answered, so its presence marks
        // completion.
        await(() -> photo.uuid != null);
        // Stored files are named starting with the uuid. Names ending in .txt are left out, so
        // exactly one stored image is expected.
        File[] stored = Start.server().uploadDir().listFiles((dir, name) -> name.startsWith(photo.uuid) && !name.endsWith(".txt"));
        assertEquals(1, stored.length);
        // Both sides are true when the temp PNG and the stored copy are non-empty.
        assertEquals(png.length() > 0, stored[0].length() > 0);

        // With no photo handed over, the modal closes with an error.
        activity = showWith(screen -> { }, modal);
        // Without photo_data the modal has nothing to upload. settle gives the error time to
        // appear.
        ScreensGroup3aTest.settle(800);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Download Error"));
    }

    @Test
    public void scheduleAndConfirmationSendTheVisitTime() throws Exception {
        // progress 2 and a hidden schedule_delay of "60" go with the schedule screen. The date
        // field uses the date-picker option and is never set by the test.
        MainActivity activity = FreshStart.show(screen("ConsultationSchedule", "ConsultationScheduleViewController", ",\"progress\":2,\"hiddenFields\":{\"schedule_delay\":\"60\"}",
                "{\"name\":\"request_date\",\"type\":\"formTextField\",\"title\":\"When\",\"params\":\"TDFieldOptionDatePicker\"},"
                        + button("next", "Next", url("screens/request_consult/schedule"))));
        // Next is tapped with no date picked, which leads on to the confirmation screen.
        click(top(activity), "next");
        await(() -> top(activity) instanceof ConsultationConfirmationViewController);
        JsonObject schedule = lastForm("screens/request_consult/schedule");
        assertTrue(schedule.toString(), schedule.has("mode"));
        // The schedule form carries the request date under both request_date and request_dt with
        // equal values.
        assertEquals(schedule.get("request_date"), schedule.get("request_dt"));
        Start.idle(500);
        // "submit" is a field of the confirmation screen, which the schedule step opened.
        click(top(activity), "submit");
        await(() -> lastForm("screens/request_consult/submit") != null);
        JsonObject submit = lastForm("screens/request_consult/submit");
        assertEquals(schedule.get("mode"), submit.get("mode"));
        // The mode chosen at scheduling is sent again on submit. When it is "OND", the submit form
        // has no request_date; for any other mode it has one.
        assertEquals(schedule.get("mode").getAsString().equals("OND"), !submit.has("request_date"));
    }

    @Test
    public void searchMedicationFindsAndPicksADrug() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("SearchMedicationModal", "SearchMedicationViewController", "", textField("term", "Medication", "\"params\":\"TDFieldOptionSearch\"")),
                screen("AddMedication", "AddMedicationViewController", "", textField("medication_name", "Medication", "")));
        SearchMedicationViewController search = (SearchMedicationViewController) top(activity);
        ((FormTextFieldContainer) search.fields.get("term")).editTextView.setText("amox");
        // The server is expected to return exactly one match for "amox".
        await(() -> search.searchResultsAdapter.getCount() == 1);
        assertEquals("Amoxicillin 500 mg capsule", search.getTextForIndex(0));
        // Picking the row pushes AddMedication with medication_name filled from the result's text.
        search.onRowSelected(0);
        Start.idle(800);
        assertTrue(top(activity) instanceof AddMedicationViewController);
        assertEquals("Amoxicillin 500 mg capsule", ((FormTextFieldContainer) top(activity).fields.get("medication_name")).getFieldValue());
    }

    // ---- helpers

    static void clickRow(MainActivity activity, String text) {
        // The assertion fails with the missing text in its message, rather than a null pointer on
        // the click.
        TableRow row = findRow(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text, row);
        row.performClick();
    }

    /**
     * Depth-first, parent before children. It returns the first TableRow whose subtree contains
     * the text, so an outer row wins over a row nested inside it.
     */
    static TableRow findRow(View view, String text) {
        if (view instanceof TableRow && holdsText(view, text)) return (TableRow) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TableRow row = findRow(((ViewGroup) view).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

    static boolean holdsText(View view, String text) {
        // The text must equal the TextView's whole text. Visibility is not checked here.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
