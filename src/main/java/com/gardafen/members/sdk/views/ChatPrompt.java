/*
 * Builds a chat input bar on a FrameLayout. It holds a rounded text field and a send icon that
 * also acts as a microphone while the field is blank, and can add an attachment button and a
 * custom send button. It also has a text view that mirrors partial speech results and a mask that
 * blocks input when the bar is disabled. Typed text and recognized speech both go out through the
 * same OnSubmitListener. A mic tap asks for the record-audio permission, then hideInputField fades
 * the field out and the recognizer starts. When speech ends or fails, showInputField fades the
 * field back in. The speechRecognizerActive flag, together with detaching the text watcher while
 * listening, keeps the typing and speaking modes apart; the recognizer is destroyed on detach and
 * rebuilt on reattach.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.TDRequestCodes;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.chat.MessagingSendButton;

import java.util.ArrayList;

/**
 * A view that combines {@link ChatPromptEditText} and speech recognition to present a floating text
 * field.
 *
 */
public class ChatPrompt extends FrameLayout {

    /**
     * A callback to handle when the submit button is tapped.
     */
    public interface OnSubmitListener {

        /**
         * Called when the submit button is tapped.
         * @param input The text input in {@link ChatPromptEditText}
         */
        void onSubmit(String input);
    }

    /**
     * A callback for when the submit button is tapped.
     */
    private OnSubmitListener submitListener;

    /**
     * The main activity.
     */
    private MainActivity mainAct;
    /**
     * Controller that shows this prompt; it is handed to the SendIcon and cast to
     * ChatViewController so text-to-speech can be stopped before listening starts.
     */
    private BaseChatViewController chatVC;

    /**
     * The text field.
     */
    private ChatPromptEditText editText;

    /**
     * Whether or not the speech recognizer is active.
     */
    private boolean speechRecognizerActive;

    /**
     * Icon size in dp; multiplied by ApiInstance.density to give submitButtonSize, e.g. 25 dp at
     * density 2 gives 50 px.
     */
    private static final int leftIconSize = 25;

    /**
     * The icon to tap to activate speech recognition or submit the input to the callback listener.
     */
    private SendIcon submitButton;

    /**
     * Caller-supplied send button set by setCustomSubmitButton; while it exists and the built-in
     * icon is GONE, the text watcher enables it only for non-blank text.
     */
    private View messagingSendButton;

    /**
     * The layout parameters to layout the submit button.
     */
    private FrameLayout.LayoutParams submitButtonLayoutParams;

    /**
     * A shadow to indicate speech recognition sensitivity.
     */
    private MicIndicator micIndicator;

    /**
     * Created by addAttachmentButton and null until then, so the methods that can run earlier
     * check it for null first.
     */
    private ImageView attachmentButton;

    /**
     * The speech recognizer.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Run after a recognized phrase has been submitted, only when the recognizer returned at least
     * one match.
     */
    private Runnable onMicEnabledRunnable;

    /**
     * Stores the callback that onResults runs after handing a recognized phrase to the submit
     * listener.
     */
    public void setOnMicEnabledListener(Runnable runnable) {
        this.onMicEnabledRunnable = runnable;
    }

    /**
     * Forwards to the field's stroke paint, which invalidates so the new color shows on the next
     * draw.
     */
    public void setEditTextStrokeColor(int color) {
        editText.setStrokePaintColor(color);
    }

    public void setEditTextHintColor(int color) {
        editText.setHintTextColor(color);
    }

    /**
     * Also used by disableChatPrompt to clear the fill to transparent.
     */
    public void setEditTextBackgroundColor(int color) {
        editText.setBackgroundFillColor(color);
    }

    /**
     * The animator responsible for transitioning the text field to voice recognition.
     */
    private ValueAnimator va;

    /**
     * The phrase prompting the user to speak.
     */
    private TextView speechInputMirror;

    /**
     * Tracks whether or not an animation is in progress.
     */
    private boolean isAnimating;

    /**
     * The localized spoken phrase.
     */
    private String SPEECH_INPUT_PROMPT = ApiInstance.activityHelper.getLocalizedString("Say your message...");

