/*
 * Covers more screen controllers through MainActivity with the process setup, screen builder and
 * view helpers of ScreensGroup3aTest, plus some builders from ScreensGroup1aTest. Most tests show
 * screens with FreshStart, act on views and check window texts or forms recorded by
 * Start.server(). Tests that need a logged-in member log in first, then use showAgain() or
 * relaunch() so the screens sit beside that session. The blocking-screen tests point
 * GardafenAPI.tasBaseUrl at a closed local port through unreachable(), which returns the earlier
 * URL for restoring. The pharmacy tests read their JSON from files under stubs/server/data,
 * relative to the working directory.
 */
package com.gardafen.members.sdk.controllers;

import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.await;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.button;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.click;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.textField;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.top;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.type;
import static com.gardafen.members.sdk.controllers.ScreensGroup1aTest.url;
import static com.gardafen.members.sdk.controllers.ScreensGroup3aTest.LABEL;
import static com.gardafen.members.sdk.controllers.ScreensGroup3aTest.find;
import static com.gardafen.members.sdk.FreshStart.lastForm;
import static com.gardafen.members.sdk.controllers.ScreensGroup3aTest.screen;
import static com.gardafen.members.sdk.controllers.ScreensGroup3aTest.settle;
import static com.gardafen.members.sdk.controllers.ScreensGroup3aTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ChatPromptEditText;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.spinner.TDSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import start.Start;

