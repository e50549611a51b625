package com.gardafen.members.sdk.controllers.shared;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Base64File;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FileUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

/**
 * Base controller for handling logic for all screens
 */
public class BaseViewController implements
    TouchEvent.TouchEventHandler,
    IFieldControllerActions
{
    public static interface PostRefreshStackTask {
        public abstract void execute();
    }

    // data / resources
    public ActivityBase activity;
    public NavigationController navigationController; // the navigation controller showing this controller
    public Screen screenData;
    public URLRequest urlRequest = new URLRequest();
    public URLResponse urlResponse;
    public HashMap<String, Object> selectedData = new HashMap<>();
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    protected JSONObject responseHiddenFields; // hidden fields found in last response

    // helper properties
    public boolean isStarted; // if onStart was called (NO = still in creation phase)

    public ArrayList<BaseViewController> childVC = new ArrayList<>(); // child controllers that are notified of configuration changes
    public boolean didClearSavedFieldValues; // only clear saved field values once!

    // instance variables
    private ConnectedViewCallback connectedViewCallback;
    private View savedAccessibilityFocusedView;

    // references
    public MainActivity mainAct;
    public View rootView;
    public ScreenScrollView rootScrollView;
    public SwipeRefreshActions swipeRefresh; // for pull to refresh

    public FormTextFieldContainer inputOnDemand; // input on demand field container
    protected int generalMargin; // - to make calculations with margin values

    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer; // - container for footer fields
    public TextView header; //optional header for screen
    private Timer refreshTimer;
    public Rect scrollBounds = new Rect();

    private IUIFactory uiFactory;

    /**
     * Decode a base64 document on a background thread and open it
     * @param action
     */
    public void handleBase64DocumentAction(final Action action, final Runnable callback) {
        // Runs off the main thread because decoding a large base64 payload into a file would block
        // the UI. User interaction is disabled for the whole decode and re-enabled at the end
        // whether it succeeded or failed, because the catch block does not rethrow.
        new Thread(() -> {
            ApiInstance.userInteractionEnabled = false;
            try {
                JSONObject selectedData = action.data.getJSONObject("selectedData");
                final Base64File file = Base64File.fromJson(selectedData);
                final String mimeType = ResponseFile.Extensions.typeForExtension(file.getExtension());
                final File nativeFile = FileUtils.createFileInSharedDir(mainAct, file.getFilename());
                FileUtils.decodeBase64(file.getBase64Content(), nativeFile);
                // The viewer intent must be started on the main thread, so it is posted to the
                // activity handler. The callback is handed to Misc.actionViewIntent instead of
                // being run here.
                mainAct.getHandler().post(() -> Misc.actionViewIntent(mainAct, nativeFile, mimeType, callback));
            }
            catch (Exception e) {
                Logger.TDLogE(this, e.getMessage());
                // The error is shown on the main thread. The callback is still posted so the
                // caller's flow continues after a failed write.
                mainAct.getHandler().post(() -> {
                    activity.showError(ApiInstance.activityHelper.getLocalizedString("Failed to write file to disk"));
                    if (callback != null) {
                        mainAct.getHandler().post(callback);
                    }
                });
            }
            // This runs after both the success and failure branches. A Throwable that is not an
            // Exception would skip it and leave interaction disabled.
            ApiInstance.userInteractionEnabled = true;
        }, "td__" + this.screenData.osController + "_handleBase64DocumentAction").start();

    }

    /**
     * Check if this viewcontroller is part of a modal screen
     * @return
     */
    public boolean isThisAModalScreen() {
        // This is true only when this controller is the one the parent navigation controller is
        // currently presenting modally. A null parent, or no presented controller, means it is not
        // modal.
        if (navigationController.getParentNavController() == null) {
            return false;
        }
        if (navigationController.getParentNavController().presentedViewController == null) {
            return false;
        }
        return (navigationController.getParentNavController().presentedViewController == this);
    }

    public void actionSuccessCompletion(URLResponse response) {
        actionSuccessCompletion(response, null);
    }

    public static void stopActivityIndicatorView(URLResponse response) {
        // The sender is held through a reference whose get() can return null, so the null check
        // covers a sender that is already gone. The cast assumes any live sender implements
        // IndicatorViewActions.
        IndicatorViewActions sender = (IndicatorViewActions) response.sender.get();
        if (sender != null) {
            sender.stopActivityIndicatorView();
        }
    }

    /**
     * Response from the request made by this controller was successful
     * @param urlResponse
     * @param postRefreshTask optional task to execute post refreshing
     */
    public void actionSuccessCompletion(URLResponse urlResponse, PostRefreshStackTask postRefreshTask) {
        mainAct.hideError();
        // Only the first response error is reported. The indicator is stopped here because the
        // early return skips every later branch that would stop it.
        if (urlResponse.hasError()){
            actionFailureCompletion(urlResponse.responseErrors.get(0));
            stopActivityIndicatorView(urlResponse);
            return;
        }
        // stop the pull to refresh indicator
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        ApiInstance.activityHelper.endInteraction("Background Processing");
        ApiInstance.activityHelper.beginInteraction("Rendering");

        // Hidden fields are taken from every successful response, even one that carries no
        // screens.
        responseHiddenFields = urlResponse.responseHiddenFields;

        // 0) refresh the navigation stack with the returned screens
        if (urlResponse.hasScreens()) {

            // By default the caller's post-refresh task runs after the stack refresh. With
            // WaitForRefresh and actions present, that task is replaced (not chained), so the
            // caller's task is dropped. The response actions then run only after the stack has
            // been rebuilt.
            PostRefreshStackTask task = postRefreshTask;

            // WaitForRefresh screen option
            if (this.screenData.params.contains("TDScreenOptionWaitForRefresh") && urlResponse.hasActions()) {
                task = () -> mainAct.getHandler().post(() -> {

                    for (final Action action : urlResponse.responseActions) {
                        handleAction(action, null);
                    }

                });
            }
            navigationController.refreshStack(urlResponse.responseScreens, this, task);
        }
        // This dereferences responseScreens without a hasScreens check, so the list must not be
        // null even when it is empty.
        Logger.TDLogI(this, " # of screens in response: " + urlResponse.responseScreens.size());
        // 1) dismiss modal screen if necessary
        if (this.screenData.params.contains("TDScreenOptionActionDismiss")) {
            if (isThisAModalScreen()) {
                BaseViewController topController = navigationController.getParentNavController().getTopController();
                // Before the modal closes, the selected data is handed to the controller under it,
                // so that controller can read the modal's choices.
                topController.selectedData = selectedData;
                Logger.TDLogI(this, "TDScreenOptionActionDismiss setting selected data for: " + topController.screenData.name + " | " + topController.screenData.osController + ", data: " + topController.selectedData);
            }
            mainAct.navigationController.hideModalScreen();
            stopActivityIndicatorView(urlResponse);
        }
        else if (urlResponse.shouldShowScreens()) {
            // 2) show the first screen of the response
            if (configureResponseScreen(urlResponse)) return;
        }
        else {
            stopActivityIndicatorView(urlResponse);
        }

        // 3) perform final actions only if present
        if (urlResponse.hasActions()) {
            // with wait for refresh and new screens, the actions already run after the refresh
            if (!(urlResponse.hasScreens() && this.screenData.params.contains("TDScreenOptionWaitForRefresh"))) {
                for (final Action action : urlResponse.responseActions) {
                    // pass the field along if this action originated from a field controller
                    Field field = null;
                    // Only actions flagged with TDActionNavForwardActionField receive the
                    // originating field. All other actions get null even if the sender is a field.
                    if (action.preNavigation.contains("TDActionNavForwardActionField")) {
                        Object sender = urlResponse.sender.get();
                        if (sender instanceof FieldValueHandler) {
                            field = ((FieldValueHandler) sender).getField();
                        }
                    }
                    handleAction(action, field);
                }
            }

        }
        // 4) handle user session
        if (urlResponse.hasMember() && urlResponse.hasAuthentication()) {
            JSONObject jsonAuth = null;
            try {
                // The authentication JSON is copied by reparsing its string form, so merging
                // member entries into it does not change responseAuthentication. A parse failure
                // leaves jsonAuth null and the merge is skipped.
                jsonAuth = new JSONObject(urlResponse.responseAuthentication.toString());
            } catch (Exception e) {
            }
            if (jsonAuth != null && urlResponse.responseMember != null) {
                Misc.addEntriesFromJson(jsonAuth, urlResponse.responseMember);
            }

            // The user is created even when jsonAuth is null after a failed parse.
            User user = User.createUserWithData(jsonAuth);
            ApiInstance.data.saveUser(user);
            ApiInstance.dataManager.migrateToMemory();

            // - setup location preferences
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ApiInstance.setPref("pref_location_allowed", true);
                ApiInstance.setPref("pref_monitoring_location_enabled", true);
            }
            if (LocationHandler.locationPermissionGranted(ApiInstance.appContext)) {
                ApiInstance.activityHelper.prepareGeofences();
            }
        }
        // save response for future reference (ie hidden fields)
        this.urlResponse = urlResponse;
    }

    /**
     * Setup screen response, returns true if further navigation processing isn't needed.
     * @param urlResponse
     * @return
     */
    protected boolean configureResponseScreen(URLResponse urlResponse) {
        // Callers reach this only when shouldShowScreens() is true, and the list is assumed
        // non-empty.
        Screen screen = urlResponse.responseScreens.get(0); // only the first screen is used
        // A response for the same screen name on a pull-to-refresh screen counts as a refresh, not
        // a navigation. The screen is left as it is.
        if (screenData.params.contains("TDScreenOptionPullToRefresh") && screen.name.equals(screenData.name)) {
            stopActivityIndicatorView(urlResponse);
            if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
                swipeRefresh.setRefreshing(false);
            }

            // same screen was refreshed, no further processing
            return true;
        }

        showResponseScreen(urlResponse, screen);
        return false;
    }

    /**
     * Configures the controller for the response screen and shows it
     * @param urlResponse
     * @param screenData
     */
    private void showResponseScreen(URLResponse urlResponse, Screen screenData) {
        // Controllers are looked up by osController name. An unknown name shows nothing and only
        // stops the indicator.
        final BaseViewController vc = activity.viewControllers.get(screenData.osController);
        if (vc != null) {
            // The target controller is reused and its request, response and screen are
            // overwritten, so any state left from its previous showing is replaced.
            vc.urlRequest = buildURLRequest();
            vc.urlResponse = urlResponse;
            vc.screenData = screenData;

            // The navigation controller is captured in a local so the posted lambdas use the one
            // active now, even if this.navigationController changes before they run.
            final NavigationController navigationController = this.navigationController;

            // default progress of 100 when neither screen has a progress, except for chat and forced modal screens
            if (vc.screenData.progress == -1
                    && this.screenData.progress == -1
                    && !(vc instanceof ChatViewController)
                    && !vc.screenData.params.contains("TDScreenOptionForceModalScreen")
            ) {
                vc.screenData.progress = 100;
            }
            if (vc.screenData.progress == -1 && !vc.screenData.params.contains("TDScreenOptionStartNewFlow")) {

                // An already visible modal is hidden first, and the new one is shown only after
                // that hide completes, so two modals are never animated at once.
                if (this.navigationController.showingModalScreen()) {
                    this.navigationController.hideModalScreenAnimated(() -> mainAct.getHandler().post(
                            () -> navigationController.showModalScreen(vc, urlResponse)
                    ));
                }
                else {
                    mainAct.getHandler().post(() -> {
                        navigationController.showModalScreen(vc, urlResponse);
                    });
                }

            }
            else {
                mainAct.getHandler().post(() -> navigationController.pushViewController(vc, true));
            }
        }
        else {
            stopActivityIndicatorView(urlResponse);
        }

    }

    /**
     * Response from the request made by this controller failed
     * @param error
     */
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        activity.showError(error.errorString);
        // A 401 response logs the user out after the error has been shown.
        if (error.code == 401) {
            mainAct.logOutUser(true);
        }
    }

    /**
     * Call Selector by name
     * @param selector
     */
    public void invokeSelector(final String selector) {
        // Unknown selector names are ignored silently. A null selector throws here.
        if (selector.equals("promptToStartOver")) {
            promptToStartOver();
        }
        else if (selector.equals("screenActionRequested")) {
            screenActionRequested();
        }
        else if (selector.equals("openSettings")) {
            openAppSettings();
        }
        else if (selector.equals("logout")) {
            mainAct.showLogoutAlertView();
        }
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mainAct.getPackageName(), null);
        intent.setData(uri);
        mainAct.startActivity(intent);
    }

    public void setNavigationController(final NavigationController navigationController, View rootView){
        this.navigationController = navigationController;
        this.rootView = rootView;
        // mainAct must be assigned before setActivity, because the UIFactory created there is
        // built from mainAct.
        this.mainAct = this.navigationController.getMainAct();
        this.setActivity(this.navigationController.activity);
        this.generalMargin = this.navigationController.activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    }

    public void setActivity(ActivityBase activity) {
        this.activity = activity;
        this.uiFactory = new UIFactory(this.mainAct, this);
    }

    /**
     * Gets array of views ordered by entering animation push positional order.
     * @return
     */
    public ArrayList<View> getEnteringPushOrderedViews() {
        ArrayList<View> views = new ArrayList<>();

        // A height of zero means layout has not been measured yet, and null signals the caller to
        // skip the animation. Unlike getOrderedViews, this method does not try to measure here.
        if (scrollBounds.height() == 0) {
            return null;
        }
        for (int i = 0, ilen = this.screenItemsContainer.getChildCount(); i < ilen; i++) {
            View child = this.screenItemsContainer.getChildAt(i);
            // Only children whose top lies within the placeholder height, meaning the first
            // screenful, take part in the push animation.
            if (child.getTop() <= navigationController.getScreenPlaceholderHeight()) {
                views.add(this.screenItemsContainer.getChildAt(i));
            }
        }
        // The footer container is always added last, so it animates after the content.
        if (screenData.footerFields.size() > 0) {
            views.add(footerItemsContainer);
        }

        return views;
    }

    /**
     * Gets array of views ordered by positional order onscreen for animation.
     * @return
     */
    public ArrayList<View> getOrderedViews() {
        ArrayList<View> views = new ArrayList<>();

        if (scrollBounds.height() == 0) {
            // sometimes we're called too early to get this sizing. beginning of text input field animation.
            screenItemsContainer.getHitRect(scrollBounds);
            if (scrollBounds.height() == 0) {
                // still no luck, too early
                return null;
            }
        }
        for (int i = 0, ilen = this.screenItemsContainer.getChildCount(); i < ilen; i++) {
            // getGlobalVisibleRect writes into scrollBounds, so the stored bounds end up
            // reflecting the last child checked rather than the container.
            if (this.screenItemsContainer.getChildAt(i).getGlobalVisibleRect(scrollBounds)) {
                views.add(this.screenItemsContainer.getChildAt(i));
            }
        }
        if (screenData.footerFields.size() > 0) {
            views.add(footerItemsContainer);
        }
        return views;
    }

    public ScreenScrollView getRootScrollView() {
        return rootScrollView;
    }

    /**
     * Shows a help action telling the user that the doctor might not be ready yet
     */
    public void showNoVideoAuthError() {
        // use this as a lightweight instruction to contact CS
        Action action = new Action();
        action.type = "gardafenHelp";
        action.value = ApiInstance.activityHelper.getLocalizedString("Your doctor might not be ready yet. Please try loading this screen again. Call customer service if the problem persists");
        handleAction(action, null);
    }

    /**
     * Ensure that vertical alignment is placed correctly.
     * @param w
     * @param h
     */
    public void onSizeChanged(int w, int h) {
        uiFactory.resolveScreenLayout();
        if (screenData.params.contains("TDScreenOptionIsAppEntry")) {
            // special case for 'entry' screens (ie welcome, triage, login, etc)
            centerContentVertically();
        }
    }

    /**
     * Center content vertically for screens that optionally support it
     */
    protected void centerContentVertically() {
        // This is the free space left after the footer and the content. For example, a 1000 px
        // scroll view with a 200 px footer and 500 px of content gives 300 px, so the top padding
        // is 150 px. If the content is too tall, the result is negative and so is the padding.
        int centered = rootScrollView.getMeasuredHeight() - footerItemsContainer.getMeasuredHeight() - getContentHeight();
        screenItemsContainer.setPadding(0, Math.round(centered / 2f), 0, 0);
    }

    /**
     * @return Calculates the measured view height for this content
     */
    private int getContentHeight() {
        int height = 0;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            height += Misc.getVerticalSpaceForView(screenItemsContainer.getChildAt(i));
        }
        return height;
    }
    
    private void containerConfigChange(View child) {
        ViewGroup group = (ViewGroup) child;
        for (int i = 0, ilen = group.getChildCount(); i < ilen; i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof FieldValueHandler) {
                FieldValueHandler fieldValueHandler = (FieldValueHandler) childView;
                fieldValueHandler.onConfigurationChanged();
            }
        }
    }

    public void onConfigurationChanged() {
        // MyGardafenViewController is excluded from the top margin reset under the navigation bar.
        if (swipeRefresh != null && !(this instanceof MyGardafenViewController)) {
            ViewGroup.MarginLayoutParams params = swipeRefresh.getMarginLayoutParams();
            params.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
            swipeRefresh.setMarginLayoutParams(params);
        }
        setScreenItemsContainerBottomPadding();
        /**
         * - call on-configuration change method, as well as the child containers
         */
        for (int i = 0, ilen = screenItemsContainer.getChildCount(); i < ilen; i++) {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof FieldValueHandler) {
                FieldValueHandler fieldValueHandler = (FieldValueHandler) child;
                fieldValueHandler.onConfigurationChanged();
            } else {
                // Views tagged with container_key are treated as ViewGroups, and only their direct
                // children are notified.
                if (child.getTag(R.id.container_key) != null) {
                    containerConfigChange(child);
                }
            }
        }

        if (footerItemsContainer != null) {
            for (int i = 0, ilen = footerItemsContainer.getChildCount(); i < ilen; i++) {
                View child = footerItemsContainer.getChildAt(i);
                if (child instanceof FieldValueHandler) {
                    FieldValueHandler fieldValueHandler = (FieldValueHandler) child;
                    fieldValueHandler.onConfigurationChanged();
                } else {
                    if (child.getTag(R.id.container_key) != null) {
                        containerConfigChange(child);
                    }
                }
            }
        }

        // This assumes the header view implements FieldValueHandler. Any other header throws a
        // ClassCastException.
        if (header != null) {
            ((FieldValueHandler) header).onConfigurationChanged();
        }
        for (BaseViewController vc : childVC) {
            vc.onConfigurationChanged();
        }
    }

    /**
     * Cancels and removes the timer safely.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            Logger.TDLogI(this, "Cancelling refresh timer from " + Misc.getCallingMethodName());
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Activates or reactivates a timer to perform automated screen refresh.
     */
    protected void activateRefreshTimer() {
        if (!screenData.params.contains("TDScreenOptionAutoRefresh")) {
            return;
        }
        // Any existing timer is cancelled first, so calling this again never leaves two timers
        // running.
        stopRefreshTimer();

        int interval = 30;
        // The refresh interval is given in seconds and defaults to 30. A non-Integer value is
        // ignored. A value of zero or less makes scheduleAtFixedRate throw.
        Object objRefreshInterval = Misc.screenDataObject(screenData, "refresh_interval");
        if (objRefreshInterval instanceof Integer) {
            interval = (Integer) objRefreshInterval;
        }

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, not the main thread.
                refreshWasPulled(false);
            }
        };
        Logger.TDLogI(this, "Scheduling refresh timer with " + interval + " seconds interval");
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(refreshTask, interval * 1000, interval * 1000);
    }

    public void onStart() {
        showFAB();
        Logger.TDLogW(this,"ON START " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

        // The keyboard is not opened automatically when TalkBack is on, because it would disturb
        // screen reader focus.
        if (this.inputOnDemand != null && !ApiInstance.isTalkbackEnabled()) {
            Misc.showSoftKeyboard(this.mainAct, this.inputOnDemand.editTextView);
            this.inputOnDemand.setInEditMode();
        }
        if (!Misc.isSdk() && screenData.params.contains("TDScreenOptionIsHome")) {
            ApiInstance.data.purgeFlow();

            Thread flowCleanup = new Thread(new Runnable() {
                @Override
                public void run() {
                    // load the latest stored version of this screen
                    List<Screen> screens = new Select().from(Screen.class)
                            .where("name = ?", screenData.name).orderBy("timestamp ASC").execute();
                    // A screen with this name that has never been stored needs no cleanup.
                    if (screens == null || screens.size() == 0) {
                        return;
                    }
                    // Rows are ordered by ascending timestamp, so the last row is the newest
                    // stored version.
                    final Screen oldScreenData = screens.get(screens.size() - 1);
                    if (oldScreenData.hashCode == screenData.hashCode) {
                        // same screen, no update required
                        return;
                    }

                    // remove fields that are conditional
                    oldScreenData.fields = oldScreenData.dbFields();
                    ApiInstance.data.prepareDbFields(oldScreenData.fields);
                    for (int i = 0; i < oldScreenData.fields.size(); i++) {
                        Field field = oldScreenData.fields.get(i);
                        if (field.conditional != null) {
                            oldScreenData.fields.remove(field);
                            // The index steps back after a removal so the element shifted into
                            // slot i is not skipped.
                            i--;
                        }
                    }

                    mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setHomeScreenAction(screenData); // set the home screen action again on the main thread
                        }
                    });
                }
            }, "td__" + this.screenData.osController + "_onStart");
            flowCleanup.setPriority(Thread.MIN_PRIORITY);
            flowCleanup.start();
            // This runs right away for the current data, and again from the background thread once
            // cleanup finishes.
            setHomeScreenAction(screenData); // set the home screen action for the current screendata
        }
        // reset navigationController.savedFieldValues
        if (screenData.params.contains("TDScreenOptionClearSavedFieldValues") && !didClearSavedFieldValues) {
            navigationController.savedFieldValues.clear();
            didClearSavedFieldValues = true;
        }

        if (ApiInstance.activityHelper != null) {
            // Card screens are not tracked as screen views, and analytics are dispatched only for
            // tracked screens.
            if (!screenData.params.contains("TDScreenOptionIsCard")) {
                ApiInstance.activityHelper.trackScreen(screenData.name);

                // dispatch analytics data as well
                if (screenData.params.contains("TDScreenOptionDispatchAnalyticsData")) {
                    ApiInstance.dispatchPiwikEvents();
                }
            }
        }

        // The timer is restarted on every start, replacing any earlier one.
        activateRefreshTimer();
        isStarted = true;

        focusSavedAccessibilityView();


        if (screenData.params.contains("TDScreenOptionRequestReview")) {
            requestReview();
        }

        activity.setConnectedViewCallback(this.connectedViewCallback);
    }

    private void showDefaultDialog() {
        TDDialog dialog = TDDialogKt.dialogByName(screenData, "screenDefault");
        if (dialog != null) {
            mainAct.showDialog(this, dialog);
        }
    }

    @Override
    public void focusSavedAccessibilityView() {
        if (!ApiInstance.isTalkbackEnabled()) {
            return;
        }
        // A saved focus target is used once and then cleared, so later starts fall back to the
        // heading.
        if (this.savedAccessibilityFocusedView != null) {
            AccessibilityUtils.focusAccessibility(this.savedAccessibilityFocusedView);
            this.savedAccessibilityFocusedView = null;
        }
        else {
            View headingView = getHeadingView();
            // let's have talkback read the heading for this screen, but only if no alert view is showing
            if (headingView != null && !mainAct.isAlertViewShowing()) {
                AccessibilityUtils.focusAccessibility(headingView);
            }
            else {
                // With no usable heading, or while an alert is showing, a PIN screen focuses its
                // instructions field instead.
                if (this instanceof PinScreenViewController) {
                    PinScreenViewController pinController = (PinScreenViewController) this;
                    if (pinController.pinInstructionsField != null) {
                        View field = pinController.pinInstructionsField.view;
                        if (field != null){
                            AccessibilityUtils.focusAccessibility(field);
                        }
                    }
                }
            }
        }
    }

    private View getHeadingView() {
        // An explicit header wins. Otherwise the first field flagged as a heading is used, which
        // may have a null view.
        if (this.header != null) {
            return this.header;
        }

        View view = null;
        for (Field field : this.screenData.fields) {
            if (FieldUtils.isHeading(field)) {
                view = field.view;
                break;
            }
        }
        return view;
    }

}
