/*
 * Hosts the app's screen stack, the side menu, the PIN lock overlay, blocking screens and the
 * alert and timeout flows, all built from screens held in ApiInstance.data. onCreate picks a
 * launch screen from the stored user's PIN state and roots a NavigationController with the
 * matching controller. onStop and onNewIntent arm an opaque logo overlay through onStopPinActions,
 * and the next onResume runs startPinAnimationChain to reveal the PIN prompt. onResume also checks
 * the lockout time, refreshes settings and screens through BackgroundDownloader, and forwards
 * lifecycle calls to the navigation, video room and location helpers. The flags pinPromptShowing,
 * appStopped and doNotShowPinPrompt, the single pinTransitionAnimation and timestamps in
 * ApiInstance prefs carry state between these callbacks, so the order of those calls matters.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.UpcomingConsultViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;
import com.gardafen.members.sdk.internal.Graphics;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MCIndicatorsHelper;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.utils.biometrics.IGardafenBiometrics;
import com.gardafen.members.sdk.utils.biometrics.SdkBiometrics;
import com.gardafen.members.sdk.utils.dialogs.DialogManager;
import com.gardafen.members.sdk.utils.imageloader.ImageLoader;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TransitionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the ActivityBase fields it uses (navigationController, menuHandler, locationHandler,
 * dialogManager and the error and pin views) in onCreate, then drives them from the lifecycle
 * callbacks below.
 */
public class MainActivity extends ActivityBase {
    /**
     * Length in milliseconds of each PIN overlay fade. It is also the delay startPinAnimationChain
     * waits on resume before the logo fade or the GL transition begins.
     */
    public static final int PIN_SCREEN_ANIM_DURATION = 500;

    public Bitmap titleBarMask;             // custom navigation bar
    /**
     * Cleared to null by logOutUser, together with myGardafenImageId, so a new user does not
     * inherit the previous user's image.
     */
    public Bitmap imageToBlur;              // blurred user image for restored screens
    /**
     * Reset to -1 by logOutUser.
     */
    public int myGardafenImageId = -1;       //used to check if a user image has been downloaded
    public MCIndicatorsHelper mcIndicatorsHelper;
    public IGardafenBiometrics biometrics = new SdkBiometrics();

    /**
     * Set by the startActivity overrides so the onStop that follows does not arm the PIN overlay.
     * onResume clears it again unless permissionFlag is set.
     */
    public boolean doNotShowPinPrompt;
    /**
     * True from showPinPrompt until pinPromptPostHideActions. showPinPrompt returns early while it
     * is true, and onPause keeps it only in multi-window mode.
     */
    public boolean pinPromptShowing;
    /**
     * Starts true so the first onResume for a user with a PIN runs the PIN chain. onStopPinActions
     * sets it again, and onResume clears it when the chain starts.
     */
    public boolean appStopped = true;
    /**
     * Assigned when transitionAnimationRunnable runs. onPause only calls removeTransitionView when
     * this is non-null.
     */
    public TransitionView transitionView;
    /**
     * The three pin views layer over the main content: the placeholder hosts the PIN screen's own
     * NavigationController, while the background and logo cover the app until the prompt is
     * revealed.
     */
    public ContentRelativeLayout pinScreenPlaceholder;
    public ImageView pinScreenGardafenLogo;
    public View pinScreenBlockingBackground;
    /**
     * Created at the end of onCreate. Both delayed PIN runnables go through this handler, and
     * removeCallbacksAndMessages(null) on it drops every pending one at once.
     */
    private Handler pinHandler;
    /**
     * The one animator reused by all PIN fades. cancelPinAnimationIfRunning stops and nulls a
     * running one, and each end listener checks its own cancelled flag so a cancelled run triggers
     * no follow-up step.
     */
    private ValueAnimator pinTransitionAnimation;
    /**
     * Runs once after the PIN prompt has hidden, and is then set back to null in
     * pinPromptPostHideActions.
     */
    public Runnable postPinRunnable;
    /**
     * Replaced with a new instance on every showPinPrompt. The fingerprint, pause and
     * configuration paths act on whichever instance was built last.
     */
    private PinScreenViewController pinScreenViewController;
    /**
     * While true, shouldShowGardafenPinLogo returns false and onStopPinActions does not arm the
     * overlay, so no PIN prompt interrupts onboarding.
     */
    private boolean userOnboarding = false;

    /**
     * Set in onCreate and cleared in onDestroy. The posted runnables and HUDAPIRequest read it as
     * the activity, so it is null once the activity is destroyed.
     */
    public static MainActivity mainActivity;
    private NotificationManager notificationManager;
    /**
     * True between onResume and onPause.
     */
    public static boolean isMainActResumed;

    /**
     * Last width seen by the layout listener. It stays 0 until the first layout, which lets that
     * first pass skip the menu redraw.
     */
    private int contentWidth;

    private OnContentWidthChanged contentWidthChangedListener;

    /**
     * Receives the main container's new width in pixels each time it changes, including the first
     * layout after launch.
     */
    public interface OnContentWidthChanged {
        void onWidthChanged(int width);
    }

    /**
     * =============================================
     * main activity lifecycle methods
     * =============================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in a fixed order. Densities and translations are set before any view is
        // inflated, the pin views are found before loadLaunchScreen may touch them, and navigation
        // exists before the root controller is started.
        super.onCreate(savedInstanceState);
        // request the action bar feature, the action bar itself is hidden below
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // block screenshots on production builds
        if (getResources().getBoolean(R.bool.isProduction)) {
            // FLAG_SECURE blocks screenshots and screen recording of this window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        // Cached in ApiInstance. onConfigurationChanged recomputes both values, taking
        // scaledDensity from the system font scale.
        ApiInstance.density = getResources().getDisplayMetrics().density;
        ApiInstance.scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        // Setting the last screens retrieval to -1 makes backgroundDownload treat screens as due
        // on the first resume after each launch.
        ApiInstance.setPref("pref_last_screens_retrieval", -1L);

        // Data initialisation only runs when an activityHelper has been installed. The analytics
        // call below dereferences it regardless.
        if (null != ApiInstance.activityHelper) {
            ApiInstance.activityHelper.initData(getApplicationContext());
            Gardafen.getInstance(this);
        }
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, getClass().getSimpleName() + " | " + "onCreate()");

        // Must exist before the first onResume, because backgroundDownloadTasks calls
        // retrieveSettings on it unconditionally.
        ApiInstance.backgroundDownloader = new BackgroundDownloader(this);

        Localization.loadTranslationsFile();    // needs to be loaded before views are setup
        setTitleBarMask();
        // Assigned before any controller is built, since runnables and controllers created from
        // here on may read the static.
        mainActivity = this;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        setContentView(R.layout.gardafen_activity_main);
        activityRoot = (ViewGroup) findViewById(R.id.gardafen_activity_root);
        mainLayoutContainer = (FrameLayout) findViewById(R.id.gardafen_main_layout_container);
        // Runs after activityRoot and mainLayoutContainer are found, because it adds the header to
        // the first and sets the top margin of the second.
        setCustomSDKHeader();

        pinBlock = (RelativeLayout) findViewById(R.id.gardafen_pin_block);

        pinScreenPlaceholder = (ContentRelativeLayout) findViewById(R.id.gardafen_pin_screen_placeholder);
        pinScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // need to block view interaction behind placeholder here by attaching an OnClickListener
            }
        });
        pinScreenBlockingBackground = findViewById(R.id.gardafen_pin_screen_blocking_background);

        pinScreenGardafenLogo = (ImageView) findViewById(R.id.gardafen_pin_screen_gardafen_logo);
        //if there is a logo, show it
        int pinLogoResourceId = getResources().getIdentifier(getPinLogoResourceName(), "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name. In that case the logo view keeps
        // whatever image the layout gave it.
        if (pinLogoResourceId != 0) {
            pinScreenGardafenLogo.setImageResource(pinLogoResourceId);
        }

        errorView = (TextView) findViewById(R.id.gardafen_error_view);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error banner dismisses it.
                hideError();
            }
        });

        //refresh the error view whenever its layout changes
        errorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Re-runs whenever the banner's bounds change, for example when its text wraps to
                // more lines.
                refreshErrorView();
            }
        });

        // Content descriptions give automated UI tests a stable handle on these views.
        if (ApiInstance.isAutomatedTesting) {
            errorView.setContentDescription(getString(R.string.testing_error_view));
        }

        setAlertView();

        View dialogParent = findViewById(R.id.dialog_parent);
        dialogManager = new DialogManager((FrameLayout) dialogParent, mainLayoutContainer);

        // Called only after the pin views exist, because loadLaunchScreen may call
        // onStopPinActions. navigationController is still null here, which onStopPinActions treats
        // as not being on the PIN screen.
        Screen screenData = loadLaunchScreen();

        // In SDK mode the launch screen is ignored: the first downloaded screen is the only one
        // shown, and with none the activity finishes at once.
        if (Misc.isSdk()) {
            if (ApiInstance.data.screens.size() == 0) {
                finish();
                return;
            } else {
                //only one screen for sdk view
                screenData = ApiInstance.data.screens.get(0);
            }
        }

        navigationController = new NavigationController(this, mainLayoutContainer);
        menuHandler = new MenuHandler(this, activityRoot);
        locationHandler = new LocationHandler(this);

        // Outside SDK mode a missing launch screen clears the session and falls back to the login
        // screen by name.
        if (screenData == null) {
            if (Misc.isSdk()) {
                finish();
                return;
            } else {
                //if screenData is still null, log out user as a backup case
                User.logOutBackgroundTasks();
                screenData = ApiInstance.data.getScreenByName(getDefaultScreenName());
            }
        }

        // The controller instance comes from the viewControllers map, keyed by the screen's
        // osController.
        BaseViewController rootController = viewControllers.get(screenData.osController);
        rootController.screenData = screenData;
        navigationController.initWithRootViewController(rootController);

        // In SDK mode the URL response already fetched for the screen is attached to the root
        // controller before it starts.
        if (Misc.isSdk() && ApiInstance.sdkUrlResponse != null) {
            rootController.urlResponse = ApiInstance.sdkUrlResponse;
        }

        // SDK video rooms defer their setup. The root background turns transparent and the content
        // view is hidden, and the controller is kept in videoRoomViewController so resume, pause
        // and back presses reach it.
        if (Misc.isSdk() && (rootController instanceof VideoRoomViewController)) {
            //hide content layout until we get onstart callback and check isLoading
            findViewById(R.id.gardafen_activity_root).setBackgroundColor(Color.TRANSPARENT);
            View rootView = navigationController.getRootView();

            //delay setting up view until we get onStart callback from videoRoomViewController
            View rootContentView = rootView.findViewById(R.id.gardafen_id_root_content_relative_layout);
            rootContentView.setVisibility(View.GONE);
            if (ApiInstance.isAutomatedTesting) {
                rootContentView.setContentDescription(getResources().getString(R.string.testing_root_content_frame_layout));
            }
            //set video room view data, we've delayed setup/setupwithdata
            rootController.screenData = screenData;
            rootController.mainAct = this;
            rootController.activity = this;

            videoRoomViewController = (VideoRoomViewController) rootController;
        } else {
            // Normal path: populate the screen, then set the bar background, screen background and
            // navigation bar from that data.
            rootController.setupScreenWithData(screenData);
            navigationController.setNavigationBarBackground(screenData);
            navigationController.setScreenBackground(rootController);
            navigationController.setNavigationBar(rootController);
        }
        // onStart runs on both paths. For the deferred video room it starts the room before its
        // view is set up.
        rootController.onStart();

        // The menu handler tracks the root scroll view, and the menu background is redrawn to
        // match it.
        if (rootController.rootScrollView != null) {
            menuHandler.currentScrollView = rootController.rootScrollView;
            updateMenuBackground();
        }

        //register to receive appointment status updates
        LocalBroadcastManager.getInstance(this).registerReceiver(consultStatusReceiver, new IntentFilter("consult_status_intent"));
        // Registered after navigationController and menuHandler exist, because the listener calls
        // into both.
        setLayoutResizeListener();

        pinHandler = new Handler();

        Screen menuScreen = ApiInstance.data.getScreenByName("MainMenu");
        // Builds the side menu from the "MainMenu" screen when one is loaded. With none,
        // setDynamicMenu returns and the menu stays empty.
        setDynamicMenu(menuScreen);

        mcIndicatorsHelper = new MCIndicatorsHelper(mainActivity);
    }

    /**
     * A logged-out user, or a user without a PIN, gets getDefaultScreenName(). A user with a PIN
     * gets getHomeScreenName(). When that screen is not loaded and this is not SDK mode, the
     * bundled initial screens are parsed and the lookup is retried; the result can still be null.
     */
    private Screen loadLaunchScreen() {
        String launchScreenName = getDefaultScreenName();

        User currentUser = ApiInstance.data.currentUser();
        if (currentUser != null) {
            if (currentUser.pin != null) {
                // Arms the opaque logo overlay, so the home screen stays covered until the first
                // onResume reveals the PIN prompt.
                onStopPinActions();
                launchScreenName = getHomeScreenName();
            } else {
                launchScreenName = getDefaultScreenName();
            }
        }
        Screen screen = ApiInstance.data.getScreenByName(launchScreenName);
        if (screen == null && !Misc.isSdk()) {
            //screens not loaded yet, load the initial ones
            ScreenParser.loadInitialScreens(this);
            screen = ApiInstance.data.getScreenByName(launchScreenName);
        }
        return screen;
    }

