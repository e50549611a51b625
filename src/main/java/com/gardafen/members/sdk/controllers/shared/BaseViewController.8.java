package com.gardafen.members.sdk.controllers.shared;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions {

    public MainActivity mainAct;
    public ActivityBase activity;

    // data
    public Screen screenData;
    public URLRequest urlRequest = new URLRequest();

    // fields
    public LinkedHashMap<String, View> fields = new LinkedHashMap<String, View>();

    // layout
    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;
    public FloatingActionButton fab;

    public int barColor;

    // owned and assigned references
    public NavigationController navigationController;

    // server switching
    public LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();

    /**
     * Runs a GardafenAPI call with urlRequest.params against the URL passed first to execute().
     * Only url[0] is used. The method defaults to POST.
     */
    public class GardafenAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>>
    {
        private IndicatorViewActions sender;
        private GardafenAPI.HTTPMethod httpMethod = GardafenAPI.HTTPMethod.POST;

        /**
         * The sender is set only when the field's view can show an activity indicator. Otherwise
         * the indicator steps are skipped.
         */
        public GardafenAPIRequest(Field f)
        {
            if (f != null && f.view != null && f.view instanceof IndicatorViewActions)
                this.sender = (IndicatorViewActions)f.view;
        }

        public GardafenAPIRequest(Field f, GardafenAPI.HTTPMethod m)
        {
            if (f != null && f.view != null && f.view instanceof IndicatorViewActions)
                this.sender = (IndicatorViewActions)f.view;
            httpMethod = m;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks user interaction for the whole request. onPostExecute is the only place here
            // that turns it back on, so a cancelled task would leave interaction disabled.
            ApiInstance.userInteractionEnabled = false;

            navigationController.disableAllFormTextFieldContainers();

            // show activity indicator
            if (sender != null)
            {
                sender.startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... url) {

            // Names the thread after the controller and URL so the request can be picked out in
            // thread dumps.
            Thread.currentThread().setName("td__GardafenAPIRequest_" + screenData.osController + "_" + url[0]);
            // Runs on the worker thread. A call that succeeded but returned something other than a
            // JSONObject is logged and turned into a failure carrying error 500, so onPostExecute
            // can always cast second to URLResponse on success and to Error on failure.
            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(httpMethod, url[0], urlRequest.params, false);
            if (result.first)
            {
                if (result.second instanceof JSONObject)
                {
                    ApiInstance.activityHelper.beginInteraction("Background Processing");
                    URLResponse newResponse = new URLResponse(mainAct, (JSONObject)result.second);
                    newResponse.setUrl(url[0]);
                    return new Pair(true, newResponse);
                }
                else {
                    ApiInstance.activityHelper.logException(new Exception("Unexpected response in GardafenAPIRequest: " + result.second.getClass().getSimpleName()));
                    return new Pair(false, new com.gardafen.members.sdk.api.Error(500, Localization.defaultNetworkError()));
                }
            }

            // A failed call's result is passed through as it is; onPostExecute casts its second
            // value to Error, so makeApiCall must put an Error there on failure.
            return result;
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            super.onPostExecute(result);

            ApiInstance.userInteractionEnabled = true;

            navigationController.enableAllFormTextFieldContainers();

            // stop activity indicator
            if (screenData.params.contains("TDScreenOptionNavBarOverlay"))
            {
                navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
            }

            // On success the sender's indicator is not stopped here. The response keeps only a
            // soft reference to the sender, so whatever handles the response stops it, and the
            // view is not held alive by it. On failure the indicator is stopped here, after the
            // failure completion has run.
            if (result.first)
            {
                URLResponse response = (URLResponse)result.second;
                if (sender != null)
                {
                    response.sender = new SoftReference<>(sender);
                }
                actionSuccessCompletion(response);
            }
            else
            {
                com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error)result.second;
                actionFailureCompletion(error);
                if (sender != null)
                {
                    sender.stopActivityIndicatorView();
                }
            }
        }
    }

    public interface PostRefreshStackTask { void execute(); }

    private boolean shareLocationScreenShowing;

    // connected action buttons
    private ConnectedViewCallback connectedViewCallback;

    private View lastFocusedControlView;

    /**
     * Only applies to home screens. Each call-to-action button takes its action from the new
     * screen's field of the same name, but only when the button text is unchanged. A button left
     * with no action type falls back to the screen action, which has already been replaced by
     * newScreen's action when newScreen is given.
     */
    private void setHomeScreenAction(Screen newScreen)
    {
        if (screenData.params.contains("TDScreenOptionIsHome"))
        {
            for (Field field: screenData.fields)
            {
                if (field.view != null && field.view instanceof CallToActionButton)
                {
                    if (newScreen != null)
                    {
                        screenData.action = newScreen.action;
                        Field newField = Field.getFieldByName(newScreen.fields, field.name);
                        if (newField != null && newField.text.equals(field.text))
                        {
                            field.action = newField.action;
                        }
                    }

                    if (field.action == null || field.action.type == null || field.action.type.isEmpty())
                    {
                        field.action = screenData.action;
                    }
                }
            }
        }
    }

    public void onPause() {
        Logger.TDLogI(this, "ON PAUSE " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

        stopRefreshTimer();
    }

    public void onActivityPaused()
    {
        stopRefreshTimer();
        forceCloseOpenDropdowns();
    }

    /**
     * Tracks the screen when analytics is present and restarts refresh, which pause stops.
     */
    public void onActivityResumed()
    {
        if (ApiInstance.activityHelper != null) ApiInstance.activityHelper.trackScreen(screenData.name);
        activateRefreshTimer();
    }

    /**
     * Clears the connected view callback both on the activity and here.
     */
    public void onStop()
    {
        connectedViewCleanUp();
        Logger.TDLogI(this, "ON STOP " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);
    }

    /**
     * The FAB is hidden at the start of a pop transition. The dialog is dismissed only on screens
     * that ask for it.
     */
    public void onStartPopTransition()
    {
        hideFAB();

        if (screenData != null && screenData.params.contains("TDScreenOptionDismissDialogOnTransition"))
        {
            mainAct.dismissDialog();
        }
    }

    public void onRefreshViewsInPopTransition(float transitionPercentage) {}

    protected void chatAgentTypingAction(Action action) {}

    public void onCancelTransition() {}

    /*----------------------------------------------------------*/
    /*                      Connected Action                    */
    /*----------------------------------------------------------*/
    private void connectedViewCleanUp()
    {
        activity.setConnectedViewCallback(null);
        this.connectedViewCallback = null;
    }

    public void hideFAB()
    {
        if (fab != null)
            fab.fadeOut();
    }

    public void showFAB()
    {
        if (fab != null)
            fab.fadeIn();
    }

    public void onPushTransitionStart()
    {

    }

    public void onPushTransitionEnd()
    {
        if (screenData != null && screenData.params.contains("TDScreenOptionShowDefaultDialog"))
        {
            showDefaultDialog();
        }
    }

    public void onBackButtonPressed(Runnable finishFunction)
    {
        finishFunction.run();
    }

    public void onCloseButtonPressed(Runnable finishFunction)
    {
        finishFunction.run();
    }

    public void onRefreshViewsInPushTransition(float transitionPercentage) {}

    /**
     * Video needs both camera and microphone permission.
     */
    public boolean hasVideoPermission() {
        boolean cameraPermission = mainAct.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean microphonePermission = mainAct.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return cameraPermission && microphonePermission;
    }

    /**
     * Priority order: a visible time_zone field wins, even when its value is null or not a string,
     * in which case null is returned. After that comes a string time_zone request param, and last
     * the hidden field's text.
     */
    @Override
    public String getTimeZone() {
        Field timeZoneField = Field.getFieldByName(screenData.fields, "time_zone");
        Field hiddenTimeZoneField = Field.getFieldByName(screenData.hiddenFields, "time_zone");
        String timeZoneUrlParam = urlRequest.params.containsKey("time_zone") && urlRequest.params.get("time_zone") instanceof String ? (String)urlRequest.params.get("time_zone") : null;

        if (timeZoneField != null) {
            if (timeZoneField.view != null && timeZoneField.view instanceof FieldValueHandler) {
                Object value = ((FieldValueHandler) timeZoneField.view).getFieldValue();
                return value != null && value instanceof String ? (String)value : null;
            }
            return null;
        }
        if (timeZoneUrlParam != null) {
            return timeZoneUrlParam;
        }
        if (hiddenTimeZoneField != null) {
            return hiddenTimeZoneField.text;
        }
        return null;
    }

    public void onDropDownFieldsInserted(List<Field> fields) {}

    /**
     * Uses the top controller's bar color for the button, but an empty color or "white" is
     * replaced with purple, since those would leave the button hard to see.
     */
    private void promptToStartOver() {
        ArrayList<Field> buttons = new ArrayList<>();
        Field button = new Field();
        button.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        button.color = navigationController.getTopController().screenData.barColor;

        if (button.color.isEmpty() || button.color.equals("white"))
        {
            button.color = "purple";
        }

        button.image = "icn-ok";
        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field clickedField) {
                // Confirming dismisses the alert and then pops back to the start of the flow.
                mainAct.dismissAlertView(true);
                mainAct.navigationController.popScreen(true, true, null);
            }
        };
        buttons.add(button);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Start over?"), null, ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"), mainAct.getResources().getString(android.R.string.cancel), buttons, false, null);
    }

    protected void runCardIOIntent()
    {
        if (ApiInstance.activityHelper != null)
        {
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, screenData.name + " | " + screenData.osController + " | runCardIOIntent()");
            ApiInstance.activityHelper.runCardIOIntent(mainAct);
        }
    }

    /**
     * Acts only while the share-location screen is showing and the screen has an action. A denied
     * permission still moves the flow on.
     */
    public void onLocationPermissionDenied() {
        if (shareLocationScreenShowing && screenData.action != null)
        {
            screenActionRequested();
        }
    }

    /**
     * When permission is granted, the flow also moves on, geo monitoring is saved as on, and
     * geofences are set up.
     */
    public void onLocationPermissionGranted() {
        if (shareLocationScreenShowing && screenData.action != null)
        {
            screenActionRequested();
            LocationNotificationsViewController.saveGeoMonitoringPref(true);
            ApiInstance.activityHelper.prepareGeofences();
        }
    }

    public void onLocationReceived(Location location) {

    }

    public void onActivityDestroyed() {

    }

    public boolean onBackPressedModalHandle() {
        return false;
    }

    /**
     * A progress value of -1 marks a screen that cannot be navigated back from.
     */
    public boolean backNavigationAllowed()
    {
        return screenData.progress != -1;
    }

    /**
     * Returns true exactly when back navigation is allowed.
     */
    public boolean onBackPressedHandle() {

        if (backNavigationAllowed())
        {
            return true;
        }
        return false;
    }

    public void onActivityLowMemory() {
        // override in derived classes.
    }

    /**
     * Skipped during automated testing and while TalkBack is on.
     */
    private void requestReview() {
        if (!ApiInstance.isAutomatedTesting && !ApiInstance.isTalkbackEnabled()) {
            ArrayList<Field> buttons = new ArrayList<>();
            Field button = new Field();
            button.title = ApiInstance.activityHelper.getLocalizedString("Sure!");
            button.color = "purple";
            button.image = "icn-ok";
            button.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field clickedField) {
                    mainAct.dismissAlertView(true);
                    try {
                        // Opens the Play Store app. If no activity can handle market links, it
                        // falls back to the web listing.
                        mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gardafen.members")));
                    } catch (ActivityNotFoundException anfe) {
                        mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gardafen.members")));
                    }
                }
            };
            buttons.add(button);

            mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Want to rate your app experience?"), null, ApiInstance.activityHelper.getLocalizedString("\"You will be redirected to the Google Play Store.\""), ApiInstance.activityHelper.getLocalizedString("No Thanks"), buttons, false, null);
        }
    }

    /**
     * Uses the screen's bar color when one is set, and light blue otherwise.
     */
    public int fieldTintColor()
    {
        if(!screenData.barColor.isEmpty())
        {
            return ColorUtils.colorForColorString(activity, screenData.barColor);
        }
        else
        {
            return activity.getResources().getColor(com.gardafen.members.sdk.R.color.lightBlueColor);
        }
    }

    public void setScreenData(Screen screen)
    {

    }

    /**
     * Replaces the data and rebuilds the screen from scratch. Both containers are emptied first so
     * that old views are not duplicated.
     */
    public void update(Screen _screenData)
    {
        this.screenData = _screenData;

        screenItemsContainer.removeAllViews();
        footerItemsContainer.removeAllViews();

        setupScreenWithData(_screenData);
    }

    /**
     * Reports true only when Play Services is available and the Google Maps package is installed.
     */
    public boolean isGoogleMapsInstalled()
    {
        int gmsInstalled = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainAct);
        boolean installed = false;

        if(gmsInstalled == ConnectionResult.SUCCESS)
        {
            try
            {
                mainAct.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
                installed = true;
            }
            catch(PackageManager.NameNotFoundException e)
            {
                installed = false;
            }
        }
        else
        {
            installed = false;
        }

        return installed;
    }

    /**
     * Collects values keyed by field name. Views that do not handle values, views with no Field,
     * and fields marked TDFieldOptionAvoidSavingFieldValue are skipped. Photo pickers are read
     * with getFieldValue(true).
     */
    @Override
    public HashMap<String, Object> getFieldValues()
    {
        HashMap<String, Object> values = new HashMap<String, Object>();

        for (String key : fields.keySet())
        {
            View fieldView = fields.get(key);

            if (fieldView instanceof FieldValueHandler)
            {
                FieldValueHandler fieldValueHandler = (FieldValueHandler)fieldView;
                Field field = fieldValueHandler.getField();
                if (field == null || field.params.contains("TDFieldOptionAvoidSavingFieldValue")) continue;

                if (fieldView instanceof FormPhotoPicker)
                {
                    FormPhotoPicker photoPicker = (FormPhotoPicker)fieldView;
                    values.put(key, photoPicker.getFieldValue(true));
                }
                else
                {
                    values.put(key, fieldValueHandler.getFieldValue());
                }
            }
        }

        return values;
    }

    /**
     * Does nothing before a navigation controller is assigned, because saved values live there,
     * keyed by screen name and then field name.
     */
    public void applySavedValueToFieldView(Field fieldData)
    {
        if (navigationController == null) return;

        Object fieldValue = savedFieldValueForFieldName(fieldData.name, screenData.name);
        if (fieldValue != null && fieldData.view != null && fieldData.view instanceof FieldValueHandler)
        {
            ((FieldValueHandler)fieldData.view).setFieldValue(fieldValue);
        }
    }

    /**
     * Returns null when the screen has no saved values or the field has none.
     */
    public Object savedFieldValueForFieldName(String name, String screenName)
    {
        HashMap<String, Object> screenFieldValues = navigationController.savedFieldValues.get(screenName);

        if (screenFieldValues == null)
        {
            return null;
        }

        return screenFieldValues.get(name);
    }

    /**
     * Closes every open dropdown, so none stays open while the activity is paused.
     */
    public void forceCloseOpenDropdowns()
    {
        if (fields.size() > 0)
        {
            for (Map.Entry<String, View> entry: fields.entrySet())
            {
                if (entry.getValue() instanceof FormTextFieldContainer)
                {
                    FormTextFieldContainer field = (FormTextFieldContainer)entry.getValue();
                    if (field.dropDown != null)
                    {
                        field.dropDown.forceCloseDropdown();
                    }
                }
            }
        }
    }

    /**
     * The value "dismiss" closes the current dialog. Any other value shows the first dialog on
     * this screen whose name matches. An unknown name does nothing.
     */
    private void handleDialogAction(Action action)
    {
        if (action.value.equals("dismiss"))
        {
            mainAct.dismissDialog();
        }
        else
        {
            for (TDDialog dialog: screenData.dialogs)
            {
                if (dialog.getName().equals(action.value))
                {
                    mainAct.showDialog(this, dialog);
                    break;
                }
            }
        }
    }

    /**
     * Drops taps older than one second from the front of the queue. Taps are added in time order,
     * so it stops at the first recent one.
     */
    @Override
    public void removeEventsOverLimit() {
        long oneSecond = System.currentTimeMillis() - 1000;

        for (int i = 0; i < tapTouchEvents.size() && tapTouchEvents.peekFirst() != null; i++) {
            if (tapTouchEvents.peekFirst().time < oneSecond)
                tapTouchEvents.poll();
            else
                break;
        }
    }

    // opens the server switcher screen
    public void showServerSwitcher()
    {
        Action action = new Action();
        action.type = "modal_screen";
        action.value = "ServerSwitcher";
        handleAction(action, null);
    }

    /**
     * Action 1 is ACTION_UP. Each finger lift is queued, and a fourth tap still in the queue opens
     * the server switcher, which amounts to four taps within about a second once old taps have
     * been trimmed.
     */
    public void serverSwitcherControlTouchEvent(MotionEvent event)
    {
        if (event.getAction() == 1)
        {
            tapTouchEvents.add(new TouchEvent(0, 0, this));
            if (tapTouchEvents.size()>3){
                showServerSwitcher();
            }

        }
    }

    public void dropDownItemSelected(FormTextFieldContainer container, String selectedOption) {}

    public void dropDownItemSelected(FormTextFieldContainer container, String selectedOption, int index) {}

    public void onKeyboardHidden() {}

    public View getLastFocusedControlView() {
        return lastFocusedControlView;
    }

    /**
     * Focus is restored only outside touch mode, meaning keyboard or D-pad navigation, where focus
     * can be seen.
     */
    public void restoreFocus() {
        if (lastFocusedControlView != null && !lastFocusedControlView.isInTouchMode()) {
            lastFocusedControlView.requestFocus();
        }
    }
}