    /**
     * Shared by the constructor, setSubmitButton, setCustomSubmitButton and the attachment show
     * and hide methods, which all change its margins; setSubmitButton computes the icon's right
     * margin from it, so its margins must be set before that call.
     */
    private FrameLayout.LayoutParams editTextLayoutParams;

    /**
     * Null until the no-argument addAttachmentButton sets it; it is read through
     * getDefaultConfiguration on each attachment tap, not when the button is built.
     */
    private PhotoHandler.PhotoHandlerConfiguration defaultConfiguration = null;

    /**
     * Keeps the send control in step with the text. When a custom send button exists and the icon
     * is GONE, it enables that button only for non-blank text; otherwise it switches the icon
     * between mic mode for blank or whitespace-only text and send mode. Example: typing two spaces
     * keeps mic mode, while typing "hi" switches to send.
     */
    private TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(messagingSendButton != null && submitButton.getVisibility() == View.GONE) {
                if(s.toString().trim().isEmpty()) {
                    messagingSendButton.setEnabled(false);
                } else {
                    messagingSendButton.setEnabled(true);
                }
            } else {
                if (s.toString().trim().isEmpty()) {
                    submitButton.setMicMode(true);
                } else {
                    submitButton.setMicMode(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Pixel sizes computed once in the constructor from ApiInstance.density; they position the
     * submit icon, touch area, mic indicator and attachment button, so they must be set before any
     * of those are built.
     */
    private int submitButtonSize;
    private int submitButtonMargin;
    private int editTextVerticalMargin;

    /**
     * Sets up the default attachment flow. It builds a PhotoHandler configuration here and passes
     * a result handler that opens the photo edit modal for each picked photo.
     */
    public void addAttachmentButton() {
        defaultConfiguration = new PhotoHandler.PhotoHandlerConfiguration(true, true, true, null);
        addAttachmentButton((Photo result) -> {
            presentPhotoEditScreen(result);
        }, null, R.drawable.icn_attachment, () -> getDefaultConfiguration());
    }

    private PhotoHandler.PhotoHandlerConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * Creates a new instance of the {@link ChatPrompt}.
     * @param mainAct The main activity.
     * @param hint An optional hint to set on the text field.
     * @param chatVC the {@link BaseChatViewController} that displays the {@link ChatPrompt}
     */
    public ChatPrompt(MainActivity mainAct, String hint, BaseChatViewController chatVC) {
        super(mainAct);
        this.mainAct = mainAct;
        this.chatVC = chatVC;

        // Added first, so the separator is drawn beneath every later child.
        addView(ChatViewController.getSeparatorView(mainAct));

        // At density 2 this gives a 50 px icon with a 10 px margin; the 8 dp vertical margin below
        // becomes 16 px.
        submitButtonSize = Math.round(leftIconSize * ApiInstance.density);
        submitButtonMargin = Math.round(5 * ApiInstance.density);
        editText = new ChatPromptEditText(mainAct, hint);
        addView(editText);
        // The watcher is removed when listening starts and re-added in showInputField, so it only
        // reacts while the field is in typing mode.
        editText.addTextChangedListener(tw);

        int verticalMargin = Math.round(8 * ApiInstance.density);
        int horizontalMargin = getHorizontalMargin();

        editTextVerticalMargin = verticalMargin;

        editTextLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.leftMargin = horizontalMargin;
        editTextLayoutParams.rightMargin = horizontalMargin;
        editText.setLayoutParams(editTextLayoutParams);

        // Order matters: setSubmitButton reads the right margin set just above, and adding the
        // mirror before the icon puts the icon on top of it.
        setSpeechInputMirror();
        setSubmitButton();
        setSpeechRecognizer();

        // build speech input intent
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mainAct.getPackageName());
        // Partial results feed onPartialResults, which shows the running guess in
        // speechInputMirror.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);

        // handle submit button tap
        submitButton.setOnClickListener(v -> {
            // Taps are ignored while listening, so startListening is not issued a second time.
            if(speechRecognizerActive) {
                return;
            }
            // Mic mode means the field is blank; otherwise the tap submits the typed text.
            if(submitButton.isInMicMode()) {
                // When permission is granted, this stops TTS, fades to the speech view, starts
                // listening, marks the recognizer active and detaches the watcher; showInputField
                // undoes the flag and the watcher.
                checkPermissions(()->{
                    ((ChatViewController) this.chatVC).stopTTS();
                    hideInputField();
                    speechRecognizer.startListening(intent);
                    speechRecognizerActive = true;
                    editText.removeTextChangedListener(tw);
                    Misc.hideSoftKeyboard(mainAct);
                },()-> mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Error") + ": " +
                    ApiInstance.activityHelper.getLocalizedString("Microphone permission denied")));

            } else {
                // Text is passed as typed, without trimming. Clearing the field then fires the
                // watcher, which puts the icon back into mic mode.
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });

        // Added after the icon so it is hit-tested before it and can forward touches that land
        // around it; the mask is added later still.
        setTouchArea();
        setDisableMaskView();
    }

    private void setTouchArea() {
        TouchArea touchArea = new TouchArea(mainAct);

        // Square that covers the icon plus its margins on every side and is anchored bottom-right
        // like the icon. At density 2 it is 50 + 2 * (10 + 16) = 102 px.
        int dimensionTouchArea = submitButtonSize + 2 * (submitButtonMargin + editTextVerticalMargin);
        LayoutParams params = new LayoutParams(dimensionTouchArea, dimensionTouchArea);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        touchArea.setLayoutParams(params);
        addView(touchArea);
    }

    /**
     * Sets up the mic indicator to show sensitivity activity over the submit button.
     */
    private void setMicIndicator() {
        // A new indicator is created and added each time listening starts; showInputField removes
        // it again.
        micIndicator = new MicIndicator(mainAct, submitButton);
        int outset = Math.round(15 * ApiInstance.density);
        // Wider than the icon by outset on each side, with the right margin pulled in by outset so
        // it stays centered over the icon. At density 2 it is 30 + 50 + 30 = 110 px wide.
        int width = outset * 2 + submitButtonSize;
        int height = submitButtonSize;
        LayoutParams params = new LayoutParams(width, height);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.bottomMargin = submitButtonMargin + editTextVerticalMargin;
        params.rightMargin = submitButtonLayoutParams.rightMargin - outset;
        micIndicator.setLayoutParams(params);
        addView(micIndicator);
    }

    /**
     * Adds the speech recognizer.
     */
    private void setSpeechRecognizer() {
        // Created against the activity; onDetachedFromWindow destroys it and onAttachedToWindow
        // creates a new one.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(mainAct);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onReadyForSpeech(Bundle params) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // Loudness drives the icon's scale while listening; showInputField calls
                // resetMicScale to undo it.
                submitButton.setMicScale(rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {

                // The field is restored here; the recognized text itself is handled in onResults.
                showInputField();
            }

            @Override
            public void onError(int error) {

                // On any recognizer error, the field is restored and nothing is submitted.
                showInputField();
            }

            @Override
            public void onResults(Bundle results) {
                // The first match is taken as the best. With no matches nothing is submitted and
                // the runnable is not run, but the field is still cleared.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if(matches != null && matches.size() > 0) {
                    String best = matches.get(0);
                    submitListener.onSubmit(best);
                    onMicEnabledRunnable.run();
                }

                editText.setText("");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Shows the current best guess in the mirror; showInputField puts the prompt text
                // back once its fade-in ends.
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if(matches != null && matches.size() > 0) {
                    String best = matches.get(0);
                    speechInputMirror.setText(best);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });
    }

    /**
     * Creates the submit button.
     */
    private void setSubmitButton() {

        // Starts in mic mode to match the empty field. The bottom margin lines the icon up with
        // the field's vertical margin, and the right margin places it 5 dp inside the field's
        // right edge, within the 50 dp right padding the field reserves.
        submitButton = new SendIcon(mainAct, chatVC);
        submitButton.setContentDescription(StringUtils.localized("Send"));
        submitButtonLayoutParams = new FrameLayout.LayoutParams(submitButtonSize, submitButtonSize);
        submitButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        submitButtonLayoutParams.bottomMargin = submitButtonMargin + editTextVerticalMargin;
        submitButtonLayoutParams.rightMargin = submitButtonMargin + editTextLayoutParams.rightMargin;
        submitButton.setLayoutParams(submitButtonLayoutParams);
        submitButton.setMicMode(true);
        addView(submitButton);
    }

    /**
     * Replaces the built-in icon with a caller's view. The icon is set GONE, which the text
     * watcher checks to pick its branch. The field's right margin becomes the custom button's
     * measured width so text does not run under it. Unlike the icon, a tap here does nothing when
     * no submit listener is set.
     */
    public void setCustomSubmitButton(View button) {
        submitButton.setVisibility(GONE);
        messagingSendButton = button;
        messagingSendButton.setContentDescription(StringUtils.localized("Send message"));
        LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        messagingSendButton.setLayoutParams(params);

        messagingSendButton.setOnClickListener(v -> {
            if (submitListener != null) {
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });
        // Measured without constraints so its width is known before any layout pass.
        messagingSendButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        editTextLayoutParams.rightMargin = messagingSendButton.getMeasuredWidth();
        addView(messagingSendButton);
    }

    /**
     * Creates a text view to mirror what the user is speaking. Visibility is toggled during the
     * speech recognition animation.
     */
    private void setSpeechInputMirror() {
        // Shown over the field only while listening; it starts invisible, and the two animators
        // cross-fade it against the field.
        speechInputMirror = new TextView(mainAct);
        speechInputMirror.setTextColor(Color.BLACK);
        speechInputMirror.setText(SPEECH_INPUT_PROMPT);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(15 * ApiInstance.density);
        params.leftMargin = Math.round((20 + 7) * ApiInstance.density);
        params.rightMargin = Math.round(60 * ApiInstance.density);
        params.bottomMargin = Math.round(15 * ApiInstance.density);
        speechInputMirror.setLayoutParams(params);
        addView(speechInputMirror);
        speechInputMirror.setVisibility(View.INVISIBLE);
    }

    private View disableMaskView;

    /**
     * A tinted overlay shown by setEnabled(false). It is clickable so it consumes touches that
     * reach it, it stays out of focus and accessibility, and it is raised to the highest
     * translationZ so it draws above every sibling.
     */
    private void setDisableMaskView() {
        disableMaskView = new FrameLayout(getContext());
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        disableMaskView.setLayoutParams(params);
        disableMaskView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_60p));
        disableMaskView.setClickable(true);
        disableMaskView.setFocusable(false);
        disableMaskView.setTranslationZ(Float.MAX_VALUE);
        disableMaskView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        disableMaskView.setVisibility(GONE);
        addView(disableMaskView);
    }

    public boolean hasMicPermission() {
        return mainAct.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests for audio permission.
     * @param onGranted A callback for when the permission is granted.
     * @param onDenied A callback for when the permission is denied.
     */
    private void checkPermissions(Runnable onGranted, Runnable onDenied) {
        // Before API 23, permissions are granted at install time, so the granted callback runs at
        // once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /* below Android 6.0 */
            onGranted.run();
        } else {
            boolean audioGranted = hasMicPermission();
            if(audioGranted) {
                onGranted.run();
            } else if (mainAct.permissionRequestInProgress()) {
                /* permission request already in progres */
            } else {
                // Both activity flags stay raised while the system dialog is up and are cleared
                // when any permission result arrives. If a request is already in progress, neither
                // callback runs and the tap is dropped.
                mainAct.doNotShowPinPrompt = true;
                mainAct.permissionFlag = true;
                mainAct.setOnRequestPermissionResultCallback((requestCode, permissions, grantResults) -> {
                    mainAct.doNotShowPinPrompt = false;
                    mainAct.permissionFlag = false;

                    // Results for other request codes are ignored. Permission counts as granted
                    // only if every entry is PERMISSION_GRANTED, and an empty result array also
                    // counts as granted.
                    if(requestCode == TDRequestCodes.RECORD_AUDIO_PERMISSIONS_REQUEST_CODE) {
                        /* all permissions granted? */
                        boolean granted = true;

                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                            }
                        }

                        if(granted) {
                            onGranted.run();
                        } else {
                            onDenied.run();
                        }
                    }
                });
                mainAct.requestPermissions(new String[] {
                    Manifest.permission.RECORD_AUDIO,
                }, TDRequestCodes.RECORD_AUDIO_PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    /**
     * Sets the callback to handle when the submit button is tapped.
     * @param listener Callback reference.
     */
    public void setOnSubmitListener(OnSubmitListener listener) {
        submitListener = listener;
    }

    /**
     * Animate to speech recognition.
     */
    private void hideInputField() {
        // Cancelling a running fade also fires its end listener, which nulls va and may hide the
        // mirror, so the mirror is made visible only after the cancel.
        if(va != null && va.isRunning()) {
            va.cancel();
        }

        speechInputMirror.setVisibility(View.VISIBLE);
        setMicIndicator();
        // Over 300 ms the field fades from full opacity to 20% while the mirror rises to 80%; at
        // the end the field becomes invisible.
        va = ValueAnimator.ofFloat(1, 0.20f);
        va.setDuration(300);
        va.start();
        isAnimating = true;

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float)animation.getAnimatedValue();
                editText.setAlpha(alpha);
                speechInputMirror.setAlpha(1 - alpha);
            }
        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                editText.setVisibility(View.INVISIBLE);
                isAnimating = false;
                va = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Animate to show the text field.
     */
    private void showInputField() {

        if(va != null && va.isRunning()) {
            va.cancel();
        }

        // Resets the listening flag first so the icon accepts taps again, and re-attaches the
        // watcher removed when listening began.
        speechRecognizerActive = false;
        micIndicator.stopShadeAlphaAnim();
        editText.addTextChangedListener(tw);
        va = ValueAnimator.ofFloat(0,1);
        editText.setVisibility(View.VISIBLE);
        submitButton.resetMicScale();
        submitButton.setShadeAlpha(0);
        // Removed only if still attached, since this runs on end of speech, on error and on detach
        // while listening, and can run more than once.
        if(indexOfChild(micIndicator) != -1) {
            removeView(micIndicator);
        }

        va.setDuration(300);
        va.start();
        isAnimating = true;

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float)animation.getAnimatedValue();
                editText.setAlpha(alpha);
                speechInputMirror.setAlpha(1 - alpha);
            }
        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The mirror text returns to the prompt only after the fade, so the last partial
                // result stays visible while it fades out; focus is then requested on this layout.
                isAnimating = false;
                va = null;
                speechInputMirror.setVisibility(View.INVISIBLE);
                speechInputMirror.setText(SPEECH_INPUT_PROMPT);
                requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });
    }

    /**
     * Turns the controls off and clears both the text and the fill, without showing the mask that
     * setEnabled(false) uses.
     */
    public void disableChatPrompt() {
        messagingSendButton.setEnabled(false);
        speechInputMirror.setEnabled(false);
        if(attachmentButton != null) {
            attachmentButton.setEnabled(false);
        }
        editText.setEnabled(false);
        submitButton.setEnabled(false);
        editText.setText("");
        setEditTextBackgroundColor(Color.TRANSPARENT);
    }

    public void setHint(String hint){
        editText.setHint(hint);
    }

    /**
     * Opens the photo modal for a picked photo, passing the photo and this prompt through the
     * screen's data map; it does nothing if that screen is not found. The modal is shown on the
     * presented controller's navigation stack when there is one, otherwise on the activity's root
     * stack.
     */
    private void presentPhotoEditScreen(Photo photo) {
        Screen screen = ApiInstance.data.getScreenByName("QuickBloxPhotoModal");
        if (screen == null) { return; }
        screen.data.put("photo_data", photo);
        screen.data.put("photo_modal_action_data", this);
        PhotoModalViewController photoModalVC = new PhotoModalViewController();
        photoModalVC.screenData = screen;
        photoModalVC.photoUuid = photo.uuid;
        if (mainAct.navigationController.presentedViewController != null && mainAct.navigationController.presentedViewController.navigationController != null) {
            mainAct.navigationController.presentedViewController.navigationController.showModalScreen(photoModalVC,null);
        } else {
            mainAct.navigationController.showModalScreen(photoModalVC, null);
        }
    }

    /**
     * Shows the photo button.
     */
    public void showAttachmentButton() {
        // Acts only on a real visibility change. It triples the left margin to make room for the
        // icon, e.g. 14 dp becomes 42 dp.
        if (attachmentButton != null && attachmentButton.getVisibility() != View.VISIBLE) {
            attachmentButton.setVisibility(VISIBLE);
            editTextLayoutParams.leftMargin = getHorizontalMargin()*3;
            editText.setLayoutParams(editTextLayoutParams);
        }
    }

    /**
     * Hides the photo button.
     */
    public void hideAttachmentButton() {
        if (attachmentButton != null && attachmentButton.getVisibility() != View.GONE) {
            attachmentButton.setVisibility(GONE);
            editTextLayoutParams.leftMargin = getHorizontalMargin();
            editText.setLayoutParams(editTextLayoutParams);
        }
    }

    /**
     * A MessagingSendButton child is enabled only when the field is non-empty; every other child
     * follows the flag. Disabling shows the mask and blocks focus for descendants, and enabling
     * hides the mask and gives focus back.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof MessagingSendButton) {
                view.setEnabled(enabled && !TextUtils.isEmpty(editText.getText()));
            } else {
                view.setEnabled(enabled);
            }
        }

        if (enabled) {
            disableMaskView.setVisibility(GONE);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        } else {
            disableMaskView.setVisibility(VISIBLE);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Base side margin of the field: 14 dp in pixels.
     */
    private int getHorizontalMargin() {
        return Math.round(14 * ApiInstance.density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the recognizer that onDetachedFromWindow destroyed when the view is attached
        // again.
        if (speechRecognizer == null) {
            setSpeechRecognizer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // If listening, the field is restored first so the flag and the watcher are reset before
        // the recognizer is destroyed.
        if (speechRecognizer != null) {
            if (speechRecognizerActive) {
                showInputField();
            }
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Builds the attachment icon at the bottom left and, on each tap, passes PhotoHandler the
     * configuration the provider returns at that moment. The icon starts GONE so that
     * showAttachmentButton sees a change, makes it visible and widens the field's left margin.
     */
    public void addAttachmentButton(PhotoHandler.OnPhotoReady onPhotoReady, PhotoHandler.OnError onError, int resourceId, PhotoHandler.ConfigurationProvider configurationProvider) {

        PhotoHandler photoHandler = new PhotoHandler(mainAct, onPhotoReady, onError);

        attachmentButton = new ImageView(getContext());
        attachmentButton.setImageResource(resourceId);
        int outset = Math.round(15 * ApiInstance.density);

        LayoutParams attachmentButtonLayoutParams = new LayoutParams(submitButtonSize + outset, submitButtonSize);
        attachmentButtonLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        attachmentButtonLayoutParams.bottomMargin = submitButtonMargin + editTextVerticalMargin;
        attachmentButtonLayoutParams.rightMargin = submitButtonLayoutParams.rightMargin - outset;
        attachmentButton.setLayoutParams(attachmentButtonLayoutParams);

        addView(attachmentButton);
        attachmentButton.setOnClickListener(view -> {
            photoHandler.updateUploadOptions(configurationProvider.getConfiguration());
        });
        attachmentButton.setVisibility(GONE);
        showAttachmentButton();
    }

    /**
     * A transparent view intended to wrap around the submit button to add touch padding.
     */
    private class TouchArea extends View {
        public TouchArea(Context context) {
            super(context);
        }

        /**
         * Forwards each touch to the submit icon only while the icon is visible; when it is GONE,
         * this view does not consume touches.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return submitButton.getVisibility() == View.VISIBLE && submitButton.onTouchEvent(event);
        }
    }
}