    /**
     * Returns true when init never completed, when the device locale differs from the one recorded
     * at init, or when init is more than 604800 s old. Example: an init 8 days ago gives
     * 691,200,000 ms, which rounds to 691200 s, so this returns true. A missing timestamp defaults
     * to 0, so the difference is the whole epoch time and the result is also true.
     */
    private boolean shouldBlockForInit() {
        if (!ApiInstance.getPref("pref_app_init_status", false)) {
            return true;
        }
        String initLocale = ApiInstance.getPref("pref_app_init_locale", "");
        // Lowercasing with Locale.ENGLISH keeps the comparison independent of device language
        // rules, such as Turkish dotless i. "en_US" is compared as "en_us".
        String configLocale = getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH);
        if (!initLocale.equals(configLocale)) {
            return true;
        }
        long initTimestamp = ApiInstance.getPref("pref_app_init_timestamp", 0L);
        long difference = System.currentTimeMillis() - initTimestamp;
        int initIntervalInSeconds = Math.round(difference / 1000f);
        // one week in seconds
        if (initIntervalInSeconds > 604800) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inflates the controller's layout without attaching it (attachToRoot false), sets the
     * controller up, then moves its rootScrollView into the menu container. Any previous menu
     * content is replaced.
     */
    private void setDynamicMenu(Screen screen) {
        if (screen == null) return;

        Logger.TDLogI(this, "setting dynamic menu");
        BaseViewController controller = viewControllers.get(screen.osController);
        controller.screenData = screen;

        int screenResourceId = NavigationController.getScreenResource(controller);
        View controllerView = getLayoutInflater().inflate(screenResourceId, menuHandler.menuContentContainer, false);

        // The sticky-footer layout is excluded from the testing description. Every other inflated
        // root gets it.
        if (ApiInstance.isAutomatedTesting && screenResourceId != R.layout.gardafen_screen_sticky_footer && controllerView != null) {
            //accessibility
            controllerView.setContentDescription(getResources().getString(R.string.testing_root_view));
        }

        controller.setNavigationController(navigationController, controllerView);
        controller.setupScreenWithData(controller.screenData);

        // Only a MenuViewController is registered with the menu handler. Other controller types
        // still supply the menu's content view.
        if (controller instanceof MenuViewController) {
            menuHandler.setMenuController((MenuViewController) controller);
        }

        // A View can have only one parent, and addView throws IllegalStateException otherwise, so
        // the scroll view is detached from its inflated parent first.
        ViewGroup vgParent = (ViewGroup) controller.rootScrollView.getParent();
        vgParent.removeView(controller.rootScrollView);
        menuHandler.menuContentContainer.removeAllViews();
        menuHandler.menuContentContainer.addView(controller.rootScrollView);
    }

    /**
     * Used by loadLaunchScreen for users who have a PIN.
     */
    public String getHomeScreenName() {
        Screen screen = ApiInstance.data.getScreenByName("Dashboard");
        // Falls back to "MyGardafen" when the server has not sent a "Dashboard" screen.
        return screen == null ? "MyGardafen" : "Dashboard";
    }

    /**
     * Runs only when a header layout and a positive height in dp are configured. The header height
     * in pixels becomes the main container's top margin. Example: 56 dp at density 2.75 gives 154
     * px. Any exception ends the setup quietly, possibly after the header was already added.
     */
    private void setCustomSDKHeader() {
        //custom view header for sdk
        try {
            if (ApiInstance.headerResId == null || ApiInstance.headerHeight == 0 || ApiInstance.headerHeight < 0) {
                return;
            }

            ApiInstance.headerView = getLayoutInflater().inflate(ApiInstance.headerResId, activityRoot, false);

            if (ApiInstance.headerView == null) {
                return;
            }
            activityRoot.addView(ApiInstance.headerView);

            int headerHeightDimenPx = Math.round(ApiInstance.headerHeight * getResources().getDisplayMetrics().density);
            // The height is changed in place on the inflated layout params. This runs in onCreate,
            // before the first layout pass, so no extra layout request is needed.
            ApiInstance.headerView.getLayoutParams().height = headerHeightDimenPx;

            //resize main content to match
            ViewGroup.MarginLayoutParams mainLayoutLayoutParams = (ViewGroup.MarginLayoutParams) mainLayoutContainer.getLayoutParams();
            mainLayoutLayoutParams.topMargin = headerHeightDimenPx;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Status bar tinting applies only on API 21 and later, and only when the app
                // defines a colorPrimaryDark color.
                int colorId = getResources().getIdentifier("colorPrimaryDark", "color", getPackageName());
                if (colorId != 0) {
                    Window window = getWindow();
                    // setStatusBarColor has no effect unless the window draws its own system bar
                    // backgrounds.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(colorId));
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * On every layout of the main container the height is stored as ApiInstance screenHeight. Only
     * a width change notifies the listener, redraws a visible menu and resizes the progress bar
     * indicator container. Example: a rotation from 1080 to 2340 px calls onWidthChanged(2340).
     */
    private void setLayoutResizeListener() {
        mainLayoutContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ApiInstance.getApiInstance().screenHeight = mainLayoutContainer.getHeight();

                int newWidth = mainLayoutContainer.getWidth();
                if (newWidth != contentWidth) {
                    if (contentWidthChangedListener != null) {
                        contentWidthChangedListener.onWidthChanged(newWidth);
                    }
                    // Skipped on the first layout, when contentWidth is still 0.
                    if (contentWidth != 0) {
                        //redraw the menu background while the menu is visible
                        if (menuHandler.isMenuOpen() || menuHandler.isMenuAnimating() || menuHandler.isMenuDragged()) {
                            updateMenuBackground();
                        }
                    }

                    //resize the progress bar indicator container for the new width
                    navigationController.resizeProgressBarIndicatorContainer();
                    contentWidth = newWidth;
                }
            }
        });
    }

