/*
 * Runs a chat screen: it echoes the user's messages as bubbles, shows a placeholder bubble while a
 * reply is pending, and fills or replaces that placeholder as response fields arrive. A random id
 * is put in the request as response_field_id, and a returned field whose id and type both match is
 * loaded into the placeholder. Chat context and live chat context are taken from response field
 * data and sent back with the next message. The isLiveChat state decides whether placeholders are
 * used, whether leaving asks for confirmation, and whether a notification is posted while the app
 * is in the background. An optional text-to-speech toggle reads out the bubbles of the latest bot
 * reply.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.SuggestionChips;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ChatViewController extends BaseChatViewController {
    public static final String NAME = "ChatViewController";
    /**
     * Request code used both to launch the voice data check and to pick its result out in the
     * activity result callback.
     */
    private static final int TTS_CHECK_CODE = 315571;

    @Override
    public void setupScreenWithData(final Screen screen) {

        super.setupScreenWithData(screen);

        // Each screen-data override below takes effect only when the value is a String; otherwise
        // the field keeps its default (placeholder text "0xFFCCCCCC", placeholder background
        // "0xFFFFFFFF").
        Object userBubbleColor = Misc.screenDataObject(screen, "user_bubble_color");

        if (userBubbleColor instanceof String) {
            setUserBubbleColor((String) userBubbleColor);
        }

        Object placeholderColor = Misc.screenDataObject(screen, "placeholder_color");

        if (placeholderColor instanceof String) {
            this.placeholderColor = (String) placeholderColor;
        }

        Object placeholderBackground = Misc.screenDataObject(screen, "placeholder_background");

        if (placeholderBackground instanceof String) {
            this.placeholderBackground = (String) placeholderBackground;
        }

        if (screen.title != null) {
            navigationController.setTitleText(screen.title, "black");
            navigationController.showTitle(false);
        }

        // The auto_enable_tts_on_mic flag is read each time the mic is enabled, not once at setup,
        // so a missing or non-Boolean value counts as false; setupChatPrompt registers the same
        // logic through getScreen().
        chatPrompt.setOnMicEnabledListener(() -> {
            boolean autoEnableOnMic = false;

            Object autoEnableOnMicObject = Misc.screenDataObject(screen, "auto_enable_tts_on_mic");
            if (autoEnableOnMicObject instanceof Boolean) {
               autoEnableOnMic = (boolean) autoEnableOnMicObject;
            }

            if (autoEnableOnMic) {
                enableTTS();
            }
        });

        chatPrompt.setEditTextBackgroundColor(Color.WHITE);

        // Both calls add views to the progress bar container: the separator is added first, then
        // the sound button.
        applyChatBotStyling();
        setSoundToggleButton();
    }

    public static final int COLOR_THEME2_GRAY = 0xFF969696;
    public static final int COLOR_THEME2_GRAY2 = 0xFF979797;

    private void applyChatBotStyling() {

        // The cast below assumes the close button sits in a RelativeLayout; other layout params
        // would throw ClassCastException.
        TDImageButton close = navigationController.getCloseButton();

        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) close.getLayoutParams();
        closeParams.topMargin = 0;
        closeParams.rightMargin = 0;
        // The close button fills the bar's height.
        closeParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        // With the margins zeroed, right padding alone keeps the icon off the bar's edge.
        close.setPadding(0, 0, mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin), 0);
        close.setImageResource(R.drawable.ic_close_theme2);
        close.setButtonColor(COLOR_THEME2_GRAY);

        // The progress bar area becomes a plain header strip: the shade gets zero height, the
        // indicator is hidden, and a separator line is drawn along its bottom.
        navigationController.getProgressBar().addView(getSeparatorView(mainAct));
        navigationController.getProgressBarShade().getLayoutParams().height = 0;
        navigationController.setProgressBarIndicatorVisibility(View.GONE);
        footerItemsContainer.setPadding(0, 0, 0, 0);
    }

    /**
     * Builds a full-width line whose height comes from the separator dimension and whose color is
     * COLOR_THEME2_GRAY2; it takes the activity as a parameter and reads no controller state.
     */
    public static View getSeparatorView(ActivityBase activity) {
        View view = new View(activity);
        view.setBackgroundColor(COLOR_THEME2_GRAY2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.pixDimen(R.dimen.gardafen_general_separator));
        // The separator sits at the bottom edge of the bar.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
        return view;
    }

    private void checkTTSAvailability(Runnable ok) {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        // Both flags stay set while the check activity is in front and are cleared in the
        // callback, whatever the result.
        mainAct.doNotShowPinPrompt = true;
        mainAct.permissionFlag = true;
        mainAct.startActivityForResult(checkIntent, TTS_CHECK_CODE);

        mainAct.setActivityResultCallback((taskId, resultCode, data) -> {
            mainAct.doNotShowPinPrompt = false;
            mainAct.permissionFlag = false;

            // Results carrying any other request code still clear both flags but do nothing else.
            switch (taskId) {
                case TTS_CHECK_CODE:
                    // ok runs only when the voice data check passes; otherwise the installer is
                    // launched and ok is not run, so speech stays off until the user tries again.
                    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                        ok.run();
                    } else {
                        // install the TTS data
                        Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        mainAct.startActivity(installIntent);
                    }
                    break;
            }
        });
    }

    // text to speech
    private void speakTextOut(String text) {
        // disableTTS sets the status to -2, so text is dropped once the engine has been shut down.
        if (ttsStatus != TextToSpeech.SUCCESS) {
            return;
        }
        // QUEUE_ADD lines up each bubble of a multi-bubble reply after the previous one instead of
        // cutting it off.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    private TDImageButton soundButton;

    private void setSoundToggleButton() {
        soundButton = new TDImageButton(mainAct);
        soundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The button starts with the "off" icon, matching speakOutEnabled, which defaults to
        // false.
        soundButton.setImageResource(R.drawable.ic_speaker_off);
        navigationController.getProgressBar().addView(soundButton);
        soundButton.setPadding(mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin), 0, 0, 0);
        RelativeLayout.LayoutParams soundParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        soundButton.setLayoutParams(soundParams);

        soundButton.setOnClickListener(v -> {
            if (speakOutEnabled) {
                disableTTS();
            } else {
                enableTTS();
            }
        });
    }

    private void disableTTS() {
        soundButton.setImageResource(R.drawable.ic_speaker_off);

        // shutdown releases the engine; setting tts to null afterwards makes stopTTS and the init
        // callback's null check treat it as gone.
        if (tts != null) {
            tts.shutdown();
        }

        tts = null;
        ttsStatus = -2;
        speakOutEnabled = false;
    }

    public void stopTTS() {
        if (tts != null) {
            tts.stop();
        }
    }

    private void enableTTS() {
        // Guards against creating a second engine when speech is already on, for example when both
        // the mic listener and the button try to enable it.
        if (speakOutEnabled) {
            return;
        }
        checkTTSAvailability(() -> {
            soundButton.setImageResource(R.drawable.ic_speaker);
            // The init callback records the status, sets US English only on success, then reads
            // out the latest bot reply; on failure speakTextOut drops that text.
            tts = new TextToSpeech(mainAct, status -> {
                ttsStatus = status;
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    tts.setLanguage(Locale.US);
                }
                speakOutLastMessage();
            });
            speakOutEnabled = true;
        });
    }

    private void speakOutLastMessage() {
        // lastBotResponse holds the bubbles of the most recent reply that contained a chatBubble
        // field, so turning speech on reads that reply again.
        for (ChatBubble chatBubble : lastBotResponse) {
            speakTextOut(chatBubble.getFieldTitle());
        }
    }

    @Override
    protected void setupChatPrompt() {
        super.setupChatPrompt();

        chatPrompt.setOnMicEnabledListener(() -> {
            boolean autoEnableOnMic = false;

            Object autoEnableOnMicObject =
                    Misc.screenDataObject(getScreen(), "auto_enable_tts_on_mic");

            if (autoEnableOnMicObject instanceof Boolean) {
                autoEnableOnMic = (boolean) autoEnableOnMicObject;
            }

            if (autoEnableOnMic) {
                enableTTS();
            }
        });
    }

    @Override
    protected void submitChatMessage(final String message) {
        // A non-empty message that the newest SuggestionChips view accepts is handled by the
        // chips, and nothing is submitted from here.
        if (deactivateSuggestionChips(message)) {
            return;
        }

        // The user bubble is added before the base submit runs.
        addNewUserChatBubble(message);
        super.submitChatMessage(message);

        // Posting to the handler delays the show animation and the scroll until after the current
        // call has returned.
        mainAct.getHandler().post(() -> {
            if (getLastUserMessage() != null) {
                ((ChatBubble) getLastUserMessage().view).show(null);
            }
            scrollDown();
        });
    }

    private void addNewUserChatBubble(String message) {
        // User bubbles are built locally, not from the server: right-aligned, with white text.
        Field field = new Field();
        field.type = ChatBubble.TYPE;
        field.params.add("TDFieldOptionRight");
        field.text = message;
        field.textColor = "white";

        createViewForField(screenItemsContainer, -1, field);

        if (field.view instanceof ChatBubble) {
            displayChatBubble((ChatBubble) field.view);
        }
    }

    private void displayChatBubble(final ChatBubble messageBubble) {
        // The timestamp is set at once; only the animation and the scroll to the bottom are
        // posted.
        messageBubble.setCurrentTimestamp();
        mainAct.getHandler().post(() -> {
            messageBubble.show(null);
            rootScrollView.fullScroll(View.FOCUS_DOWN);
        });
    }

    @Override
    protected void addParamsToSubmitMessage(String message) {
        super.addParamsToSubmitMessage(message);

        // Example, not live: the params end up as message, context (if any) and a fresh
        // response_field_id, and any live_chat_context is removed again. When live,
        // live_chat_context is kept and no placeholder is added.
        urlRequest.params.put("message", message);

        if (chatContext != null) {
            urlRequest.params.put("context", chatContext);
        }

        if (liveChatContext != null) {
            urlRequest.params.put("live_chat_context", liveChatContext);
        }

        if (isLiveChat) {
            // Current conversation is live chat. No placeholder should be present at this time
            clearAllPlaceholders();
            if (liveChatContext != null) {
                urlRequest.params.put("live_chat_context", liveChatContext);
            }
        } else {
            urlRequest.params.remove("live_chat_context");
            setPlaceholderChatBubble();
        }
    }

    private ChatBubble findLastPlaceholderBubble() {
        // Scans from newest to oldest and returns the most recent placeholder bubble, or null if
        // there is none.
        for (int i = screenItemsContainer.getChildCount() - 1; i >= 0; i--) {
            View view = screenItemsContainer.getChildAt(i);

            if (view instanceof ChatBubble) {
                ChatBubble chatBubble = (ChatBubble) view;

                if (chatBubble.isPlaceholder()) {
                    return chatBubble;
                }
            }
        }
        return null;
    }

    private void clearAllPlaceholders() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);

            if (view instanceof ChatBubble) {
                ChatBubble chatBubble = (ChatBubble) view;

                if (chatBubble.isPlaceholder()) {
                    screenItemsContainer.removeView(chatBubble);
                    // Removing a child shifts the later ones left, so the index steps back to
                    // recheck the same slot. Example: with placeholders at 2 and 3, removing 2
                    // moves the other one to 2, and i-- followed by i++ visits 2 again.
                    i--;
                }
            }
        }
    }

    public ChatBubble setPlaceholderChatBubble() {
        // Each call makes a new id and replaces the previous placeholder field, so only the newest
        // placeholder can be matched by a response. Older placeholder views stay in the container
        // until clearAllPlaceholders runs.
        placeholderBubbleId = UUID.randomUUID();
        urlRequest.params.put("response_field_id", placeholderBubbleId);

        responsePlaceholderField = new Field();
        responsePlaceholderField.type = "chatBubble";
        responsePlaceholderField.color = placeholderBackground;

        createViewForField(screenItemsContainer, -1, responsePlaceholderField);
        // The cast assumes createViewForField builds a ChatBubble for the "chatBubble" type.
        ChatBubble placeholderBubble = (ChatBubble) responsePlaceholderField.view;
        placeholderBubble.setPlaceholder(placeholderColor);

        return placeholderBubble;
    }

    private boolean deactivateSuggestionChips(String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }

        // Only the newest SuggestionChips view is consulted; older chip sets are never checked.
        for (int i = screenItemsContainer.getChildCount() - 1; i >= 0; i--) {
            View view = screenItemsContainer.getChildAt(i);

            if (view instanceof SuggestionChips) {
                return ((SuggestionChips) view).activate(message);
            }
        }

        return false;
    }


    private void removePlaceholderFieldIfPresent() {
        if (responsePlaceholderField != null) {
            // Cleanup happens only while the view is still attached; if clearAllPlaceholders
            // already removed it, the field and id are left set.
            if (screenItemsContainer.indexOfChild(responsePlaceholderField.view) != -1) {
                screenItemsContainer.removeView(responsePlaceholderField.view);
                responsePlaceholderField = null;
                placeholderBubbleId = null;
            }
        }
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        super.actionFailureCompletion(error);
        // A failed request removes the pending placeholder after the base handling has run.
        removePlaceholderFieldIfPresent();
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        if (!response.hasFields()) {
            return;
        }

        boolean requestIsLiveChat = false;

        // live_chat_context is reset for every response that has fields, so a response without it
        // ends live chat below. chatContext, by contrast, keeps its previous value.
        liveChatContext = null;

        // If there's a chat bubble, clear the last bot response
        for (int i = 0; i < response.responseFields.size(); i++) {
            Field field = response.responseFields.get(i);

            if (field.type.equals("chatBubble")) {
                lastBotResponse.clear();
                break;
            }
        }

        for (int i = 0; i < response.responseFields.size(); i++) {
            Field field = response.responseFields.get(i);

            Object contextObject = Misc.fieldDataObject(field, "context");

            if (contextObject instanceof JSONObject) {
                chatContext = (JSONObject) contextObject;
            }

            Object liveChatContextObject = Misc.fieldDataObject(field, "live_chat_context");

            if (liveChatContextObject instanceof JSONObject) {
                liveChatContext = (JSONObject) liveChatContextObject;
                // optBoolean gives false and optInt gives 0 when a key is absent.
                requestIsLiveChat = liveChatContext.optBoolean("is_live_chat");
                sequence = liveChatContext.optInt("sequence");
            }

            Object id = Misc.fieldDataObject(field, "response_field_id");

            String uuidResponse = null;

            if (id instanceof String) {
                uuidResponse = (String) id;
            }

            // Example: the placeholder id is "abc" and a field arrives with response_field_id
            // "abc" and the same "chatBubble" type, so it fills the placeholder. Any other id or
            // type goes to the else branch, which removes the placeholder and builds a new view.
            if (responsePlaceholderField != null && uuidResponse != null &&
                    screenItemsContainer.indexOfChild(responsePlaceholderField.view) != -1 &&
                    placeholderBubbleId != null &&
                    placeholderBubbleId.toString().equals(uuidResponse) &&
                    responsePlaceholderField.type.equals(field.type)) {
                // This field is a response to the current placeholder bubble
                // We'll load this field into the current placeholder

                placeholderBubbleId = null;

                if (speakOutEnabled) {
                    speakTextOut(field.title);
                }

                if (field.params.contains("TDFieldOptionDismissKeyboard")) {
                    Misc.hideSoftKeyboard(activity);
                }

                ChatBubble chatBubble = (ChatBubble) responsePlaceholderField.view;
                chatBubble.setField(field);

                // field now points to the placeholder field, so the display step below shows the
                // reused placeholder view.
                field = responsePlaceholderField;
                responsePlaceholderField = null;

                lastBotResponse.add(chatBubble);

            } else  {

                // After a match, responsePlaceholderField is already null, so this removal does
                // nothing for the rest of the fields.
                removePlaceholderFieldIfPresent();

                createViewForField(screenItemsContainer, -1, field);

                if (field.view instanceof ChatBubble) {
                    if (speakOutEnabled) {
                        speakTextOut(field.title);
                    }

                    ChatBubble chatBubble = (ChatBubble) field.view;
                    chatBubble.alignWithPlaceholder = true;

                    lastBotResponse.add(chatBubble);
                }
            }

            if (field.view instanceof ChatBubble) {
                displayChatBubble((ChatBubble) field.view);
            }
        }

        // Compares the previous state with this response before isLiveChat is overwritten:
        // entering live chat while speech is on turns speech off.
        if (!isLiveChat && requestIsLiveChat && speakOutEnabled) {
            Logger.TDLogI(this, " user switched to live chat while TTS was enabled.");
            disableTTS();
        }

        isLiveChat = requestIsLiveChat;

        // While the main activity is not resumed, each live chat response posts a notification
        // using the default text from screen data.
        if (isLiveChat && !MainActivity.isMainActResumed &&
                ApiInstance.activityHelper != null) {
            createMessageNotification(null);
        }
    }

    private void createMessageNotification(String message) {

        try {
            String title = null;
            // The title and the fallback message come from screen data; if the message is not a
            // String it stays null.
            Object titleObject = Misc.screenDataObject(screenData,
                    "background_message_notification_title");
            if (titleObject instanceof String) {
                title = (String) titleObject;
            }

            if (message == null) {
                Object messageObject = Misc.screenDataObject(screenData,
                        "background_message_notification_message");
                if (messageObject instanceof String) {
                    message = (String) messageObject;
                }
            }

            // The host activity is looked up by name; if that class is missing, the catch below
            // swallows the error and no notification is posted.
            Class mainActivityClass = Class.forName("com.gardafen.members.AppMainActivity");
            Notification notification = ApiInstance.activityHelper.createNotification(
                    title,
                    message,
                    mainAct,
                    mainActivityClass,
                    null,
                    false,
                    "NOTIFICATION_CHANNEL_ID_USER_SESSION");

            // Assigning rather than OR-ing replaces any flags the helper set with auto-cancel
            // alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) mainAct.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 2 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(2, notification);
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs until at least one ChatBubble is found, since initialized is set only inside that
        // branch; a screen with no bubbles scans again on the next start.
        if (!initialized) {
            Runnable onLastAnimationFinish = () ->
                    ((InputMethodManager) mainAct.getSystemService(Context.INPUT_METHOD_SERVICE)).
                            toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                View view = screenItemsContainer.getChildAt(i);

                if (view instanceof ChatBubble) {
                    ChatBubble chatBubble = (ChatBubble) view;
                    Field field = chatBubble.getField();
                    Object object = Misc.fieldDataObject(field, "context");

                    if (object instanceof JSONObject) {
                        // Bubbles are scanned in order, so the context of the last bubble that has
                        // one wins.
                        chatContext = (JSONObject) object;
                    }

                    lastBotResponse.add(chatBubble);
                    chatBubble.show(onLastAnimationFinish);
                    // Only the first bubble receives the runnable that forces the soft keyboard
                    // open; later bubbles get null.
                    onLastAnimationFinish = null;
                    initialized = true;
                }
            }
        }

        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();
        navigationController.getProgressBar().setBackgroundColor(Color.WHITE);
        footerItemsContainer.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Speech is shut down whenever the screen stops, so the engine is not left running in the
        // background.
        if (speakOutEnabled) {
            disableTTS();
        }

        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onStartPopTransition() {
        super.onStartPopTransition();
        // Polling stops before leaving; in live chat, the exit action is sent only if exit_action
        // is a JSONObject and a live chat context exists.
        stopChatPollingService();

        if (isLiveChat) {
            final Object exitActionObject = Misc.screenDataObject(screenData, "exit_action");

            if (exitActionObject instanceof JSONObject) {
                if (liveChatContext != null) {
                    final JSONObject exitAction = (JSONObject) exitActionObject;
                    // The live chat context is put back into the params because the exit action
                    // goes through the same request object.
                    urlRequest.params.put("live_chat_context", liveChatContext);
                    handleAction(ScreenParser.parseAction(exitAction), null);
                }
            }
        }

        if (speakOutEnabled) {
            disableTTS();
        }

        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onCloseButtonPressed(final Runnable nextTask) {
        // Leaving asks for confirmation only during live chat; otherwise it goes ahead at once.
        if (isLiveChat) {
            showLiveChatExitAlertView(nextTask);
        } else {
            nextTask.run();
        }
    }

    @Override
    public void onBackButtonPressed(final Runnable nextTask) {
        if (isLiveChat) {
            showLiveChatExitAlertView(nextTask);
        } else {
            nextTask.run();
        }
    }

    private void showLiveChatExitAlertView(final Runnable nextTask) {
        String alertTitle = null;
        String alertMessage = null;
        String alertOK = null;
        String alertCancel = null;

        {
            Object titleObject = Misc.screenDataObject(screenData, "exit_confirmation_title");

            if (titleObject instanceof String) {
                alertTitle = (String) titleObject;
            }
        }

        {
            Object messageObject = Misc.screenDataObject(screenData, "exit_confirmation_message");

            if (messageObject instanceof String) {
                alertMessage = (String) messageObject;
            }
        }

        {
            Object okObject = Misc.screenDataObject(screenData, "exit_confirmation_button_ok");

            if (okObject instanceof String) {
                alertOK = (String) okObject;
            }
        }

        {
            Object cancelObject = Misc.screenDataObject(screenData, "exit_confirmation_button_cancel");

            if (cancelObject instanceof String) {
                alertCancel = (String) cancelObject;
            }
        }

        // All four texts must come from screen data; if any is missing, leaving goes ahead without
        // an alert.
        if (alertTitle == null || alertMessage == null || alertOK == null || alertCancel == null) {
            nextTask.run();
            return;
        }

        String okButtonColor = "blue";

        {
            Object okColorObject = Misc.screenDataObject(screenData, "exit_confirmation_button_ok_button_color");

            if (okColorObject instanceof String) {
                okButtonColor = (String) okColorObject;
            }
        }

        ArrayList<Field> extraFields = new ArrayList<>();

        Field okField = new Field();
        okField.title = alertOK;
        okField.color = okButtonColor;
        okField.image = "icn-ok";
        // The OK button dismisses the alert and then continues the pending close or back action;
        // Cancel only passes its label to showAlertView.
        okField.clickActionListener = (f) -> {
            mainAct.dismissAlertView(true);
            nextTask.run();
        };

        extraFields.add(okField);

        mainAct.showAlertView(alertTitle, null, alertMessage, alertCancel, extraFields, false, null);
    }


    /**
     * Speech state: tts is non-null only between a passed check and disableTTS; ttsStatus holds
     * the last init result, or -2 after a shutdown.
     */
    private TextToSpeech tts;
    private int ttsStatus;
    private String placeholderColor = "0xFFCCCCCC";
    private String placeholderBackground = "0xFFFFFFFF";
    private boolean speakOutEnabled;
    private boolean isLiveChat;
    private boolean initialized;
    /**
     * placeholderBubbleId and responsePlaceholderField describe the one placeholder that a
     * response can still fill; both are cleared together.
     */
    private UUID placeholderBubbleId;
    private Integer sequence = null;
    private JSONObject chatContext;
    private JSONObject liveChatContext;
    private Field responsePlaceholderField;
    /**
     * Created when the controller is built, so the delayed clears run on that thread's looper.
     */
    private Handler liveChatPlaceholderHandler = new Handler();
    private ArrayList<ChatBubble> lastBotResponse = new ArrayList<>();

    public void onNoResponse() {
        displayErrorMessageBubble("message_no_response");
    }

    public void onNetworkFailure() {
        displayErrorMessageBubble("message_no_connection");
    }

    private void displayErrorMessageBubble(String key) {
        // An error leaves live chat and drops any pending placeholders before the error bubble is
        // shown.
        isLiveChat = false;
        liveChatContext = null;

        clearAllPlaceholders();

        Object messageObject = Misc.screenDataObject(screenData, key);
        // Only a JSONObject under the key produces a bubble; otherwise only the state reset and
        // the placeholder cleanup happen.
        if (messageObject instanceof JSONObject) {
            final JSONObject messageData = (JSONObject) messageObject;
            final Field field = ScreenParser.parseField(messageData, null, false, null, null);

            if (!MainActivity.isMainActResumed && ApiInstance.activityHelper != null) {
                createMessageNotification(field.title);
            }

            createViewForField(screenItemsContainer, -1, field);

            if (field.view instanceof ChatBubble) {
                displayChatBubble((ChatBubble) field.view);
            }
        }
    }

    @Override
    protected void chatAgentTypingAction(Action action) {
        // The action value gives the number of seconds the typing indicator stays; a result of -1
        // is ignored.
        int typedt = Misc.parseInt(action.value);
        if (typedt != -1) {
            ChatBubble bubble = findLastPlaceholderBubble();

            // A placeholder is added only if none is present, so repeated typing actions keep a
            // single indicator.
            if (bubble == null) {
                setPlaceholderChatBubble();
                scrollDown();
            }

            setLiveChatPlaceholderExpirationAction(typedt);
        }
    }

    public void setLiveChatPlaceholderExpirationAction(int seconds) {
        // Cancelling the pending clear first means each typing action restarts the timer. Example:
        // a value of 5 clears placeholders 5000 ms later unless another action arrives before
        // then.
        liveChatPlaceholderHandler.removeCallbacksAndMessages(null);
        liveChatPlaceholderHandler.postDelayed(this::clearAllPlaceholders, seconds * 1000);
    }
}
