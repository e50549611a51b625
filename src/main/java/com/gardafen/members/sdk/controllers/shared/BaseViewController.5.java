package com.gardafen.members.sdk.controllers.shared;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MapViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions {


    // - declarations
    public Screen screenData;

    public MainActivity mainAct;

    public DrawableLinearLayout screenItemsContainer;

    public SwipeRefreshActions swipeRefresh;

    public NavigationController navigationController;

    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();

    public ActivityBase activity;

    public URLRequest urlRequest = new URLRequest();

    // - navigation helpers
    private HashMap<String, Object> getForwardedParams(Action action) {
        // Forwarding happens only when the action asks for it and carries "url_request_data". A
        // null return means nothing is forwarded, both when the data is absent and when it fails
        // to convert to a map.
        if (!action.preNavigation.contains("TDActionNavForwardUrlRequestParams") || action.data == null || !action.data.has("url_request_data"))
            return null;

        try {
            return JSON.toMap(action.data.optJSONObject("url_request_data"));
        }
        catch (Exception e) {
            Logger.TDLogE(this, "getForwardedParams error: " + e.getMessage());
            return null;
        }
    }

    private boolean handlePreNavigation(final Action action, final Field field, final BaseViewController viewController, final Runnable complete) {

        if (action.preNavigation != null &&
                !action.preNavigation.isEmpty() &&
                action.preNavigation.contains("TDActionNavCloseModalScreen") &&
                navigationController.getParentNavController() != null) {

            // The post-navigation step runs only after the modal finishes hiding, so any push
            // lands on the parent stack once the modal has closed. A true return tells the caller
            // that post-navigation has already been scheduled here.
            navigationController.getParentNavController().hideModalScreen(true, new Runnable() {

                @Override
                public void run() {
                    BaseViewController.this.handlePostNavigation(action, field, viewController, complete);
                }
            });

            return true;
        } else {
            return false;
        }
    }

    private void handlePostNavigation(final Action action, final Field field, final BaseViewController viewController, final Runnable complete) {

        if (action.postNavigation != null
                && !action.postNavigation.isEmpty()
                && action.postNavigation.contains("TDActionNavPushViewController")) {

            if (viewController != null) {


                // The push must target the same controller that handlePreNavigation just closed
                // the modal on. Otherwise the new screen would be pushed inside the dismissed
                // modal stack.
                if ((action.preNavigation.contains("TDActionNavCloseModalScreen")) &&
                        (navigationController.getParentNavController() != null)) {
                    navigationController.getParentNavController().pushViewController(viewController, true);
                } else {
                    navigationController.pushViewController(viewController, true);
                }
            } else {
                if (complete != null) {
                    complete.run();
                }
            }
        }
    }

    private boolean isModalScreen() {

        if (navigationController.getParentNavController() == null) {
            return false;
        }

        if (!navigationController.getParentNavController().showingModalScreen()) {

          return false;
        }

        // This returns true only while a modal is showing and this exact instance is the one
        // presented.
        return navigationController.getParentNavController().presentedViewController == this;
    }

    private BaseViewController getCompletionController(Action action) {

        // When this screen is the presented modal, or is about to be closed as one, the work
        // should complete on the parent stack's top controller rather than on this one.
        if ((isModalScreen() || action.preNavigation.contains("TDActionNavCloseModalScreen")) &&
                (navigationController.getParentNavController() != null))
        {

            return navigationController.getParentNavController().getTopController();
        } else {
            return this;
        }
    }
    private void openUrlAction(final Action action, final BaseViewController viewController) {

        // Any open dialog is dismissed first, and the browser or validation dialog is shown only
        // from the dismissal callback, so two dialogs are never up at the same time.
        mainAct.dismissDialog(new Function0<Unit>() {

            @Override
            public Unit invoke() {
                // An action that needs validation shows the named dialog instead of opening the
                // URL; the URL is never launched on that path.
                if ((action.needsValidation) && (action.data != null)) {
                    String dialogName = action.data.optString("validationDialog");
                    TDDialog dialog = TDDialogKt.dialogByName(screenData, dialogName);

                    if (dialog != null) {
                        mainAct.showDialog(viewController, dialog);
                    } else {
                        Logger.TDLogE(this, "openUrlAction error: validation dialog not found for name: " + dialogName);
                    }
                } else {
                    launchBrowserIntent(action.value);
                }

                return null;
            }
        });
    }

    private void launchBrowserIntent(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activity.startActivity(browserIntent);
        } catch (Exception e) {
            Logger.TDLogE(this, "launchBrowserIntent error: " + e.getMessage());
        }
    }

    private void trackEventAction(Action action) {

        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackEvent(action.value, "N/A", "N/A", true);
        }
    }

    // - submission
    private void submitFieldsStoredData(Action action) {

        ArrayList<Object> storedData = new ArrayList<Object>();
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {

            if (screenItemsContainer.getChildAt(i) instanceof FieldValueHandler) {
                Field field = ((FieldValueHandler) screenItemsContainer.getChildAt(i)).getField();
                if (field != null) {
                    Object fieldStoredData = Misc.fieldDataObject(field, "stored_data");
                    if (fieldStoredData != null) {
                        storedData.add(fieldStoredData);
                    }
                }
            }
        }

        // The stored data goes into the shared request parameters before the forwarded "url"
        // action runs, so that request carries it. Fields without stored data are skipped, and an
        // empty list is still sent.
        urlRequest.params.put("fields_stored_data", storedData);

        Action forwardUrlAction = new Action();
        forwardUrlAction.type = "url";
        forwardUrlAction.value = action.value;

        handleAction(forwardUrlAction, null);
    }

    // - chat polling service stop
    protected void stopChatPollingService() {

        Intent intent = new Intent(mainAct, ChatPollingService.class);
        this.mainAct.stopService(intent);
    }

    // - chat polling service start
    protected void startChatPollingService(JSONObject data) {

        Intent intent = new Intent(mainAct, ChatPollingService.class);
        intent.putExtra(ChatPollingService.INTENT_CHAT_POLLING_SERVICE, data.toString());
        mainAct.startService(intent);

        // Only a ChatViewController is registered with the service; for other controllers the
        // static reference is left as it was.
        if (this instanceof ChatViewController) {
            ChatPollingService.chatViewController = (ChatViewController) this;
        }
    }

    private void launchEmailIntent(Action action) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        // set email address
        if (action.value != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { action.value });
        }

        // set subject and body, custom fields
        if (action.data != null) {
            try {

                if (action.data.has("title")) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, action.data.getString("title"));
                }

                if (action.data.has("body")) {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, action.data.getString("body"));
                }
            }
            catch (JSONException e) {
                Logger.TDLogE(this, " failed to parse email info from action: " + action.data.toString());
            } finally {

                // The chooser is started from finally, so a JSON error while reading the subject
                // or body still opens the mail app with whatever extras were already set.
                // resolveActivity guards against devices that have no mail app.
                if (emailIntent.resolveActivity(mainAct.getPackageManager()) != null) {
                    mainAct.startActivity(emailIntent);
                }
            }
        } else {

            if (emailIntent.resolveActivity(mainAct.getPackageManager()) != null) {
                mainAct.startActivity(emailIntent);
            }
        }
    }

    private void openMapAction(Action action) {

        if (action == null || action.value == null)
            return;

        // Check if has Google Maps installed
        if (isGoogleMapsInstalled() && Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(this.activity)) {

            // - action value parsing
            StringTokenizer addressParts = new StringTokenizer(action.value, "\n");
            String placeName = "", suite = "";
            String addressLine, city, state, zip, stateZip, fullAddress = "";

            // - tracking
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "Open map action [" + action.value + "]");

            try {

                if (addressParts.countTokens() > 0) {


                    // Three lines are read as place name, suite and city line. Two lines are read
                    // as suite and city line, and one line as the city line alone. A leading place
                    // name is only taken when exactly three lines are present.
                    if (addressParts.countTokens() == 3) {
                        placeName = addressParts.nextToken();
                    }

                    // This check comes after the place name may have been taken, so with three
                    // lines the second one becomes the suite. With more than three lines, the
                    // extra leading lines land in place name and suite in an unintended order.
                    if (addressParts.countTokens()>1){
                        suite = addressParts.nextToken();
                    }

                    // With one line of text, placeName and suite stay empty and only the city line
                    // is parsed. If no line is left here, fullAddress stays "" and an empty
                    // address still reaches the map screen.
                    if (addressParts.hasMoreTokens()) {
                        addressLine = addressParts.nextToken();
                        final StringTokenizer cityStateZipParts = new StringTokenizer(addressLine, ",");

                        if (cityStateZipParts.countTokens() > 1) {

                            city = cityStateZipParts.nextToken();
                            // Given "City, ST 12345", this splits on the comma only, so the second
                            // token still carries the space before the state; stripping one
                            // character leaves "ST 12345". The input must have exactly that single
                            // space after the comma.
                            stateZip = cityStateZipParts.nextToken();
                            stateZip = stateZip.substring(1);

                            StringTokenizer stateZipParts = new StringTokenizer(stateZip, " ");

                            if (stateZipParts.countTokens() > 1) {

                                state = stateZipParts.nextToken();
                                zip = stateZipParts.nextToken();

                                // For "Clinic\nSuite 4\nBoston, MA 02110" this yields "Suite 4
                                // Boston, MA 02110(Clinic)". If there is no suite, the result
                                // starts with a single space.
                                StringBuilder address = new StringBuilder(suite);

                                address.append(" ");

                                address.append(city);
                                address.append(", ");
                                address.append(state);
                                address.append(" ");
                                address.append(zip);

                                if (!placeName.isEmpty()) {

                                    address.append("(");
                                    address.append(placeName);
                                    address.append(")");
                                }

                                fullAddress = address.toString();

                            } else {
                                ApiInstance.activityHelper.logException(new Exception("Open map action exception: " + "stateZipTokenizer"));
                                return;
                            }
                        } else {
                            ApiInstance.activityHelper.logException(new Exception("Open map action exception: " + "cityStateZipTokenizer"));
                            return;
                        }
                    }
                } else {
                    // no tokens
                    return;
                }

                ArrayList<String> addressDictionary = new ArrayList<>();
                addressDictionary.add(fullAddress);

                // Get screen
                Screen mapsScreen = ApiInstance.data.getScreenByName("MapScreen");

                if (mapsScreen != null) {
                    final MapViewController mapViewController = new MapViewController();
                    mapViewController.screenData = mapsScreen;
                    mapViewController.setAddressDictionary(addressDictionary);
                    mainAct.navigationController.showModalScreen(mapViewController, null);
                }
            }
            catch (Exception ex) {
                // - tracking
                ApiInstance.activityHelper.logException(new Exception("Open map action: " + ex.getMessage()));
            }

        } else {
            // No Google Maps
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Google Maps Not Found."));
        }
    }

    private void makePhoneCall(Intent intent, final Action action) {

        // The flag is read inside the alert callback, so it is computed once here, before any
        // dismissal happens.
        boolean shouldUpdateDismiss = (action != null && action.field != null
                && action.field.params.contains("TDFieldOptionDismissOnAction")) ? true : false;

        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction()
        {
            @Override
            public void onAlertViewDismissed() {

                if(shouldUpdateDismiss) mainAct.onBackPressed();
            }
        });

        // This is set before leaving for the dialer, so the activity can tell the call was an
        // intended departure.
        mainAct.permissionFlag = true;

        mainAct.startActivity(intent);
        // Inside the SDK host, a dismiss-on-action field also closes the whole activity once the
        // call starts.
        if (shouldUpdateDismiss && Misc.isSdk()) {
            mainAct.finish();
        }
    }

    private void joinVideoAlert(JSONObject data){

        Logger.TDLogI(this, " joinVideoAlert: "+(data!=null? data.toString() : ""));

        // Without a "value" key there is no URL for the Start button, so no alert is shown.
        if (data != null && data.has("value")){

            String title = data.optString("alert_title");


            if(title.isEmpty()){
                title = ApiInstance.activityHelper.getLocalizedString("Your video visit is ready!");
            }

            String message = data.optString("message_text");


            String cancelTitle = data.optString("cancel_button_title");
            if(cancelTitle.isEmpty()){

                cancelTitle = ApiInstance.activityHelper.getLocalizedString("No");
            }

            String buttonTitle = data.optString("action_button_title");
            if(buttonTitle.isEmpty()){

                buttonTitle = ApiInstance.activityHelper.getLocalizedString("Start");
            }

            final String fTitle = title;
            final String fMessage = message;
            final String fCancelTitle = cancelTitle;

            ArrayList otherButtons = new ArrayList<Field>();
            Field field = new Field();
            field.title = buttonTitle;
            field.color = "purple";
            field.image = "icn-videocamera";
            field.action = new Action();
            field.action.type = "url";
            // The Start button reuses the incoming data as its action data, so validation settings
            // such as "validationDialog" apply when the button is tapped.
            field.action.value = data.optString("value");
            field.action.data = data;
            otherButtons.add(field);

            // When the side menu is open, the alert waits until the menu has finished hiding so
            // the two do not overlap.
            if(mainAct.menuHandler.isMenuOpen()){

                mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                    @Override
                    public void run()
                    {
                        mainAct.showAlertView(fTitle,null,fMessage,fCancelTitle, otherButtons,false,null);
                    }
                });
            }
            else {
                mainAct.showAlertView(fTitle,null,fMessage,fCancelTitle, otherButtons,false,null);
            }


        }

    }





    //- helpers
    public void userDidAcceptAgreementField(final String fieldName) {

        if (fieldName == null || fieldName.isEmpty()) {
            return;
        }

        // Only a checkbox container registered under the same name is checked; other view types
        // are ignored.
        if (this.fields.containsKey(fieldName)) {

            View viewField = (View) fields.get(fieldName);
            if (viewField instanceof FormCheckboxContainer)
            {
                ((FormCheckboxContainer) viewField).setCheckOnForOptionName(true, fieldName);
            }
        }
    }

    public void addHiddenFields(HashMap<String, String> fieldsData) {

        // An existing hidden field with the same name is overwritten; otherwise a new one is
        // appended and tied to this screen.
        for (Map.Entry<String, String> hiddenField: fieldsData.entrySet() )
        {
            Field theField = Field.getFieldByName(this.screenData.hiddenFields, hiddenField.getKey().toString());

            if (theField != null) {
                theField.text = hiddenField.getValue().toString();
            } else {
                theField = new Field();
                theField.name = hiddenField.getKey().toString();
                theField.text = hiddenField.getValue().toString();
                theField.screenHiddenFields = this.screenData;
                this.screenData.hiddenFields.add(theField);
            }
        }
    }

    private static void clearViewsFocus(HashMap<String, View> fields) {
        for (Map.Entry<String, View> entry : fields.entrySet())
        {
            View view = entry.getValue();
             if (view.hasFocus()){
                 view.clearFocus();
             }
        }
    }

    // Runs the screen's own action, if it has one
    public void screenActionRequested() {
        if (screenData.action != null) {
            this.handleAction(screenData.action, null);
        }
    }

    public void displayNoInternetError() {

        // The overlay spinner is stopped only when the screen uses the nav bar overlay option.
        if (screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
        }

        activity.showError(ApiInstance.activityHelper.getLocalizedString("The Internet connection appears to be offline"));

        // Clearing the refreshing state here keeps the pull-to-refresh spinner from running
        // forever after a failed load.
        if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
            swipeRefresh.setRefreshing(false);
        }
    }

}
