/*
 * Builds screens as JSON, shows each through FreshStart.show (which resets the SDK, logs the
 * sample member in and starts MainActivity), then finds the field views by name in the top
 * controller's fields map and drives them. Checks go either to the texts visible in the window or
 * to the params of the forms that the BackendServer run by Start has received, read from its
 * shared forms list. Counting that list before a tap and comparing after is how a test proves a
 * post did or did not happen. A system property makes spinners report selections as on a device;
 * it is set before each test and cleared after.
 */
package com.gardafen.members.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.FreshStart;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import start.Start;

/** The field types UIFactory builds, each shown on a screen through MainActivity and doing its job. */
@RunWith(RobolectricTestRunner.class)
public class FieldTypesTest {
    /**
     * A JSON fragment, not a whole object: it is spliced after a comma into a field object. It
     * gives two options, text One and Two with values 1 and 2, so a test that picks the second
     * option expects "2" in the post.
     */
    static final String OPTIONS = "\"options\":[{\"text\":\"One\",\"value\":\"1\"},{\"text\":\"Two\",\"value\":\"2\"}]";
    /**
     * The Save button every form test taps through fields.get("save"). Its url action needs
     * validation, so the fields are checked before anything is posted to screens/profile/save.
     */
    static final String SAVE = "{\"name\":\"save\",\"type\":\"callToActionButton\",\"title\":\"Save\","
            + "\"action\":{\"type\":\"url\",\"value\":\"screens/profile/save\",\"needsValidation\":true}}";

    /** Calendar field data: from yesterday to a month ahead, with a slot at 10:00 UTC tomorrow. */
    public static final String CALENDAR;

    static {
        // Pattern Z writes the zone offset, which in UTC is "+0000", the same form as the slot
        // time written by hand below.
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // dayMs is a long (86,400,000), so 30 * dayMs (2,592,000,000) does not overflow an int
        // product. The dates follow the clock, so the range always holds today and tomorrow
        // whenever the test runs.
        long now = System.currentTimeMillis(), dayMs = 24 * 3600 * 1000L;
        // The slot's date and its 10:00 time both use tomorrow's day string, so the slot lies
        // inside the range that starts yesterday.
        String tomorrow = day.format(new java.util.Date(now + dayMs));
        // Result shape:
        // {"start_date":…,"end_date":…,"time_slots":[{"date":tomorrow,"times":[tomorrow+"T10:00:00+0000"]}]}.
        CALENDAR = "{\"start_date\":\"" + iso.format(new java.util.Date(now - dayMs)) + "\",\"end_date\":\""
                + iso.format(new java.util.Date(now + 30 * dayMs)) + "\",\"time_slots\":[{\"date\":\"" + tomorrow
                + "\",\"times\":[\"" + tomorrow + "T10:00:00+0000\"]}]}";
    }

