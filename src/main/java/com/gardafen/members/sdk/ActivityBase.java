/*
 * Abstract Android activity base that owns a slide-in alert sheet, an animated error banner pinned
 * to the bottom of the root view, and one-shot bridges from permission and activity results to
 * registered callbacks. showAlertView fills the sheet with texts, an icon and CallToActionButtons
 * built from Fields, waits for one layout pass, then animates it up from below while hiding the
 * content behind it from accessibility and focus. dismissAlertView animates it out, and
 * onAlertViewDismissComplete undoes that hiding, restores focus and runs the dismissal actions.
 * showError and hideError drive errorView through a 0–100 phase that refreshErrorView turns into a
 * vertical offset. The alert and error methods read fields this class does not assign
 * (menuHandler, navigationController, dialogManager, errorView, activityRoot, mainLayoutContainer,
 * pinBlock), so a subclass must set them and call setAlertView before those methods run.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.ViewControllers;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TDRequestCodes;
import com.gardafen.members.sdk.utils.dialogs.DialogManager;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete screens extend this class; the alert and error state below belongs to one instance,
 * except userIsInteracting, which is static.
 */
public abstract class ActivityBase extends Activity {
    public NavigationController navigationController;
    public ViewControllers viewControllers = new ViewControllers();
    public MenuHandler menuHandler;
    public LocationHandler locationHandler;
    public VideoRoomViewController videoRoomViewController;

    /**
     * Read only by stopAllTimers, which cancels whichever of warningIntent and timeOutIntent is
     * non-null; nothing here schedules them.
     */
    public AlarmManager alarmManager;
    public PendingIntent warningIntent;
    public PendingIntent timeOutIntent;
    public FrameLayout mainLayoutContainer;
    public RelativeLayout pinBlock;
    public boolean keyboardOpen;
    /**
     * Set when showAlertView accepts an alert and cleared at the start of every dismissAlertView
     * call that is not blocked by alertViewPersistent; the alert's title view displays this
     * string.
     */
    public String alertViewID;
    View alertView;
    View alertViewShadowWrapper;
    ViewGroup alertViewInnerContainer;
    TextView alertViewSuperTitle;
    View alertViewSuperTitleDivider;
    TextView alertViewTitle;
    TextView alertViewMessage;
    TDProgressSpinner alertViewSpinner;
    View alertViewShade;
    ImageView alertViewIcon;
    /**
     * While true, dismissAlertView returns at once, so the sheet stays until a later accepted
     * showAlertView stores a new value.
     */
    public boolean alertViewPersistent;
    /**
     * Becomes true only when the entrance animation ends and false only in
     * onAlertViewDismissComplete, so it is still false while the sheet is sliding in and still
     * true while it is sliding out.
     */
    boolean alertViewShowing;
    TextView errorView;
    /**
     * Guards showError and hideError against starting a second banner animation while one runs;
     * either call made during an animation is ignored.
     */
    private boolean errorViewAnimating;
    public boolean errorViewShowing;
    /**
     * The cancelAction of the alert being shown, stored once its entrance animation starts; run on
     * dismissal only when dismissAction is true, then cleared.
     */
    AlertViewAction onAlertViewDismissedAction;
    public Dialog optionsDialog;
    protected DialogManager dialogManager;
    private ActivityResultCallback activityResultCallback;
    private ConnectedViewCallback connectedViewCallback;
    /**
     * Created in onCreate on the calling thread's looper; AlertViewUrlRequest posts its delayed
     * controller callbacks here.
     */
    Handler handler;
    /**
     * Static, so it is shared by every activity instance; dispatchTouchEvent keeps it true from
     * any non-UP touch event until the next ACTION_UP.
     */
    public static boolean userIsInteracting;
    public ViewGroup activityRoot;

    public String talkbackError;
    /**
     * Single animator reused for both entrance and exit; showAlertView's guard reads its animated
     * value, where a negative value means the sheet sits above its resting place, as during an
     * upward slide-out.
     */
    private ValueAnimator alertViewAnimator;
    /**
     * Milliseconds; ALERT_VIEW_ANIM_DURATION also delays the controller completion in
     * AlertViewUrlRequest so it runs once the exit animation has had time to finish.
     */
    private final long ERROR_VIEW_ANIM_DURATION = 250;
    public final int ALERT_VIEW_ANIM_DURATION = 300;

    private RequestPermissionResultCallback requestPermissionResultCallback;