/** The screens from MenuViewController to the plain BaseViewController, and the pharmacy map pair, shown through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup3bTest {

    /**
     * Uses the same reset as ScreensGroup3aTest, since both classes share the same static SDK
     * state.
     */
    @Before
    public void freshProcess() {
        ScreensGroup3aTest.freshProcessState();
    }

    @After
    public void leaveNoState() {
        ScreensGroup3aTest.leaveNoStateBehind();
    }

    /**
     * showMenu returns true when the menu opens, and the slide animation needs the 600 ms of
     * settle. A menu button must close the menu before its screen action leaves Visits on top.
     */
    @Test
    public void menuButtonClosesTheMenuThenRunsItsAction() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("Home", "BaseViewController", LABEL.replace("%s", "Home"), ""),
                screen("MainMenu", "MenuViewController",
                        "{\"name\":\"visits\",\"type\":\"menuButton\",\"title\":\"My visits\",\"action\":{\"type\":\"screen\",\"value\":\"Visits\"}}", ""),
                screen("Visits", "BaseViewController", LABEL.replace("%s", "Your visits"), ""));
        assertTrue(activity.menuHandler.showMenu());
        settle(600);
        assertTrue(activity.menuHandler.isMenuOpen());
        tap(activity, "My visits");
        settle(1500);
        assertFalse(activity.menuHandler.isMenuOpen());
        assertEquals("Visits", activity.navigationController.getTopController().screenData.name);
    }

    @Test
    public void caseDetailsShowsTheStatusesAndDrawsTheirLine() throws Exception {
        MainActivity activity = FreshStart.show(screen("Case", "CaseDetailsViewController",
                "{\"name\":\"received\",\"type\":\"formBullet\",\"title\":\"Case received\"},"
                        + "{\"name\":\"review\",\"type\":\"formBullet\",\"title\":\"Under review\"}", ""));
        BaseViewController top = activity.navigationController.getTopController();
        assertTrue(FreshStart.texts(activity).containsAll(List.of("Case received", "Under review")));
        // A container that draws nothing reports willNotDraw true. False here means the container
        // draws itself, which is where the line joining the statuses comes from.
        assertFalse(top.screenItemsContainer.willNotDraw());
    }

    /**
     * The section header is tapped first and must not navigate away. The row's tap then runs the
     * screen-level action, which pushes Chosen.
     */
    @Test
    public void sectionedListShowsSectionsAndTapsRunTheScreenAction() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("Sections", "SectionedListViewController", "",
                        ",\"action\":{\"type\":\"screen\",\"value\":\"Chosen\"},\"data\":{\"list_data\":["
                                + "{\"section_title\":\"Today\",\"section_subtitle\":\"1 visit\",\"rows\":[{\"cell_data\":{\"title\":\"Video visit\"}}]},"
                                + "{\"section_title\":\"Earlier\",\"section_subtitle\":\"none\",\"rows\":[]}]}"),
                screen("Chosen", "BaseViewController", LABEL.replace("%s", "Chosen"), ""));
        assertTrue(FreshStart.texts(activity).containsAll(List.of("Today", "Earlier")));
        tap(activity, "Today");
        settle(800);
        tap(activity, "Video visit");
        settle(800);
        assertEquals("Chosen", activity.navigationController.getTopController().screenData.name);
    }

    @Test
    public void chatSendsTheMessageAndShowsTheReply() throws Exception {
        // The send icon posts the prompt's text as message to the screen's action path. The reply
        // then appears in the window next to the sent message.
        MainActivity activity = FreshStart.show(screen("Chat", "ChatViewController", "",
                ",\"action\":{\"type\":\"url\",\"value\":\"screens/chat/message\"},\"data\":{\"user_bubble_color\":\"purple\"}"));
        View window = activity.getWindow().getDecorView();
        find(window, ChatPromptEditText.class).setText("I have a cough");
        find(window, com.gardafen.members.sdk.views.SendIcon.class).performClick();
        // Polls up to 100 slices of 40 ms until the reply shows. Reaching it implies the form was
        // already posted.
        for (int i = 0; i < 100 && !FreshStart.texts(activity).toString().contains("How long"); i++) settle(40);
        assertEquals("I have a cough", lastForm("screens/chat/message").get("message").getAsString());
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("I have a cough"));
        assertTrue(texts.toString(), texts.contains("How long have you had the cough?"));
    }

    /**
     * message_room_id from data.create_message_params is added to the posted form beside message,
     * and it stays a number.
     */
    @Test
    public void healthAssistantSendsTheMessageToItsRoom() throws Exception {
        MainActivity activity = FreshStart.show(screen("Assistant", "HealthAssistantViewController", "",
                ",\"action\":{\"type\":\"url\",\"value\":\"screens/chat/message\"},"
                        + "\"data\":{\"user_bubble_color\":\"purple\",\"create_message_params\":{\"message_room_id\":77}}"));
        View window = activity.getWindow().getDecorView();
        find(window, ChatPromptEditText.class).setText("My back hurts");
        find(window, com.gardafen.members.sdk.views.SendIcon.class).performClick();
        // Waits on the form itself rather than on a reply text, since only the post is checked.
        for (int i = 0; i < 100 && Start.server().forms.stream().noneMatch(f -> f.toString().contains("back hurts")); i++) settle(40);
        assertEquals("My back hurts", lastForm("screens/chat/message").get("message").getAsString());
        assertEquals(77, lastForm("screens/chat/message").get("message_room_id").getAsInt());
    }

    /**
     * The button asks for ACCESS_FINE_LOCATION because data.required lists permission_location,
     * and the screen stays put until a result arrives. Once the result is granted, the screen's
     * action pushes Ready.
     */
    @Test
    public void permissionsAreAskedForThenTheScreenActionRuns() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("Permissions", "PermissionsViewController",
                        "{\"name\":\"requestServicesButton\",\"type\":\"callToActionButton\",\"title\":\"Allow\"}",
                        ",\"action\":{\"type\":\"screen\",\"value\":\"Ready\"},\"data\":{\"required\":[\"permission_location\"]}"),
                screen("Ready", "BaseViewController", LABEL.replace("%s", "Ready"), ""));
        activity.navigationController.getTopController().fields.get("requestServicesButton").performClick();
        settle(300);
        assertEquals("Permissions", activity.navigationController.getTopController().screenData.name);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Granting on the shadow as well as delivering the result keeps any later permission check
        // in the controller consistent with the grant.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle(800);
        assertEquals("Ready", activity.navigationController.getTopController().screenData.name);
    }

    /**
     * A blocking screen with a logo label, a status text and a retry button, shared by both
     * blocking tests.
     */
    static final String BLOCKING = screen("BlockingScreen", "BlockingViewController",
            "{\"name\":\"gardafenLogo\",\"type\":\"formTextLabel\",\"title\":\"Gardafen\"},"
                    + "{\"name\":\"statusMessage\",\"type\":\"text\",\"title\":\"Starting\"},"
                    + "{\"name\":\"retryButton\",\"type\":\"callToActionButton\",\"title\":\"Retry\"}", "");

    /**
     * The login succeeds against the working server first, then unreachable() breaks the base URL,
     * so loading after showAgain() fails and the blocking placeholder offers TRY AGAIN. Restoring
     * the URL and tapping it must hide the placeholder.
     */
    @Test
    public void blockingScreenOffersRetryWhenTheServerCannotBeReached() throws Exception {
        FreshStart.loggedIn();
        String reachable = unreachable();
        MainActivity activity = ScreensGroup3aTest.showAgain(screen("Home", "BaseViewController", LABEL.replace("%s", "Home"), ""), BLOCKING);
        View retry = null;
        // Polls up to 100 slices of 50 ms. A TRY AGAIN view that exists but is not shown yet keeps
        // the loop waiting.
        for (int i = 0; i < 100; i++) {
            settle(50);
            retry = ScreensGroup3aTest.textView(activity.getWindow().getDecorView(), "TRY AGAIN");
            if (retry != null && retry.isShown()) break;
        }
        assertNotNull(FreshStart.texts(activity).toString(), retry);
        // Accepts either of two error texts, since the failure can be reported as a general error
        // or as a connection error.
        assertTrue(FreshStart.texts(activity).stream().anyMatch(t -> t.startsWith("There has been an error") || t.startsWith("The Internet connection")));

        com.gardafen.members.sdk.api.GardafenAPI.tasBaseUrl = reachable;
        View placeholder = activity.findViewById(R.id.gardafen_blocking_screen_placeholder);
        tap(activity, "TRY AGAIN");
        // Waits up to 100 slices of 40 ms for the reload to hide the placeholder.
        for (int i = 0; i < 100 && placeholder.getVisibility() == View.VISIBLE; i++) settle(40);
        assertNotEquals(View.VISIBLE, placeholder.getVisibility());
    }

    /**
     * Four taps on the blocking screen's logo open the server switcher, and the window then shows
     * a "Current Server:" text.
     */
    @Test
    public void fourTapsOnTheBlockingLogoOpenTheServerSwitcher() throws Exception {
        FreshStart.loggedIn();
        unreachable();
        MainActivity activity = ScreensGroup3aTest.showAgain(screen("Home", "BaseViewController", LABEL.replace("%s", "Home"), ""), BLOCKING,
                screen("ServerSwitcher", "SwitchServerViewController", "{\"name\":\"currentServer\",\"type\":\"formTextLabel\",\"title\":\"\"}", ""));
        View logo = find(activity.findViewById(R.id.gardafen_blocking_screen_placeholder), com.gardafen.members.sdk.views.FormTextLabelContainer.class);
        assertNotNull(logo);
        for (int i = 0; i < 4; i++) {
            long now = SystemClock.uptimeMillis();
            // Events go straight to the logo with the same time and position for down and up, so
            // each pass counts as one tap and all four arrive within a moment of each other.
            logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        settle(500);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).stream().anyMatch(t -> t.startsWith("Current Server:")));
    }

    /**
     * A row tap pushes the profile, filled from the row's detail_data. The Remove alert fills
     * {{provider_name}} from the row's url_request_data, and confirming posts that data, with
     * provider_id 9, to screens/care_team/remove. The app then returns to the list, which has
     * dropped the row.
     */
    @Test
    public void careTeamRowOpensTheProfileWhoseRemovalDropsTheRow() throws Exception {
        MainActivity activity = FreshStart.show(
                screen("CareTeam", "CareTeamMembersListController", "",
                        ",\"data\":{\"list_data\":[{\"cell_data\":{\"title\":\"Dr. Ada Lee\",\"subtitle\":\"Family medicine\"},"
                                + "\"detail_data\":{\"name\":\"Dr. Ada Lee, MD\",\"remove\":\"Y\"},\"url_request_data\":{\"provider_name\":\"Dr. Ada Lee\",\"provider_id\":\"9\"}},"
                                + "{\"cell_data\":{\"title\":\"Dr. Bo Chen\",\"subtitle\":\"Dermatology\"},\"url_request_data\":{\"provider_name\":\"Dr. Bo Chen\"}}]}"),
                screen("CareTeamProfileDetailScreen", "CareTeamProfileDetailController",
                        "{\"name\":\"name\",\"type\":\"formTextLabel\",\"title\":\"Name\"},{\"name\":\"remove\",\"type\":\"callToActionButton\",\"title\":\"Remove\",\"action\":{\"type\":\"pushAlert\",\"data\":"
                                + "{\"message_text\":\"Remove {{provider_name}} from your care team?\",\"action_button_title\":\"Remove\","
                                + "\"action\":\"url\",\"value\":\"screens/care_team/remove\"}}}", ",\"progress\":1"));
        tap(activity, "Dr. Ada Lee");
        settle(800);
        BaseViewController profile = activity.navigationController.getTopController();
        assertTrue(profile instanceof CareTeamProfileDetailController);
        assertTrue(FreshStart.texts(activity).contains("Dr. Ada Lee, MD"));
        profile.fields.get("remove").performClick();
        settle(300);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Remove Dr. Ada Lee from your care team?"));
        // REMOVE is matched exactly and case-sensitively, and the alert's button is the last such
        // view in the window.
        tapLast(activity, "REMOVE");
        // Waits up to 50 slices of 40 ms for the list controller to be back on top.
        for (int i = 0; i < 50 && !(activity.navigationController.getTopController() instanceof CareTeamMembersListController); i++) settle(40);
        assertEquals("9", lastForm("screens/care_team/remove").get("provider_id").getAsString());
        CareTeamMembersListController list = (CareTeamMembersListController) activity.navigationController.getTopController();
        // One row is left of the two, and the removed provider's title is gone from the window.
        assertEquals(1, list.tableRows.size());
        assertFalse(FreshStart.texts(activity).contains("Dr. Ada Lee"));

        // the next profile, built from the same screen, names its own provider
        tap(activity, "Dr. Bo Chen");
        settle(800);
        activity.navigationController.getTopController().fields.get("remove").performClick();
        settle(300);
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Remove Dr. Bo Chen from your care team?"));
    }

    /**
     * confirm_button stays disabled until a radio option is picked. Tapping the option's label
     * enables it straight away, with no settle, and the posted categories is the option's value,
     * not its text.
     */
    @Test
    public void customerServiceConfirmWaitsForACategory() throws Exception {
        MainActivity activity = FreshStart.show(screen("Category", "CustomerServiceCategoryViewController",
                "{\"name\":\"categories\",\"type\":\"formRadioButtons\",\"title\":\"Topic\",\"options\":["
                        + "{\"name\":\"billing\",\"text\":\"Billing\",\"value\":\"billing\"},{\"name\":\"technical\",\"text\":\"Technical\",\"value\":\"technical\"}]},"
                        + "{\"name\":\"confirm_button\",\"type\":\"callToActionButton\",\"title\":\"Confirm\",\"action\":{\"type\":\"url\",\"value\":\"screens/request_consult/update\"}}", ""));
        View confirm = activity.navigationController.getTopController().fields.get("confirm_button");
        assertFalse(confirm.isEnabled());
        tap(activity, "Technical");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        for (int i = 0; i < 50 && Start.server().forms.stream().noneMatch(f -> f.toString().contains("technical")); i++) settle(40);
        assertEquals("technical", lastForm("screens/request_consult/update").get("categories").getAsString());
    }

    @Test
    public void pharmacyMapListsTheFoundPharmaciesAndItsDetailShowsOne() throws Exception {
        // The file's Pharmacies array is read once, so the same JSON objects can be compared with
        // the detail's action data below.
        JSONArray found = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/erx/pharmacy/search.json")))).getJSONArray("Pharmacies");
        ArrayList<Pharmacy> pharmacies = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) pharmacies.add(PharmacySearchViewController.createPharmacyFromJson(found.getJSONObject(i)));
        FreshStart.loggedIn();
        MainActivity activity = ScreensGroup3aTest.showAgain(
                screen("PharmacyMapScreen", "PharmacyMapViewController",
                        "{\"name\":\"viewSelector\",\"type\":\"segmentControlField\",\"options\":[{\"text\":\"List\",\"value\":\"LIST\"},{\"text\":\"Map\",\"value\":\"MAP\"}]},"
                                + "{\"name\":\"pharmacyMap\",\"type\":\"mapViewField\"}", ""),
                screen("PharmacyMapDetail", "PharmacyMapDetailViewController",
                        "{\"name\":\"selectButton\",\"type\":\"callToActionButton\",\"title\":\"Select\"}", ""));
        // what PharmacySearchViewController.pushMapScreen hands on
        Screen map = ApiInstance.data.getScreenByName("PharmacyMapScreen");
        // Put into the Screen held by ApiInstance.data, so the relaunch below builds the map list
        // from these Pharmacy objects.
        map.data.put(PharmacyMapViewController.PHARMACIES_DATA_KEY, pharmacies);
        activity = ScreensGroup3aTest.relaunch();
        assertTrue(FreshStart.texts(activity).toString(), FreshStart.texts(activity).contains("Main Street Pharmacy"));

        // the detail overlay as the map's marker tap builds it (a map needs Google Play services, which do not run here)
        Screen detail = ApiInstance.data.getScreenByName("PharmacyMapDetail");
        // Index 1 picks the second pharmacy, and its JSON at the same index is what the detail's
        // action must carry.
        detail.data.put("pharmacy_data", pharmacies.get(1));
        // mainAct, the activity and a fresh screenItemsContainer are all set before
        // setupScreenWithData, which builds the fields into that container. That is why its texts
        // are read from there.
        PharmacyMapDetailViewController detailVC = new PharmacyMapDetailViewController();
        detailVC.mainAct = activity;
        detailVC.setActivity(activity);
        detailVC.screenItemsContainer = new com.gardafen.members.sdk.views.DrawableLinearLayout(activity);
        detailVC.setupScreenWithData(detail);
        List<String> texts = Start.visibleTexts(detailVC.screenItemsContainer, new ArrayList<>());
        // Button titles appear upper-cased, so the Select button shows as SELECT.
        assertTrue(texts.toString(), texts.contains(pharmacies.get(1).storeName) && texts.contains("SELECT"));
        assertNotNull(detailVC.selectButton);
        // The detail's action data equals the source JSON of the chosen pharmacy, so the selection
        // carries the raw pharmacy record.
        assertEquals(found.getJSONObject(1).toString(), detail.action.data.toString());
    }

    @Test
    public void pharmacySearchV2ByZipCodeListsThePharmaciesAndPostsThePickedOne() throws Exception {
        String options = "\"options\":[{\"text\":\"Zip Code\",\"value\":\"Zip Code\"},{\"text\":\"City/State\",\"value\":\"City/State\"}]";
        String store = "{\"name\":\"store\",\"type\":\"formTextLabel\"}";
        MainActivity activity = FreshStart.show(
                ScreensGroup1aTest.screen("PharmacySearch", "PharmacySearchV2ViewController", "",
                        textField("zipcode.radius", "Radius", "\"text\":\"5 miles\"") + "," + textField("searchBy", "Search by", options) + ","
                                + textField("zipCode", "Zip code", "") + ","
                                + button("search", "Search", "{\"type\":\"selector\",\"value\":\"pushMapScreen:\"}")),
                ScreensGroup1aTest.screen("PharmacyMapTemplatedScreen", "PharmacyMapTemplatedViewController", ",\"data\":{\"templated_list\":{\"data\":{},"
                                + "\"fields\":{\"list\":{\"name\":\"row\",\"type\":\"container\",\"params\":\"\",\"action\":{\"type\":\"selector\",\"value\":\"selectMarker\"},"
                                + "\"fieldLayouts\":[{\"containerFields\":[" + store + "]}]}},"
                                + "\"mapping\":[{\"data\":\"default\",\"field\":\"list\",\"rules\":[{\"template_field_name\":\"store\",\"data_item_key\":\"StoreName\",\"field_property_key\":\"title\"}]}]}}",
                        button("submit", "Continue", url("screens/pharmacy/create"))));
        BaseViewController search = top(activity);
        FormTextFieldContainer searchBy = (FormTextFieldContainer) search.fields.get("searchBy");
        // Each mode is both set as the field's text and reported through dropDownItemSelected.
        // Ending on Zip Code leaves that mode in force for the search.
        for (String mode : new String[] {"City/State", "Zip Code"}) {
            searchBy.setTextValue(mode);
            search.dropDownItemSelected(searchBy, mode, 0);
        }
        type(search, "zipCode", "62701");
        click(search, "search");
        // Waits until the search has pushed a new controller on top.
        await(() -> top(activity) != search);
        // the stand-in answers the pharmacies of the zip code searched for: only Main Street Pharmacy is at 62701
        assertTrue(Start.server().calls.contains("POST /erx/pharmacy/search -> 200"));
        List<String> texts = FreshStart.texts(activity);
        assertTrue(texts.toString(), texts.contains("Main Street Pharmacy") && !texts.contains("Lakeside Drugs"));

        BaseViewController map = top(activity);
        // the first row's selector, as a click on a clickable row runs it (a container row takes no clicks itself)
        com.gardafen.members.sdk.data.Field row = map.screenData.fields.stream().filter(f -> "row_0".equals(f.name)).findFirst().get();
        // Runs the row's selectMarker selector with the row itself as the sender, picking the
        // first listed pharmacy. submit then posts that pharmacy's erx_vendor_code.
        map.handleAction(row.action, row);
        click(map, "submit");
        await(() -> lastForm("screens/pharmacy/create") != null);
        assertEquals("MSP100", lastForm("screens/pharmacy/create").get("erx_vendor_code").getAsString());
    }

    @Test
    public void aPharmacyPickedOnTheMapKeepsTheOverlayButtons() throws Exception {
        // With the host's Maps key the map segment is set up.
        ScreensGroup2bTest.hostGivesGoogleMaps();
        String store = "{\"name\":\"store\",\"type\":\"formTextLabel\"}";
        MainActivity activity = FreshStart.show(screen("Start", "BaseViewController", LABEL.replace("%s", "Pharmacies"), ""),
                ScreensGroup1aTest.screen("PharmacyMapTemplatedScreen", "PharmacyMapTemplatedViewController",
                ",\"data\":{\"templated_list\":{\"data\":{},\"fields\":{"
                        + "\"list\":{\"name\":\"row\",\"type\":\"container\",\"params\":\"\",\"action\":{\"type\":\"selector\",\"value\":\"selectMarker\"},"
                        + "\"fieldLayouts\":[{\"containerFields\":[" + store + "]}]},\"map\":{\"name\":\"pin\",\"type\":\"formTextLabel\",\"params\":\"\"}},"
                        + "\"mapping\":[{\"data\":\"default\",\"field\":\"list\",\"rules\":[{\"template_field_name\":\"store\",\"data_item_key\":\"StoreName\",\"field_property_key\":\"title\"}]}]}}",
                "{\"name\":\"pharmacyMap\",\"type\":\"mapViewField\"}," + button("submit", "Continue", url("screens/pharmacy/create"))));
        // What the pharmacy search does with the pharmacies it found.
        BaseViewController map = Screen.loadScreenByName(activity, "PharmacyMapTemplatedScreen");
        // The found pharmacies go into the controller's data under pharmacy_list_data before the
        // push, so the list is built from them.
        map.screenData.data.put("pharmacy_list_data", new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/server/data/erx/pharmacy/search.json")))).getJSONArray("Pharmacies"));
        // Pushed without animation. The 500 ms settle lets the rows be built before the loop below
        // reads row_0 and row_1.
        activity.navigationController.pushViewController(map, false);
        settle(500);
        // Picks two rows in turn.
        for (String name : new String[] {"row_0", "row_1"}) {
            com.gardafen.members.sdk.data.Field row = map.screenData.fields.stream().filter(f -> name.equals(f.name)).findFirst().get();
            map.handleAction(row.action, row);
        }
        View overlayButton = map.fields.get("map_submit");
        assertTrue(overlayButton.getParent() instanceof android.widget.LinearLayout);
        // After both picks, the layout holding map_submit still has exactly two children, so
        // picking again does not add more overlay buttons.
        assertEquals(2, ((android.widget.LinearLayout) overlayButton.getParent()).getChildCount());
    }

    /**
     * With per_page 2 over five clinics, page one shows Clinic 1 and 2, next shows 3 and 4, and
     * previous returns to 1 and 2. The list is placed below the label named in position.
     */
    @Test
    public void templatedListPagingShowsOnlyThePagesItems() throws Exception {
        StringBuilder clinics = new StringBuilder();
        // Builds five {"name":"Clinic n"} items, with a comma before every item but the first.
        for (int i = 1; i <= 5; i++) clinics.append(i > 1 ? "," : "").append("{\"name\":\"Clinic ").append(i).append("\"}");
        MainActivity activity = FreshStart.show(screen("Clinics", "TemplatedListViewController",
                LABEL.replace("%s", "Clinics") + ",{\"name\":\"page\",\"type\":\"formTextLabel\",\"title\":\"Page\"},"
                        + "{\"name\":\"previous\",\"type\":\"callToActionButton\",\"title\":\"Previous\",\"action\":{\"type\":\"selector\",\"value\":\"previousPaginationPage\"}},"
                        + "{\"name\":\"next\",\"type\":\"callToActionButton\",\"title\":\"Next\",\"action\":{\"type\":\"selector\",\"value\":\"nextPaginationPage\"}}",
                ",\"data\":{\"templated_list\":{\"data\":{\"default\":[" + clinics + "]},"
                        + "\"fields\":{\"default\":{\"name\":\"row\",\"type\":\"container\",\"fieldLayouts\":[{\"containerFields\":[{\"name\":\"clinic\",\"type\":\"formTextLabel\"}]}]}},"
                        + "\"mapping\":[{\"data\":\"default\",\"field\":\"default\",\"rules\":[{\"template_field_name\":\"clinic\",\"data_item_key\":\"name\",\"field_property_key\":\"title\"}]}],"
                        + "\"position\":{\"field_name\":\"label\",\"alignment\":\"below\"}},"
                        + "\"pagination\":{\"per_page\":2,\"container_name\":\"page\",\"previous_button_name\":\"previous\",\"next_button_name\":\"next\",\"page_text_name\":\"page\"}}"));
        BaseViewController list = activity.navigationController.getTopController();
        assertEquals(List.of("Clinic 1", "Clinic 2"), clinics(activity));
        list.fields.get("next").performClick();
        settle(300);
        assertEquals(List.of("Clinic 3", "Clinic 4"), clinics(activity));
        list.fields.get("previous").performClick();
        settle(300);
        assertEquals(List.of("Clinic 1", "Clinic 2"), clinics(activity));
    }

    /**
     * Keeps the window texts starting "Clinic " in window order, so the assertions also check the
     * rows' order.
     */
    static List<String> clinics(MainActivity activity) {
        List<String> clinics = new ArrayList<>();
        for (String text : FreshStart.texts(activity)) if (text.startsWith("Clinic ")) clinics.add(text);
        return clinics;
    }

    @Test
    public void pullToRefreshReloadsTheSameScreenInPlace() throws Exception {
        // The pull-to-refresh param gives the screen a swipeRefresh layout, and
        // data.refresh_action says what a pull requests.
        MainActivity activity = FreshStart.show(screen("AccountSettings", "BaseViewController", LABEL.replace("%s", "Settings"),
                ",\"params\":\"TDScreenOptionPullToRefresh\",\"data\":{\"refresh_action\":{\"type\":\"url\",\"value\":\"screens/account_settings\"}}"));
        BaseViewController top = activity.navigationController.getTopController();
        TDSwipeRefreshLayout swipe = (TDSwipeRefreshLayout) top.swipeRefresh;
        // forms.get(before) is then the first form recorded after the pull, which holds only if
        // nothing else posts in between.
        int before = Start.server().forms.size();
        pull(swipe);
        // Refreshing is true right after the gesture, before any settle, and ends once the reply
        // is handled, within 50 slices of 40 ms.
        assertTrue(swipe.isRefreshing());
        for (int i = 0; i < 50 && swipe.isRefreshing(); i++) settle(40);
        assertFalse(swipe.isRefreshing());
        assertEquals("screens/account_settings", Start.server().forms.get(before).get("path").getAsString());
        // The refresh reloads the same screen in place, without pushing a new controller.
        assertEquals(top, activity.navigationController.getTopController());
    }

    @Test
    public void stickyFooterKeepsFooterFieldsOutOfTheScroll() throws Exception {
        MainActivity activity = FreshStart.show(screen("Sticky", "BaseViewController", LABEL.replace("%s", "Body"),
                ",\"params\":\"TDScreenOptionStickyFooter\",\"footerFields\":[{\"name\":\"done\",\"type\":\"callToActionButton\",\"title\":\"Done\"}]"));
        BaseViewController top = activity.navigationController.getTopController();
        View done = top.fields.get("done");
        assertTrue(done.isShown());
        // Walks from done up to the root, and no ancestor may be rootScrollView, so the footer
        // stays outside the scroll.
        for (View v = done; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertNotEquals(top.rootScrollView, v);
        }
    }

    ////

    /** Clicks the last view in the window that shows the text, as the newest dialog's button is. */
    static void tapLast(MainActivity activity, String text) {
        // Collects every exact match in the window and clicks the last one, climbing to the first
        // ancestor with a click listener. With no match, found is empty and found.get(-1) throws
        // IndexOutOfBoundsException.
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        View view = found.get(found.size() - 1);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static void collect(View view, String text, List<View> found) {
        // Pre-order: a view is added before its children, so later entries lie deeper or later in
        // child order.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** Points the SDK at a port of this machine that nothing listens on; returns the stand-in's address. */
    static String unreachable() throws java.io.IOException {
        // The URL in use now, returned so the caller can restore it.
        String reachable = com.gardafen.members.sdk.api.GardafenAPI.tasBaseUrl;
        // Port 0 lets the system pick a free loopback port, with a backlog of 1. Closing the
        // socket right away frees the port, so connections to it are refused while nothing else
        // binds it.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        com.gardafen.members.sdk.api.GardafenAPI.tasBaseUrl = "http://127.0.0.1:" + port;
        return reachable;
    }

    static void pull(View swipe) {
        // Presses near the top, moves in two steps to 400 dp below, then lifts, 10 ms apart.
        // density converts dp to pixels: at density 1.0, the moves reach y 210 and 410.
        long now = SystemClock.uptimeMillis();
        float far = 400 * swipe.getResources().getDisplayMetrics().density;
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 10 + far / 2, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, 10 + far, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 50, 10 + far, 0));
    }
}