    /**
     * Runs before every test in this class.
     */
    @Before
    public void realSpinnerSelection() {
        // As on a device, a spinner reports a selection once, when it changes, not on every setSelection call.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Clearing the property after each test gives later tests in the same JVM Robolectric's
     * default spinner behaviour again.
     */
    @After
    public void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Each row becomes one single-field screen. Failures are collected rather than thrown, so one
     * run lists every broken type, and the final assert prints them all.
     */
    @Test
    public void everyFieldTypeShowsItsField() throws Exception {
        // {type, extra JSON keys, a text the field shows}
        String[][] cases = {
                {"callToActionButton", "", "TITLE"},
                {"formTextField", "", "Title"},
                {"formTextField", "\"params\":\"TDFieldOptionDatePicker\"", "Title"},
                {"formTextField", "\"params\":\"TDFieldOptionCalendarPicker\"", "Title"},
                {"formTextField", "\"params\":\"TDFieldOptionTimePicker\"", "Title"},
                {"formTextField", "\"params\":\"TDFieldOptionAutocomplete\"", "Title"},
                {"formTextField", "\"params\":\"TDFieldOptionCountryPhoneNumber\","
                        + "\"options\":[{\"name\":\"US\",\"value\":\"+1\",\"text\":\"United States\"}]", "Title"},
                {"text", "", "Title"},
                {"text", "\"params\":\"TDFieldOptionMarkdown\",\"title\":\"**Bold** line\\nNext line\"", "Bold line\nNext line"},
                {"formTextLabel", "", "Body"},
                {"formCheckboxContainer", OPTIONS, "One"},
                {"formRadioButtons", OPTIONS, "Two"},
                {"footerIconButton", "", "Title"},
                {"formBullet", "", "Body"},
                {"photoPicker", "", "Title"},
                {"formTextView", "", "Body"},
                {"formSurvey", "\"data\":{\"answers\":[\"Bad\",\"Good\"]}", null},
                {"formSurveyWithButtons", "\"data\":{\"answers\":[\"Bad\",\"Good\"]}", null},
                {"cellWithSubtitle", "", "Body"},
                {"cellWithSwitch", "", "Title"},
                {"cellWithCheck", OPTIONS, "TITLE"},
                {"cellWithCheckMultiple", OPTIONS, "TITLE"},
                {"button", "", "Title"},
                {"carousel", OPTIONS, "One"},
                {"webImage", "", null},
                {"image", "", null},
                {"loveGardafen", "", "Sample Health!"},
                {"settingsButton", OPTIONS, "Title"},
                {"htmlTextField", "\"params\":\"TDFieldOptionHTML\",\"title\":\"<b>Bold</b> title\"", "Bold title"},
                {"webViewField", "", null},
                {"slider", OPTIONS, "Title"},
                {"segmentControlField", OPTIONS, "Two"},
                {"formDateTimePicker", "", "Date"},
                {"photoTaker", "", "Title"},
                {"formSortedList", OPTIONS, "2. Two"},
                {"menuButton", "", "Title"},
                {"list", OPTIONS, "Two"},
                {"iconButton", "\"action\":{\"type\":\"screen\",\"value\":\"S\"}", "Title"},
                {"chatBubble", "", "Body"},
                {"messageRoomBubble", "", "Body"},
                {"suggestionChips", OPTIONS, null},
                {"formCalendarPicker", "\"data\":" + CALENDAR, null},
                {"formCalendarPickerSlots", "\"data\":" + CALENDAR, null},
                {"spinner", "", null},
                {"dateDelimiter", "", "Title"},
                {"unread_message", "", "Title"},
                {"personThumbnail", "", "Title"},
                {"borderedPanel", "", null},
                {"container", "\"fieldLayouts\":[{\"containerFields\":[{\"name\":\"inner\",\"type\":\"formTextLabel\",\"title\":\"Inside\"}]}]", "Inside"},
                {"containerSpacer", "", null},
                {"containerCarousel", "", null},
                {"systemServiceMessage", "", "Body"},
                {"participantJoin", "", "Body"},
                {"cameraPreview", "", null},
                {"timePicker", "", null},
                {"decoratorView", "", null},
                {"authenticatedWebView", "", null},
                {"flow", "", null},
        };
        // One line per failed type: its name and what went wrong.
        StringBuilder failures = new StringBuilder();
        for (String[] c : cases) {
            // An empty second column adds nothing; otherwise the keys are prefixed with a comma so
            // they join the field object.
            String extra = c[1].isEmpty() ? "" : "," + c[1];
            // Every field is named f, with title "Title" and text "Body", so the third column says
            // which of the two the type shows. For example, callToActionButton is expected to show
            // "TITLE", the title upper-cased.
            String field = "{\"name\":\"f\",\"type\":\"" + c[0] + "\",\"title\":\"Title\",\"text\":\"Body\"" + extra + "}";
            // Throwable is caught so a crash while building one type is recorded and the loop goes
            // on to the next.
            try {
                // An autocomplete field offers the entries the screen's data holds under its name.
                String shown = c[1].contains("Autocomplete")
                        ? screen(field).replace("\"fields\"", "\"data\":[{\"f\":[\"Berlin\",\"Bern\"]}],\"fields\"") : screen(field);
                // A fresh SDK, login and MainActivity for each case, so no state from the previous
                // type carries over.
                MainActivity activity = FreshStart.show(shown);
                // No view under "f" means UIFactory built nothing for the type.
                View view = top(activity).fields.get("f");
                List<String> texts = FreshStart.texts(activity);
                // A null third column skips the text check; only the view's presence is tested.
                if (view == null) failures.append(c[0]).append(": no view\n");
                else if (c[2] != null && texts.stream().noneMatch(t -> t.contains(c[2]))) {
                    // The message lists all visible texts, to show what appeared instead.
                    failures.append(c[0]).append(": ").append(c[2]).append(" not in ").append(texts).append('\n');
                }
                // The next screens are shown in new activities; this one no longer takes part in layout.
                activity.getWindow().getDecorView().setVisibility(View.GONE);
            } catch (Throwable t) {
                // Keeps only the first six stack frames, enough to locate the throw without
                // flooding the report.
                failures.append(c[0]).append(": ").append(t).append(java.util.Arrays.toString(java.util.Arrays.copyOf(t.getStackTrace(), 6))).append('\n');
            }
        }
        // An empty string means every type passed; otherwise the assertion message holds the whole
        // list.
        assertEquals("", failures.toString());
    }

    /**
     * Fills one field of each input kind, taps Save and checks the value each field contributed to
     * the posted params.
     */
    @Test
    public void formInputIsKeptAndPostedWithTheUrlAction() throws Exception {
        // Each field is named after the param key the post is checked for.
        MainActivity activity = FreshStart.show(screen(
                "{\"name\":\"email\",\"type\":\"formTextField\",\"title\":\"Email\",\"params\":\"TDFieldOptionEmail\"}",
                "{\"name\":\"plan\",\"type\":\"formTextField\",\"title\":\"Plan\"," + OPTIONS + "}",
                "{\"name\":\"news\",\"type\":\"cellWithSwitch\",\"title\":\"News\","
                        + "\"options\":[{\"name\":\"Y\",\"value\":\"yes\"},{\"name\":\"N\",\"value\":\"no\"}]}",
                "{\"name\":\"pain\",\"type\":\"slider\",\"title\":\"Pain\"," + OPTIONS + "}",
                "{\"name\":\"mood\",\"type\":\"slider\",\"title\":\"Mood\"," + OPTIONS.replace("\"2\"", "\"2\",\"selected\":true") + "}",
                "{\"name\":\"size\",\"type\":\"segmentControlField\"," + OPTIONS + "}",
                "{\"name\":\"sex\",\"type\":\"formRadioButtons\",\"title\":\"Sex\"," + OPTIONS + "}",
                SAVE));
        // All fields are taken from the controller on top of the navigation stack.
        BaseViewController top = top(activity);
        ((FormTextFieldContainer) top.fields.get("email")).editTextView.setText("ann@example.com");
        ((FormTextFieldContainer) top.fields.get("plan")).dropDown.setSelection(1);
        // The switch's options are Y/yes and N/no; clicking its first CompoundButton turns it on,
        // and the post expects "yes".
        first(top.fields.get("news"), CompoundButton.class).performClick();
        SeekBar slider = first(top.fields.get("pain"), SeekBar.class);
        // Progress at the maximum selects the last option, value "2". The SeekBar itself is cast
        // to the listener and its tracking callbacks are called by hand, as a drag would.
        slider.setProgress(slider.getMax());
        ((SeekBar.OnSeekBarChangeListener) slider).onStartTrackingTouch(slider);
        ((SeekBar.OnSeekBarChangeListener) slider).onStopTrackingTouch(slider);
        // A preselected option is applied at the slider's first draw.
        top.fields.get("mood").draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        // Runs main-looper tasks delayed up to one second, which the draws and clicks above may
        // have posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The segment control is tapped on the view whose text is exactly "Two".
        withText(top.fields.get("size"), "Two").performClick();
        ((com.gardafen.members.sdk.utils.FieldValueHandler) top.fields.get("sex")).getField().options.get(0).view.performClick();
        // Lets the radio click and the other changes settle before Save is tapped.
        Start.idle(200);

        // Fails the test if no post arrives.
        JsonObject posted = post(activity, top);
        assertEquals("ann@example.com", posted.get("email").getAsString());
        // Drop-down selection 1 is the second option, whose value is "2".
        assertEquals("2", posted.get("plan").getAsString());
        assertEquals("yes", posted.get("news").getAsString());
        assertEquals("2", posted.get("pain").getAsString());
        assertEquals("2", posted.get("mood").getAsString());
        assertEquals("2", posted.get("size").getAsString());
        // Radio option 0 is the first option, whose value is "1".
        assertEquals("1", posted.get("sex").getAsString());
        // After a successful post, the screen shows the confirmation text.
        assertTrue(FreshStart.texts(activity).contains("Your details were saved."));
    }

    /**
     * Tries the email, zip, optional and phone rules. Each failing save must leave the server's
     * form count unchanged; the last one, with valid input, must post.
     */
    @Test
    public void validationRulesStopThePostWithTheirErrorText() throws Exception {
        MainActivity activity = FreshStart.show(screen(
                "{\"name\":\"email\",\"type\":\"formTextField\",\"title\":\"Email\",\"params\":\"TDFieldOptionEmail\"}",
                "{\"name\":\"zip\",\"type\":\"formTextField\",\"title\":\"Zip\",\"params\":\"TDFieldOptionZipCode\"}",
                "{\"name\":\"note\",\"type\":\"formTextField\",\"title\":\"Note\",\"params\":\"TDFieldOptionIsOptional\"}",
                "{\"name\":\"phone\",\"type\":\"formTextField\",\"title\":\"Phone\",\"params\":\"TDFieldOptionPhoneNumber|TDFieldOptionIsOptional\"}",
                SAVE));
        // Fields are taken from the shown controller.
        BaseViewController top = top(activity);
        // A phone number typed and erased again leaves the field empty.
        TextView phone = ((FormTextFieldContainer) top.fields.get("phone")).editTextView;
        // The phone field formats as it is typed: "5" becomes "(5".
        phone.setText("5");
        assertEquals("(5", phone.getText().toString());
        // A lone "(" holds no digit and is cleared to empty, so the optional phone stays empty.
        phone.setText("(");
        assertEquals("", phone.getText().toString());
        // The email field gets an invalid address first.
        FormTextFieldContainer email = (FormTextFieldContainer) top.fields.get("email");
        email.editTextView.setText("ann@");
        // The count before the tap; an equal count after the idle proves nothing was posted.
        int before = Start.server().forms.size();
        top.fields.get("save").performClick();
        Start.idle(500);
        assertEquals(before, Start.server().forms.size());
        // A failed rule shows "<title> field is invalid" in the window.
        assertTrue(FreshStart.texts(activity).contains("Email field is invalid"));

        // Email is now valid, but zip has no IsOptional flag and is still empty, so the save must
        // still post nothing.
        email.editTextView.setText("ann@example.com");
        top.fields.get("save").performClick();
        Start.idle(500);
        assertEquals(before, Start.server().forms.size());

        // The optional note may stay empty once the zip code has the right form.
        ((FormTextFieldContainer) top.fields.get("zip")).editTextView.setText("12345");
        // With zip filled, the post goes through even though note and phone are empty.
        assertEquals("12345", post(activity, top).get("zip").getAsString());
    }

    /**
     * A TextArea field with minLength 5: "Hi" (2 characters) is refused and "Once upon a time" is
     * posted.
     */
    @Test
    public void aTextAreaIsBuiltByTheFormContainersAndKeepsItsLengthRule() throws Exception {
        MainActivity activity = FreshStart.show(screen("{\"name\":\"story\",\"type\":\"formTextField\",\"title\":\"Story\","
                + "\"params\":\"TDFieldOptionTextArea\",\"data\":{\"minLength\":5}}", SAVE));
        BaseViewController top = top(activity);
        // A text area's input is not the container's editTextView. It is reached through
        // formContainer, cast to the editable-text contract.
        android.widget.EditText input = ((com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer)
                ((FormTextFieldContainer) top.fields.get("story")).formContainer).getTextInputView();
        // Two characters, below the minimum of 5.
        input.setText("Hi");
        // Count before the tap, so the check can show nothing new was posted.
        int before = Start.server().forms.size();
        top.fields.get("save").performClick();
        Start.idle(500);
        assertEquals(before, Start.server().forms.size());
        assertTrue(FreshStart.texts(activity).contains("Story field is invalid"));

        // Sixteen characters, enough for the rule; the post must carry them unchanged.
        input.setText("Once upon a time");
        assertEquals("Once upon a time", post(activity, top).get("story").getAsString());
    }

    /**
     * The first screen holds a tab bar; the second is only stored in the screens list. A tab whose
     * url ends in /action/screen/Visits must open the screen named Visits.
     */
    @Test
    public void aTabOpensTheScreenItsUrlNames() throws Exception {
        MainActivity activity = FreshStart.show(screen("{\"name\":\"tabs\",\"type\":\"tabBar\",\"data\":{\"tab_width\":80,"
                        + "\"tabs\":[{\"title\":\"Home\"},{\"title\":\"Visits\",\"url\":\"http://gardafen/action/screen/Visits\"}]}}"),
                "{\"name\":\"Visits\",\"title\":\"Visits\",\"osController\":{\"iOS\":\"BaseViewController\"},"
                        + "\"fields\":[{\"name\":\"v\",\"type\":\"formTextLabel\",\"title\":\"Your visits\"}]}");
        ((View) withText(activity.getWindow().getDecorView(), "Visits").getParent()).performClick();
        // Gives the navigation time to push the Visits screen.
        Start.idle(500);
        // The label of the Visits screen is now visible.
        assertTrue(FreshStart.texts(activity).contains("Your visits"));
    }

    /**
     * The same field type becomes a different bubble class depending on its params and the type of
     * its data attachment.
     */
    @Test
    public void messageBubblesTakeTheirKindFromParamsAndAttachment() throws Exception {
        MainActivity activity = FreshStart.show(screen(
                "{\"name\":\"text\",\"type\":\"messageRoomBubble\",\"text\":\"Hi\"}",
                "{\"name\":\"system\",\"type\":\"messageRoomBubble\",\"text\":\"Joined\",\"params\":\"TDFieldOptionMessagingSystem\"}",
                "{\"name\":\"doc\",\"type\":\"messageRoomBubble\",\"data\":{\"attachment\":{\"type\":\"document\",\"name\":\"a.pdf\",\"url\":\"x\"}}}",
                "{\"name\":\"pic\",\"type\":\"messageRoomBubble\",\"data\":{\"attachment\":{\"type\":\"preview\",\"url\":\"x\"}}}"));
        BaseViewController top = top(activity);
        // Plain text with no params.
        assertEquals("TextChatBubbleMessaging", top.fields.get("text").getClass().getSimpleName());
        // The MessagingSystem param gives the system text bubble.
        assertEquals("MessagingBubbleText", top.fields.get("system").getClass().getSimpleName());
        // A document attachment.
        assertEquals("MessagingBubbleOther", top.fields.get("doc").getClass().getSimpleName());
        // A preview attachment gives the image bubble.
        assertEquals("MessagingBubbleImage", top.fields.get("pic").getClass().getSimpleName());
    }

    /**
     * Reads ChatBubble's private geometry through reflection after measuring it at two widths.
     */
    @Test
    public void aCentredChatBubbleFollowsItsWidthAndRoundsItsCorners() throws Exception {
        MainActivity activity = FreshStart.show(screen("{\"name\":\"f\",\"type\":\"chatBubble\",\"text\":\"Hello\",\"params\":\"TDFieldOptionCenter\"}"));
        View bubble = top(activity).fields.get("f");
        // A wider parent, as after a rotation, with the same height.
        int height = View.MeasureSpec.makeMeasureSpec(bubble.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        // Only the width changes between the two measures; the height spec is the one the bubble
        // already had.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), height);
        // The right edge at 600 px.
        float narrowRight = (float) bubbleValue(bubble, "right");
        bubble.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), height);
        // 800 - 600 = 200, so the right edge must move by exactly the width gained, within half a
        // pixel.
        assertEquals(narrowRight + 200, (float) bubbleValue(bubble, "right"), 0.5f);
        android.graphics.Region outline = new android.graphics.Region();
        // The clip region of 4000 by 4000 px only needs to cover the whole path.
        outline.setPath((android.graphics.Path) bubbleValue(bubble, "bubblePath"), new android.graphics.Region(0, 0, 4000, 4000));
        // Take r as the radius and test the point 0.4r in from the bottom-left corner. Its
        // distance from the arc centre is 0.6r·√2 ≈ 0.85r < r, so it lies inside a rounded corner.
        // For a straight cut, 0.4r + 0.4r = 0.8r < r, so it lies outside.
        float corner = 0.4f * (int) bubbleValue(bubble, "radius");
        // Inside a rounded corner, outside a corner cut straight across.
        assertTrue(outline.contains(Math.round((float) bubbleValue(bubble, "left") + corner), Math.round((float) bubbleValue(bubble, "bottom") - corner)));
    }