    /**
     * Holds a single listener, so a new one replaces the old. Passing null stops notifications.
     */
    public void setOnContentWidthChangedListener(OnContentWidthChanged listener) {
        this.contentWidthChangedListener = listener;
    }

    public void updateMenuBackground() {
        // The flag is set before invalidate so the next draw pass sees it and repaints the
        // background.
        menuHandler.cfl.needsRedraw = true;
        menuHandler.cfl.invalidate();
    }

    /**
     * Only the first screen named "MainMenu" in the response rebuilds the menu. A response without
     * one leaves the menu unchanged.
     */
    public void handleMenuScreen(URLResponse response) {
        String mainMenuScreenName = "MainMenu";
        for (Screen s : response.responseScreens) {
            if (s.name.equals(mainMenuScreenName)) {
                setDynamicMenu(s);
                //only the first menu screen is used
                return;
            }
        }
    }

    public void loadImage(String url, ImageView imageView, OnCompleteListener listener, boolean cacheImage) {
        ImageLoader.loadImage(this, url, imageView, listener, cacheImage);
    }

    /**
     * Decodes the packaged mask and converts it to an alpha mask sized to the screen width by the
     * navigation bar height.
     */
    private void setTitleBarMask() {
        //alpha mask for top navigation bar
        Bitmap packagedMask = BitmapFactory.decodeResource(this.getResources(), R.drawable.title_bar_mask);
        titleBarMask = Graphics.convertToAlphaMask(packagedMask, getResources().getDisplayMetrics().widthPixels, pixDimen(R.dimen.gardafen_navigation_bar_height));
        // The original is recycled only when the conversion returned a different bitmap, because
        // recycling the returned one would invalidate titleBarMask.
        if (titleBarMask != packagedMask) {
            packagedMask.recycle();
        }
    }

    /**
     * -1 means no waiting-room action is pending. Otherwise the id is launched as a string (for
     * example 42 becomes "42") and then reset, so the action runs once.
     */
    private void checkWaitingRoomAction() {

        if (WaitingRoomPollingService.waitingRoomAction == -1) {
            return;
        }

        findAndLaunchVideoConsult(WaitingRoomPollingService.waitingRoomAction + "");
        WaitingRoomPollingService.waitingRoomAction = -1;

    }

    /**
     * Searches the Upcoming Consult children of My Gardafen for a consult whose id is a key of
     * "video_auth_details". On the first match it opens a new video room. Any exception ends the
     * search with no effect.
     */
    public void findAndLaunchVideoConsult(String consultationIdToMatch) {
        Logger.TDLogI(this, "findAndLaunchVideoConsult called, consult_id: " + consultationIdToMatch);

        try {
            // Only controllers currently on the main stack are searched, and only the children of
            // a MyGardafenViewController.
            for (BaseViewController viewController : navigationController.controllers) {
                if (viewController instanceof MyGardafenViewController) {
                    for (BaseViewController childVC : ((MyGardafenViewController) viewController).childVC) {
                        if (childVC instanceof UpcomingConsultViewController) {
                            Object object = childVC.screenData.data.get("screen_data");
                            if (object != null && object instanceof JSONObject) {
                                JSONObject videoAuthDetails = ((JSONObject) object).optJSONObject("video_auth_details");
                                // JSONObject.names() returns null for an empty object, so consults
                                // with no auth entries are skipped.
                                if (videoAuthDetails == null || videoAuthDetails.names() == null) {
                                    continue;
                                }

                                Logger.TDLogI(this, "findAndLaunchVideoConsult, authDetails for consults: " + videoAuthDetails.names());
                                for (int i = 0; i < videoAuthDetails.names().length(); i++) {
                                    String consultationID = videoAuthDetails.names().optString(i);
                                    if (consultationID.equals(consultationIdToMatch)) {
                                        //found consult to barge in
                                        final VideoRoomViewController vrVC = new VideoRoomViewController();
                                        vrVC.screenData = childVC.screenData;
                                        vrVC.mainAct = this;
                                        vrVC.setActivity(this);

                                        // A room that is still loading blocks the launch: nothing
                                        // starts, yet the search still returns. An idle room is
                                        // disconnected first, and the new one starts in the
                                        // disconnect callback.
                                        if (videoRoomViewController != null) {
                                            if (!videoRoomViewController.isLoading) {
                                                videoRoomViewController.disconnectSession(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        videoRoomViewController = vrVC;
                                                        videoRoomViewController.onStart();

                                                    }
                                                });
                                            }
                                        } else {
                                            videoRoomViewController = vrVC;
                                            videoRoomViewController.onStart();
                                        }
                                        // Stops at the first match, so duplicate ids in other
                                        // children are never used.
                                        return;
                                    }
                                }

                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so callbacks that run during teardown see no activity.
        mainActivity = null;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(consultStatusReceiver);
        } catch (Exception e) {

        }
        // Shared documents are deleted on every destroy, including configuration-driven
        // recreation.
        Misc.deleteGardafenSharedDocuments(this);
        super.onDestroy();

        // The top controller is notified after super.onDestroy, and only when navigation was
        // created (onCreate may have finished early).
        if (navigationController != null && navigationController.getTopController() != null) {
            navigationController.getTopController().onActivityDestroyed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal to the top controller.
        navigationController.getTopController().onActivityLowMemory();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.TDLogI(this, "Activity RESUMED");
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, "Activity RESUMED");
        // A stale init, a changed locale or a week-old init covers the app with the
        // "BlockingScreen" screen when it is loaded.
        if (shouldBlockForInit()) {
            showBlockingScreen();
        }

        isMainActResumed = true;

        // doNotShowPinPrompt, set when this activity launched another one, is cleared on a normal
        // resume so the next onStop can arm the overlay again.
        if (!permissionFlag) {
            doNotShowPinPrompt = false;
        } else {
            // keep doNotShowPinPrompt when returning from a permission request
            permissionFlag = false;
        }

        // check for lockout
        checkLockOut();

        //show PIN screen (if enabled) only if we're logged in and not showing alertview for logged out user
        if (shouldShowGardafenPinLogo()) {
            // The chain runs when onStop armed the overlay (appStopped true, prompt not showing),
            // or when the logo is still visible from an interrupted chain. Example: returning from
            // the home screen runs it with the 500 ms delay.
            if ((!pinPromptShowing && appStopped) || pinLogoShowing()) {
                appStopped = false;
                startPinAnimationChain(true);
            }
        } else {
            // No PIN applies, so the placeholder is hidden and nothing covers the content.
            pinScreenPlaceholder.setVisibility(View.GONE);
        }

        // Cancels the notification posted with id 1 once the app is in front.
        notificationManager.cancel(1);

        backgroundDownloadTasks();

        if (videoRoomViewController != null) {
            videoRoomViewController.onActivityResumed();
        }

        navigationController.onActivityResumed();
        activityDetected();

        // Runs after navigation has resumed, so a pending waiting-room consult is searched among
        // the current controllers.
        checkWaitingRoomAction();

        // reset menu position
        menuHandler.menuContainer.setVisibility(View.VISIBLE);
        // The menu is made visible but shifted left by its width plus overshoot, so it sits off
        // screen until opened.
        menuHandler.menuContainer.setTranslationX(-getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot));

        locationHandler.onActivityResumed();
        // Reads the launch intent again. The extra is removed after use, so later resumes do not
        // reprocess it.
        checkForKinsaData(getIntent());
    }

    private boolean pinLogoShowing() {
        return pinScreenGardafenLogo.getVisibility() == View.VISIBLE;
    }

    /**
     * The logo and PIN flow apply only outside SDK mode, for a user with a PIN, when the
     * logged-out alert is not showing, no video consult is running and onboarding is not active.
     */
    private boolean shouldShowGardafenPinLogo() {
        boolean loggedOut = false;
        if (alertViewID != null) {
            loggedOut = alertViewID.equals(loggedOutAlertTitle());
        }
        return !Misc.isSdk() && ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null && !loggedOut && !ApiInstance.videoConsultRunning && !userOnboarding;
    }

    /**
     * The modal is hidden first so the action runs on the top controller of the main stack. A null
     * action is logged as "null" and still passed on.
     */
    public void handleLinkForAction(Action action) {
        Logger.TDLogI(this, "handleLinkForAction, action: " + (action == null ? "null" : " type: " + action.type + " ,value: " + action.value));
        navigationController.hideModalScreen();
        navigationController.getTopController().handleAction(action, null);
    }

    /**
     * Makes the overlay fully opaque and builds the PIN prompt. If fingerprint sign-in applies, it
     * brings the logo and background forward, prompts for a fingerprint and stops there. Otherwise
     * it waits 500 ms (withDelay true) or 0 ms, then runs the GL transition or the logo fade.
     */
    private void startPinAnimationChain(boolean withDelay) {
        pinScreenPlaceholder.setVisibility(View.VISIBLE);
        pinScreenPlaceholder.setAlpha(1f);
        pinScreenGardafenLogo.setVisibility(View.VISIBLE);
        pinScreenGardafenLogo.setAlpha(1f);
        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
        pinScreenBlockingBackground.setAlpha(1f);

        // showPinPrompt returns early if a prompt is already showing. pinScreenViewController
        // below is then the one built by that earlier call.
        showPinPrompt(pinActions);

        if (pinScreenViewController.checkFingerprint()) {
            pinScreenGardafenLogo.bringToFront();
            pinScreenBlockingBackground.bringToFront();
            pinScreenViewController.promptFingerprint();
            return;
        }

        int delay = (withDelay) ? PIN_SCREEN_ANIM_DURATION : 0;

        // use the GL transition only when GLES 2.0 is available and not in sdk builds, otherwise fade out the logo
        boolean useTransitionAnimation = Graphics.detectGLES20(this) && !Misc.isSdk();
        if (useTransitionAnimation) {
            pinScreenPlaceholder.setVisibility(View.VISIBLE);
            pinScreenBlockingBackground.bringToFront();
            pinScreenGardafenLogo.bringToFront();

            // Clears any earlier transition view and every pending pinHandler callback before
            // posting the new one, so two transitions never run together.
            removeTransitionView();
            pinHandler.postDelayed(transitionAnimationRunnable, delay);
        } else {
            cancelPinAnimationIfRunning();

            // Drops pending runnables, including a queued transition, so only one shrink runs
            // after the delay.
            pinHandler.removeCallbacksAndMessages(null);
            pinHandler.postDelayed(pinScreenShrinkAnimationRunnable, delay);
        }
    }

    private Runnable transitionAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // Creates the GL transition from the same logo drawable name and adds it to pinBlock.
            // The placeholder then uses it as its content renderer.
            transitionView = new TransitionView(MainActivity.mainActivity, getPinLogoResourceName());
            pinBlock.addView(transitionView);
            pinScreenPlaceholder.setContentRendererView(transitionView, MainActivity.mainActivity);
        }
    };