    public boolean permissionFlag = false;
    public boolean contextMenuOpen = false;
    /**
     * Holds this activity so AlertViewUrlRequest can pass it to URLResponse from its background
     * thread.
     */
    private ActivityBase activityBase;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityBase = this;
        // Runs before the shared helper check so the entry class is initialised with this activity
        // before anything below uses ApiInstance.
        Gardafen.getInstance(this);
        // ApiInstance.activityHelper is a static shared slot, so only the first activity to get
        // here creates the helper and later ones reuse it.
        if(ApiInstance.activityHelper == null){
            ApiInstance.activityHelper = new ActivityHelper();
        }

        // Tablet resource flags unlock sensor-driven rotation; on other devices the orientation is
        // left as declared elsewhere.
        if (getResources().getBoolean(R.bool.isSmallTablet) || getResources().getBoolean(R.bool.isLargeTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        handler = new Handler();
    }

    /**
     * One-shot: onActivityResult clears it after delivering the first result, so it must be set
     * again before each launch.
     */
    public void setActivityResultCallback(ActivityResultCallback callback) {
        activityResultCallback = callback;
    }

    public void setOnRequestPermissionResultCallback(RequestPermissionResultCallback callback) {
        requestPermissionResultCallback = callback;
    }

    /**
     * True from setOnRequestPermissionResultCallback until the next permission result is
     * delivered, since delivery clears the callback.
     */
    public boolean permissionRequestInProgress() {
        return requestPermissionResultCallback != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestPermissionResultCallback != null) {
            if (grantResults.length == 0) {grantResults = new int[]{PackageManager.PERMISSION_DENIED};}
            requestPermissionResultCallback.onPermissionRequestResult(requestCode, permissions, grantResults);
            requestPermissionResultCallback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case TDRequestCodes.CARD_IO_REQUEST_CODE:
                permissionFlag = false;
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode,resultCode,data);
                    activityResultCallback = null;
                    Misc.hideSoftKeyboard(this);
                }
                break;
            case TDRequestCodes.CALENDAR_REQUEST_CODE:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                }
                break;
            default:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                }
                break;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Passes the callback on to dialogManager, so dialogManager must already be set; the same
     * callback also gets error banner show and hide notices.
     */
    public void setConnectedViewCallback(ConnectedViewCallback callback) {
        connectedViewCallback = callback;
        dialogManager.setConnectedViewCallback(connectedViewCallback);
    }

    /**
     * The cancel itself runs on a new named thread, so this returns at once; nothing is started if
     * there is no HUD task or it is already cancelled.
     */
    public void cancelHudTask() {
        if (ApiInstance.gardafenAPI.hudTask != null && !ApiInstance.gardafenAPI.hudTask.isCanceled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiInstance.gardafenAPI.hudTask.cancel();
                }
            }, "td__hudTask.cancel").start();
        }
    }

    /**
     * Reapplies the alert fonts and tells each CallToActionButton child to refresh; setAlertView
     * must have bound the views first.
     */
    protected void alertViewConfigurationChanged() {
        TDFont.setFont(alertViewTitle, TDFonts.fieldHeaderFont());
        TDFont.setFont(alertViewSuperTitle, TDFonts.mediumFont());
        TDFont.setFont(alertViewMessage, TDFonts.fieldBodyFont());
        for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View child = alertViewInnerContainer.getChildAt(i);
            if (child instanceof CallToActionButton) {
                ((CallToActionButton) child).onConfigurationChanged();
            }
        }
    }

    /**
     * Binds every alert view by id; a click on the outer alert view dismisses the sheet sliding
     * down, which a persistent alert ignores.
     */
    protected void setAlertView() {
        alertView = findViewById(R.id.alert_view);
        alertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlertView(false);
            }
        });
        alertViewShadowWrapper = findViewById(R.id.alert_view_shadow_wrapper);
        alertViewInnerContainer = (ViewGroup) findViewById(R.id.alert_view_inner_container);
        alertViewSuperTitle = (TextView) findViewById(R.id.alert_view_super_title);
        alertViewSuperTitleDivider = findViewById(R.id.alert_view_super_title_divider);
        alertViewTitle = (TextView) findViewById(R.id.alert_view_title);
        alertViewMessage = (TextView) findViewById(R.id.alert_view_message);
        alertViewSpinner = (TDProgressSpinner) findViewById(R.id.alert_view_spinner);
        alertViewShade = findViewById(R.id.alert_view_shade);
        alertViewIcon = (ImageView) findViewById(R.id.alert_view_icon);
        // Marks the super title as an accessibility heading so screen reader heading navigation
        // lands on it.
        ViewCompat.setAccessibilityDelegate(
                alertViewSuperTitle,
                new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(view, info);
                        info.setHeading(true);
                    }
                });
    }

    /**
     * Posts a URL field's action data to its action value in the background, spinning the field's
     * button meanwhile. The result pair holds a success flag with a URLResponse on success, or on
     * failure the API's own pair, whose second value onPostExecute casts to Error.
     */
    public class AlertViewUrlRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        private Field field;
        private BaseViewController controller;

        public AlertViewUrlRequest(BaseViewController controller, Field field) {
            this.field = field;
            this.controller = controller;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (field.view != null && field.view instanceof CallToActionButton) {
                ((CallToActionButton) field.view).startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... params) {
            // Names the worker thread after the action value so it can be told apart in thread
            // dumps.
            Thread.currentThread().setName("td__AlertViewUrlRequest_" + field.action.value);
            HashMap<String, Object> dataMap = null;
            try {
                // Writes the member id into the field's own action JSON, so the change persists on
                // the Field and a repeated click finds the key already present and skips it.
                if(ApiInstance.currentUser != null && field.action.data != null && !field.action.data.has("logged_in_member_id")){
                    field.action.data.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }
                // If the JSON conversion throws, dataMap stays null and the POST is still made
                // with no data.
                dataMap = JSON.toMap(field.action.data);
            }
            catch (JSONException e) {}
            Pair<Boolean, ?> responsePair = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, field.action.value, dataMap, true);
            // Success wraps the JSON body in a URLResponse built with this activity; failure
            // returns the API pair unchanged.
            if (responsePair.first) {
                return new Pair<Boolean, URLResponse>(true, new URLResponse(activityBase, (JSONObject) responsePair.second));
            }
            else {
                return responsePair;
            }
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response) {
            super.onPostExecute(response);
            if (field.view != null && field.view instanceof CallToActionButton) {
                ((CallToActionButton) field.view).stopActivityIndicatorView();
            }
            // Success slides the sheet out upward and failure downward; dismissAction defaults to
            // true, so the alert's stored cancel action also runs.
            dismissAlertView(response.first);
            // With no controller the request ends after dismissing; there is no one to report
            // success or failure to.
            if(controller == null) {
                return;
            }
            // Waits ALERT_VIEW_ANIM_DURATION, 300 ms, so the controller reacts after the sheet has
            // slid away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (response.first) {controller.actionSuccessCompletion((URLResponse) response.second);}
                    else {controller.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);}
                }
            }, ALERT_VIEW_ANIM_DURATION);
        }
    }

    /**
     * Callback run after an alert finishes leaving, or at once when no alert is showing.
     */
    public interface AlertViewAction {
        void onAlertViewDismissed();
    }

    /**
     * Overloads fill the defaults: no controller, no icon, non-persistent. Note the parameter
     * order differs: this one takes title after message, while the ten-argument form takes
     * iconName before title.
     */
    public void showAlertView(final String alertViewID, final String superTitle, final String message, final String title, final List<Field> fields, final boolean showSpinner, final AlertViewAction cancelAction, final boolean alertViewPersistent){
        showAlertView(null, alertViewID, superTitle, message, null, title, fields, showSpinner, cancelAction, alertViewPersistent);
    }

    public void showAlertView(final String alertViewID, final String superTitle, final String message, final String title, final List<Field> fields, final boolean showSpinner, final AlertViewAction cancelAction) {
        showAlertView(null, alertViewID, superTitle, message, null, title, fields, showSpinner, cancelAction, false);
    }

    public void showAlertView(final String alertViewID, final String superTitle, final String message, final String title, final String iconName, final List<Field> fields, final boolean showSpinner, final AlertViewAction cancelAction) {
        showAlertView(null, alertViewID, superTitle, message, iconName, title, fields, showSpinner, cancelAction, false);
    }

    public void showAlertView(BaseViewController controller, final String alertViewID, final String superTitle, final String message, final String title, final List<Field> fields, final boolean showSpinner, final AlertViewAction cancelAction, final boolean alertViewPersistent) {
        showAlertView(controller, alertViewID, superTitle, message, null, title, fields, showSpinner, cancelAction, alertViewPersistent);
    }

    /**
     * Shows a TDDialog through dialogManager, separate from the alert sheet.
     */
    public void showDialog(BaseViewController controller, TDDialog tdDialog){
        dialogManager.showDialog(controller,tdDialog);
    }

    /**
     * Builds and shows the alert sheet. If the guard rejects the call, nothing is shown and
     * cancelAction is never stored, but focus has already been saved and the error banner hidden.
     */
    public void showAlertView(BaseViewController controller, final String alertViewID, final String superTitle, final String message, final String iconName, final String title, final List<Field> fields, final boolean showSpinner, final AlertViewAction cancelAction, final boolean alertViewPersistent) {
        // Saves keyboard and screen reader focus first, while it still points at the screen behind
        // the sheet, so dismissal can put it back.
        saveLastFocusedView(controller);
        saveAccessibilityFocusView();
        hideError();
        // While already showing, a new alert is only accepted when the current one is sliding out upwards
        if (!menuHandler.isMenuDragged()
                && !menuHandler.isMenuAnimating()
                && !menuHandler.isMenuOpen()
                && (!alertViewShowing
                || (alertViewAnimator != null
                && alertViewAnimator.isRunning()
                && (float)alertViewAnimator.getAnimatedValue() < 0))) {
            // State is stored only once the alert is accepted, so a rejected call leaves the
            // current alert's id and persistence intact.
            this.alertViewID = alertViewID;
            this.alertViewPersistent = alertViewPersistent;

            dismissOptionsDialog();

            // ValueAnimator.cancel also fires onAnimationEnd, so a slide-out cut short here still
            // runs its completion, restoring accessibility and firing its actions, before the new
            // content is built.
            if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
                alertViewAnimator.cancel();
                alertViewAnimator = null;
            }

            // Removes only the previous buttons; titles, message, icon and spinner are reused. The
            // index steps back after each removal because the next child shifts into the freed
            // slot, e.g. children [title, button, button, message] remove index 1 twice.
            for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
                View child = alertViewInnerContainer.getChildAt(i);
                if (child instanceof CallToActionButton) {
                    alertViewInnerContainer.removeView(child);
                    i--;
                }
            }

            // INVISIBLE rather than GONE keeps the sheet in layout, so the layout listener below
            // gets a real height to start the slide from without a frame showing the sheet in
            // place.
            alertView.setVisibility(View.INVISIBLE);

            // A null or empty super title hides both it and its divider.
            if (superTitle != null && !superTitle.isEmpty()) {
                alertViewSuperTitle.setText(superTitle);
                alertViewSuperTitle.setVisibility(View.VISIBLE);
                alertViewSuperTitleDivider.setVisibility(View.VISIBLE);
                TDFont.setFont(alertViewSuperTitle, TDFonts.fieldBodyFont().inBold());
            }
            else {
                alertViewSuperTitle.setVisibility(View.GONE);
                alertViewSuperTitleDivider.setVisibility(View.GONE);
            }

            // A zero resource id, meaning no matching image, hides the icon.
            int drawableID = Misc.getImageResourceId(this, iconName);
            if (drawableID != 0) {
                alertViewIcon.setImageResource(drawableID);
                alertViewIcon.setVisibility(View.VISIBLE);
            }
            else {
                alertViewIcon.setVisibility(View.GONE);
            }

            // The title view shows alertViewID; the title parameter instead labels the cancel
            // button below.
            if (alertViewID != null) {
                alertViewTitle.setText(alertViewID);
                alertViewTitle.setVisibility(View.VISIBLE);
                TDFont.setFont(alertViewTitle, TDFonts.fieldHeaderFont());
                ViewCompat.setAccessibilityDelegate(
                        alertViewTitle,
                        new AccessibilityDelegateCompat() {
                            @Override
                            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                                super.onInitializeAccessibilityNodeInfo(view, info);
                                // Evaluated each time node info is built: the title counts as a
                                // heading only when no super title is visible, so screen readers
                                // find one heading per alert.
                                info.setHeading(alertViewSuperTitle.getVisibility() == View.GONE);
                            }
                        });
            } else {
                alertViewTitle.setVisibility(View.GONE);
            }

            if (message != null) {
                alertViewMessage.setText(message);
                alertViewMessage.setVisibility(View.VISIBLE);
                TDFont.setFont(alertViewMessage, TDFonts.fieldBodyFont());
            }
            else {
                alertViewMessage.setVisibility(View.GONE);
            }

            // One button per field, appended after the existing children. A listener is installed
            // only when the field has none, so caller listeners take precedence. The controller
            // falls back to the navigation stack's top at click time; URL actions post through
            // AlertViewUrlRequest, which dismisses on its response, while other actions slide the
            // sheet up and hand the action to the controller after it has gone.
            if (fields != null) {
                for (final Field field : fields) {
                    alertViewInnerContainer.addView(new CallToActionButton(this, field, true));
                    if (field.clickActionListener == null) {
                        field.clickActionListener = new ClickActionListener() {
                            @Override
                            public void onFieldClicked(final Field clickedField) {
                                BaseViewController controllerCopy = controller;
                                if (controllerCopy == null && navigationController != null) {
                                    controllerCopy = navigationController.getTopController();
                                }
                                if (field.action != null && field.action.type.equals("url")) {
                                    new AlertViewUrlRequest(controllerCopy, field).execute();
                                }
                                else {
                                    final BaseViewController completionController = controllerCopy;
                                    dismissAlertView(true, new AlertViewAction() {
                                        @Override
                                        public void onAlertViewDismissed() {
                                            if (field.action != null && completionController != null) {
                                                completionController.handleAction(field.action, null);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                    }
                }
            }

            // A non-null title adds a close button after the field buttons, purple when a spinner
            // shows and gray otherwise. Its click starts a downward dismissal and calls
            // cancelAction straight away, without waiting for the animation.
            if (title != null) {
                Field cancelField = new Field();
                cancelField.title = title;
                if (showSpinner) {cancelField.color = "purple";}
                else {cancelField.color = "gray";}
                cancelField.image = "icn-close-white";
                cancelField.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        dismissAlertView(false);
                        if (cancelAction != null) {
                            cancelAction.onAlertViewDismissed();
                        }
                    }
                };
                alertViewInnerContainer.addView(new CallToActionButton(this, cancelField, true));

            }

            if (showSpinner) {
                alertViewSpinner.setVisibility(View.VISIBLE);
            } else {
                alertViewSpinner.setVisibility(View.GONE);
            }

            // Waits for the next layout of the wrapper so alertView.getHeight() is measured; the
            // listener removes itself, so one showAlertView animates once. Content behind the
            // sheet is then hidden from accessibility and blocked from focus until
            // onAlertViewDismissComplete reverses it.
            alertViewShadowWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    alertViewShadowWrapper.removeOnLayoutChangeListener(this);
                    mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    pinBlock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    pinBlock.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    alertView.setVisibility(View.VISIBLE);
                    alertViewShade.setVisibility(View.VISIBLE);
                    // A hardware layer is kept only for the slide and dropped when the animation
                    // ends.
                    alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    // Slides from one sheet height below rest to 0; the overshoot interpolator
                    // carries it briefly past 0 before settling, while the shade fades in with the
                    // animation fraction.
                    alertViewAnimator = ValueAnimator.ofFloat(alertView.getHeight(), 0);
                    alertViewAnimator.setInterpolator(new OvershootInterpolator(0.75f));
                    alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
                    alertViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            alertViewShadowWrapper.setTranslationY((float) animation.getAnimatedValue());
                            alertViewShade.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    alertViewAnimator.start();
                    // Stored here, after the start, so the action belongs to the alert that
                    // actually began animating.
                    onAlertViewDismissedAction = cancelAction;
                    alertViewAnimator.addListener(new ValueAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);
                            // Only now does the alert count as showing, which dismissAlertView
                            // needs before it animates anything out.
                            alertViewShowing = true;
                            // With TalkBack, focus goes to the super title when visible, otherwise
                            // the title; without it, keyboard focus moves into the button
                            // container.
                            if(ApiInstance.isTalkbackEnabled()){
                                if(alertViewSuperTitle != null && alertViewSuperTitle.getVisibility() == View.VISIBLE){
                                    AccessibilityUtils.focusAccessibility(alertViewSuperTitle);
                                } else if(alertViewTitle != null) {
                                    AccessibilityUtils.focusAccessibility(alertViewTitle);
                                } else {
                                    AccessibilityUtils.focusAccessibility(alertView);
                                }
                            } else {
                                alertViewInnerContainer.requestFocus();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Saves screen reader focus on the controller at the top of the navigation stack only when
     * TalkBack is on and nothing is saved yet, so a chain of alerts keeps the focus from before
     * the first one.
     */
    public void saveAccessibilityFocusView(){
        BaseViewController baseViewController = navigationController.controllers.peek();
        if(ApiInstance.isTalkbackEnabled() && baseViewController.getSavedAccessibilityFocusedView() == null){
            View v = AccessibilityUtils.findAccessibilityFocus(activityRoot);
            baseViewController.setSavedAccessibilityFocusedView(v);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            userIsInteracting = false;
            activityDetected();
        } else {
            userIsInteracting = true;
        }

        if (ApiInstance.userInteractionEnabled) {
            return super.dispatchTouchEvent(event);
        }
        return false;
    }

    public void dismissDialog(){
        // Passes a completion that does nothing.
        dialogManager.dismissDialog(() -> null);
    }

    public void dismissDialog(Function0<Unit> completion){
        dialogManager.dismissDialog(completion);
    }

    /**
     * Shorthand overloads default dismissAction and animated to true.
     */
    public void dismissAlertView(boolean slideUp) {
        dismissAlertView(slideUp, true, null, true);
    }

    public void dismissAlertView(boolean slideUp, boolean dismissAction) {
        dismissAlertView(slideUp, dismissAction, null, true);
    }

    public void dismissAlertView(boolean slideUp, AlertViewAction avAction) {
        dismissAlertView(slideUp, true, avAction, true);
    }

    /**
     * Ignored entirely for persistent alerts, so even avAction is not run. With no alert showing,
     * avAction runs at once. Otherwise the sheet slides to one height above or below rest, e.g.
     * height 600 and slideUp gives 0 to -600, then onAlertViewDismissComplete runs; with animated
     * false it runs synchronously.
     */
    public void dismissAlertView(boolean slideUp, boolean dismissAction, AlertViewAction avAction, boolean animated) {
        if (alertViewPersistent) {
            return;
        }
        alertViewID = null;
        cancelHudTask();

        // Cancelling fires the running animator's end listener: an entrance cut short sets
        // alertViewShowing to true, so the sheet is then animated out, while a slide-out cut short
        // completes with its own actions before this call continues.
        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }
        if (!alertViewShowing) {
            if (avAction != null) {
                avAction.onAlertViewDismissed();
            }
            return;
        }

        // The layer is set even on the non-animated path because onAlertViewDismissComplete always
        // resets it.
        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        final float endValue;
        if (slideUp) {endValue = -alertView.getHeight();}
        else {endValue = alertView.getHeight();}
        if(!animated){
            onAlertViewDismissComplete(avAction, dismissAction);
        } else {
            alertViewAnimator = ValueAnimator.ofFloat(0, endValue);
            alertViewAnimator.setInterpolator(new AnticipateInterpolator(0.75f));
            alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
            alertViewAnimator.addUpdateListener(animator -> {
                alertViewShadowWrapper.setTranslationY((float) animator.getAnimatedValue());
                alertViewShade.setAlpha(1 - animator.getAnimatedFraction());
            });
            alertViewAnimator.start();
            alertViewAnimator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    onAlertViewDismissComplete(avAction, dismissAction);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }

    /**
     * Order matters: the sheet is hidden and the content behind it made accessible and focusable
     * again before the saved screen reader focus is restored and any actions run, and keyboard
     * focus is restored last so it wins over focus moves made by those actions.
     */
    private void onAlertViewDismissComplete(AlertViewAction avAction, boolean dismissAction) {
        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);
        alertViewShowing = false;
        alertView.setVisibility(View.GONE);
        alertViewShade.setVisibility(View.GONE);

        mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        pinBlock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        pinBlock.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        BaseViewController baseViewController = navigationController.getTopController();
        if(baseViewController != null){
            baseViewController.focusSavedAccessibilityView();
        }

        if (avAction != null) {
            avAction.onAlertViewDismissed();
        }
        // The stored cancel action is cleared even when dismissAction is false, so it never runs
        // for a later alert.
        if (dismissAction && onAlertViewDismissedAction != null) {
            onAlertViewDismissedAction.onAlertViewDismissed();
        }
        onAlertViewDismissedAction = null;
        restoreLastFocusedView();
    }

    /**
     * Empty hook that subclasses can override.
     */
    public void onKeyboardHidden() {

    }

    /**
     * The error listener is told about every call, even when the banner then does nothing. If the
     * banner is already fully shown, it only regains focus and keeps its old text; an empty
     * message shows nothing.
     */
    public void showError(String msg) {
        if(Gardafen.getErrorEventListener() != null){
            Gardafen.getErrorEventListener().onError(msg, Gardafen.isLoggedIn());
        }
        if (this.errorViewAnimating) {
            return;
        }
        // Compares with the last offset refreshErrorView computed; a banner still sliding out or
        // not at rest fails the check and is shown again.
        if (this.errorViewShowing && this.errorView.getTranslationY() == errorViewCurrentTranslation) {
            this.errorView.requestFocus();
            return;
        }
        if (msg.isEmpty()) {
            return;
        }
        this.errorView.setText(msg);
        this.errorView.setVisibility(View.VISIBLE);
        this.errorView.setBackground(getErrorViewBgDrawable());
        errorView.setTextColor(ColorUtils.errorTextColor(this));
        setPhonesClickableInError(errorView, msg);
        // The phase runs 0 to 100, briefly passing 100 under the overshoot interpolator, which
        // lifts the banner a little above rest before it settles.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
        anim.setInterpolator(new OvershootInterpolator(1));
        anim.setDuration(ERROR_VIEW_ANIM_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                errorViewCurrentPhase = (float) animation.getAnimatedValue();
                refreshErrorView();
            }
        });
        anim.start();
        if (connectedViewCallback != null) {
            // Tells a linked view the banner's id, the full 100 phase and the duration so it can
            // move along with it.
            connectedViewCallback.onShowView(this.errorView.getId(), 100, ERROR_VIEW_ANIM_DURATION);
        }
        // Both flags are set right after start so calls arriving during the animation are ignored
        // by the guards above.
        errorViewAnimating = true;
        errorViewShowing = true;
        anim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorViewAnimating = false;
                if(ApiInstance.isTalkbackEnabled()){
                    errorView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }
                errorView.requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Skipped under automated testing. A pending talkbackError is announced once in place of
        // the shown message and then cleared.
        if(!ApiInstance.isAutomatedTesting) {
            if(talkbackError != null && !talkbackError.isEmpty()){
                this.errorView.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Error") + " " + talkbackError + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to dismiss."));
                talkbackError = null;
            } else {
                this.errorView.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Error") + " " + msg + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to dismiss."));
            }
        }
    }

    /**
     * Phase 0 to 100 of the banner; the translation is the offset last applied, used by
     * showError's fully-shown check.
     */
    float errorViewCurrentPhase;
    float errorViewCurrentTranslation;

    /**
     * Offset = root height − banner height + overshoot margin + (banner height / 100) × (100 −
     * phase). With root 2000, banner 200, margin 20: phase 100 gives 1820 and phase 0 gives 2020,
     * just below the root's bottom edge.
     */
    void refreshErrorView() {
        float onePercent = (float)this.errorView.getHeight()/100;
        errorViewCurrentTranslation = this.activityRoot.getHeight() - this.errorView.getHeight() + pixDimen(R.dimen.gardafen_error_view_overshoot) + onePercent * (100 - errorViewCurrentPhase);
        this.errorView.setTranslationY(errorViewCurrentTranslation);
    }

    /**
     * Ignored while any banner animation runs, so a hide requested during the entrance is dropped;
     * otherwise the phase runs 100 to 0 and the banner is hidden and talkbackError cleared at the
     * end.
     */
    public void hideError() {
        if (this.errorViewAnimating) {
            return;
        }
        if (!this.errorViewShowing) {
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(100, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(ERROR_VIEW_ANIM_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                errorViewCurrentPhase = (float) animation.getAnimatedValue();
                refreshErrorView();
            }
        });
        if (connectedViewCallback != null) {
            connectedViewCallback.onHideView(this.errorView.getId(), ERROR_VIEW_ANIM_DURATION);
        }
        anim.start();
        this.errorViewAnimating = true;
        anim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorViewAnimating = false;
                errorViewShowing = false;
                talkbackError = null;
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
    /**
     * Makes the first occurrence of the support phone number in the message bold, tinted and
     * clickable; a null view, empty message or message without the number leaves the text as set.
     */
    private void setPhonesClickableInError(final TextView v, final String message) {
        if (v == null) {
            return;
        }
        if (message == null || message.isEmpty()) {
            return;
        }
        final String phone = ApiInstance.activityHelper.getDisplayPhone();
        if (!message.contains(phone)) {
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);
        BoldClickableSpan clickableSpan = new BoldClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Goes through the top controller of the main activity, not this one, to open the
                // call action for the number.
                MainActivity.mainActivity.navigationController.getTopController().openUrl("http://gardafen/action/call/" + phone);
            }
        };

        int start = -1;
        int length = 0;

        if (message.contains(phone)) {
            // indexOf finds only the first occurrence, so repeats of the number stay plain text.
            start = ssb.toString().indexOf(phone);
            length = phone.length();
        }

        ssb.setSpan(clickableSpan, start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.webview_button_color)), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        v.setText(ssb);
        // Without LinkMovementMethod a TextView does not deliver clicks to ClickableSpans.
        v.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Cancels pending alarms only; nothing here schedules them again.
     */
    public void stopAllTimers() {
        if (timeOutIntent != null) {
            alarmManager.cancel(timeOutIntent);
        }
        if (warningIntent != null) {
            alarmManager.cancel(warningIntent);
        }
    }

    /**
     * getDimensionPixelSize rounds to whole pixels and keeps any non-zero size at least 1 pixel.
     */
    public int pixDimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Each call replaces optionsDialog without dismissing the old one, so dismissOptionsDialog
     * reaches only the most recent dialog.
     */
    public Dialog createOptionsDialog() {
        optionsDialog = new Dialog(this, R.style.dialog);
        optionsDialog.setContentView(R.layout.gardafen_dialog_single_choice);
        return optionsDialog;
    }

    public void dismissOptionsDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    protected void onStart() {
        super.onStart();
        new DateTime();

    }

    /**
     * Empty hook run on every touch ACTION_UP by dispatchTouchEvent.
     */
    public void activityDetected() {

    }

    protected void onPause() {
        super.onPause();
        // Any non-persistent alert slides out upward when the activity pauses, and its stored
        // cancel action runs.
        dismissAlertView(true);
    }

    /**
     * Routes a push payload to the main activity. A null payload is ignored; a non-zero
     * push_notification_id (optInt gives 0 when missing) is marked opened; a missing message_text
     * is filled from message, changing the caller's JSON.
     */
    public void processPushMessage(String message, JSONObject content) {
        if (content == null) {
            return;
        }
        int psnID = content.optInt("push_notification_id");
        if (psnID != 0) {
            if(ApiInstance.activityHelper != null){
                ApiInstance.activityHelper.markPushNotificationOpened(psnID);
            }
        }
        if (! content.has("message_text") && message != null && !message.isEmpty()) {
            try {
                content.put("message_text", message);
            }
            catch (JSONException e) {

            }
        }
        String action = content.optString("action");
        Logger.TDLogW(this, "processPushMessage, notification id: " + psnID + ", action: " + action + ", " + content.toString());

        String shouldShowAlertStr = content.optString("should_show_alert");
        // Only the value 1, as a string or number, enables the alert path.
        boolean shouldShowAlert = (shouldShowAlertStr != null && shouldShowAlertStr.equalsIgnoreCase("1"));
        String mobileURL = content.optString("mobile_url");

        // Example: {"should_show_alert":"1","action":"x"} routes to "pushAlert", while the same
        // payload with mobile_url set to the one-click video screen routes to action "x".
        if (shouldShowAlert && (mobileURL == null || ! mobileURL.equalsIgnoreCase("screens/one_click_video"))) {
            MainActivity.mainActivity.handleNotificationAction("pushAlert", content, true);
        }
        else {
            MainActivity.mainActivity.handleNotificationAction(action, content, true);
        }
    }


    /**
     * Read from the given context's resources, not necessarily this activity's.
     */
    public String getBuildVersionName(Context ctx) {
        return ctx.getString(R.string.APP_VERSION);
    }

    public String getBuildVersionCode() {
        return "";
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Resets the flag on any context menu close; other code sets it when a menu opens.
        contextMenuOpen = false;
    }

    public boolean isAlertViewShowing(){
        return alertViewShowing;
    }

    /**
     * Keyboard focus to restore after the alert closes; set by each showAlertView call, cleared
     * only by clearLastFocusedView.
     */
    private View lastFocusedView;

    /**
     * Prevents the next dismissal from moving focus back.
     */
    public void clearLastFocusedView(){
        this.lastFocusedView = null;
    }

    /**
     * Prefers the currently focused view unless it is the screen placeholder; otherwise asks the
     * given controller, then the top of the navigation stack, for its last focused control; null
     * when the stack is empty.
     */
    private void saveLastFocusedView(BaseViewController controller){
        View currentFocus = getCurrentFocus();
        if (currentFocus != null && currentFocus.getId() != R.id.screen_placeholder) {
            lastFocusedView = currentFocus;
        } else {
            if(controller != null) {
                lastFocusedView = controller.getLastFocusedControlView();
            } else {
                if (!this.navigationController.controllers.isEmpty()) {
                    lastFocusedView = this.navigationController.controllers.peek().getLastFocusedControlView();
                } else {
                    lastFocusedView = null;
                }
            }
        }
    }

    private void restoreLastFocusedView(){
        if (lastFocusedView != null) {
            lastFocusedView.requestFocus();
        }
    }

    /**
     * Uses the highlight color when focused and the plain error color otherwise; the empty state
     * set matches every state, so it must be added last or the focused entry would never be
     * chosen.
     */
    private Drawable getErrorViewBgDrawable(){
        StateListDrawable stateListDrawable = new StateListDrawable();
        final int errorColor = ColorUtils.errorYellowColor(this);
        final int highlightColor = ColorUtils.getHighlightColor(errorColor);
        ColorDrawable colorDrawable = new ColorDrawable(errorColor);
        ColorDrawable highLightColorDrawable = new ColorDrawable(highlightColor);
        stateListDrawable.addState(new int[]{ android.R.attr.state_focused }, highLightColorDrawable);
        stateListDrawable.addState(new int[] {  }, colorDrawable);
        return stateListDrawable;
    }

}