    /**
     * A field with an image is set on a bubble that was built without one, and the bubble must
     * then show that image.
     */
    @Test
    public void aChatBubbleShownWithoutAnImageShowsTheImageOfItsNextField() throws Exception {
        MainActivity activity = FreshStart.show(screen("{\"name\":\"f\",\"type\":\"chatBubble\",\"text\":\"Hello\"}"));
        // The bubble built for the shown screen.
        ChatBubble bubble = (ChatBubble) top(activity).fields.get("f");
        com.gardafen.members.sdk.data.Field reply = new com.gardafen.members.sdk.data.Field();
        reply.type = ChatBubble.TYPE;
        reply.text = "Hi";
        // The image name is passed as given.
        reply.image = "cardlogo_visa";
        bubble.setField(reply);
        // Measuring lays the children out, which is when the icon is expected to be there.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // The icon is taken as the bubble's last child; it must be a WebImageView at full opacity.
        View icon = bubble.getChildAt(bubble.getChildCount() - 1);
        assertTrue(icon instanceof com.gardafen.members.sdk.views.WebImageView && icon.getAlpha() == 1);
    }

    /**
     * The dots animation must follow the bubble's window attachment: stopped when removed, running
     * again when re-added.
     */
    @Test
    public void aPlaceholderBubbleStopsItsDotsWhileItIsDetached() throws Exception {
        MainActivity activity = FreshStart.show(screen("{\"name\":\"f\",\"type\":\"chatBubble\",\"text\":\"Hello\"}"));
        ChatBubble bubble = (ChatBubble) top(activity).fields.get("f");
        // Turns the bubble into a placeholder showing animated dots.
        bubble.setPlaceholder("red");
        bubble.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // The animator is read from ChatBubble's private field.
        android.animation.ValueAnimator dots = (android.animation.ValueAnimator) bubbleValue(bubble, "placeholderAnim");
        ViewGroup parent = (ViewGroup) bubble.getParent();
        // Removing the bubble detaches it from the window.
        parent.removeView(bubble);
        assertFalse(dots.isStarted());
        // Adding it back attaches it again.
        parent.addView(bubble);
        assertTrue(dots.isStarted());
    }

