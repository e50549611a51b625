/*
 * Covers the calls a host makes on Gardafen: login, dashboard and named routes, consult and
 * message lists, cancel and reschedule, and logout. Each test gets a fresh SDK from FreshStart,
 * makes the call with a listener and waits for the answer from the test server. Start.await yields
 * null on success or the failure text, so assertNull marks success. Screens that a call opens are
 * checked through shownTexts, which launches the activity the SDK started and reads its visible
 * texts.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import start.Start;

/** The SDK calls a host makes, through the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GardafenCallsTest {

    /**
     * The SDK only requests the activity; Start.launchStartedActivity launches it so its window
     * can be read.
     */
    static List<String> shownTexts() throws InterruptedException {
        return Start.visibleTexts(Start.launchStartedActivity().getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * Turns the array listener into a return value. A failure yields an empty JSONArray, so it
     * shows up as a length or index mismatch. The result stays null only when neither callback
     * runs within 500 rounds.
     */
    static JSONArray awaitArray(Consumer<Gardafen.OnCompleteWithJSONArrayListener> call) throws InterruptedException {
        // A one-element array lets the anonymous listener store a result that the enclosing method
        // reads.
        final JSONArray[] result = new JSONArray[1];
        call.accept(new Gardafen.OnCompleteWithJSONArrayListener() {
            @Override
            public void onSuccess(JSONArray array) {
                result[0] = array;
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                result[0] = new JSONArray();
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) Start.idle(20);
        return result[0];
    }

    @Test
    public void loginWithTokenLogsTheMemberIn() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        assertTrue(Gardafen.isLoggedIn());
        assertEquals(Gardafen.TDRegistrationStatus.TDRegistrationStatusRegistered, gardafen.getRegistrationStatus());
        assertEquals("123", ApiInstance.currentUser.getMemberID());
        assertEquals("Sample Health", Gardafen.getDisplayBrand());
    }

    @Test
    public void aWrongTokenEndsInTheFailureCallback() throws Exception {
        Gardafen gardafen = FreshStart.sdk();
        assertNotNull(Start.await(l -> gardafen.loginWithToken("not-a-member", l)));
        assertFalse(Gardafen.isLoggedIn());
    }

    @Test
    public void dashboardShowsTheHomeScreen() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        assertNull(Start.await(gardafen::dashboard));
        assertTrue(shownTexts().contains("What would you like to do today?"));
    }

    @Test
    public void eachNamedRouteOpensItsFirstScreen() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        String[][] titles = {
                {"dashboard", "Welcome"}, {"requestConsult", "Request a visit"}, {"messageCenter", "Messages"},
                {"medicalInfo", "Medical information"}, {"consultList", "Your visits"},
                {"accountSettings", "Account settings"}, {"backCare", "Back care"},
                {"expertMedicalOpinion", "Expert medical opinion"}, {"findBestDoctor", "Find a doctor"},
                {"symptomChecker", "Symptom checker"}};
        // The table must name every TDRoute value, so adding a route without a row here fails this
        // test.
        assertEquals(Gardafen.TDRoute.values().length, titles.length);
        for (String[] route : titles) {
            // Each route name is also the assertion message, identifying which route failed.
            assertNull(route[0], Start.await(l -> gardafen.callRoute(Start.route(route[0]), l)));
            assertTrue(route[0], shownTexts().contains(route[1]));
        }
    }

    @Test
    public void consultsAndMessagesAreTheMembersOwn() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        JSONArray consults = awaitArray(gardafen::getConsults);
        assertEquals(2, consults.length());
        // Consult 501 is the one the cancel and reschedule test acts on.
        assertEquals(501, consults.getJSONObject(0).getInt("consultation_id"));
        JSONArray messages = awaitArray(gardafen::getMessages);
        assertTrue(messages.length() > 0);
        // Every message must belong to member 123, the logged-in sample member.
        for (int i = 0; i < messages.length(); i++) assertEquals(123, messages.getJSONObject(i).getInt("member_id"));
    }

    @Test
    public void cancelAndRescheduleAConsult() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        assertNull(Start.await(l -> gardafen.rescheduleConsult("501", l)));
        assertTrue(shownTexts().contains("Reschedule your visit"));
        assertNull(Start.await(l -> gardafen.cancelConsult("501", l)));
        // The cancel is checked through the next getConsults answer, where the first consult must
        // now be Cancelled.
        JSONObject consult = awaitArray(gardafen::getConsults).getJSONObject(0);
        assertEquals("Cancelled", consult.getString("consult_status"));
        // a refused cancel reaches the listener with the server's answer
        assertEquals("404 Record not found.", Start.await(l -> gardafen.cancelConsult("999", l)));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        Gardafen gardafen = FreshStart.loggedIn();
        gardafen.logout();
        assertFalse(Gardafen.isLoggedIn());
        // Logout returns the registration status to Unknown, not just clearing the logged-in flag.
        assertEquals(Gardafen.TDRegistrationStatus.TDRegistrationStatusUnknown, gardafen.getRegistrationStatus());
    }
}
