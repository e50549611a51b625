package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDCalendarUtility;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.IconButton;
import com.gardafen.members.sdk.views.TDTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller that turns server-defined actions into navigation, dialogs, network requests
 * and intents. One instance backs one screen; fields maps each field name to its view in insertion
 * order, so lookups walk the screen in layout order.
 */
public class BaseViewController implements TouchEvent.TouchEventHandler,
        IFieldControllerActions {

    public MainActivity mainAct;
    public ActivityBase activity;
    public URLResponse urlResponse;
    public int barColor;
    public int backgroundColor;
    public View rootView;
    public NavigationController navigationController;
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    public Screen screenData;
    public URLRequest urlRequest = new URLRequest();
    public HashMap<String, Object> selectedData = new HashMap<>();
    protected JSONObject responseHiddenFields;
    /**
     * View that had focus when the last action began, captured before focus is cleared so it can
     * be restored later.
     */
    private View lastFocusedControlView;

    // nav bar overlay fields
    private ArrayList<Field> navBarOverlayFields = new ArrayList<>();

    // whether the share location screen is showing
    private boolean shareLocationScreenShowing = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleAction(Action action, Field field, boolean ignoreDisallowed) {
        // A null action is logged and dropped, so callers may pass an unparsed or missing action
        // without checking it first.
        if (action == null) {
            Logger.TDLogE(this, " handleAction: NULL action");
            return;
        }

        // check if action allowed
        if (!ignoreDisallowed && (navigationController != null && navigationController.isActionDisallowed()))
            return;

        // store the UI control state before doing anything
        lastFocusedControlView = activity.getCurrentFocus();
        // Focus is cleared only after it has been recorded on the line above; reversing the order
        // would leave getCurrentFocus returning nothing worth keeping.
        clearViewsFocus(fields);

        // hide keyboard
        if (!(this instanceof ChatViewController))
            Misc.hideSoftKeyboard(activity);

        // Reports focus lost to the navigation controller before the action runs, so it acts as if
        // the window lost focus during handling.
        if (navigationController != null)
            navigationController.onWindowFocusChanged(false);

        // check if field tapped was one of the nav bar overlay fields, show spinner
        if (field != null && navBarOverlayFields.contains(field)) {
            // Nav bar overlay fields show their own spinner here. Nulling field stops them from
            // being treated as a screen field below, which means the CTA lookup and the data hash
            // are skipped for them.
            navigationController.getNavBarOverlayLayout().startActivityIndicatorView();
            field = null;
        }

        // log action handle info
        String log = "";
        // This log string feeds both the local log and the analytics event, so it should stay free
        // of field values other than the name and action.
        if (field != null) {
            log = "field: " + field.name;
            if (field.action != null)
                log = log.concat(" " + field.action.type + " : " + field.action.value);
            else
                log = log.concat(" no field action");
        } else {
            log = log.concat("[ no field ]");
        }
        Logger.TDLogI(this, " handleAction type: " + action.type + ", value: " + action.value + " | " + log);
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION,"handleAction type: " + action.type + ", value: " + action.value + " | " + log);

        // no field given, look up the call-to-action button whose action matches this action
        if (field == null) {
            // With no field given, the action is matched back to a call-to-action button by equal
            // type and value. The first match in layout order wins, so if two buttons share an
            // action, the earlier one supplies the field.
            for (Map.Entry<String, View> entry : fields.entrySet()) {
                if (!(entry.getValue() instanceof CallToActionButton))
                    continue;

                CallToActionButton ctaButton = (CallToActionButton) entry.getValue();
                if (ctaButton.getField().action != null
                        && action.type != null
                        && action.value != null
                        && ctaButton.getField().action.type != null
                        && ctaButton.getField().action.value != null
                        && ctaButton.getField().action.type.equals(action.type)
                        && ctaButton.getField().action.value.equals(action.value)) {
                    field = ctaButton.getField();
                    break;
                }
            }

            // if TDScreenOptionTrackAction is set as a screen option, track the action
            if (screenData.params.contains("TDScreenOptionTrackAction")
                    && ApiInstance.activityHelper != null)
                ApiInstance.activityHelper.trackEvent(screenData.name, action.type, action.value);
        }

        // final copy of the resolved field for use in the callbacks
        final Field actionField = field;

        // for a call-to-action button, set the data hash used to build the URL request
        if (actionField != null
                && actionField.view instanceof CallToActionButton) {
            // The data hash is rebuilt only when both name and text are non-empty. Clearing it
            // first means only the latest button press is forwarded in url_request_data.
            if (!actionField.name.isEmpty() && !actionField.text.isEmpty()) {
                selectedData.clear();
                HashMap<String, String> selectedDataHash = new HashMap<>();
                selectedDataHash.put(actionField.name, actionField.text);
                selectedData.put("url_request_data", selectedDataHash);
                Logger.TDLogI(this, " handleAction set selectedData: " + selectedData);
            }
            else if (actionField.name.equals("member_id") && screenData.name.equals("ConsultationMembers")) {
                // An empty member_id text on ConsultationMembers is sent to analytics with debug
                // info instead of being forwarded.
                Map<String, String> debugMap = new HashMap<>();
                debugMap.put("debug", Misc.getDebugString());
                ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "url_request_data: member_id empty text", debugMap);
            }
        }

        // track the field action
        handleTrackedAction(actionField, action);


        // pre-navigation actions: dismiss any current dialog
        if (action.preNavigation.contains("TDActionNavDismissDialog"))
            mainAct.dismissDialog();
        else if (action.preNavigation.contains("TDActionNavDismissDialogAsync")) {
            // The async dismissal re-enters handleAction after the dialog closes. The flag is
            // removed first so the second pass does not dismiss again and recurse forever. The
            // return stops the current pass from running the action twice.
            mainAct.dismissDialog(() -> {
                action.preNavigation.remove("TDActionNavDismissDialogAsync");
                handleAction(action, actionField, ignoreDisallowed);
                return null;
            });
            return;
        }


        // data present in the action?
        HashMap<String, Object> setupScreenValues = getForwardedParams(action);


        // screen action?
        if (action.type.equals("screen")) {
            // Validation runs only when the action requests it. A non-null string is the message
            // shown to the user and blocks navigation.
            String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {
                mainAct.hideError();

                // load the screen by its identifier
                BaseViewController controller = Screen.loadScreenByIdentifier(activity, action.value, buildURLRequest(), urlResponse, action.data);
                if (controller != null) {
                    Logger.TDLogI(this, " found screen for identifier: " + action.value + ", name: " + controller.screenData.name + ", progress: " + controller.screenData.progress + ", controller: " + controller.screenData.osController);
                    // If pre-navigation handling consumes the action, the loaded controller is not
                    // pushed here.
                    if (handlePreNavigation(action, actionField, controller, null)) {
                        Logger.TDLogI(this, " screen action pre-navigation handled: " + action.preNavigation);
                        return;
                    }
                    // A progress of 0 on the target while a modal is showing means the action
                    // closes the modal rather than pushing a new screen.
                    if (controller.screenData.progress == 0 && mainAct.navigationController.showingModalScreen()) {
                        mainAct.navigationController.hideModalScreen();
                        return;
                    }
                    this.navigationController.pushViewController(controller, true, null, setupScreenValues);
                } else {
                    Logger.TDLogE(this, " ERROR: no screen found for identifier: " + action.value);
                }
            } else {
                // alert the user that the selection(s) field needs to be completed
                navigationController.showError(validationError);
            }
        }

        // modal-screen action
        else if (action.type.equals("modal_screen")) {
            // Unlike the screen branch, the error is hidden before validation runs. A failed
            // validation is shown through the activity, not the navigation controller.
            mainAct.hideError();
            String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError != null) {
                // alert the user that the selection(s) field needs to be completed
                activity.showError(validationError);
                return;
            }

            BaseViewController controller = Screen.loadScreenByIdentifier(activity, action.value, buildURLRequest(), urlResponse, action.data);
            if (controller != null) {
                // The presenting controller becomes the modal delegate. Progress -1 marks the
                // screen as modal, which the progress check in the screen branch depends on.
                controller.screenData.modalDelegate = this;
                controller.screenData.progress = -1;
                // Only these controller types also receive this controller as their general
                // delegate.
                if (controller instanceof ConsultationDermIntakeViewController)
                    controller.screenData.delegate = this;
                if (controller instanceof AddTreatmentViewController)
                    controller.screenData.delegate = this;
                if (controller instanceof SearchTreatmentViewController)
                    controller.screenData.delegate = this;
                if (controller instanceof DoctorsListEHRViewController)
                    controller.screenData.delegate = this;
                navigationController.showModalScreen(controller, null);

            } else {
                Logger.TDLogE(this, " ERROR: no screen found for indentifier: " + action.value);
            }
        }

        // document action
        else if (action.type.equals("document")) {
            // Documents are handled without a completion callback.
            handleDocumentAction(action, actionField, null);
        }

        // base64 document action
        else if (action.type.equals("base64_document")) {
            handleBase64DocumentAction(action, null);
        }

        // call action
        else if (action.type.equals("call")) {
            // Dashes and parentheses are removed so the tel: URI holds only digits and other
            // characters. For example, "(800) 555-1234" becomes "800 5551234"; spaces are kept.
            String screenBarColor = screenData.barColor;
            String callPhoneNumber = action.value.replace("-", "");
            callPhoneNumber = callPhoneNumber.replace("(", "");
            final String cleanedNumber = callPhoneNumber.replace(")", "");

            final ArrayList<Field> otherButtons = new ArrayList<>();
            Field btnField = new Field();
            btnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            btnField.color = screenBarColor;

            // if no bar color exists, fallback to using background color
            if (btnField.color.isEmpty()
                    || btnField.color.equalsIgnoreCase("white"))
                if (screenData.backgroundColor.equalsIgnoreCase("white")
                    || screenData.backgroundColor.equalsIgnoreCase("clear"))
                    btnField.color = "lightBlue";
                else
                    btnField.color = screenData.backgroundColor;
            // The confirm button's colour falls back to the background colour when the bar colour
            // is empty or white, and to lightBlue when the background is also white or clear.
            btnField.image =  "icn-ok";
            btnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    // The call is placed only after the user confirms in the alert, not at the
                    // moment the action is handled.
                    final Intent MakeCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cleanedNumber));
                    MakeCall.setData(Uri.parse("tel:" + cleanedNumber));
                    // API 23 and later need a runtime CALL_PHONE permission, requested with code
                    // 34567. The result callback below checks that same code.
                    if (Build.VERSION.SDK_INT > 22) {
                        if (mainAct.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            makePhoneCall(MakeCall, action);
                        } else {
                            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                                @Override
                                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                                    // The PIN prompt is suppressed while the permission dialog is
                                    // open, since that dialog pauses the activity. It is
                                    // re-enabled only if permission is denied; after a grant, the
                                    // call intent leaves it suppressed.
                                    mainAct.doNotShowPinPrompt = true;
                                    if (requestCode == 34567) {
                                        // Only the first grant result is read, matching the single
                                        // permission requested.
                                        if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                            // Make Phone Call
                                            makePhoneCall(MakeCall, action);
                                        } else {
                                            mainAct.doNotShowPinPrompt = false;
                                            activity.showError(ApiInstance.activityHelper.getLocalizedString("Phone permission denied"));
                                        }
                                    }
                                }
                            });
                            // The flag is set before requestPermissions so the pause it triggers
                            // already sees it.
                            mainAct.doNotShowPinPrompt = true;
                            mainAct.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 34567);
                        }
                    } else{
                        // Before API 23, permission comes from the manifest. If it is not granted,
                        // the tap does nothing.
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // Make Phone Call
                            makePhoneCall(MakeCall, action);
                        }
                    }
                }
            };
            otherButtons.add(btnField);

            // Any alert already showing is closed first; the call alert is shown only once that
            // dismissal completes.
            mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                @Override
                public void onAlertViewDismissed() {
                    mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Call"),
                            null,
                            action.value,
                            mainAct.getString(android.R.string.cancel),
                            otherButtons,
                            false,
                            null);
                }
            });
        }

        // web-view action
        else if (action.type.equals("webview")) {
            mainAct.hideError();
            // Web view modal with only a Done button. Cancel is hidden and every URL loads inside
            // the view.
            navigationController.showWebViewModal(action.value, new NavigationController.WebViewHandler() {

                public void onViewInflated(View view) {
                    view.findViewById(R.id.modal_webview_cancel_button).setVisibility(View.GONE);

                    View myView = view.findViewById(R.id.modal_webview_done_button);
                    myView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.modal_webview_done_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigationController.hideModalScreen();
                        }
                    });
                }

                public void onPageStarted(View view, WebView webView, String url) {
                }

                public void onPageFinished(View view, WebView webView, String url) {
                }

                // Returning false keeps navigation inside this WebView rather than handing it to
                // another app.
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // return false if you want to load the url in thisWebView
                    return false;
                }
            });
        }

        // open URL action
        else if (action.type.equals("openUrl")) {
            openUrlAction(action, this);
        }

        // pushAlert handler
        else if (action.type.equals("pushAlert")) {
            // push notification type
            Logger.TDLogI(this, " handleAction type: pushAlert, params: " + action.data);
            // Push alerts need data with non-empty message_text; otherwise nothing is shown.
            if (action.data == null)
                return;
            String messageText = action.data.optString("message_text");
            if (messageText.isEmpty())
                return;

            // alert title, cancel button (the "other button")
            String alertTitle = action.data.optString("alert_title");
            if (alertTitle.isEmpty())
                alertTitle = ApiInstance.activityHelper.getLocalizedString("Alert");
            String cancelButtonTitle = action.data.optString("cancel_button_title");
            if (cancelButtonTitle.isEmpty())
                cancelButtonTitle = ApiInstance.activityHelper.getLocalizedString("Not now");

            // action button
            String actionButtonTitle = action.data.optString("action_button_title");
            if (actionButtonTitle.isEmpty())
                actionButtonTitle = activity.getString(android.R.string.ok);
            String actionButtonImage = action.data.optString("action_button_image");
            String actionButtonAction = action.data.optString("action");
            String actionButtonValue = action.data.optString("value");
            ArrayList<Field> actionFields = new ArrayList<>();
            // An action button appears only when both action and value are set. Otherwise the
            // single remaining button reads OK, unless a cancel title was given explicitly.
            if (!actionButtonValue.isEmpty() && !actionButtonAction.isEmpty()) {
                Field actionButtonField = new Field();
                actionButtonField.title = actionButtonTitle;
                actionButtonField.color = "purple";
                actionButtonField.image = actionButtonImage;
                actionButtonField.action = new Action();
                actionButtonField.action.type = actionButtonAction;
                actionButtonField.action.value = actionButtonValue;
                actionButtonField.action.data = action.data;
                actionFields.add(actionButtonField);
            } else {
                // no action, set the "other button" variable to "OK"
                if (action.data.optString("cancel_button_title").isEmpty())
                    cancelButtonTitle = activity.getString(android.R.string.ok);
            }

            // show the push alert view
            mainAct.showAlertView(alertTitle, null, messageText, cancelButtonTitle, actionFields, false, null);
        }

        // alert action
        else if (action.type.equals("alert")) {
            // Error alert with a single Okay button that only dismisses. An empty or white bar
            // colour falls back to lightBlue.
            final String message = action.value;
            String okColor = screenData.barColor;
            if (okColor.isEmpty() || okColor.equals("white"))
                okColor = "lightBlue";
            final String finalOkColor = okColor;

            ArrayList<Field> altButtons = new ArrayList<>();
            Field btnField = new Field();
            btnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            btnField.color = finalOkColor;
            btnField.image =  "icn-ok";
            btnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };
            altButtons.add(btnField);
            mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("We're sorry"), null, message, null, altButtons, false, null);
        }

        // gardafen help action
        else if (action.type.equals("gardafenHelp")) {
            // Like the alert action, but with a second button that calls the display phone number.
            final String helpMessage = action.value;
            String okColor = screenData.barColor;
            if (okColor.isEmpty() || okColor.equals("white"))
                okColor = "lightBlue";
            final String finalOkColor = okColor;

            ArrayList<Field> altButtons = new ArrayList<>();
            Field okBtnField = new Field();
            okBtnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            okBtnField.color = finalOkColor;
            okBtnField.image =  "icn-ok";
            okBtnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };

            Field callBtnField = new Field();
            callBtnField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", ApiInstance.activityHelper.getDisplayPhone());
            callBtnField.color = finalOkColor;
            callBtnField.image =  "icn-phonenumber";
            callBtnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    // The call action is replayed through handleAction once the dialog closes, so
                    // it passes through the call branch with its own confirmation alert.
                    Action callAction = new Action();
                    callAction.type = "call";
                    callAction.value = ApiInstance.activityHelper.getDisplayPhone();
                    mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                        @Override
                        public void onAlertViewDismissed() {
                            // defer invoking the call action until the dialog is dismissed
                            handleAction(callAction, null);
                        }
                    });
                }
            };

            altButtons.add(okBtnField);
            altButtons.add(callBtnField);

            mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("We're sorry"), null, helpMessage, null, altButtons, false, null);
        }

        // gardafen AppStore
        else if (action.type.equals("gardafenAppStore")) {

            // send user to the Google Play Store
            final String appPackageName = mainAct.getPackageName(); // getPackageName() from Context or Activity object
            ArrayList<Field> altButtons = new ArrayList<>();
            Field btnField = new Field();
            btnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            btnField.color = screenData.barColor;
            btnField.image =  "icn-ok";
            btnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                    try {
                        mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            };
            altButtons.add(btnField);

            mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Play Store"),
                    null,
                    ApiInstance.activityHelper.getLocalizedString("\"You will be redirected to the Google Play Store.\""),
                    activity.getString(android.R.string.cancel),
                    altButtons, false, null);
        }

        // rate app
        else if (action.type.equals("rateApp")) {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            // The review flow result is not checked. Play may choose not to show the dialog, and
            // the app continues either way.
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(task1 -> {
                        // the flow result is not reported, the app flow continues either way
                    });
                }
            });
        }

        // enable field action
        else if (action.type.equals("enableField")) {
            // Searches both body and footer fields. Every field whose name matches is enabled, but
            // only call-to-action buttons are affected.
            List<Field> allFields = new ArrayList<>(screenData.fields);
            allFields.addAll(screenData.footerFields);
            for (Field mField : allFields) {
                if (mField.name.equals(action.value)) {
                    if (mField.view instanceof CallToActionButton) {
                        CallToActionButton button = (CallToActionButton) mField.view;
                        button.setEnabled(true);
                    }
                }
            }
        }

        // appStore action
        else if (action.type.equals("appStore")) {
            // send user to Google Play Store
            try {
                // action.value is used as the package id, unlike gardafenAppStore which uses this
                // app's own package.
                mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + action.value)));
            } catch (android.content.ActivityNotFoundException anfe) {
                mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + action.value)));
            }
        }

        // selector action
        else if (action.type.equals("selector")) {
            // check if the action needs to be validated
            String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            // The selector runs only when validation passes and the value is non-empty.
            if (validationError == null) {
                // invoke the selector if the value is present
                if (!action.value.isEmpty())
                    invokeSelector(action.value);
            } else {
                // alert the user that the selection(s) field needs to be completed
                navigationController.showError(validationError);
            }
        }

        // update_consult action
        else if (action.type.equals("update_consult")) {
            // Both consultation_id and consult_status must be present, or the update is ignored.
            if (action.data == null)
                return;
            String consultationId = action.data.optString("consultation_id");
            String status = action.data.optString("consult_status");
            if (consultationId.isEmpty() || status.isEmpty())
                return;

            Logger.TDLogI(this, " handleAction, update_consult, consultation id: " + consultationId + ", status: " + status);
            // For a cancelled visit, the help alert is shown first. The code then goes on to the
            // notification check below.
            if (status.equalsIgnoreCase("Cancelled")) {
                String statusText = action.data.optString("status_text");
                if (statusText.isEmpty())
                    statusText = ApiInstance.activityHelper.getLocalizedString("Your visit has been cancelled.");
                Action cancelGardafenHelpAction = new Action();
                cancelGardafenHelpAction.type = "gardafenHelp";
                cancelGardafenHelpAction.value = statusText;
                handleAction(cancelGardafenHelpAction, null);
            }

            boolean bAppLaunchedFromNotification = action.data.optBoolean("push_from_notification");
            Logger.TDLogI(this, " handleAction, appLaunchedFromNotification: " + bAppLaunchedFromNotification);

            if (bAppLaunchedFromNotification) {
                // if consult canceled or completed, don't open it
                if (status.equalsIgnoreCase("Cancelled") || status.equalsIgnoreCase("Completed")) {
                    // don't open canceled or completed visits
                } else {
                    // urlAction is the same object as action, so type and data are changed on the
                    // incoming action itself. The data is copied first so the added message and
                    // showHUD keys do not land on the original JSON.
                    Action urlAction = action;
                    urlAction.type = "url";
                    try {
                        urlAction.data = new JSONObject(action.data.toString());
                        urlAction.data.put("message", "Loading your video visit");
                        urlAction.data.put("showHUD", true);
                    } catch (JSONException e) {
                    }
                    handleAction(urlAction, null);
                }
            } else if (ApiInstance.videoConsultRunning && mainAct.videoRoomViewController != null) {
                // While a video consult is running, the join prompt appears only for a different
                // consultation id. optInt returns 0 when the id is not numeric.
                if (action.data.optInt("consultation_id") != mainAct.videoRoomViewController.consultId)
                    joinVideoAlert(action.data);
            } else {
                joinVideoAlert(action.data);
            }
        }

        // url action
        else if (action.type.equals("url")) {
            final String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {
                if (Misc.isNetworkAvailable(activity)) {
                    // Hidden fields are added to the old request before it is replaced on the
                    // following line, so they reach it only if buildURLRequest reads them back
                    // from urlRequest.
                    if (urlRequest != null) {

                        // add this controller's hidden response fields to the url params
                        urlRequest.populateParams(responseHiddenFields);

                        // check if the response contains hidden fields
                        if (urlResponse != null)
                            urlRequest.populateParams(urlResponse.responseHiddenFields);
                    }

                    // build a new request
                    urlRequest = buildURLRequest();

                    // merge in any params in the action and append them to the url
                    if (action.data != null)
                        urlRequest.populateParams(action.data);

                    // determine whether the HUD view is shown for this request
                    boolean showDialogForField = (actionField != null && actionField.view != null && !(actionField.view instanceof IndicatorViewActions))
                            || (actionField == null && screenData.params.contains("TDScreenOptionIsCard"));
                    // The HUD shows for views that are not indicator views, for card screens with
                    // no field, or when the data sets showHUD as true or 1. For the last case, the
                    // field must be absent or a CTA or icon button.
                    final boolean showHUD = (showDialogForField || (actionField == null && action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD", 0) == 1)))
                            || (actionField != null && (actionField.view instanceof CallToActionButton || actionField.view instanceof IconButton) && action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD", 0) == 1));

                    // check if the pre-nav actions take precedence over the HUD
                    final boolean showHUDPreNav = !action.preNavigation.contains("TDActionNavShowHUD") ? showHUD : true;

                    // The request is wrapped in a runnable so pre-navigation can defer it. Posting
                    // to the handler moves the UI work onto the main thread.
                    final Runnable requestRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // dispatch to the main thread
                            mainAct.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // remove a slash from the action value prefix
                                    if (action.value.startsWith("/"))
                                        action.value = action.value.replaceFirst("\\/", "");

                                    // check if should show hud
                                    if (showHUDPreNav) {

                                        // default message text
                                        String message = ApiInstance.activityHelper.getLocalizedString("Loading");
                                        // When there is no title, the message is moved to the
                                        // title and the message becomes null, so the HUD shows a
                                        // single line.
                                        if (action.data != null && action.data.has("message")) {
                                            // try to get a custom message to display
                                            message = action.data.optString("message");
                                        }

                                        // optional title text
                                        String title = (action.data != null && action.data.has("title")) ? action.data.optString("title")  : null;
                                        if (title == null) {
                                            // if no title, shift the message to be the title text
                                            title = message;
                                            message = null;
                                        }
                                        Logger.TDLogI(this, " showing HUD view : " + message);
                                        // show the HUD view with the specified message
                                        mainAct.showHUDView(getCompletionController(action), title, message, urlRequest.params, action, actionField);

                                        // for HUD utilizing buttons, stop the activity indicator view
                                        if (actionField != null
                                                && actionField.view != null
                                                && actionField.view instanceof CallToActionButton) {
                                            ((CallToActionButton) actionField.view).stopActivityIndicatorView();
                                        }
                                    } else {
                                        // rebuild the request params
                                        urlRequest = buildURLRequest();

                                        // add the user object's member_id
                                        if (ApiInstance.currentUser != null)
                                            urlRequest.params.put("logged_in_member_id", Integer.parseInt(ApiInstance.currentUser.getMemberID()));

                                        // determine whether to GET or POST the request
                                        GardafenAPI.HTTPMethod method = (action.method != null && action.method.equals("GET")) ?
                                                GardafenAPI.HTTPMethod.GET : GardafenAPI.HTTPMethod.POST;

                                        // execute the request
                                        GardafenAPIRequest apiTask = new GardafenAPIRequest(actionField, method);
                                        // Without a HUD, the request is rebuilt and sent directly.
                                        // logged_in_member_id throws NumberFormatException if the
                                        // member id is not an integer. The method defaults to POST
                                        // unless it is exactly "GET".
                                        apiTask.execute(action.value);
                                    }
                                }
                            });
                        }
                    };

                    // check if handling a pre-navigation action
                    if (handlePreNavigation(action, actionField, null, requestRunnable))
                        Logger.TDLogI(this, " url action pre-navigation handled: " + action.preNavigation);
                    else // not pre-navigation, execute the runnable
                        requestRunnable.run();

                } else {
                    // no internet, set an error message and display it
                    displayNoInternetError();
                }
            } else {
                navigationController.showError(validationError);
            }
        }

        // shareSocial action
        else if (action.type.equals("shareSocial")) {
            // The chooser pauses the activity, so the PIN prompt is suppressed for the return.
            mainAct.doNotShowPinPrompt = true;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mainAct.getResources().getString(R.string.share_story_default_text).replace("display_brand", ApiInstance.activityHelper.getDisplayBrand()));
            mainAct.startActivity(Intent.createChooser(shareIntent, ApiInstance.activityHelper.getLocalizedString("Share your story!")));
        }

        // agreement action
        else if (action.type.equals("agreement")) {
            // An agreement with no data does nothing beyond building the controller.
            final String agreementField = action.value;

            // create an agreement view controller
            final AgreementViewController agreementViewController = new AgreementViewController();
            if (agreementField != null && !agreementField.isEmpty())
                agreementViewController.agreementField = agreementField;
            agreementViewController.presentingVC = this;
            agreementViewController.mainAct = mainAct;

            // check for needed help text
            if (getScreen().data != null && getScreen().data.containsKey("agreements_read_required_help_text")) {
                String readRequiredMessage = (String) getScreen().data.get("agreements_read_required_help_text");
                if (readRequiredMessage != null && !readRequiredMessage.isEmpty())
                    agreementViewController.readRequiredHelpText = readRequiredMessage;
            }

            if (action.data != null) {

                // The field is stored on the action so the cancel closure can uncheck its
                // checkbox.
                action.field = actionField;
                try {
                    agreementViewController.agreementData = JSON.toMap(action.data);

                    // get agreement data and set it
                    agreementViewController.setAgreementData(agreementViewController.agreementData);

                    // implement an on-cancel closure
                    agreementViewController.onCancel = () -> {
                        // when an agreement is canceled via the cancel button, uncheck the checkbox
                        if (action.field != null && action.field.view instanceof FormCheckboxContainer)
                            ((FormCheckboxContainer) action.field.view).setCheckOnForOptionName(false, action.field.name);
                    };

                    // get the URL and present a web view with the agreement controller on top
                    String url = (String) agreementViewController.agreementData.get("file_url");
                    navigationController.showWebViewModalWithController(url, agreementViewController, new NavigationController.WebViewHandler() {
                        @Override
                        public void onViewInflated(View view) {
                            agreementViewController.inflatedView = view;
                            agreementViewController.setupScreenWithData(agreementViewController.getScreen());

                            // cancel button
                            View button = view.findViewById(R.id.modal_webview_cancel_button);
                            if (button != null)
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        navigationController.hideModalScreen();
                                    }
                                });

                            // done button
                            button = view.findViewById(R.id.modal_webview_done_button);
                            final TDTextView doneButton = (TDTextView) button;
                            if (doneButton != null) {
                                doneButton.setText(ApiInstance.activityHelper.getLocalizedString("Accept"));
                                doneButton.setVisibility(View.VISIBLE);
                                doneButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // null out the closure as this action will be valid
                                        agreementViewController.onCancel = null;

                                        if (agreementViewController.presentingVC != null
                                                && agreementViewController.agreementField != null
                                                && !agreementViewController.agreementField.isEmpty())
                                            agreementViewController.presentingVC.userDidAcceptAgreementField(agreementViewController.agreementField);

                                        navigationController.hideModalScreen();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPageStarted(View view, WebView webView, String url) {
                        }

                        @Override
                        public void onPageFinished(View view, WebView webView, String url) {
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            return false;
                        }
                    });
                } catch (JSONException e) {
                    Logger.TDLogE(this, "agreement action exception: " + e.getMessage());
                }
            }
        }

        // alert_url action
        else if (action.type.equals("alert_url")) {
            String url = action.value;
            final HashMap<String, Object> params = buildURLRequest().params;

            // merge in the action data in to the params to be sent via the url request
            if (action.data != null) {
                // Alert display keys are kept out of the request params; every other data key is
                // forwarded to the URL action.
                Iterator iterator = action.data.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (key.equals("alert_title")
                            || key.equals("alert_supertitle")
                            || key.equals("alert_message")
                            || key.equals("cancel_button_title")
                            || key.equals("button_title")
                            || key.equals("button_image")
                            || key.equals("button_color"))
                        continue;
                    params.put(key, action.data.opt(key));
                }

                ArrayList<Field> altButtons = new ArrayList<>();
                Field field1 = new Field();
                field1.title = action.data.optString("button_title").isEmpty() ? activity.getString(android.R.string.ok) : action.data.optString("button_title");
                field1.image =  action.data.optString("button_image");
                // The button colour comes from button_color, then the bar colour, then purple.
                String buttonColor = screenData.barColor.isEmpty() ? "purple" : screenData.barColor;
                field1.color = action.data.optString("button_color").isEmpty() ? buttonColor : action.data.optString("button_color");
                field1.action = new Action();
                field1.action.type = "url";
                field1.action.value = url;
                try {
                    // If conversion fails, the button's URL action has no data.
                    field1.action.data = (JSONObject)JSON.toJSON(params);
                }
                catch (Exception e) {
                }
                altButtons.add(field1);

                mainAct.showAlertView(this,
                        action.data.optString("alert_title"),
                        action.data.optString("alert_supertitle"),
                        action.data.optString("alert_message"),
                        null,
                        action.data.optString("cancel_button_title"),
                        altButtons,
                        false,
                        null,
                        false);
            }
        }

        // pop_screen
        else if (action.type.equals("pop_screen")) {
            navigationController.popScreen(true, false, null);
        }

        // pop_flow
        else if (action.type.equals("pop_flow")) {
            // Closes the parent's modal flow when there is one. In the SDK, the top-level
            // controller finishes the activity instead; otherwise nothing happens.
            if (navigationController.getParentNavController() != null && navigationController.getParentNavController().showingModalScreen())
                navigationController.getParentNavController().hideModalScreen();
            else if (Misc.isSdk() && navigationController.isTopNavController())
                activity.finish();
        }

        // calendar action
        else if (action.type.equals("calendar")) {
            if (action.data != null) {
                final TDCalendarUtility calendarUtility = new TDCalendarUtility();
                calendarUtility.init(this, new Runnable() {
                    @Override
                    public void run() {
                        // The event is created only once full calendar permission is held;
                        // otherwise the rejection path runs.
                        if (TDCalendarUtility.hasFullPermission(mainAct))
                            calendarUtility.createCalendarEventWithConsultation(action.data);
                        else
                            calendarUtility.calendarPromptRejected();
                    }
                });
            }
        }

        // map action
        else if (action.type.equals("map")) {
            openMapAction(action);
        }

        // trackEvent action
        else if (action.type.equals("trackEvent")) {
            trackEventAction(action);
        }

        // requestLocationPermissionAndContinue action
        else if (action.type.equals("requestLocationPermissionAndContinue")) {
            // This flag marks the share location screen as showing while the permission checks
            // run.
            shareLocationScreenShowing = true;
            mainAct.locationHandler.performLocationChecks(this::onLocationPermissionDenied, this);
        }

        // oAuth action
        else if (action.type.equals("oAuth")) {
            final String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {

                // check network connection
                if (Misc.isNetworkAvailable(activity)) {
                    // Single-element arrays let the web view callbacks created below read values
                    // assigned here.
                    final CallToActionButton[] ctaButton = new CallToActionButton[1];
                    if (actionField != null && actionField.view instanceof CallToActionButton) {
                        ctaButton[0] = (CallToActionButton) actionField.view;
                        ctaButton[0].startActivityIndicatorView();
                    }

                    // parse the oauth data from the action
                    final JSONObject[] successAction = new JSONObject[1];
                    final boolean[] compareRedirectUri = new boolean[1];
                    if (action.data != null) {
                        successAction[0] = action.data.optJSONObject("oAuth_success_action");
                        // Redirect URI verification defaults to on when the key is absent.
                        compareRedirectUri[0] = action.data.optBoolean("oAuth_verify_redirect_uri", true);
                    }

                    // generate a nonce to send with the url
                    final String nonce = UUID.randomUUID().toString().replace("-", "");

                    // capture and store redirect uri
                    final Uri uri = Uri.parse(action.value);
                    // The expected redirect is the redirect_uri query parameter of the start URL.
                    // It is compared against the scheme plus host of each loaded URL, so it must
                    // have no path to match.
                    final String redirectUri = uri.getQueryParameter("redirect_uri");

                    // build the request url
                    String url = action.value + "&nonce=" + nonce;

                    // debug
                    Logger.TDLogI(this, " oauth url: " + url);

                    // present the oauth url in a modal web view
                    navigationController.showWebViewModal(url, new NavigationController.WebViewHandler() {
                        @Override
                        public void onViewInflated(View view) {

                            // remove the modal title
                            view.findViewById(R.id.modal_webview_title).setVisibility(View.GONE);

                            // add an on-click method to the cancel button
                            view.findViewById(R.id.modal_webview_cancel_button).setOnClickListener(view1 -> {

                                // dismiss the modal
                                navigationController.hideModalScreen();

                                // stop activity indicator if present
                                if (ctaButton[0] != null)
                                    ctaButton[0].stopActivityIndicatorView();
                            });
                        }

                        @Override
                        public void onPageStarted(View view, WebView webView, String url) {
                            View progress = view.findViewById(R.id.modal_webview_progress);
                            if (progress != null)
                                progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(View view, WebView webView, String url) {
                            View progress = view.findViewById(R.id.modal_webview_progress);
                            if (progress != null)
                                progress.setVisibility(View.GONE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            // check if the url contains a code param
                            Uri uri = Uri.parse(url);
                            String code = uri.getQueryParameter("code");

                            // verify redirect uri if necessary
                            boolean redirectUriOK = true;

                            if (compareRedirectUri[0]) {
                                String baseUri = uri.getScheme() + "://" +  uri.getHost();
                                redirectUriOK = redirectUri != null && redirectUri.equals(baseUri);
                            }

                            // found code in the url?
                            if (code != null && !code.isEmpty() && successAction[0] != null && redirectUriOK) {
                                Action actionToInvoke = ScreenParser.parseAction(successAction[0]);
                                try {
                                    actionToInvoke.data.put("code", code);
                                    actionToInvoke.data.put("nonce", nonce);
                                } catch (JSONException e) {
                                }
                                navigationController.hideModalScreen();
                                handleAction(actionToInvoke, actionField);
                            }
                            // Returns false even after a match, so the WebView keeps loading the
                            // URL while the modal closes.
                            return false;
                        }
                    });
                }

                // no network, display error
                else
                    displayNoInternetError();
            } else {
                navigationController.showError(validationError);
            }
        }

        // oAuthLogin action
        else if (action.type.equals("oAuthLogin")) {
            final String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {

                // check network connection
                if (Misc.isNetworkAvailable(activity)) {
                    if (action.data == null)
                        return;

                    CallToActionButton ctaButton = null;
                    if (actionField != null && actionField.view instanceof CallToActionButton)
                        (ctaButton = (CallToActionButton) actionField.view).startActivityIndicatorView();

                    // User interaction stays disabled until the OAuth callback either fails or
                    // runs the completion action. On success it is not re-enabled here.
                    ApiInstance.userInteractionEnabled = false;

                    // merge in credentials
                    HashMap<String, Object> params = buildURLRequest().params;
                    try {
                        if (params.containsKey("username"))
                            action.data.put("username", params.get("username"));
                        // The password is added even when missing, in which case it is stored as
                        // null.
                        action.data.put("password", params.get("password"));
                    } catch (Exception e) {
                        // do nothing
                    }

                    // completion action
                    final boolean showSpinner = ctaButton != null;
                    final Action completionAction = action.data.has("completion_action") ? ScreenParser.parseAction(action.data.optJSONObject("completion_action")) : null;
                    final Action changePasswordAction = action.data.has("change_password_action") ? ScreenParser.parseAction(action.data.optJSONObject("change_password_action")) : null;
                    final CallToActionButton finalCtaButton = ctaButton;
                    navigationController.oAuthWebView = new OAuthWebView(mainAct, action.value, action.data, (ViewGroup) rootView, showSpinner, (success, changePassword) -> {
                        if (changePassword && changePasswordAction != null) {
                            handleAction(changePasswordAction, null);
                            if (finalCtaButton != null)
                                finalCtaButton.stopActivityIndicatorView();
                        } else {
                            if (success && completionAction != null) {
                                handleAction(completionAction, actionField);
                            } else {
                                ApiInstance.userInteractionEnabled = true;
                                if (finalCtaButton != null)
                                    finalCtaButton.stopActivityIndicatorView();
                            }
                        }
                    });
                }

                // no network, display error
                else
                    displayNoInternetError();
            } else {
                navigationController.showError(validationError);
            }
        }

        // appAuth action
        else if (action.type.equals("appAuth")) {

            // check network connection
            if (Misc.isNetworkAvailable(activity)) {
                // With no user, auth starts at once. With a logged-in user, it runs only after a
                // forced logout; otherwise the action is ignored.
                if (ApiInstance.data.currentUser() == null)
                    mainAct.appAuthAction(action);
                else {

                    // log out if "force_logout" is present
                    boolean needsLogout = action.data != null && action.data.optBoolean("force_logout");
                    if (needsLogout)
                        mainAct.logOutUser(true, () -> mainAct.appAuthAction(action));
                }
            }

            // no network, display error
            else
                displayNoInternetError();
        }

        // oAuthChangePassword action
        else if (action.type.equals("oAuthChangePassword")) {
            final String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {
                CallToActionButton ctaButton = null;
                if (actionField != null && actionField.view instanceof CallToActionButton)
                    (ctaButton = (CallToActionButton) actionField.view).startActivityIndicatorView();

                // merge in password
                JSONObject data = action.data;
                final CallToActionButton finalCtaButton = ctaButton;
                HashMap<String, Object> params = buildURLRequest().params;
                Object password = params.get("password");

                // completion action
                final Action completionAction = data.has("completion_action") ? ScreenParser.parseAction(data.optJSONObject("completion_action")) : null;
                // A password change is attempted only while the OAuth web view is in its
                // change-password state and the password param is a string; otherwise the button
                // keeps spinning.
                if (navigationController.oAuthWebView != null && navigationController.oAuthWebView.stateChangePassword && password instanceof String) {
                    navigationController.oAuthWebView.changePassword((String) password, (success, isNetworkAvailable) -> {
                        if (success && completionAction != null) {
                            handleAction(completionAction, null);
                        } else {
                            if (finalCtaButton != null)
                                finalCtaButton.stopActivityIndicatorView();
                        }
                    });
                }
            } else {
                navigationController.showError(validationError);
            }
        }

        // dismiss_keyboard
        else if (action.type.equals("dismissKeyboard")) {
            Misc.hideSoftKeyboard(activity);
        }

        // chatPollingStart
        else if (action.type.equals("chatPollingStart")) {
            startChatPollingService(action.data);
        }

        // chatPollingStop
        else if (action.type.equals("chatPollingStop")) {
            stopChatPollingService();
        }

        // submitFieldsStoredData
        else if (action.type.equals("submitFieldsStoredData")) {
            submitFieldsStoredData(action);
        }

        // chatAgentTyping
        else if (action.type.equals("chatAgentTyping")) {
            chatAgentTypingAction(action);
        }

        // email action
        else if (action.type.equals("email")) {
            launchEmailIntent(action);
        }

        // popToScreenName action
        else if (action.type.equals("popToScreenName")) {
            navigationController.popScreen(true, false, action.value);
        }

        // dialog action
        else if (action.type.equals("dialog")) {
            handleDialogAction(action);
        }

        // preview action
        else if (action.type.equals("preview")) {
            // The image preview is attached to the navigation controller's root view.
            getActionHandleHelper().handleImagePreview(navigationController.getRootView(), action.value);
        }

        // close modal screen action
        else if (action.type.equals("close_modal_screen")) {
            mainAct.navigationController.hideModalScreen();
        }
    }

}