    private Runnable pinScreenShrinkAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // A one-element array, because a captured local must be effectively final inside the
            // anonymous listener.
            final boolean[] cancelled = {false};

            // Fades only the logo from 1 to 0 over 500 ms with acceleration. The background stays
            // opaque until the prompt is revealed.
            pinTransitionAnimation = ValueAnimator.ofFloat(1f, 0);
            pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
            pinTransitionAnimation.setInterpolator(new AccelerateInterpolator());
            pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAni) {
                    float fraction = (float) valueAni.getAnimatedValue();
                    pinScreenGardafenLogo.setAlpha(fraction);
                }
            });

            pinTransitionAnimation.start();

            // Added after start(), so the empty onAnimationStart is not called. End and cancel
            // still arrive later, after the first frame or from cancelPinAnimationIfRunning.
            pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    cancelled[0] = true;
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // ValueAnimator calls onAnimationEnd after onAnimationCancel too. The flag
                    // keeps a cancelled fade from revealing the prompt.
                    if (cancelled[0]) {
                        return;
                    }

                    pinPromptRevealAnimation();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    };

    private void cancelPinAnimationIfRunning() {
        // Only a running animator is cancelled and dropped. A finished one stays referenced until
        // the next PIN animation replaces it.
        if (pinTransitionAnimation != null && pinTransitionAnimation.isRunning()) {
            pinTransitionAnimation.cancel();
            pinTransitionAnimation = null;
        }
    }

    private void checkLockOut() {
        // pref_app_lockout holds the wall-clock time at which a lockout takes effect, or -1 when
        // none is set.
        long unlockTime = ApiInstance.getPref("pref_app_lockout", -1L);
        boolean unlockTimePassed = unlockTime != -1 && (System.currentTimeMillis() > unlockTime);
        boolean notLoggedInAsRetail = ApiInstance.currentUser != null && ApiInstance.currentUser.pin == null;
        boolean aboutToLogIn = navigationController.getTopController() instanceof LoginViewController;

        // Logs out only when that time has passed, the current user has no PIN, and the login
        // screen is not already on top. Example: a lockout 1 s in the past for a user without a
        // PIN, on any other screen, logs out without animation.
        if (unlockTimePassed && notLoggedInAsRetail && !aboutToLogIn) {
            logOutUser(false);
        }

        // Always reset, so an expired lockout acts once and an unexpired one is discarded on
        // resume.
        ApiInstance.setPref("pref_app_lockout", -1L);
    }

    @Override
    protected void onStop() {
        // The menu, options dialog and dialog are closed and the overlay is armed before
        // super.onStop, so the app returns without them.
        menuHandler.setMenuHidden();

        dismissOptionsDialog();
        dismissDialog();
        onStopPinActions();
        super.onStop();
    }

    /**
     * Arms the overlay for a user with a PIN. The placeholder is emptied and hidden, while the
     * logo and background are opaque. Setting pinPromptShowing false and appStopped true makes the
     * next onResume start the chain. Nothing is armed while doNotShowPinPrompt is set, the PIN
     * screen is on top, a video consult runs or onboarding is active.
     */
    private void onStopPinActions() {
        cancelPinAnimationIfRunning();

        User u = ApiInstance.data.currentUser();
        if (!Misc.isSdk() && u != null && u.pin != null) {
            if (!doNotShowPinPrompt) {
                // add pin screen to view
                if (navigationController == null || !(navigationController.getTopController() instanceof PinScreenViewController)) {
                    if (!ApiInstance.videoConsultRunning && !userOnboarding) {
                        pinScreenPlaceholder.removeAllViews();
                        pinScreenPlaceholder.setVisibility(View.GONE);
                        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
                        pinScreenGardafenLogo.setVisibility(View.VISIBLE);
                        pinScreenBlockingBackground.setAlpha(1f);
                        pinScreenGardafenLogo.setAlpha(1f);
                        pinPromptShowing = false;
                        appStopped = true;
                    }
                }
            }
        }
    }

    private boolean isInMultiWindow() {
        // isInMultiWindowMode exists from API 24. Older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.TDLogI(this, "Activity PAUSED");
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, "Activity PAUSED");

        isMainActResumed = false;

        //keep the prompt state only in multi window mode
        pinPromptShowing = pinPromptShowing && isInMultiWindow();

        // A running PIN fade is stopped so it does not finish while paused. Its end listener sees
        // the cancel and does not continue.
        cancelPinAnimationIfRunning();

        // The GL transition view is stopped and removed on pause.
        if (transitionView != null) {
            removeTransitionView();
        }

        if (pinScreenViewController != null) {
            pinScreenViewController.onActivityPaused();
        }

        if (videoRoomViewController != null) {
            videoRoomViewController.onActivityPaused();
        }

        navigationController.onActivityPaused();
        locationHandler.onActivityPaused();

        // Dispatches queued analytics events while the app leaves the foreground.
        ApiInstance.dispatchPiwikEvents();
    }

    public void removeTransitionView() {
        // Drops every pending pinHandler callback, including a queued transition or logo shrink.
        pinHandler.removeCallbacksAndMessages(null);
        //remove/stop existing transitionview if any
        for (int i = 0; i < pinBlock.getChildCount(); i++) {
            View child = pinBlock.getChildAt(i);
            if (child instanceof TransitionView) {
                ((TransitionView) child).stopRenderThread();
                pinBlock.removeView(child);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Leaving for an activity this one started must not lock the app, so onStopPinActions
        // skips arming the overlay.
        doNotShowPinPrompt = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        doNotShowPinPrompt = true;
        super.startActivityForResult(intent, requestCode);
    }
    /**
     * =============================================
     * end of main activity lifeycle methods
     * =============================================
     */


    /**
     * =============================================
     * UI helpers and delegates and callbacks
     * =============================================
     */

    /**
     * retrieves settings and refreshes screens in the background
     */
    public void backgroundDownloadTasks() {
        // Settings are fetched first. A non-empty "safetynet_api_key" goes to the hook, then
        // anonymous screens are checked. optString returns "" when the key is missing, so the hook
        // is skipped.
        BackgroundDownloader.OnSettingsCompleteTask completion = new BackgroundDownloader.OnSettingsCompleteTask() {
            @Override
            public void onSettingsRetrieved(JSONObject settings) {
                String apiKey = settings.optString("safetynet_api_key");
                if (!apiKey.isEmpty()) {
                    safetyNetApiKeyReceived(apiKey);
                }
                backgroundDownload();
            }
        };
        ApiInstance.backgroundDownloader.retrieveSettings(completion);

        // SDK mode and an active video visit get only the settings fetch and the anonymous screens
        // check, with no logged-in screen refresh.
        if (Misc.isSdk()) {
            return;
        }

        if (ApiInstance.videoConsultRunning && videoRoomViewController != null) {
            // don't refresh screens while video visit is active
            return;
        }

        Logger.TDLogI(this, "backgroundDownload() called");
        long lastRetrievalLoggedIn = ApiInstance.getPref("pref_last_screens_logged_in__retrieval", -1L);
        long timeLoggedIn = System.currentTimeMillis() - lastRetrievalLoggedIn;
        float timeLoggedInSeconds = (timeLoggedIn / 1000.0f);
        // Logged-in screens are due when never fetched (-1) or fetched at least 30 s ago. Example:
        // 20,000 ms ago gives 20 s, which is not due. The consult receiver resets this pref to -1
        // to force a refresh.
        boolean loggedInScreensDue = (lastRetrievalLoggedIn == -1 || (timeLoggedInSeconds >= 30f));
        if (ApiInstance.currentUser != null && loggedInScreensDue && (ApiInstance.backgroundDownloader != null)) {
            ApiInstance.backgroundDownloader.callLoggedInBackgroundDownload(new BackgroundDownloader.OnCompleteTask() {
                @Override
                public void onComplete(URLResponse response) {
                    // Replaces matching screens on the current stack with the fresh ones.
                    navigationController.refreshStack(response.responseScreens, navigationController.getTopController(), null);
                }
            });
        }
    }

    /**
     * Does nothing here. Subclasses can override it to use the key.
     */
    public void safetyNetApiKeyReceived(String apiKey) {

    }

    /**
     * Anonymous screens are due when the last retrieval is -1 or at least 30 minutes old. Example:
     * 2,700,000 ms is 45 minutes, so they are due. onCreate resets the pref to -1, so each launch
     * fetches once.
     */
    private void backgroundDownload() {
        long lastRetrieval = ApiInstance.getPref("pref_last_screens_retrieval", -1L);
        long time = System.currentTimeMillis() - lastRetrieval;
        float timeMinutes = (time / 60000.0f);
        boolean screensDue = (lastRetrieval == -1 || (timeMinutes >= 30f));
        if (screensDue && (ApiInstance.backgroundDownloader != null)) {
            ApiInstance.backgroundDownloader.callBackgroundDownload(new BackgroundDownloader.OnCompleteTask() {
                @Override
                public void onComplete(URLResponse response) {
                    navigationController.refreshStack(response.responseScreens, navigationController.getTopController(), null);
                    // When the response asks for it, its first screen is shown as a blocking
                    // screen. The post moves that work onto the activity handler.
                    if (response.shouldShowScreens()) {
                        final Screen screen = response.responseScreens.get(0);
                        if (screen != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showBlockingScreen(screen);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Fades the blocking placeholder from 1 to 0 over 250 ms. On end it empties and hides the
     * placeholder, so a later showBlockingScreen must reset alpha.
     */
    public void hideBlockingScreen() {
        final FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);

        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                blockingScreenPlaceholder.setAlpha(alpha);
            }
        });
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                blockingScreenPlaceholder.removeAllViews();
                blockingScreenPlaceholder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * show blocking screen, used to block interaction with local app and present forced remote view data
     */

    public void showBlockingScreen() {
        // Acts only when a "BlockingScreen" screen is loaded. Clearing the init flag makes
        // shouldBlockForInit keep returning true on later resumes until it is set again.
        Screen blockingScreen = ApiInstance.data.getScreenByName("BlockingScreen");
        if (blockingScreen != null) {
            ApiInstance.setPref("pref_app_init_status", false);
            showBlockingScreen(blockingScreen);
        }
    }

    /**
     * The blocking screen gets its own NavigationController inside the placeholder, so the main
     * stack is left untouched beneath it. Alpha is reset because hideBlockingScreen leaves it at
     * 0.
     */
    public void showBlockingScreen(Screen screen) {
        if (screen == null) {
            return;
        }

        Logger.TDLogI(this, "showBlockingScreen: " + screen.name + " | " + screen.osController);
        BaseViewController viewController = viewControllers.get(screen.osController);
        FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
        blockingScreenPlaceholder.setVisibility(View.VISIBLE);
        blockingScreenPlaceholder.setAlpha(1);

        NavigationController nav = new NavigationController(this, blockingScreenPlaceholder);
        nav.initWithRootViewController(viewController);
        viewController.setupScreenWithData(screen);
        nav.setNavigationBarBackground(screen);
        nav.setScreenBackground(viewController);
        viewController.onStart();
    }

    /**
     * Shows the "AuthorizationInvalidSSLPin" screen the same way on the activity handler. The
     * local navigationController shadows the field, so only the placeholder gets this stack, and
     * alpha is not reset here.
     */
    public void showInvalidSSLPinScreen() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Screen blockingScreen = ApiInstance.data.getScreenByName("AuthorizationInvalidSSLPin");
                BaseViewController blockingViewController = viewControllers.get(blockingScreen.osController);
                FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
                blockingScreenPlaceholder.setVisibility(View.VISIBLE);

                NavigationController navigationController = new NavigationController(mainActivity, blockingScreenPlaceholder);
                navigationController.initWithRootViewController(blockingViewController);
                blockingViewController.setupScreenWithData(blockingScreen);
                navigationController.setNavigationBarBackground(blockingScreen);
                navigationController.setScreenBackground(blockingViewController);
                blockingViewController.onStart();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (navigationController != null) {
            // Focus changes reach the navigation controller only after onCreate has built it.
            navigationController.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Shows an alert with a cancel button, then posts params to action.value on a background
     * thread. action must be non-null because its value is read directly.
     */
    public void showHUDView(BaseViewController vc, String message, String data, HashMap<String, Object> params, Action action, Field field) {
        showAlertView(message, null, data, getString(android.R.string.cancel), null, true, null);

        new HUDAPIRequest(vc, field, params)
                .execute(action.value);
    }

    /**
     * Runs one POST off the main thread. The Pair's second value is a URLResponse when first is
     * true, otherwise the API's Error, and the completion on vc is chosen from that.
     */
    public class HUDAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        private BaseViewController vc;
        private Field field;
        private HashMap<String, Object> params;

        public HUDAPIRequest(BaseViewController vc, Field field, HashMap<String, Object> params) {
            super();
            this.vc = vc;
            this.field = field;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A CallToActionButton field shows its spinner while the request runs.
            if (field != null) {
                if (field.view != null && field.view instanceof CallToActionButton) {
                    ((CallToActionButton) field.view).startActivityIndicatorView();
                }
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... params) {
            // The varargs parameter shadows the params field, so the URL comes from params[0] and
            // the request body from this.params.
            String url = params[0];
            // The thread is renamed with the URL so it can be identified in thread dumps.
            Thread.currentThread().setName("td__HUDAPIRequest_" + url);

            Pair result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, this.params, true);
            if ((Boolean) result.first) {
                // On success the JSON body is wrapped in a URLResponse on the background thread. A
                // failure Pair is returned unchanged.
                return new Pair<>(true, new URLResponse(mainActivity, (JSONObject) result.second));
            } else {
                return result;
            }
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response) {
            super.onPostExecute(response);
            dismissAlertView(true);

            // The completion waits ALERT_VIEW_ANIM_DURATION, so it runs after the alert's animated
            // dismissal.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (response.first) {
                        vc.actionSuccessCompletion((URLResponse) response.second);
                    } else {
                        vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);
                    }
                }
            }, ALERT_VIEW_ANIM_DURATION);
        }
    }

    /**
     * =============================================
     * end of UI helpers and delegates and callbacks
     * =============================================
     */


    /**
     * =============================================
     * user input events
     * =============================================
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while interaction is disabled. Otherwise the first matching layer
        // consumes it: keyboard, alert, dialog, error banner, open menu, modal screen, video room,
        // then a stack with more than one screen. With none left, SDK mode finishes and the app
        // moves its task to the back.
        if (!ApiInstance.userInteractionEnabled) {
            return;
        }
        activityDetected();
        // A back press that only closes the keyboard does nothing else.
        if (Misc.hideSoftKeyboard(this)) {
            return;
        }

        if (alertViewShowing) {
            dismissAlertView(false);
        } else if (dialogManager.getState() == DialogManager.State.VISIBLE) {
            dismissDialog();
        } else if (errorViewShowing) {
            hideError();
        } else if (menuHandler.isMenuOpen()) {
            menuHandler.hideMenu(null);
        } else if (navigationController.showingModalScreen() && !wasModalBackPressHandle()) {
            navigationController.onBackPressed();
        } else if (videoRoomViewController != null) {
            videoRoomViewController.onBackPressed();
        } else if (checkTopControllerExists(navigationController) && navigationController.getTopController().onBackPressedHandle()) {
            // The top controller must both handle the press and allow back navigation before a
            // screen is popped. If it handles it but disallows navigation, nothing happens.
            if (navigationController.getTopController().backNavigationAllowed()) {
                navigationController.popScreen(true, false, null);
            }
        } else {
            if (Misc.isSdk()) {
                finish();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    private Boolean checkTopControllerExists (NavigationController controller) {
        // A stack with only its root gives false, so the root screen is never popped. Back then
        // falls through to finishing or moving the task back.
        return (controller.getScreensCount() > 1 && controller.getTopController() != null);
    }

    private Boolean wasModalBackPressHandle () {
        // Requires presentedViewController to be set whenever a modal is showing, because it is
        // dereferenced before its navigation controller is checked.
        if (navigationController.presentedViewController.navigationController != null && checkTopControllerExists(navigationController.presentedViewController.navigationController)) {
            return navigationController.presentedViewController.navigationController.getTopController().onBackPressedModalHandle();
        }
        return false;
    }

    /**
     * called when the inactivity timeout alarm fires
     */
    public void timeoutTimerTasks() {
        // An open menu is hidden first, and the same steps then run in its callback. The steps
        // dismiss the dialog, replace any alert with the timeout alert, then fade in the PIN cover
        // for PIN users or log out everyone else.
        if (menuHandler.isMenuOpen()) {
            menuHandler.hideMenu(new MenuPostAction() {
                @Override
                public void run() {
                    dismissDialog();
                    dismissAlertView(false, new AlertViewAction() {
                        @Override
                        public void onAlertViewDismissed() {
                            showTimeOutAlert();
                        }
                    });
                    if (ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null) {
                        showPinBlockingView(true);
                    } else {
                        logOutUser(false);
                    }
                }
            });
        } else {
            dismissDialog();
            dismissAlertView(false, new AlertViewAction() {
                @Override
                public void onAlertViewDismissed() {
                    showTimeOutAlert();
                }
            });
            if (ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null) {
                showPinBlockingView(true);
            } else {
                logOutUser(false);
            }


        }
    }

    /**
     * A single Continue button dismisses the alert. On dismissal a PIN user gets the PIN chain
     * again at once, with no delay.
     */
    public void showTimeOutAlert() {
        ArrayList<Field> options = new ArrayList<>();
        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("CONTINUE");
        field.color = "lightBlue";
        field.image = "icn-ok";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field sender) {
                dismissAlertView(true);
            }
        };
        options.add(field);
        String message = ApiInstance.activityHelper.getLocalizedString("We'll be ready whenever you are. Please Re-Authenticate to continue");
        showAlertView(loggedOutAlertTitle(), null, message, null, options, false, new AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                User currentUser = ApiInstance.data.currentUser();
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null) {
                    startPinAnimationChain(false);
                }
            }
        });
    }

    /**
     * Animated, it fades the blocking background and logo from 0 to 1 over 500 ms after closing
     * dropdowns and cancelling any PIN fade. Otherwise both are opaque at once. The placeholder
     * itself is not shown here.
     */
    private void showPinBlockingView(boolean animated) {
        if (animated) {
            if (navigationController != null) {
                navigationController.closeAllDropDowns();
            }

            cancelPinAnimationIfRunning();

            pinTransitionAnimation = ValueAnimator.ofFloat(0, 1);
            pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);

            pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAni) {
                    pinScreenBlockingBackground.setVisibility(View.VISIBLE);
                    pinScreenGardafenLogo.setVisibility(View.VISIBLE);
                    pinScreenBlockingBackground.setAlpha((float) valueAni.getAnimatedValue());
                    pinScreenGardafenLogo.setAlpha((float) valueAni.getAnimatedValue());
                }
            });

            pinTransitionAnimation.start();

        } else {
            pinScreenBlockingBackground.setVisibility(View.VISIBLE);
            pinScreenGardafenLogo.setVisibility(View.VISIBLE);
            pinScreenBlockingBackground.setAlpha(1f);
            pinScreenGardafenLogo.setAlpha(1f);
        }
    }

    public void logOutUser(boolean animated) {
        logOutUser(animated, null);
    }

    /**
     * The PIN prompt, modal and error banner are cleared first. Then session tasks run and the
     * login screen is pushed with the given animation and completion.
     */
    public void logOutUser(boolean animated, Runnable completion) {
        if (pinPromptShowing) {
            hidePinPrompt(false);
        }

        navigationController.hideModalScreen(false);
        hideError();

        //reset mc messages
        if (mcIndicatorsHelper != null) {
            mcIndicatorsHelper.resetMessageIndicators();
        }

        User.logOutBackgroundTasks();

        //log out
        BaseViewController vc = Screen.loadScreenByName(this, getDefaultScreenName());

        // Read before the push, because peek returns the new screen afterwards. An unanimated push
        // from My Gardafen then needs its navigation bar set again.
        boolean myGardafen = (!animated && navigationController.controllers.peek() instanceof MyGardafenViewController);
        navigationController.pushViewController(vc, animated, completion, null);
        if (myGardafen) {
            navigationController.setNavigationBar(navigationController.controllers.peek());
        }

        myGardafenImageId = -1;
        imageToBlur = null;
    }

    public void showLogoutAlertView() {

        // Only users with a PIN get a message, with a fingerprint note added when fingerprint
        // sign-in is on. Others see just the title.
        String message = null;
        User currentUser = ApiInstance.data.currentUser();
        if (currentUser != null && currentUser.pin != null) {
            message = ApiInstance.activityHelper.getLocalizedString("Due to security reasons, logging out will reset your PIN");
            if (currentUser.getFingerprintSI()) {
                message = message + " " + ApiInstance.activityHelper.getLocalizedString("and deactivate fingerprint sign in");
            }
        }

        ArrayList<Field> options = new ArrayList<>();
        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Log out");
        field.color = navigationController.getTopController().screenData.barColor;
        // The button takes the top screen's bar colour, and an empty or white bar falls back to
        // "lightBlue".
        if (field.color.isEmpty() || field.color.equals("white")) {
            field.color = "lightBlue";
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field sender) {
                dismissAlertView(true);
                dismissDialog();
                logOutUser(true);
            }
        };
        options.add(field);
        showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure?"), null, message, getResources().getString(android.R.string.cancel), options, false, null);
    }

    /**
     * Marks the prompt as showing, fades the PIN placeholder out over 500 ms and disables
     * interaction. On a natural end the placeholder is hidden and the fingerprint prompt starts.
     * The animated value runs to the screen height, but only its fraction drives alpha.
     */
    public void switchPinPromptToFingerprint() {
        pinPromptShowing = true;

        //fade out the pin prompt
        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
        pinScreenBlockingBackground.setAlpha(1f);
        pinScreenPlaceholder.bringToFront();

        final boolean[] cancelled = {false};

        pinTransitionAnimation = ValueAnimator.ofFloat(0, getResources().getDisplayMetrics().heightPixels);
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);

        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAni) {
                float fraction = valueAni.getAnimatedFraction();
                pinScreenPlaceholder.setAlpha(1 - fraction);
            }
        });

        ApiInstance.userInteractionEnabled = false;

        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (cancelled[0]) {
                    return;
                }

                pinScreenPlaceholder.setVisibility(View.GONE);
                if (pinScreenViewController != null) {
                    pinScreenViewController.promptFingerprint();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * With fingerprint true no alpha changes; the animation serves only as a 500 ms wait.
     * Otherwise the logo, placeholder and background fade to 0 together. Interaction stays
     * disabled until pinPromptPostHideActions.
     */
    public void hidePinPrompt(final boolean fingerprint) {
        cancelPinAnimationIfRunning();

        final boolean[] cancelled1 = {false};

        pinTransitionAnimation = ValueAnimator.ofFloat(1, 0);
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);

        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAni) {
                if (!fingerprint) {
                    float alpha = (float) valueAni.getAnimatedValue();
                    pinScreenGardafenLogo.setAlpha(alpha);
                    pinScreenPlaceholder.setAlpha(alpha);
                    pinScreenBlockingBackground.setAlpha(alpha);
                }
            }
        });

        ApiInstance.userInteractionEnabled = false;

        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled1[0] = true;
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (cancelled1[0]) {
                    return;
                }

                pinPromptPostHideActions();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Undoes showPinPrompt: interaction and accessibility return to the main content, the overlay
     * views are hidden, the flag is cleared and the placeholder is emptied.
     */
    public void pinPromptPostHideActions() {
        ApiInstance.userInteractionEnabled = true;

        mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        pinScreenBlockingBackground.setVisibility(View.GONE);
        pinScreenPlaceholder.setVisibility(View.GONE);
        pinScreenGardafenLogo.setVisibility(View.GONE);
        pinPromptShowing = false;
        pinScreenPlaceholder.removeAllViews();
        activityDetected();

        // The runnable runs once and is then dropped, so a later unlock does not repeat it.
        if (postPinRunnable != null) {
            postPinRunnable.run();
            postPinRunnable = null;
        }
    }

    /**
     * Fades the PIN placeholder from 0 to 1 over 500 ms with deceleration. On a natural end the
     * PIN controller starts and interaction is enabled again.
     */
    public void pinPromptRevealAnimation() {
        cancelPinAnimationIfRunning();

        final boolean[] cancelled = {false};

        pinTransitionAnimation = ValueAnimator.ofFloat(0, 1);
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
        pinTransitionAnimation.setInterpolator(new DecelerateInterpolator());

        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAni) {
                float alpha = (float) valueAni.getAnimatedValue();
                pinScreenPlaceholder.setAlpha(alpha);
            }
        });

        ApiInstance.userInteractionEnabled = false;

        pinScreenPlaceholder.setVisibility(View.VISIBLE);
        // Alpha is set to 0 before start so the placeholder does not flash at full opacity for a
        // frame.
        pinScreenPlaceholder.setAlpha(0f);
        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (cancelled[0]) {
                    return;
                }

                pinScreenViewController.onStart();
                ApiInstance.userInteractionEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Compared against the showing alert's title in showPinPrompt, so both titles must come from
     * this same localization call.
     */
    public String timeoutWarningAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("Hi! Are you still there?");
    }

    public String loggedOutAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("You were logged out due to inactivity");
    }

    /**
     * Does nothing while a prompt is showing. Otherwise it builds a fresh PIN controller in its
     * own NavigationController inside the placeholder, with delegate attached to the screen, and
     * hides the main content from accessibility. Callers handle the placeholder's visibility.
     */
    public void showPinPrompt(PinScreenViewController.PinScreenActions delegate) {
        if (pinPromptShowing) {
            return;
        }

        // these alertviews should immediately be hidden when the pin prompt appears
        if (alertViewShowing && (alertViewTitle.getText().equals(timeoutWarningAlertTitle()) || alertViewTitle.getText().equals(loggedOutAlertTitle()))) {
            dismissAlertView(true);
        }

        hideError();
        Misc.hideSoftKeyboard(this);

        // The "AuthorizationPinScreen" screen must be loaded, because its delegate is set without
        // a null check.
        Screen pinScreen = ApiInstance.data.getScreenByName("AuthorizationPinScreen");
        pinScreen.delegate = delegate;
        pinScreenViewController = new PinScreenViewController();
        pinScreenViewController.screenData = pinScreen;
        NavigationController nav = new NavigationController(this, pinScreenPlaceholder);
        nav.initWithRootViewController(pinScreenViewController);
        pinScreenViewController.setupScreenWithData(pinScreen);
        // The PIN screen sits flush at the top, without the swipe-refresh margin or progress bar
        // used on stacked screens.
        ViewGroup.MarginLayoutParams marginLayoutParams = pinScreenViewController.swipeRefresh.getMarginLayoutParams();
        marginLayoutParams.topMargin = 0;
        pinScreenViewController.swipeRefresh.setMarginLayoutParams(marginLayoutParams);

        nav.setProgressBarBackground(0, null);
        nav.progressBarShade.setVisibility(View.GONE);

        pinPromptShowing = true;

        mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        activityDetected();

        if (!ApiInstance.isTalkbackEnabled()) {
            return;
        }

        // With TalkBack on, focus and accessibility setup wait 900 ms.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pinScreenViewController.focusSavedAccessibilityView();
                pinScreenViewController.setupAccessibility();
            }
        }, 900);
    }

    /**
     * The delegate given to each PIN prompt. A validated PIN fades the prompt out, a logout
     * request dismisses the dialog and logs out, and a cancel does nothing.
     */
    private PinScreenViewController.PinScreenActions pinActions = new PinScreenViewController.PinScreenActions() {
        @Override
        public void pinScreenValidatedUser() {
            hidePinPrompt(false);
        }

        @Override
        public void pinScreenLogOutUser() {
            dismissDialog();
            logOutUser(false);
        }

        @Override
        public void pinScreenCanceledByUser() {

        }
    };

    /**
     * Callback run by menuHandler.hideMenu after the menu has closed.
     */
    public interface MenuPostAction {
        void run();
    }

    @Override
    public void onKeyboardHidden() {
        navigationController.onKeyboardHidden();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long-pressing back on a screen with progress above 0, outside a modal, offers to start
        // the flow over instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && navigationController.getTopController().screenData.progress > 0 && !navigationController.showingModalScreen()) {
            navigationController.showStartOverPrompt();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // incoming useAction
        onStopPinActions();
        Uri data = intent.getData();

        Logger.TDLogW(this, "onNewIntent fired, intent data == null?: " + (data == null));
        // A password-reset link becomes a url action for the same path, carrying the token (or ""
        // when missing) and a message. The default loading message is used when none is given.
        if (data != null && data.getPath().contains("screens/authentication/forgot_password_token")) {
            String message = data.getQueryParameter("message");
            if (message == null) {
                message = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
            }
            String token = data.getQueryParameter("token");
            if (token == null || token.isEmpty()) {
                token = "";
            }

            Action action = new Action();
            action.type = "url";
            action.value = "screens/authentication/forgot_password_token?token=" + token;
            HashMap<String, Object> params = new HashMap<>();
            params.put("token", token);
            params.put("message", message);
            params.put("value", action.value);

            navigationController.getTopController().handleNotificationAction(action, params);
        }

        // The geofence and temps.list checks use the new intent directly. getIntent() still
        // returns the launch intent.
        checkGeofenceNotificationAction(intent);
        checkForKinsaData(intent);
    }

    private static final String GEOFENCE_NOTIFICATION_NAME_EXTRA = "intent_geofence_notification_name";
    private static final String GEOFENCE_NOTIFICATION_LABEL_EXTRA = "intent_geofence_label";

    /**
     * Returns early when data is not loaded, the name extra is missing or empty, or no
     * notification has that name. The open event is tracked only when a label was supplied.
     */
    private void checkGeofenceNotificationAction(Intent intent) {
        // open geofence screens from provided notification name
        String notificationName = intent.getStringExtra(GEOFENCE_NOTIFICATION_NAME_EXTRA);
        String notificationLabel = intent.getStringExtra(GEOFENCE_NOTIFICATION_LABEL_EXTRA);

        if (ApiInstance.data == null) {
            return;
        }
        if (notificationName == null || notificationName.isEmpty()) {
            return;
        }
        Notification notification = ApiInstance.data.getNotificationByName(notificationName);
        if (notification == null) {
            return;
        }

        if (ApiInstance.activityHelper != null) {
            if (notificationLabel != null && !notificationLabel.isEmpty()) {
                // track but don't wait for response
                ApiInstance.activityHelper.trackEvent("Geofence notification opened", notificationName, notificationLabel);
                ApiInstance.dispatchPiwikEvents();
            }
        }

        if (notification.action != null) {
            Logger.TDLogI(this, "executing geofence notification action: " + notification.action);
            // The third argument true is passed when the action comes from a geofence
            // notification.
            navigationController.getTopController().handleAction(notification.action, null, true);
        }
    }

    private void checkForKinsaData(Intent intent) {
        // With a user logged in, the "temps.list" extra is moved into
        // KinsaViewController.kinsaData and removed from the intent, so each intent delivers it
        // once. With no user, the stored data is cleared.
        if (intent == null) {
            return;
        }
        if (ApiInstance.currentUser != null) {
            String kinsaDataString = intent.getStringExtra("temps.list");
            if (kinsaDataString != null) {
                //remove extra after use, so on activity resumes we aren't passed it again
                intent.removeExtra("temps.list");
                Logger.TDLogI(this, "app received Kinsa data: " + kinsaDataString);
                KinsaViewController.kinsaData = kinsaDataString;
            }
        } else {
            KinsaViewController.kinsaData = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    public void handleNotificationAction(String actionString, JSONObject params, boolean fromPush) {
        // optString returns "" for a missing "mobile_url", so the path checks below never see
        // null.
        String mobileURLString = params.optString("mobile_url");

        Logger.TDLogI(this, "handleNotificationAction, actionString: " + actionString + ", mobileURLString: " + mobileURLString + ", params: " + params.toString() + ", from Push: " + fromPush);

        // url actions are flagged with showHUD.
        if (actionString != null && actionString.equalsIgnoreCase("url")) {
            try {
                params.put("showHUD", true);
            } catch (Exception e) {

            }
        }

        if (mobileURLString.contains("screens/authentication/forgot_password_token")) {
            User u = ApiInstance.data.currentUser();
            if (ApiInstance.currentUser != null) {
                logOutUser(false);
            }
        } else if (mobileURLString.equals("screens/one_click_video")) {
            try {
                params.put("value", mobileURLString);
                String message = ApiInstance.activityHelper.getLocalizedString("Loading your video visit.");
                params.put("message", message);
            } catch (Exception e) {

            }
        } else if (mobileURLString.contains("screens/retail_registration/type_selection")) {              // IF RETAIL USER CONVERTING


            // A retail conversion logs the user out, then forces the PIN overlay closed now and
            // again after 2500 ms.
            User u = ApiInstance.data.currentUser();
            if (ApiInstance.currentUser != null) {
                logOutUser(false);
                pinScreenBlockingBackground.setVisibility(View.GONE);
                pinPromptPostHideActions();
                // hide the pin screen again after the logout transition
               getHandler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       pinScreenBlockingBackground.setVisibility(View.GONE);
                       pinPromptPostHideActions();
                   }
               }, 2500L);
            }

            try {
                params.put("value", mobileURLString);
                String message = ApiInstance.activityHelper.getLocalizedString("Loading retail conversion.");
                params.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (mobileURLString.equals("demo")) {

        }

        // The action is parsed from params, then its value falls back to mobile_url. Example: type
        // "url" with mobile_url "screens/one_click_video" and no parsed value gives value
        // "screens/one_click_video", with showHUD, value and message in data.
        if (actionString != null) {
            Action action = ScreenParser.parseAction(params);
            if (action.value.isEmpty() && !mobileURLString.isEmpty()) {
                action.value = mobileURLString;
            }
            action.data = params;
            action.type = actionString;

            handleLinkForAction(action);
        }
    }

     public void showConsultStatusAlertView(
             int consultID,
             String cancelButtonTitle,
             String joinButtonTitle,
             String alertTitle,
             String consultStatus,
             String statusString,
             String token
     ) {
        // No alert is shown when the status text is null or empty.
        if (statusString == null || statusString.isEmpty()) {
            return;
        }

        ArrayList<Field> options = new ArrayList<>();

        String noButton = (cancelButtonTitle == null || cancelButtonTitle.isEmpty() ? ApiInstance.activityHelper.getLocalizedString("No") : cancelButtonTitle);
        Field exitButtonField = new Field();
        exitButtonField.title = noButton;
        exitButtonField.color = "gray";
        exitButtonField.image = "icn-close-white";
        exitButtonField.clickActionListener = new ClickActionListener() {
             @Override
             public void onFieldClicked(Field sender) {
                 dismissAlertView(true);
             }
         };
         options.add(exitButtonField);

        // "No" is always added. A "Cancelled" status puts a Call button before it; other statuses
        // put the join button first when a title was given. Example: Cancelled gives [Call, No].
        if (consultStatus.equalsIgnoreCase("Cancelled")) {
            Field callField = new Field();
            callField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", ApiInstance.activityHelper.getDisplayPhone());
            callField.color = "purple";
            callField.image = "icn-phonenumber";
            callField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field sender) {
                    dismissAlertView(true);
                    Action action = new Action();
                    action.type = "call";
                    action.value = ApiInstance.activityHelper.getDisplayPhone();
                    navigationController.getTopController().handleAction(action, null);
                }
            };

            options.add(0, callField);
        } else {
            if (joinButtonTitle != null && !joinButtonTitle.isEmpty() ) {
                Field okField = new Field();
                okField.title = joinButtonTitle;
                okField.color = "purple";
                okField.image = "icn-videocamera";
                okField.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        dismissAlertView(true);
                        // With no token, the consult is looked up by id among loaded screens. With
                        // a token, the one-click video url is opened and the token goes in the
                        // action data.
                        if (token == null) {
                            findAndLaunchVideoConsult(consultID + "");
                        } else {
                            Action action = new Action();
                            action.type = "url";
                            action.value = "screens/one_click_video";
                            action.data = new JSONObject();
                            try {
                                action.data.putOpt("token", token);
                            } catch (Exception e) {

                            }
                            navigationController.getTopController().handleAction(action, null);
                        }
                    }
                };
                options.add(0, okField);
            }
        }

        // Any alert on screen is dismissed first, and the status alert is shown from the dismissal
        // callback.
        dismissAlertView(false, new AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                showAlertView(alertTitle, null, statusString, null, options, false, null);
            }
        });
    }

    private void showInactivityWarning() {
        // An open menu is closed before the warning appears. Otherwise any showing alert is
        // dismissed first.
        if (menuHandler.isMenuOpen()) {
            menuHandler.hideMenu(new MenuPostAction() {
                @Override
                public void run() {
                    showTimeOutWarningAlert();
                }
            });
        } else {
            dismissAlertView(false, new AlertViewAction() {
                @Override
                public void onAlertViewDismissed() {
                    showTimeOutWarningAlert();
                }
            });
        }
    }

    private void showTimeOutWarningAlert() {
        // No warning while the PIN prompt is up or the PIN screen is on top. The prompt already
        // covers the app.
        if (pinPromptShowing || navigationController.getTopController() instanceof PinScreenViewController) {
            return;
        }
        dismissDialog();
        ArrayList<Field> options = new ArrayList<>();
        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // Uses the same bar-colour rule as the logout alert, with "lightBlue" replacing an empty
        // or white colour.
        field.color = navigationController.getTopController().screenData.barColor;
        if (field.color.isEmpty() || field.color.equals("white")) {
            field.color = "lightBlue";
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field sender) {
                dismissAlertView(true);
            }
        };
        options.add(field);
        String message = ApiInstance.activityHelper.getLocalizedString("Your session is about to time out. Tap here to extend your session.");
        showAlertView(timeoutWarningAlertTitle(), null, message, null, options, false, null);
    }

    /**
     * Registered in onCreate for "consult_status_intent". It acts only for the consult id stored
     * in prefs, and only when the status changed from the stored one ("Requested" by default). The
     * new status is stored before any other check.
     */
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            Bundle receivedData = intent.getExtras();
            String message = receivedData.getString("status_text");
            // getInt returns 0 when the extra is missing. It is compared with the stored long id
            // after widening.
            int consultation_id = receivedData.getInt("consultation_id");
            String status = receivedData.getString("consult_status");
            if (status == null || message == null) {
                return;
            }

            long current_consult_id = ApiInstance.getPref("pref_consult_id", -1L);
            String current_consult_status = ApiInstance.getPref("pref_consult_status", "Requested");
            if (consultation_id != current_consult_id) {
                return;
            }

            if (status.equalsIgnoreCase(current_consult_status)) {
                return;
            }

            ApiInstance.setPref("pref_consult_status", status);

            // While a video visit runs, only a cancellation goes on to refresh screens and show an
            // alert.
            if (ApiInstance.videoConsultRunning && !status.equalsIgnoreCase("Cancelled")) {
                return;
            }

            // Completed or cancelled consults reset both screen timestamps to -1, so the following
            // downloads refetch everything. Example: stored "Requested", incoming "Ready" for the
            // same id stores "Ready" and shows the alert with a Start button.
            if (status.equalsIgnoreCase("Completed") || status.equalsIgnoreCase("Cancelled")) {
                ApiInstance.setPref("pref_last_screens_retrieval", -1L);
                ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);
                backgroundDownloadTasks();
            }

            String title = ApiInstance.activityHelper.getLocalizedString("Video Visit");
            String noButtonTitle = ApiInstance.activityHelper.getLocalizedString("No");
            String yesButtonTitle = ApiInstance.activityHelper.getLocalizedString("Start");
            if (!status.equalsIgnoreCase("Completed")) {
                showConsultStatusAlertView(consultation_id, noButtonTitle, yesButtonTitle, title, status, message, null);
            }
        }
    };

    protected BroadcastReceiver warningAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires only while a lockout time is set.
            if (ApiInstance.getPref("pref_app_lockout", -1L) != -1L) {
                showInactivityWarning();
            }
        }
    };

    protected BroadcastReceiver timeoutAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ApiInstance.getPref("pref_app_lockout", -1L) != -1L) {
                timeoutTimerTasks();
            }
            // Cleared after the timeout tasks, so checkLockOut on the next resume does not log out
            // a second time.
            ApiInstance.setPref("pref_app_lockout", -1L);
        }
    };

    public void appAuthAction(Action action) {
        // dummy method for overriding class
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //recompute density and scaled density from the current font scale
        ApiInstance.density = getResources().getDisplayMetrics().density;
        // scaledDensity is density times the system font scale. Example: density 3 at scale 1.3
        // gives 3.9, which differs from 3.0, so the views are refreshed. An unchanged result, such
        // as after a rotation only, refreshes nothing.
        float scale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1f);

        float newScaledDensity = (getResources().getDisplayMetrics().density * scale);
        boolean configChanged = ApiInstance.scaledDensity != newScaledDensity;
        ApiInstance.scaledDensity = newScaledDensity;
        if (configChanged) {
            //post the updates so they don't run while the controller stack is being modified
            handler.post(() -> {
                navigationController.onConfigurationChanged();
                menuHandler.onConfigurationChanged();
                updateMenuBackground();
                errorViewConfigurationChanged();
                alertViewConfigurationChanged();
                optionsDialogConfigurationChanged();
                if (pinScreenViewController != null) {
                    pinScreenViewController.onConfigurationChanged();
                }
                if (videoRoomViewController != null) {
                    videoRoomViewController.onConfigurationChanged();
                }
                dialogManager.onConfigurationChanged();
            });
        }
    }

    private void errorViewConfigurationChanged() {
        // Reapplies the font and the padding dimens after a font-scale change.
        TDFont.setFont(errorView, TDFonts.mediumFont());
        int pad = pixDimen(R.dimen.gardafen_error_view_padding_other);
        int padBottom = pixDimen(R.dimen.gardafen_error_view_padding_bottom);
        errorView.setPadding(pad, pad, pad, padBottom);
    }

    private void optionsDialogConfigurationChanged() {
        // Only a dialog that exists is restyled. Each radio button gets the regular font at medium
        // body size.
        if (optionsDialog == null) {
            return;
        }
        TextView dialogTitle = (TextView) optionsDialog.findViewById(R.id.dialog_title);
        if (dialogTitle != null) {
            TDFont.setFont(dialogTitle, TDFonts.fontFromString("medium_font_medium_size"));
        }
        RadioGroup dialogRadioGroup = (RadioGroup) optionsDialog.findViewById(R.id.dialog_radio_group);
        if (dialogRadioGroup != null) {
            for (int i = 0; i < dialogRadioGroup.getChildCount(); i++) {
                View v = dialogRadioGroup.getChildAt(i);
                if (v instanceof RadioButton) {
                    RadioButton rb = (RadioButton) v;
                    TDFont.setFont(rb, TDFonts.regularFont().withMediumBodySize(this));
                }
            }
        }
        TextView dialogCancel = (TextView) optionsDialog.findViewById(R.id.dialog_cancel);
        if (dialogCancel != null) {
            TDFont.setFont(dialogCancel, TDFonts.mediumFont());
        }
    }

    public boolean isAuthOverlayShowing() {
        // Returns false when the layout has no auth overlay.
        View authOverlay = findViewById(R.id.gardafen_auth_overlay);
        return authOverlay != null && authOverlay.getVisibility() == View.VISIBLE;
    }

    public boolean isUserOnboarding() {
        return userOnboarding;
    }

    public void setUserOnboarding(boolean userOnboarding) {
        this.userOnboarding = userOnboarding;
    }

    /**
     * Whether the authentication overlay is on screen.
     */
    public String getDefaultScreenName() {
        // Screen name for logged-out users and users without a PIN: it is the launch screen for
        // them, the fallback when no launch screen loads, and the screen logOutUser pushes.
        return "AuthorizationLogin";
    }

    /**
     * Drawable name looked up with getIdentifier in onCreate and passed to TransitionView for the
     * GL logo transition.
     */
    public String getPinLogoResourceName() {
        return "gardafen_logo";
    }
}