    /**
     * Reads a private ChatBubble field by name. The name must match a declared field, or
     * getDeclaredField throws NoSuchFieldException and the test fails.
     */
    private static Object bubbleValue(View bubble, String name) throws Exception {
        java.lang.reflect.Field value = ChatBubble.class.getDeclaredField(name);
        value.setAccessible(true);
        return value.get(bubble);
    }

    /**
     * The URL is built from the server's base URL, so the check is tied to the running server.
     */
    @Test
    public void aWebViewFieldLoadsItsUrl() throws Exception {
        // Starts the SDK first, which starts the server, so Start.server() is not null when the
        // URL string is built below.
        FreshStart.sdk();
        MainActivity activity = FreshStart.show(screen(
                "{\"name\":\"web\",\"type\":\"webViewField\",\"text\":\"" + Start.server().baseUrl() + "/settings\"}"));
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals(Start.server().baseUrl() + "/settings",
                shadowOf((android.webkit.WebView) top(activity).fields.get("web")).getLastLoadedUrl());
    }

    /**
     * Builds an empty FAB screen twice: once without a fab_field and once with only a right margin
     * of 24.
     */
    @Test
    public void aFloatingActionButtonTakesTheMarginsItIsGiven() throws Exception {
        // Without a fab_field both margins are the default; with one margin given, the other one is.
        for (String fab : new String[] {"", ",\"data\":{\"fab_field\":{\"name\":\"fab\",\"data\":{\"margins\":{\"right\":24}}}}"}) {
            // TDScreenOptionFAB asks the controller for a floating action button; the screen has
            // no fields.
            MainActivity activity = FreshStart.show("{\"name\":\"S\",\"title\":\"Form\",\"params\":\"TDScreenOptionFAB\","
                    + "\"osController\":{\"iOS\":\"BaseViewController\"}" + fab + ",\"fields\":[]}");
            android.widget.FrameLayout.LayoutParams margins = (android.widget.FrameLayout.LayoutParams) top(activity).fab.getLayoutParams();
            // The default margin, read from the SDK's dimension resource.
            int byDefault = (int) activity.getResources().getDimension(com.gardafen.members.sdk.R.dimen.gardafen_fab_margin);
            // With the right margin given, the end margin is 24 dp converted to pixels.
            assertEquals(fab.isEmpty() ? byDefault : com.gardafen.members.sdk.utils.DimensionUtils.INSTANCE.dpToPx(activity, 24f), margins.getMarginEnd());
            // The bottom margin was not given, so it stays at the default in both cases.
            assertEquals(byDefault, margins.bottomMargin);
        }
    }

