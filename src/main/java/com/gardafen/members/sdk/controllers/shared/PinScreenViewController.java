/*
 * Runs a four-digit PIN pad used to create, verify, change or sign in with a PIN, with optional
 * fingerprint sign-in. Every digit, delete and fingerprint tap goes through one shared click
 * listener. The first four digits fill pinNumber; on setup or new-PIN flows a second four fill
 * pinConfirmationNumber. A full entry is then checked against the stored user PIN, or against the
 * first entry and saved. The mode flags and the screen name pick the branch, while blockPinPad
 * drops taps during header fades and delayed checks; reaching ten failed attempts logs the user
 * out. Fingerprint sign-in hands an AES cipher backed by an Android Keystore key to
 * FingerprintUiHelper, and onSizeChanged sizes the keypad and centres the content vertically.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FingerprintUiHelper;
import com.gardafen.members.sdk.utils.KeyStoreUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.PinButtonDrawable;
import com.gardafen.members.sdk.views.PinInputIcons;
import com.gardafen.members.sdk.views.TDTextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public final class PinScreenViewController extends BaseViewController {

    public final static String NAME = "PinScreenViewController";

    /**
     * Callbacks for the screen's delegate; every call site checks screenData.delegate with
     * instanceof, so a delegate that does not implement this interface receives none of them.
     */
    public interface PinScreenActions {
        void pinScreenValidatedUser();
        void pinScreenCanceledByUser();
        void pinScreenLogOutUser();
    }

    /**
     * Mode flags: isVerifying makes a correct PIN report pinScreenValidatedUser and close the
     * modal; isChangingPin makes a correct PIN start new-PIN entry, which then sets isSettingNew.
     */
    public boolean isVerifying, isChangingPin, isSettingNew;
    /**
     * The limit of 10 applies to both counters: pinAttempts counts failures on this controller
     * only for settings flows, and other flows count on the stored user instead.
     */
    private int maximumAttempts = 10, pinAttempts;
    /**
     * While true, the pad listener ignores every tap; it is set before fades and delayed checks
     * and cleared when they finish.
     */
    private boolean blockPinPad;
    /**
     * Two-phase entry buffers: pinNumber takes the first four digits, and pinConfirmationNumber
     * fills only once pinNumber holds four.
     */
    private StringBuilder pinNumber = new StringBuilder(), pinConfirmationNumber = new StringBuilder();
    public Field pinInstructionsField = null;
    private ViewGroup pinNumpad;
    private PinInputIcons pinInputIcons;
    private ArrayList<Button> pinButtons = new ArrayList<>();
    private ImageButton fingerprintButton, backButton;
    private View fingerPrintButtonPlaceholder;
    private float buttonTextSize;
    /**
     * Shared by showPinIcons and hidePinIcons so that starting one fade cancels the other while it
     * is running.
     */
    private ValueAnimator pinCirclesAnim;
    /**
     * Header text captured after the views are built; it is restored when the user deletes back
     * out of the confirmation phase outside the new-PIN flow.
     */
    private String originalHeaderMessage;

    /**
     * Kept so a second prompt, or dismissFingerprintPrompt, can close the dialog that is already
     * open.
     */
    private Dialog fingerprintDialog;

    // Variables for fingerprint SI
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * Alias handed to KeyStoreUtils.initCipher; it matches DEFAULT_KEY_NAME, the alias that
     * createKey generates.
     */
    private String mKeyName = DEFAULT_KEY_NAME;
    private FingerprintUiHelper mFingerprintUiHelper;
    private Field logoutLabelField, headerField, logoField, logoutButton, skipLink;


    /**
     * Delay in milliseconds used both before checking a full PIN and before forwarding
     * screenActionRequested.
     */
    private static int ACTION_DELAY = 225;

    /**
     * The localized strings are looked up on every call rather than cached.
     */
    private String confirmMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Type your PIN again to confirm");
    }
    private String tryAgainMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Please try setting your PIN again");
    }
    private String newPinMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Please enter your new PIN");
    }
    private String tryAgainDescription() {
        return ApiInstance.activityHelper.getLocalizedString("Seems like the pin numbers do not match. Please try again");
    }

    /**
     * If the user has setup a pin and has fingerprint SI setup.
     */
    @SuppressLint("NewApi")
    public boolean checkFingerprint(){
        // fingerprintSI can only be true when currentUser is non-null, so the downgrade below
        // never runs without a user.
        User currentUser = ApiInstance.data.currentUser();
        boolean fingerprintSI = false;
        boolean pin = false;

        if(currentUser != null) {
            fingerprintSI = currentUser.getFingerprintSI();
            pin = currentUser.pin != null;
        }

        // When the device can no longer use fingerprint sign-in, the stored flag is turned off and
        // saved, so later calls return false without checking the device again.
        if (fingerprintSI && !Misc.canUseFingerprintSI(this.activity)) {
            currentUser.setFingerprintSI(false);
            currentUser.save();
            fingerprintSI = false;
        }
        // True only for a user who has a PIN and fingerprint sign-in enabled; with no user both
        // stay false.
        return pin && fingerprintSI;
    }


    @SuppressLint("NewApi")
    public void promptFingerprint() {

        // Nothing is shown while the main activity is not resumed, and any earlier prompt dialog
        // is closed before a new one is built.
        if (!MainActivity.isMainActResumed) return;
        if (fingerprintDialog != null) fingerprintDialog.dismiss();

        try {
            // Every setup failure below is rethrown as a RuntimeException, so the caller gets an
            // unchecked exception instead of a fallback to the PIN.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        Cipher defaultCipher;
        try {
            // Cipher transformation AES/CBC/PKCS7Padding, matching the block mode and padding that
            // createKey gives the key.
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            // The keystore must be loaded before alias lookups; mKeyStore and mKeyGenerator must
            // both be set at this point because createKey uses them.
            mKeyStore.load(null);
            if (!mKeyStore.containsAlias(DEFAULT_KEY_NAME)) {
                createKey(DEFAULT_KEY_NAME, true);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
        // On failure the key is regenerated under the same alias and dismissFingerprintPrompt
        // brings back the PIN placeholder.
        boolean canUseFingerprint = KeyStoreUtils.initCipher(defaultCipher, mKeyName, mKeyStore);
        if (!canUseFingerprint) {
            // A newly enrolled finger invalidated the key: fingerprint sign-in goes off until it is
            // turned on again with the PIN, and a fresh key is made for that.
            User user = ApiInstance.data.currentUser();
            if (user != null) {
                user.setFingerprintSI(false);
                user.save();
            }
            createKey(DEFAULT_KEY_NAME, true);
            dismissFingerprintPrompt();
            return;
        }

        // The dialog cannot be dismissed by back or an outside touch; it closes only through the
        // cancel label or the helper callbacks.
        fingerprintDialog = new Dialog(this.activity, R.style.dialog);
        fingerprintDialog.setContentView(R.layout.gardafen_dialog_fingerprint_prompt);
        fingerprintDialog.setCancelable(false);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        localizeFingerprintDialog(fingerprintDialog);
        fingerprintDialog.show();

        ImageView fingerprintIcon = (ImageView) fingerprintDialog.findViewById(R.id.fingerprint_icon);
        TextView fingerprintStatus = (TextView) fingerprintDialog.findViewById(R.id.fingerprint_status);

        // On a match the dialog closes, the PIN prompt is hidden and the screen action runs;
        // errors and too many attempts fall back to the PIN pad.
        FingerprintUiHelper.Callback callback = new FingerprintUiHelper.Callback() {
            @Override
            public void onAuthenticated() {
                fingerprintDialog.dismiss();
                PinScreenViewController.this.mainAct.hidePinPrompt(true);
                PinScreenViewController.this.screenActionRequested();
            }

            @Override
            public void onError() {
                dismissFingerprintPrompt();
            }

            @Override
            public void onTooManyAttempts() {
                dismissFingerprintPrompt();
            }
        };

        // FingerprintManager is requested through the class-based getSystemService, which needs
        // API 23; the method is annotated to allow that.
        mFingerprintUiHelper = new FingerprintUiHelper(mainAct.getSystemService(FingerprintManager.class), fingerprintIcon, fingerprintStatus, callback);

        // The CryptoObject ties the fingerprint match to the keystore-backed cipher, so
        // authentication goes through the key created above.
        mFingerprintUiHelper.startListening(new FingerprintManager.CryptoObject(defaultCipher));

        // Cancel button
        TextView cancel = (TextView) fingerprintDialog.findViewById(R.id.gardafen_dialog_cancel);
        // Cancel also goes through dismissFingerprintPrompt, so it stops listening and shows the
        // PIN placeholder the same way an error does.
        cancel.setOnClickListener((view1) -> {
            dismissFingerprintPrompt();
        });
    }


    /**
     * Each of the four text views is cast to TDTextView, so the prompt layout must use that type
     * for them.
     */
    private void localizeFingerprintDialog(Dialog fingerprintDialog) {
        TDTextView title = (TDTextView) fingerprintDialog.findViewById(R.id.gardafen_dialog_title);
        title.setText(ApiInstance.activityHelper.getLocalizedString("Sign in"));
        title.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Fingerprint sign in"));

        TDTextView description = (TDTextView) fingerprintDialog.findViewById(R.id.fingerprint_description);
        description.setText(ApiInstance.activityHelper.getLocalizedString("Confirm fingerprint to continue"));

        TDTextView fingerprintStatus = (TDTextView) fingerprintDialog.findViewById(R.id.fingerprint_status);
        fingerprintStatus.setText(ApiInstance.activityHelper.getLocalizedString("Touch sensor"));

        TDTextView cancel = (TDTextView) fingerprintDialog.findViewById(R.id.gardafen_dialog_cancel);
        cancel.setText(ApiInstance.activityHelper.getLocalizedString("Cancel"));
    }

    /**
     * Only the title and subtitle are set here; the yes and no labels keep their layout text.
     */
    private void localizeEnableFingerPrintDialog(Dialog dialog) {
        // Setup dialog
        TDTextView title = dialog.findViewById(R.id.gardafen_dialog_title);
        title.setText(ApiInstance.activityHelper.getLocalizedString("Enable Fingerprint Sign in?"));

        TDTextView subtitle = dialog.findViewById(R.id.gardafen_dialog_subtitle);
        subtitle.setText(ApiInstance.activityHelper.getLocalizedString("Use your fingerprint for faster, easier access to your account."));
    }


    /**
     * True for first-time PIN creation: never from a settings flow, otherwise whenever there is no
     * current user or that user has no PIN.
     */
    private boolean setupScreen(){
        if(isFromPinSettings()){
            return false;
        }else{
            return ApiInstance.currentUser == null || ApiInstance.currentUser.pin == null;
        }
    }

    private void checkPinNumber(){
        // The result is discarded; the checks below read ApiInstance.currentUser, as elsewhere in
        // this class after the same call.
        ApiInstance.data.currentUser();

        // check for current user by default
        if(ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null && ApiInstance.currentUser.pin.equals(pinNumber.toString())){
            blockPinPad = false;

            // this block will be triggered if the user has 'submitted' their current pin (to change the pin)
            if(isChangingPin){
                // Switching to isSettingNew sends the next four digits into the confirmation
                // phase, because the listener checks setupScreen() or isSettingNew.
                isSettingNew = true;
                pinNumber.setLength(0);
                pinConfirmationNumber.setLength(0);
                pinInputIcons.clearCircles();
                blockPinPad = true;
                // The pad stays blocked until the header has faded out, its text is replaced and
                // the fade-in has started.
                ValueAnimator headerAnim = doHeaderAnim(1, 0);
                headerAnim.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationEnd(Animator animator) {
                        if(header != null){
                            header.setText(newPinMessage());
                        }
                        doHeaderAnim(0, 1);
                        blockPinPad = false;
                    }
                });
            } else {
                // the pin is correct, bypass pin auth
                bypassPin();
            }
        }else{
            // requestUserToTryAgain blocks the pad again itself, so this clear only matters until
            // that call.
            blockPinPad = false;
            requestUserToTryAgain();
        }
    }

    /**
     * Blocks the pad for good, since the screen is about to close or hide.
     */
    private void bypassPin() {
        blockPinPad = true;
        // Verification reports success to the delegate and closes the modal; a plain sign-in hides
        // the prompt and resets the stored wrong-attempt counter to 0.
        if (isVerifying) {
            dissmissPinScreenSuccessfully();
        } else {
            this.mainAct.hidePinPrompt(false);
            ApiInstance.data.currentUser();
            if (ApiInstance.currentUser != null) {
                ApiInstance.currentUser.wrongPinAttempts = 0;
                ApiInstance.data.saveUser(ApiInstance.currentUser);
            }
        }
    }

    @Override
    public void onBackButtonPressed(Runnable cancelled){
        // The delegate hears the cancel before the base class handles the back press.
        if(screenData.delegate != null && screenData.delegate instanceof PinScreenActions){
            ((PinScreenActions)screenData.delegate).pinScreenCanceledByUser();
        }

        super.onBackButtonPressed(cancelled);
    }

    private View.OnClickListener pinButtonsListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {

            // Taps arriving during a fade or a pending check are dropped without changing either
            // buffer.
            if(blockPinPad){ return; }

            // Delete works on pinNumber until it holds four digits, then on the confirmation
            // buffer.
            if(view.getId() == R.id.pin_numpad_back){
                // delete number
                if(pinNumber.length() < 4){
                    if(pinNumber.length() > 0){
                        int index = pinNumber.length()-1;
                        pinNumber.deleteCharAt(index);
                        pinInputIcons.clearCircle(index);
                    }

                    if(pinNumber.length() == 0){
                        hidePinIcons();
                    }
                }else{
                    if(pinConfirmationNumber.length() < 4){
                        if(pinConfirmationNumber.length() > 0){
                            int index = pinConfirmationNumber.length()-1;
                            pinConfirmationNumber.deleteCharAt(index);
                            pinInputIcons.clearCircle(index);
                        }else if(pinConfirmationNumber.length() == 0) {
                            blockPinPad = true;

                            // need to go back 1 step when confirming a pin
                            ValueAnimator headerAnim = doHeaderAnim(1, 0);
                            headerAnim.addListener(new Animator.AnimatorListener(){
                                @Override public void onAnimationStart(Animator animator) {}
                                @Override public void onAnimationRepeat(Animator animator) {}
                                @Override public void onAnimationEnd(Animator animator) {
                                    if(header != null){
                                        header.setText(isSettingNew ? newPinMessage() : originalHeaderMessage);
                                    }

                                    // This runs after the fade, so pinNumber still holds four
                                    // digits when the announcement below is built.
                                    int index = pinNumber.length()-1;
                                    pinNumber.deleteCharAt(index);
                                    pinInputIcons.clearCircle(index);

                                    doHeaderAnim(0, 1);
                                    blockPinPad = false;
                                }
                                @Override public void onAnimationCancel(Animator animator) {}
                            });
                        }
                    }
                }
                // Announces the count for whichever phase is active; right after stepping back
                // from an empty confirmation it reads the confirmation count of 0.
                if(getPinNumberLength() < 4){
                    view.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Deleted. %s of 4 values entered", getPinNumberLength()));
                } else {
                    view.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Deleted. %s of 4 values entered", getPinConfirmationNumberLength()));
                }
            } else if(view.getId() == R.id.pin_numpad_fingerprint) {
                mainAct.switchPinPromptToFingerprint();
            } else {
                // The digit is taken from the button's text, so each numpad button's label must be
                // exactly its digit.
                String number = ((Button)view).getText().toString();

                if(pinNumber.length() < 4){
                    // The circle is filled at the current length before appending, so the n-th
                    // digit fills circle index n-1.
                    pinInputIcons.fillInCirclesFromBegining(pinNumber.length());
                    pinNumber.append(number);

                    if(pinInputIcons.getVisibility() != View.VISIBLE){
                        showPinIcons();
                    }

                    if(pinNumber.length() == 4){
                        // In the setup and new-PIN flows a full first entry moves to the
                        // confirmation phase; otherwise the PIN is checked against the stored one
                        // after ACTION_DELAY.
                        if(setupScreen() || isSettingNew){
                            // go to confirmation
                            blockPinPad = true;
                            ValueAnimator headerAnim = doHeaderAnim(1, 0);
                            headerAnim.addListener(new Animator.AnimatorListener(){
                                @Override public void onAnimationStart(Animator animator) {}
                                @Override public void onAnimationRepeat(Animator animator) {}
                                @Override public void onAnimationEnd(Animator animator) {

                                    pinInputIcons.clearCircles();
                                    if(header != null){
                                        // The header's height is pinned to its measured value
                                        // before the text changes, so the new message does not
                                        // resize the layout.
                                        header.getLayoutParams().height = header.getMeasuredHeight();
                                        header.setText(confirmMessage());
                                        header.setContentDescription(confirmMessage());
                                        headerField.accessibilityLabel = confirmMessage();
                                        header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                    }
                                    doHeaderAnim(0, 1);
                                    blockPinPad = false;
                                }
                                @Override public void onAnimationCancel(Animator animator) {}
                            });
                        }else{
                            // The pad stays blocked during the 225 ms delay; checkPinNumber or the
                            // methods it calls clear or keep the block.
                            blockPinPad = true;
                            mainAct.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkPinNumber();
                                }
                            }, ACTION_DELAY);
                        }
                    }
                }else if (pinConfirmationNumber.length() < 4){
                    // Circle indices restart at 0 for the confirmation, because the circles were
                    // cleared when the phase began.
                    pinInputIcons.fillInCirclesFromBegining(pinConfirmationNumber.length());
                    pinConfirmationNumber.append(number);

                    if(pinConfirmationNumber.length() == 4){
                        // A match saves the first entry; a mismatch clears both buffers through
                        // requestUserToTryAgain.
                        if (pinConfirmationNumber.toString().equals(pinNumber.toString())) {
                            // match
                            savePinNumber();
                        } else {
                            // don't match
                            requestUserToTryAgain();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void invokeSelector(String selectorString){

        // Selector strings from the screen's fields; any other value goes to the base class.
        switch (selectorString) {
            case "skipThisPressed":
                screenActionRequested();
                break;
            case "logOutPressed":
                logOutPressed(true);
                break;
            default:
                super.invokeSelector(selectorString);
        }
    }

    public boolean isFromPinSettings(){
        // All four operands are always evaluated, so screenData.name must be non-null even when a
        // flag is already true.
        return (this.isSettingNew | this.isVerifying | this.isChangingPin | screenData.name.equals("SettingsPinScreen")); // bitwise or used on purpose. don't change
    }

    @Override
    public void setupScreenWithData(Screen screenData) {
        // Fields are looked up before the base class builds views, so their params and titles are
        // changed in time for that build.
        this.screenData = screenData;

        logoutLabelField = screenData.fieldForFieldName("logoutLabel");
        logoutButton = screenData.fieldForFieldName("logOutButton");

        // The label reads the current user's first and last names as a Not %s %s? prompt; with no
        // user it is blank.
        if(logoutLabelField != null){

            if(ApiInstance.currentUser != null){
                logoutLabelField.title = ApiInstance.activityHelper.getLocalizedString("Not %s %s?", ApiInstance.currentUser.getFirstName(), ApiInstance.currentUser.getLastName());
            }else{
                logoutLabelField.title = "";
            }
        }

        // Each pinInstructions field gets centred text, and every field title has its line breaks
        // replaced by spaces.
        for(Field field : this.screenData.fields){
            if(field.name.equals("pinInstructions")){
                pinInstructionsField = field;
                field.params.add("TDFieldOptionTextAlignCenter");
            }else if(field.name.equals("logoutLabel")){
                logoutLabelField = field;
            }else if(field.name.equals("welcomeHeader")) {
                headerField = field;
            }else if(field.name.equals("skipLink")) {
                skipLink = field;
            } else if (field.name.equals("gardafenLogo")) {
                logoField = field;
            }
            field.title = field.title.replace("\n", " ");
        }

        // A skipLink among the footer fields replaces one found in the main fields.
        for (Field field : this.screenData.footerFields) {
            if (field.name.equals("skipLink")) {
                skipLink = field;
            }
        }

        // Only when both exist: the authorization screen shows the logo by removing its ignore
        // option, and every other screen shows the header instead.
        if (headerField != null && logoField != null) {
            if (isAuthenticatingPin()) {
                logoField.params.remove("TDFieldOptionIgnore");
            } else {
                headerField.params.remove("TDFieldOptionIgnore");
            }
        }

        super.setupScreenWithData(screenData);

        // The header is taken only if the built view is a TextView; its text is cast to String for
        // later restores.
        if(this.fields.containsKey("welcomeHeader")) {
            if(this.fields.get("welcomeHeader") instanceof TextView){
                this.header = (TextView)this.fields.get("welcomeHeader");
                originalHeaderMessage = (String)this.header.getText();
            }
        }

        // On setup screens the header loses its padding and keeps two lines for the longer
        // messages.
        if (this.setupScreen() && this.header != null) {
            this.header.setPadding(0, 0, 0, 0);
            this.header.setLines(2);
        }

        centerLogout();

        int barColor = ColorUtils.colorForColorString(mainAct, screenData.barColor);
        // Color.rgb drops the alpha, so a half-transparent bar colour 0x80FF0000 becomes opaque
        // 0xFFFF0000 for the circles.
        barColor = Color.rgb(Color.red(barColor), Color.green(barColor), Color.blue(barColor));
        // The circles start invisible and first appear with the first digit.
        this.pinInputIcons = new PinInputIcons(mainAct, barColor, this);
        this.pinInputIcons.setVisibility(View.INVISIBLE);
        this.screenItemsContainer.addView(this.pinInputIcons);

        // This must run after the base build, since the numpad is inflated into
        // screenItemsContainer.
        setupPinNumbers();

        // A controller opened directly in the new-PIN flow shows the new-PIN prompt instead of the
        // original header.
        if(isSettingNew && this.header != null){
            this.header.setText(newPinMessage());
        }

        setupAccessibility();
    }

    public void setupAccessibility() {
        // Focus moves down from the logout button to the logo, but only when both views exist.
        if (this.logoutButton != null && this.logoutButton.view != null && this.logoField != null && this.logoField.view != null ) {
            this.logoutButton.view.setNextFocusDownId(this.logoField.view.getId());
        }
    }

    private boolean isAuthenticatingPin() {
        return this.screenData.name.equals("AuthorizationPinScreen");
    }

    private void centerLogout(){
        // Center the Logout Button

        if (this.fields.containsKey("logoutLabel") && this.fields.containsKey("logOutButton")) {
            // Both fields must exist, and the label view is used as though non-null; its parent
            // must be a View.
            View logoutLabelView = this.fields.get("logoutLabel");
            if (ApiInstance.isAutomatedTesting && logoutLabelView != null) {
                logoutLabelView.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Log Out"));
            }
            // The parent is centred only when it carries a container_key tag and is a
            // RelativeLayout.
            View logoutLabelParent = (View)logoutLabelView.getParent();
            if(logoutLabelParent.getTag(R.id.container_key) != null){
                if(logoutLabelParent instanceof RelativeLayout){
                    ((RelativeLayout)logoutLabelParent).setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        }

    }

    private void setupPinNumbers(){
        // With attachToRoot true the inflater returns the root, screenItemsContainer, so the
        // lookups and recolouring below search that whole container.
        ViewGroup pinNumpadContainer = (ViewGroup)mainAct.getLayoutInflater().inflate(R.layout.gardafen_pin_numpad, this.screenItemsContainer, true);

        this.pinNumpad = pinNumpadContainer.findViewById(R.id.pin_numpad);

        // find all pins and store them in the array
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_0)); // 0
        // Buttons are added in digit order, so index i of pinButtons holds digit i.
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_1)); // 1
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_2)); // 2
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_3)); // 3
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_4)); // 4
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_5)); // 5
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_6)); // 6
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_7)); // 7
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_8)); // 8
        this.pinButtons.add((Button)pinNumpadContainer.findViewById(R.id.pin_numpad_9)); // 9

        // set up the button colors
        int color = ColorUtils.colorForColorString(activity, pinColor());
        // Every Button and ImageButton under the container gets a PinButtonDrawable in the pin
        // colour.
        setPinPadButtonsColor(pinNumpadContainer, color);

        // set up the listeners
        this.backButton = pinNumpadContainer.findViewById(R.id.pin_numpad_back);
        // Delete shares the pad listener, which tells it apart by its view id.
        this.backButton.setOnClickListener(this.pinButtonsListener);
        backButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Delete button.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
        this.fingerprintButton = pinNumpadContainer.findViewById(R.id.pin_numpad_fingerprint);
        this.fingerPrintButtonPlaceholder= pinNumpadContainer.findViewById(R.id.pin_numpad_fingerprint_placeholder);
        ViewGroup parent = (ViewGroup) this.fingerprintButton.getParent();
        // The fingerprint button shows only for a user with PIN and fingerprint sign-in who is not
        // creating a PIN; otherwise the placeholder keeps its cell.
        boolean showFPButton = checkFingerprint() && !setupScreen();
        if (showFPButton) {
             parent.removeView(this.fingerPrintButtonPlaceholder);
             this.fingerprintButton.setOnClickListener(this.pinButtonsListener);
             fingerprintButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Fingerprint button.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
        } else {
            parent.removeView(this.fingerprintButton);
        }

        // Under automated testing each digit is labelled pin_ and its digit; otherwise it gets a
        // spoken label.
        for(Button button : this.pinButtons){
            setPinButtonTextSize(button);
            button.setOnClickListener(this.pinButtonsListener);
            if(ApiInstance.isAutomatedTesting){
                button.setContentDescription("pin_" + button.getText());
            } else {
                button.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s button.", button.getText()) + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
            }
        }
    }

    private void setPinButtonTextSize(Button button){
        // buttonTextSize is 0 until onSizeChanged sets it; the drawable receives it scaled by
        // ApiInstance.scaledDensity.
        if(button.getBackground() instanceof PinButtonDrawable){
            ((PinButtonDrawable)button.getBackground()).setTextSize(buttonTextSize * ApiInstance.scaledDensity);
        }
    }

    private void setPinPadButtonsColor(ViewGroup view, int color){

        // Walks the tree depth-first; nested groups are searched before their later siblings.
        for(int i=0; i<view.getChildCount(); i++){
            View childView = view.getChildAt(i);
            if(childView instanceof ViewGroup){
                setPinPadButtonsColor((ViewGroup)childView, color);
            }else if(childView instanceof Button){
                ((Button)childView).setBackground(new PinButtonDrawable(this.activity, color, ((Button)childView).getText().toString()));
            }else if(childView instanceof  ImageButton){
                ((ImageButton)childView).setBackground(new PinButtonDrawable(this.activity, color, false));
                ((ImageButton)childView).setColorFilter(color);
            }
        }
    }

    private String pinColor(){
        // An empty bar colour or clear both give white; any other name passes through unchanged.
        if(!screenData.barColor.isEmpty()){
            if(screenData.barColor.equals("clear")){
                return "white";
            }else{
                return screenData.barColor;
            }
        }else{
            return "white";
        }
    }

    private void showPinIcons(){
        // The circles are made visible first so the fade-in can be seen.
        pinInputIcons.setVisibility(View.VISIBLE);
        int fadeTime = 250;

        // A running fade is cancelled; its cancel flag makes its end handler skip, so it cannot
        // hide views after this fade.
        if(this.pinCirclesAnim != null && this.pinCirclesAnim.isRunning()){
            this.pinCirclesAnim.cancel();
        }

        // One flag per call, so cancelling an older animator does not affect the one created here.
        final boolean[] cancelled = { false };

        // One animator drives two alphas: the circles follow the fraction from 0 to 1, and the
        // instructions follow the value from 1 to 0.
        this.pinCirclesAnim = ValueAnimator.ofFloat(1, 0);
        this.pinCirclesAnim.setDuration(fadeTime);

        this.pinCirclesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                pinInputIcons.setAlpha(valueAnimator.getAnimatedFraction());

                if(pinInstructionsField != null && pinInstructionsField.view != null){
                    pinInstructionsField.view.setAlpha((float)valueAnimator.getAnimatedValue());
                }
            }
        });

        this.pinCirclesAnim.start();

        this.pinCirclesAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // An animator ends after it is cancelled too; the flag stops that end from hiding
                // the instructions.
                if(cancelled[0]){
                    return;
                }
                if(pinInstructionsField != null && pinInstructionsField.view != null){
                    pinInstructionsField.view.setVisibility(View.INVISIBLE);
                }
                pinInputIcons.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void hidePinIcons(){
        int fadeTime = 250;
        // The instructions are made visible first so they can fade back in.
        if(pinInstructionsField != null && pinInstructionsField.view != null) {
            pinInstructionsField.view.setVisibility(View.VISIBLE);
        }

        if(pinCirclesAnim != null && pinCirclesAnim.isRunning()){
            pinCirclesAnim.cancel();
        }

        final boolean[] cancelled = { false };

        // The reverse of showPinIcons: the instructions rise from 0 to 1 and the circles fall from
        // 1 to 0.
        this.pinCirclesAnim = ValueAnimator.ofFloat(1, 0);
        this.pinCirclesAnim.setDuration(fadeTime);

        this.pinCirclesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if(pinInstructionsField != null && pinInstructionsField.view != null){
                    pinInstructionsField.view.setAlpha(valueAnimator.getAnimatedFraction());
                }
                pinInputIcons.setAlpha((float)valueAnimator.getAnimatedValue());
            }
        });

        this.pinCirclesAnim.start();

        this.pinCirclesAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only a fade that finishes uncancelled hides the circles and restores full
                // instruction alpha.
                if(cancelled[0]){
                    return;
                }
                pinInputIcons.setVisibility(View.INVISIBLE);
                if(pinInstructionsField != null && pinInstructionsField.view != null){
                    pinInstructionsField.view.setAlpha(1);
                    pinInstructionsField.view.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private ValueAnimator doHeaderAnim(float fromAlpha, float toAlpha){
        // A 250 ms fade of the header, started at once and returned so callers can add an end
        // listener for the text swap.
        ValueAnimator anim = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        anim.setDuration(250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(PinScreenViewController.this.header != null){
                    PinScreenViewController.this.header.setAlpha((float)animation.getAnimatedValue());
                }
            }
        });

        anim.start();

        return anim;
    }

    private void requestUserToTryAgain(){
        int remainingAttempts;
        // Settings flows count failures on this controller; the tenth gives 10 - 10 = 0 remaining
        // and logs out.
        if(isFromPinSettings() == true){
            this.pinAttempts++;
            remainingAttempts = this.maximumAttempts - this.pinAttempts;
        }else{
            // A setup mismatch always yields 1 remaining, so creating a PIN never leads to logout.
            if(setupScreen()){
                remainingAttempts = 1;
            }else{
                // Sign-in failures are counted on the saved user, so they carry across screens: a
                // stored 9 becomes 10, leaving 0.
                ApiInstance.data.currentUser();
                ApiInstance.currentUser.wrongPinAttempts++;
                ApiInstance.data.saveUser(ApiInstance.currentUser);

                remainingAttempts = this.maximumAttempts - ApiInstance.currentUser.wrongPinAttempts;
            }
        }

        // Both buffers and circles are cleared while the shake plays.
        this.blockPinPad = true;
        shakePinIcons();
        pinNumber.setLength(0);
        pinConfirmationNumber.setLength(0);
        pinInputIcons.clearCircles();

        // At zero the alert shows, the stored counter goes back to 0 and the user is logged out
        // without a confirmation.
        if(remainingAttempts == 0){
            showLoggedOutAlert();
            ApiInstance.data.currentUser();
            if (ApiInstance.currentUser != null) {
                ApiInstance.currentUser.wrongPinAttempts = 0;
                ApiInstance.data.saveUser(ApiInstance.currentUser);
            }

            logOutPressed(false);
        }else{
            // In setup and new-PIN flows the whole entry restarts with a try-again header;
            // elsewhere the pad unlocks at once.
            if(setupScreen() || isSettingNew){
                hidePinIcons();
                ValueAnimator headerAnim = doHeaderAnim(1, 0);
                headerAnim.addListener(new Animator.AnimatorListener(){
                    @Override public void onAnimationStart(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                    @Override public void onAnimationEnd(Animator animator) {
                        if(header != null){
                            header.setText(tryAgainMessage());
                            pinInputIcons.announceForAccessibility(tryAgainMessage());
                        }
                        pinInputIcons.clearCircles();
                        if(pinInstructionsField != null && pinInstructionsField.view != null){
                            if(pinInstructionsField.view instanceof FormTextLabelTextView){
                                // The instructions keep their current height, when it is non-zero,
                                // before taking the longer mismatch text.
                                if(pinInstructionsField.view.getHeight() != 0){
                                    pinInstructionsField.view.getLayoutParams().height = pinInstructionsField.view.getHeight();
                                }
                                ((FormTextLabelTextView)pinInstructionsField.view).setText(tryAgainDescription());
                            }
                        }
                        doHeaderAnim(0, 1);
                        blockPinPad = false;
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                });
            }else{
                blockPinPad = false;
            }
        }
    }

    public void showLoggedOutAlert(){
        ArrayList<Field> buttonsArray = new ArrayList<>();
        Field okBtn = new Field();
        okBtn.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // The OK button uses the top controller's bar colour; empty or white is replaced with
        // lightBlue.
        okBtn.color = this.navigationController.getTopController().screenData.barColor;
        if(okBtn.color.isEmpty() || okBtn.color.equals("white")){
            okBtn.color = "lightBlue";
        }
        okBtn.image = "icn-ok";
        okBtn.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                PinScreenViewController.this.mainAct.dismissAlertView(true);
            }
        };
        buttonsArray.add(okBtn);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Too many tries"), null, ApiInstance.activityHelper.getLocalizedString("You've been logged out for security reasons"), null, buttonsArray, false, null);
    }

    private void shakePinIcons(){
        // The shake and the spoken notice both go to the circles view.
        Animation shake = AnimationUtils.loadAnimation(mainAct, R.anim.gardafen_shake);
        this.pinInputIcons.startAnimation(shake);
        this.pinInputIcons.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("PIN Incorrect. Please try again."));
    }

    private void savePinNumber(){
        ApiInstance.data.currentUser();
        // With no current user nothing is saved and the screen stays as it is.
        if (ApiInstance.currentUser != null) {
            ApiInstance.currentUser.pin = this.pinNumber.toString();
            ApiInstance.data.saveUser(ApiInstance.currentUser);
            // The PIN is saved first; navigation waits for the asynchronous migration to finish.
            ApiInstance.dataManager.migrateToDbAsync(new DataManager.OnCompleteListener() {
                @Override
                public void complete() {
                    // The completion is posted to the activity handler, so the dialog and screen
                    // calls run there.
                    PinScreenViewController.this.mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A new PIN from the change flow closes the screen; a first-time PIN
                            // offers fingerprint sign-in on API 23 and above.
                            if (isSettingNew) {
                                dissmissPinScreenSuccessfully();
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    askToActivateFingerprintSI();
                                } else {
                                    screenActionRequested();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {

        // pinNumpad must already exist, so this needs setupScreenWithData to have run.
        ViewGroup.MarginLayoutParams numpadMargins = (ViewGroup.MarginLayoutParams)this.pinNumpad.getLayoutParams();

        int bw;
        int bh;
        int verticalSpacing;
        int horizontalSpacing;

        // Sizes are compared in dp; for example 2400x1440 px at density 3 is 800x480 dp, which
        // counts as a large screen.
        float screenHeight = height / ApiInstance.density;
        float screenWidth = width / ApiInstance.density;
        float tableHeight;

        if (screenHeight > 670 && screenWidth > 420){ // large screens get the larger pin buttons

            if (this.pinInstructionsField != null && this.pinInstructionsField.view != null) {
                ((ViewGroup.MarginLayoutParams)this.pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(20 * ApiInstance.density);
            }

            numpadMargins.bottomMargin = Math.round(0 * ApiInstance.density);

            // Large screens use fixed 85 dp buttons, which is 255 px at density 3.
            bw = bh = Math.round(85 * ApiInstance.density);
            this.buttonTextSize = 47.5f;

            verticalSpacing = Math.round(24 * ApiInstance.density);
            horizontalSpacing = Math.round(37 * ApiInstance.density);

            this.backButton.setImageResource(R.drawable.icn_pin_back_blue_xl);
            this.fingerprintButton.setImageResource(R.drawable.icn_touchid_xl);

            this.pinInputIcons.setSizeXL();

        } else {

            if (this.pinInstructionsField != null && this.pinInstructionsField.view != null) {
                ((ViewGroup.MarginLayoutParams)this.pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(20 * ApiInstance.density);
            }

            // Smaller screens derive the button size from the height and clamp it to between 45
            // and 72 dp.
            numpadMargins.bottomMargin = Math.round(8 * ApiInstance.density);

            // button size in dp, kept between 45 and 72
            tableHeight = height / 8.85f / ApiInstance.density;

            if(tableHeight > 72){
                tableHeight = 72;
            }else if(tableHeight < 45){
                tableHeight = 45;
            }

            // Example: 1920 px height at density 3 gives 1920 / 8.85 / 3 = 72.3 dp, clamped to 72,
            // so buttons are 216 px.
            bw = bh = Math.round(tableHeight * ApiInstance.density);

            // The same 72 dp gives a text size of 72 / 1.85 = 38.9.
            this.buttonTextSize = tableHeight / 1.85f;

            // At 72 dp and density 3 the gaps come to round(16.94 * 3) = 51 px vertically and
            // round(26.18 * 3) = 79 px horizontally.
            verticalSpacing = Math.round((tableHeight / 4.25f) * ApiInstance.density);
            horizontalSpacing = Math.round((tableHeight / 2.75f) * ApiInstance.density);

            this.backButton.setImageResource(R.drawable.icn_pin_back_blue);
            this.fingerprintButton.setImageResource(R.drawable.icn_touchid);

            this.pinInputIcons.setSizeNormal();
        }

        // The content height adds up the logo, header, instructions, four rows with three gaps,
        // the bottom fields and the footer padding, and is compared with the height.
        int contentHeight = 0;

        // paddings for the header
        if(logoField != null && logoField.view != null){
            contentHeight += Misc.getVerticalSpaceForView(logoField.view);
        }
        if(headerField != null && headerField.view != null){
            contentHeight += Misc.getVerticalSpaceForView(headerField.view);
        }

        // paddings for the content
        if(pinInstructionsField != null && pinInstructionsField.view != null){
            // The negative top margin pulls the circles up over the instructions, which they
            // replace as the two fade.
            int margin = Math.round(12 * ApiInstance.density);
            contentHeight += Misc.getVerticalSpaceForView(pinInstructionsField.view);

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)pinInputIcons.getLayoutParams();
            marginLayoutParams.topMargin = -pinInputIcons.getMeasuredHeight();
            marginLayoutParams.bottomMargin = margin;
            contentHeight += margin;
        }

        // brick table size
        contentHeight += (bh * 4) + ((verticalSpacing * 3) + numpadMargins.topMargin + numpadMargins.bottomMargin);

        // paddings for the bottom buttons
        if(logoutLabelField != null){
            contentHeight += Misc.getVerticalSpaceForView(logoutLabelField.view);
        }

        if (logoutButton != null && logoutButton.view != null) {
            contentHeight += Misc.getVerticalSpaceForView(logoutButton.view);
        }

        contentHeight += this.footerItemsContainer.getPaddingTop() + this.footerItemsContainer.getPaddingBottom();

        if(skipLink != null && skipLink.view != null){
            contentHeight += Misc.getVerticalSpaceForView(skipLink.view);
        }

        // Held in an array so the posted lambda can read a value set after the lambda is written.
        final int[] topPadding = {0};

        // Every child of pinNumpad is cast to TableRow, so the numpad layout may only contain
        // rows.
        for (int i=0; i<this.pinNumpad.getChildCount(); i++) {
            TableRow child = (TableRow) this.pinNumpad.getChildAt(i);

            // Every row but the first gets the vertical gap as its top margin.
            if (i != 0) {
                TableLayout.LayoutParams rowLayout = (TableLayout.LayoutParams) child.getLayoutParams();
                rowLayout.topMargin = verticalSpacing;
            }

            for (int j=0; j<child.getChildCount(); j++) {
                View child2 = child.getChildAt(j);
                ViewGroup.MarginLayoutParams buttonLayout = (ViewGroup.MarginLayoutParams) child2.getLayoutParams();

                // Every cell but the last in a row gets the horizontal gap on its right.
                if (j < child.getChildCount()-1) {
                    buttonLayout.rightMargin = horizontalSpacing;
                }

                buttonLayout.width = bw;
                buttonLayout.height = bh;

                if(child2 instanceof Button){
                    setPinButtonTextSize((Button)child2);
                }
            }
        }

        // Extra space is split evenly: a height of 1920 with content of 1500 gives a top padding
        // of 210.
        if(height > contentHeight){
            topPadding[0] = Math.round((height-contentHeight) / 2f);
        } else {
            // Content taller than the view scrolls to the bottom less 7.5 dp: content 2000 and
            // height 1920 at density 3 gives 80 - 23 = 57.
            int bottomScroll = contentHeight - height;
            int space = Math.round(7.5f * ApiInstance.density);
            this.rootScrollView.scrollTo(0, bottomScroll - space);
        }

        // The margins and padding are applied in a posted task after this callback returns.
        activity.getHandler().post(() -> {
            pinNumpad.setLayoutParams(numpadMargins);

            screenItemsContainer.setPadding(0,topPadding[0],0,0);
        });
    }

    private void askToActivateFingerprintSI() {
        KeyguardManager keyguardManager = this.activity.getSystemService(KeyguardManager.class);

        // The offer appears only when the device supports fingerprint sign-in and has a secure
        // lock screen; otherwise the flow moves on.
        if (Misc.canUseFingerprintSI(this.activity) && keyguardManager.isKeyguardSecure()) {
            showEnableFingerPrintDialog();
        } else {
            screenActionRequested();
        }
    }

    private void showEnableFingerPrintDialog(){
        // The dialog cannot be cancelled, so it closes only through yes or no, and both continue
        // the flow.
        Dialog enableDialog = new Dialog(this.activity, R.style.dialog);
        enableDialog.setCancelable(false);
        enableDialog.setCanceledOnTouchOutside(false);

        enableDialog.setContentView(R.layout.gardafen_dialog_fingerprintsi);

        localizeEnableFingerPrintDialog(enableDialog);
        enableDialog.show();

        TextView setupFPSIYesButton = (TextView) enableDialog.findViewById(R.id.gardafen_dialog_yes);
        setupFPSIYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDialog.dismiss();

                // Yes turns fingerprint sign-in on for the current user before the flow continues.
                User currentUser = ApiInstance.data.currentUser();
                if (currentUser != null) {
                    currentUser.setFingerprintSI(true);
                    currentUser.save();
                }

                screenActionRequested();
            }
        });

        TextView setupFPSINoButton = (TextView) enableDialog.findViewById(R.id.gardafen_dialog_no);
        setupFPSINoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDialog.dismiss();
                screenActionRequested();
            }
        });
    }

    @Override
    public void onActivityPaused() {
        // Pausing closes the prompt; dismissFingerprintPrompt shows the PIN placeholder only if
        // the activity is still resumed.
        dismissFingerprintPrompt();
    }

    public void dismissFingerprintPrompt() {
        // Listening stops and the dialog closes even when the activity is no longer resumed.
        if (mFingerprintUiHelper != null) mFingerprintUiHelper.stopListening();
        if (fingerprintDialog != null) fingerprintDialog.dismiss();

        // Skip if the main activity is no longer resumed
        if (!MainActivity.isMainActResumed) return;

        // Brings the PIN placeholder to the front at full opacity and turns user interaction back
        // on.
        this.mainAct.pinPromptShowing = true;
        this.mainAct.pinScreenPlaceholder.setVisibility(View.VISIBLE);
        this.mainAct.pinScreenPlaceholder.setAlpha(1.0f);
        this.mainAct.pinScreenPlaceholder.bringToFront();
        ApiInstance.userInteractionEnabled = true;
    }

    @Override
    public void onPushTransitionStart() {
        // if Enter PIN Screen is seen from settings, then remove fingerprintButton and replace with placeholder.
        if (isFromPinSettings()) {
            // When the fingerprint button was already removed in setupPinNumbers, its parent is
            // null and nothing changes here.
            ViewParent parent = fingerprintButton.getParent();
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(fingerprintButton);
                group.addView(fingerPrintButtonPlaceholder, 0);
            }
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     *
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment whether the key is invalidated when a new fingerprint
     *                                         is enrolled; only applied on API 24 and above.
     */
    @SuppressLint("NewApi")
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // The keystore is loaded again before generating, so createKey works whenever
            // mKeyStore and mKeyGenerator are set.
            mKeyStore.load(null);
            // The key encrypts and decrypts with CBC and PKCS7 and can be used only after the user
            // authenticates.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // The enrollment setting is applied only on API 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // Generating under an existing alias replaces that entry, as the regeneration in
            // promptFingerprint relies on.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
                | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void logOutPressed(boolean needConfirmation){
        // Without confirmation the modal closes and the user is logged out at once, as after too
        // many tries.
        if(!needConfirmation){
            this.mainAct.navigationController.hideModalScreen();
            this.mainAct.logOutUser(false);
        }else{
            // Proceed with delegate if available
            if(this.screenData.delegate != null && this.screenData.delegate instanceof PinScreenActions){
                // The warning text is added only for a user with a PIN, with a fingerprint clause
                // when sign-in is on; otherwise the alert has no message.
                String msg = null;
                User user = ApiInstance.data.currentUser();
                if (user != null && user.pin != null) {
                    msg = ApiInstance.activityHelper.getLocalizedString("Due to security reasons, logging out will reset your PIN");
                    if (user.getFingerprintSI()) {
                        msg += ApiInstance.activityHelper.getLocalizedString(" and deactivate fingerprint sign in");
                    }
                }
                ArrayList<Field> buttonsArray = new ArrayList<>();
                Field okBtn = new Field();
                okBtn.title = ApiInstance.activityHelper.getLocalizedString("Log out");
                okBtn.color = this.navigationController.getTopController().screenData.barColor;
                if(okBtn.color.isEmpty() || okBtn.color.equals("white")){
                    okBtn.color = "lightBlue";
                }

                okBtn.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        PinScreenViewController.this.mainAct.dismissAlertView(true);

                        ((PinScreenActions)PinScreenViewController.this.screenData.delegate).pinScreenLogOutUser();
                    }
                };

                buttonsArray.add(okBtn);

                // Only the log-out button goes to the delegate; the system cancel label just
                // closes the alert.
                mainAct.showAlertView(
                        ApiInstance.activityHelper.getLocalizedString("Are you sure?"), null,
                        msg, this.mainAct.getResources().getString(android.R.string.cancel),
                        buttonsArray, false, null);
            }
        }
    }

    private void dissmissPinScreenSuccessfully(){
        // The delegate is told before the modal is hidden.
        if(this.screenData.delegate != null && this.screenData.delegate instanceof PinScreenActions){
            ((PinScreenActions)this.screenData.delegate).pinScreenValidatedUser();
        }

        this.mainAct.navigationController.hideModalScreen();
    }

    @Override
    public void onStartPopTransition(){
        // Popping the screen counts as a cancel and ends onboarding, which onStart turned on.
        if(this.screenData.delegate != null && this.screenData.delegate instanceof PinScreenActions){
            ((PinScreenActions)this.screenData.delegate).pinScreenCanceledByUser();
        }
        this.mainAct.setUserOnboarding(false);
    }

    @Override
    public void screenActionRequested() {
        // Forwarding waits ACTION_DELAY, 225 ms, so a closing dialog or fade can finish first.
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PinScreenViewController.super.screenActionRequested();
            }
        }, ACTION_DELAY);
    }

    @Override
    public void onConfigurationChanged(){
        super.onConfigurationChanged();
        // Text sizes are reapplied with the current ApiInstance.scaledDensity; like onSizeChanged,
        // this expects every numpad child to be a TableRow.
        for(int i=0; i<this.pinNumpad.getChildCount(); i++){
            TableRow child = (TableRow)this.pinNumpad.getChildAt(i);
            for(int j=0; j<child.getChildCount(); j++){
                View child2 = child.getChildAt(j);
                if(child2 instanceof Button){
                    setPinButtonTextSize((Button)child2);
                }
            }
        }
    }

    public int getPinNumberLength(){
        return this.pinNumber.length();
    }

    public int getPinConfirmationNumberLength(){
        return this.pinConfirmationNumber.length();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Pairs with onStartPopTransition, which turns onboarding off again.
        this.mainAct.setUserOnboarding(true);
    }
}