    /**
     * Covers matching photos by their picture, the automated-testing pick path and the upload
     * limit.
     */
    @Test
    public void aPhotoPickerKeepsOnePhotoPerPictureUpToItsLimit() throws Exception {
        // An 8×8 PNG in the cache dir serves as the picture for every photo below.
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "rash.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // photo_upload_limit 4 comes from the screen's hidden fields.
        MainActivity activity = FreshStart.show("{\"name\":\"S\",\"title\":\"Form\",\"osController\":{\"iOS\":\"BaseViewController\"},"
                + "\"hiddenFields\":{\"photo_upload_limit\":\"4\"},\"fields\":[{\"name\":\"photos\",\"type\":\"photoPicker\","
                + "\"params\":\"TDFieldOptionAllowMoreImages\"}]}");
        FormPhotoPicker picker = (FormPhotoPicker) top(activity).fields.get("photos");
        // A photo edited again, matched by its picture, takes the place of the first one.
        for (String uuid : new String[] {"a", "b"}) {
            // Two photos with different uuids but the same file.
            Photo photo = new Photo(png.getPath(), "", uuid);
            photo.uri = Uri.fromFile(png);
            photo.fileExtension = com.gardafen.members.sdk.api.ResponseFile.Extensions.PNG;
            // true marks the photo as edited again, so it replaces the one with the same picture
            // instead of being added.
            picker.photoModalDidFinishWithImage(photo, true);
            // A non-zero hash shows the picture was hashed, which is what the match relies on.
            assertTrue(photo.base64hashCode != 0);
        }
        // Two photos added, one kept.
        assertEquals(1, picker.getPhotosArray().size());
        // In automated testing a picked photo is replaced by the testing image once, then goes on to the edit screen.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Without a mounted storage state and these grants, the picker would not reach the gallery
        // pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reset in finally so later tests do not run in automated-testing mode if a step throws.
        ApiInstance.isAutomatedTesting = true;
        try {
            ((android.widget.LinearLayout) ((ViewGroup) picker.getChildAt(picker.getChildCount() - 1)).getChildAt(0)).getChildAt(1).performClick();
            // The option is chosen from the dialog the picker cell opened.
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose Existing Photo").performClick();
            // The pick the picker started is answered with OK and the PNG's URI, as a gallery
            // would answer.
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(png)));
        } finally {
            ApiInstance.isAutomatedTesting = false;
        }
        // The testing image written by the automated-testing path.
        assertTrue(new java.io.File(FormPhotoPicker.getTestingDir(), "testingimage.png").exists());

        // A limit of 4 leaves one cell in the second row; filling it still shows the picker.
        for (String uuid : new String[] {"c", "d", "e"}) {
            // Three more photos with different uuids; each gets its URI.
            Photo photo = new Photo(png.getPath(), "", uuid);
            photo.uri = Uri.fromFile(png);
            // false means a new photo, so each is added.
            picker.photoModalDidFinishWithImage(photo, false);
        }
        // 1 + 3 = 4, exactly the limit, so all four are kept.
        assertEquals(4, picker.getPhotosArray().size());
    }

    ////

    static String screen(String... fields) {
        // Wraps the fields in a screen named S with BaseViewController, the form most tests show.
        return "{\"name\":\"S\",\"title\":\"Form\",\"osController\":{\"iOS\":\"BaseViewController\"},\"fields\":["
                + String.join(",", fields) + "]}";
    }

    static BaseViewController top(MainActivity activity) {
        // The controller on top of the navigation stack, which holds the fields map.
        return activity.navigationController.getTopController();
    }

    /** Taps the screen's Save button and returns the params of the form post the stand-in received. */
    static JsonObject post(MainActivity activity, BaseViewController top) throws InterruptedException {
        // The count before the tap, so a new post can be told from older ones.
        int before = Start.server().forms.size();
        top.fields.get("save").performClick();
        // Waits up to 100 rounds of 20 ms plus looper work for the count to grow.
        for (int i = 0; i < 100 && Start.server().forms.size() == before; i++) Start.idle(20);
        // Extra time for the response, such as the confirmation text, to reach the screen.
        Start.idle(300);
        // The message lists the visible texts, which often hold the validation error that stopped
        // the post.
        assertTrue("no form post: " + FreshStart.texts(activity), Start.server().forms.size() > before);
        // The newest form is the one this tap sent.
        return Start.server().forms.get(Start.server().forms.size() - 1).getAsJsonObject("params");
    }

    /**
     * Depth-first, parent before children; the view itself is returned if it already has the type,
     * and null if none does.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Matches the whole text exactly, not a part, searching depth-first.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
