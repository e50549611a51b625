/*
 * Keeps a stack of screen controllers inside one placeholder view, along with the top navigation
 * bar (menu, back and close buttons, progress indicator, title and logo), whose look follows the
 * top screen. Pushes and pops are animated by driving one value, transitionAnimValue, between 0
 * and 100. Each moving view carries a ViewTransition tag that gives the part of that range in
 * which it slides and fades, and the refresh methods recompute every view, the bar and the
 * background blend for the current value. The same value can also be set from touch, when the user
 * drags a pop across the gesture overlay; on home screens that overlay drags the side menu
 * instead. Controller-backed modal screens slide up into a second placeholder with their own child
 * NavigationController, linked back through parentNavController, and web pages can be shown there
 * too. The isAnimating and isDragged flags block new pushes, pops and gestures until the running
 * transition ends.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.healthassistant.HealthAssistantViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.TDAccessibilityDelegate;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Implements TouchEvent.TouchEventHandler because it is passed to
 * TouchEvent.calculateGestureVelocity together with the touchEvents sample list, and
 * removeEventsOverLimit is the callback that trims that list.
 */
public class NavigationController implements TouchEvent.TouchEventHandler {

    /**
     * Duration in milliseconds of the modal slide-up and slide-down, and of the content shade
     * fading in step with it.
     */
    private static final int MODAL_SCREEN_ANIM_DURATION = 250;
    /**
     * Duration in milliseconds of the title alpha fades in hideTitle and showTitle.
     */
    private static final int PROGRESS_BAR_TITLE_ANIM_DURATION = 250;

    /**
     * Lets anonymous listeners, where this refers to the listener itself, pass this controller to
     * helpers such as TouchEvent.calculateGestureVelocity and setNavigationController.
     */
    private NavigationController thisNavController = this;

    // Root views
    private MainActivity mainAct;
    /**
     * Public so that other code can reach the hosting activity; mainAct holds the same object only
     * when that activity is a MainActivity.
     */
    public ActivityBase activity;
    /**
     * Hex form of this object's identity hash code, put in front of each log line so that entries
     * from the main controller and from modal child controllers can be told apart.
     */
    public String id_2;
    /**
     * The inflated navigation layout that all of the views below are looked up in; it is added to
     * the container passed to the constructor.
     */
    private View rootView;
    /**
     * Touch strip over the content; its width is switched between full and narrow by
     * expandGestureOverlay and contractGestureOverlay, and its listener drives both menu dragging
     * and interactive pops.
     */
    public View gestureOverlay;
    /**
     * Dimming layer over this controller's content while a modal is presented; its alpha follows
     * the modal slide fraction, and it is GONE once the modal is dismissed.
     */
    private View contentShade;
    private RelativeLayout rootContentContainer;
    public OAuthWebView oAuthWebView;
    /**
     * Holds one inflated root view per controller on the stack, in the same order as controllers,
     * so the last child belongs to the top screen; pushes and pops add and remove children to keep
     * that match.
     */
    public FrameLayout screenPlaceholder;
    /**
     * Host for modal content: either a child NavigationController's root view or an inflated
     * web-view modal; it is emptied with removeAllViews when the modal is hidden.
     */
    private FrameLayout modalScreenPlaceholder;
    /**
     * Non-null from the moment a modal is shown until hideModalScreen starts; showingModalScreen,
     * onBackPressed and the forwarding methods use it to route work to the modal.
     */
    public BaseViewController presentedViewController;
    /**
     * Index 0 is the root screen and peek() is the visible one; most methods here call peek()
     * without checking, so they rely on initWithRootViewController having added a root first.
     */
    public Stack<BaseViewController> controllers = new Stack<>();
    /**
     * The navigation bar container, which holds the buttons, the title, the logo and the progress
     * indicator.
     */
    private RelativeLayout progressBar;
    public ImageView progressBarShade;
    private View progressBarIndicator;
    private LinearLayout progressBarIndicatorContainer;
    private TDImageButton menuButton;
    private TDImageButton backButton;
    private TDImageButton closeButton;
    private TDImageButton closeButtonType2;
    public TextView progressBarTitle;
    public ImageView menuButtonNewMessagesIndicator;
    private ImageView navBarLogo;
    private NavBarOverlayLayout navBarOverlayLayout;

    /**
     * Largest placeholder height seen so far, kept by getScreenPlaceholderHeight.
     */
    private int screenPlaceholderHeight;
    private int menuWidth;
    /**
     * Used as a float so that half of it can be rounded for the menu release threshold in the
     * gesture listener.
     */
    private float menuWidthPlusOvershoot;
    private int normalHorizontalMargin;
    private int progressBarActiveMargin;
    /**
     * Stored as a negative pixel value, so a translationX equal to it moves the left-hand buttons
     * off screen, and its negation moves the right-hand close buttons off screen.
     */
    private int buttonOffScreenTranslateDistance;
    /**
     * Weight last applied to the progress indicator; updateSDKProgressStatusListener compares it
     * with the last reported value.
     */
    private float progressBarIndicatorWeight;

    // For animations.
    private int totalFrames;
    /**
     * Length in milliseconds of a full 0 to 100 run of transitionAnimValue; dragged transitions
     * that complete or cancel use the matching share of it.
     */
    private long transitionDuration;
    /**
     * Pixel distance that a view slides while it enters or leaves.
     */
    private float animDistance;
    /**
     * Current position in the running transition, from 0 to 100. For a push, 0 shows the old
     * screen and 100 the new one; for a pop it runs from 100 (screen being left) down to 0 (screen
     * returned to).
     */
    private float transitionAnimValue = 100;
    /**
     * Default DecelerateInterpolator, giving 1-(1-t)^2, used for views entering.
     */
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Default AccelerateInterpolator, giving t^2, used for views leaving.
     */
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Eases the bar buttons, indicator, colour and logo, so they move slowly at both ends of a
     * transition.
     */
    private Interpolator progressBarInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * transitionAnimValue at which the last exiting view finishes; past it,
     * refreshViewsInPushTransition blanks the whole old screen.
     */
    private float lastExitingViewTransitionEnd;
    /**
     * Fraction of totalFrames covered by the exiting views' schedule, set by setExitingViews;
     * setEnteringViews starts its first view two steps after it.
     */
    private float lastDelayPlusDuration;

    /**
     * Set for the whole of a push or pop animation and for the modal slide; pushViewController and
     * popScreen return at once while it is true.
     */
    public boolean isAnimating;
    /**
     * True from the ACTION_DOWN of a pop drag until the completion or release animation ends, so
     * that pushes and pops are refused mid-drag.
     */
    private boolean isDragged;
    /**
     * Makes refreshViewsInPushTransition blank the old screen's items just once per push; reset in
     * pushViewController.
     */
    private boolean exitingTransitionsCompleted;

    // For pop gestures.
    private float menuDragStartPos;
    /**
     * Last non-null velocity returned by TouchEvent.calculateGestureVelocity; a null result keeps
     * the previous one.
     */
    private float velocity;
    /**
     * Recent touch samples used to compute gesture velocity.
     */
    private LinkedList<TouchEvent> touchEvents = new LinkedList<>();
    /**
     * Views of the screen that is coming into view, in animation order; each one's tag holds its
     * ViewTransition while a transition runs.
     */
    private ArrayList<View> enteringViews;
    /**
     * Views of the screen that is being left, in animation order; each one's tag holds its
     * ViewTransition.
     */
    private ArrayList<View> exitingViews;
    /**
     * Entering and exiting views combined, rebuilt by setViewsInTransition; the refresh methods
     * walk this list on each frame.
     */
    private ArrayList<View> viewsInTransition = new ArrayList<>();

    // Saved values for fields from various screens.
    public HashMap<String, HashMap> savedFieldValues = new HashMap<>();

    // Only used when this is a modal nav controller.
    private NavigationController parentNavController;

    // Progress bar title fade.
    private ValueAnimator progressBarTitleAnim;

    /**
     * Copy of the back button's drawable and layout params made by createSnapshot, restored by
     * revertChanges.
     */
    private TDImageButton backButtonDefault;
    /**
     * Progress bar layout params captured by createSnapshot and set back by revertChanges.
     */
    private RelativeLayout.LayoutParams progressBarDefaultParams;

    /**
     *  The constructor of the NavigationController.
     *
     *  @param activity         the parent activity
     *  @param _container       the root-container layout of the application
     */
    public NavigationController( ActivityBase activity, ViewGroup _container)  {

        // Hex identity hash of this controller, used only as a log prefix.
        id_2 = Integer.toHexString(hashCode());

        // Inflated without attaching so that all child views can be looked up first; the root view
        // is added to the container further down.
        rootView = activity.getLayoutInflater().inflate(R.layout.gardafen_navigation_controller, _container, false);
        this.activity = activity;
        // mainAct stays null when the hosting activity is not a MainActivity.
        if (activity instanceof MainActivity) {
            mainAct = (MainActivity) activity;
        }
        // The content container is the view whose focus and accessibility are blocked while a
        // modal is up and restored by hideModalScreen.
        rootContentContainer = rootView.findViewById(R.id.gardafen_id_root_content_relative_layout);

        // In automated testing, fixed content descriptions give UI tests stable handles instead of
        // localized strings.
        if(ApiInstance.isAutomatedTesting) {
            rootContentContainer.setContentDescription(mainAct.getResources().getString(R.string.testing_root_content_frame_layout));
        }
        screenPlaceholder = rootView.findViewById(R.id.screen_placeholder);
        modalScreenPlaceholder = rootView.findViewById(R.id.modal_screen_placeholder);
        // The content shade starts hidden; it is shown and faded in by the modal show methods.
        contentShade = rootView.findViewById(R.id.content_shade);
        // Returning true consumes every touch on the shade, so nothing beneath it reacts while a
        // modal is over the content.
        contentShade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        contentShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Keeps accessibility services from reaching the shade, since it carries no content.
        contentShade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        contentShade.setFocusable(false);

        progressBar = rootView.findViewById(R.id.progress_bar);
        // With the header turned off, the bar takes zero height and is GONE; setNavigationBar then
        // returns early as well, so screens keep whatever top margin they had.
        if (Gardafen.hideGardafenHeader()) {
            progressBar.getLayoutParams().height = 0;
            progressBar.setVisibility(View.GONE);
        }

        if(ApiInstance.isAutomatedTesting) {
            progressBar.setContentDescription(mainAct.getString(R.string.testing_progress_bar));
        }

        progressBarShade = rootView.findViewById(R.id.progress_bar_shade);
        // The menu, back and close buttons slide in and out through translationX values taken from
        // each controller in refreshProgressBar.
        this.menuButton = rootView.findViewById(R.id.progress_bar_menu_button);
        this.backButton = rootView.findViewById(R.id.progress_bar_back_button);
        closeButton = rootView.findViewById(R.id.progress_bar_close_button);
        closeButtonType2 = rootView.findViewById(R.id.progress_bar_close_button_type2);
        progressBarIndicator = rootView.findViewById(R.id.progress_bar_indicator);
        progressBarIndicatorContainer = rootView.findViewById(R.id.progress_bar_indicator_container);
        menuButtonNewMessagesIndicator = rootView.findViewById(R.id.menu_button_new_message_indicator);
        progressBarTitle = rootView.findViewById(R.id.progress_bar_title);
        navBarLogo = rootView.findViewById(R.id.gardafen_id_nav_bar_logo);
        navBarOverlayLayout = rootView.findViewById(R.id.gardafen_id_nav_bar_overlay);

        // setLetterSpacing exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBarTitle.setLetterSpacing(Misc.getDefaultLetterSpacing(activity));
        }

        // Add our root view to its parent.
        _container.addView(this.rootView);

        // The gesture listener reads menuWidth only when touches arrive, so setDimensionValues
        // running after it is still in time.
        setGestureOverlay();
        setDimensionValues();

        // Testing builds get a fixed identifier; other builds get a localized spoken hint and an
        // accessibility delegate.
        if (ApiInstance.isAutomatedTesting && menuButton != null) {
            menuButton.setContentDescription("_button_menu");
        } else {
            if (menuButton != null) {
                menuButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Menu Button. Double tap to open menu."));
                menuButton.setAccessibilityDelegate(new TDAccessibilityDelegate());
            }
        }

        // Outside the SDK the menu button toggles the side menu; in the SDK there is no side menu,
        // so the button is hidden.
        if (!Misc.isSdk()) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap that ends a menu drag must not also toggle the menu.
                    if (mainAct.menuHandler.isMenuDragged()) {
                        return;
                    }
                    if (mainAct.menuHandler.isMenuOpen()) {
                        mainAct.menuHandler.hideMenu(null);
                    } else {
                        // showMenu reports whether the menu actually opened, and the menu
                        // background is refreshed only in that case.
                        if (mainAct.menuHandler.showMenu()) {
                            mainAct.updateMenuBackground();
                        }
                    }
                }
            });
        } else {
            // In SDK mode refreshProgressBar still sets this button's translation, but it stays
            // GONE.
            menuButton.setVisibility(View.GONE);
        }

        if (ApiInstance.isAutomatedTesting && backButton != null) {
            backButton.setContentDescription("_button_back");
        } else {
            if (backButton != null) {
                backButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Back Button. Double tap to go back. Double tap and hold to return to start."));
            }
        }

        // The back tap first dismisses the keyboard, then respects the top screen's veto, clears
        // any error view, and then either shows the one-time tip or pops one screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hideSoftKeyboard returns true when it closed a keyboard; the tap then only
                // closes the keyboard and does not navigate.
                if (Misc.hideSoftKeyboard(mainAct)) {
                    return;
                }

                // Don't do a pop transition if we're not allowed to go back.
                if (controllers.size() > 1) {
                    if (!controllers.peek().backNavigationAllowed()) {
                        return;
                    }
                }

                if (mainAct.errorViewShowing) {
                    mainAct.hideError();
                }

                // Until pref_alert_view is set, non-SDK builds show the long-press tip first, and
                // its OK button both saves the flag and performs the pop.
                if (!Misc.isSdk() && !ApiInstance.getPref("pref_alert_view", false)) {
                    promptBackButtonTip();
                } else {
                    popScreen(true, false, null);
                }
            }
        });

        // The long press returns showStartOverPrompt's result, so it is not consumed when the
        // press only closed the keyboard.
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mainAct.errorViewShowing) {
                    mainAct.hideError();
                }
                return showStartOverPrompt();
            }
        });

        if (ApiInstance.isAutomatedTesting) {
            closeButton.setContentDescription("_button_close");
            closeButtonType2.setContentDescription("_button_close_type_2");
        } else {
            String closeBtnStr = StringUtils.localized("Close Button. Double tap to dismiss current screen.");
            closeButton.setContentDescription(closeBtnStr);
            closeButtonType2.setContentDescription(closeBtnStr);
        }

        // Shared by both close button styles; which one is visible is decided by closeButtonPos
        // and closeButtonType2Pos in setProgressBar.
        View.OnClickListener closeBtnClkListener = view -> {
            Logger.TDLogI(this, " " + id_2 + " close button tapped");
            // A child controller of a parent that is showing a modal closes the modal; otherwise
            // the activity is left.
            if (parentNavController != null && parentNavController.showingModalScreen()) {
                // If this is the nav controller for a modal screen, hide the modal screen.
                if (controllers.size() > 0 && controllers.peek() != null) {
                    // The top screen may run its own close logic first; the parent hides the modal
                    // only when the screen calls back, so a screen that never calls back keeps the
                    // modal open.
                    controllers.peek().onCloseButtonPressed(() -> {
                        // Run this after our callback.
                        parentNavController.hideModalScreen();
                    });
                }
            } else {
                // If this is the main nav controller, close the activity (go back to the grand parent activity).
                if (Misc.isSdk()) {
                    // finish plus overridePendingTransition gives the SDK host activity a fade-in
                    // exit animation.
                    activity.finish();
                    activity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                } else {
                    // The non-SDK main controller forwards the close to the activity's back
                    // handling.
                    activity.onBackPressed();
                }
            }
        };

        closeButton.setOnClickListener(closeBtnClkListener);
        closeButtonType2.setOnClickListener(closeBtnClkListener);

        // On a plain Tab press from a nav button, if the next forward focus target is the screen
        // placeholder container itself, focus is sent to the view below instead, so that focus
        // lands inside the screen content.
        View.OnKeyListener onNavBtnKeyListener = (v, keyCode, event) -> {
            if (event.hasNoModifiers() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB) {
                // If tabbing forward would land on the screen placeholder itself,
                // move focus down into the screen content instead.
                View nextViewForward = v.focusSearch(View.FOCUS_FORWARD);

                if (nextViewForward != null) {
                    if(nextViewForward.getId() == R.id.screen_placeholder) {
                        View nextViewDown = v.focusSearch(View.FOCUS_DOWN);
                        if(nextViewDown != null) {
                            nextViewDown.requestFocus();
                            return true;
                        }
                    }
                }
            }
            // Other keys, and Tab when no view below is found, are left to the default handling.
            return false;
        };

        menuButton.setOnKeyListener(onNavBtnKeyListener);
        closeButton.setOnKeyListener(onNavBtnKeyListener);
        closeButtonType2.setOnKeyListener(onNavBtnKeyListener);
        backButton.setOnKeyListener(onNavBtnKeyListener);
    }

    /**
     * Reads the pixel sizes from resources; applyLayoutParams calls it again after a configuration
     * change so they follow the new resources.
     */
    private void setDimensionValues() {
        menuWidth = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);
        menuWidthPlusOvershoot = activity.getResources().getDimension(R.dimen.gardafen_menu_width_plus_overshoot);
        animDistance = activity.getResources().getDimension(R.dimen.gardafen_transition_distance);
        normalHorizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        progressBarActiveMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_progress_bar_active_margin);
        // Negated here so that the stored value moves a view left, off screen.
        buttonOffScreenTranslateDistance = -activity.getResources().getDimensionPixelSize(R.dimen.gardafen_button_off_screen_translate_distance);
    }

    public View getRootView() {
        return rootView;
    }

    public RelativeLayout getRootContentContainer() {
        return rootContentContainer;
    }

    /**
     * The colour string is resolved through ColorUtils.colorForColorString, the same lookup used
     * for the bar colours.
     */
    public void setTitleText(String title, String colorStr) {
        progressBarTitle.setText(title);
        progressBarTitle.setTextColor(ColorUtils.colorForColorString(activity, colorStr));
    }

    /**
     * Returns false without prompting when the press only closed the keyboard; otherwise shows a
     * confirmation whose OK button pops all the way back to the root screen.
     */
    public boolean showStartOverPrompt() {
        if (Misc.hideSoftKeyboard(mainAct)) {
            return false;
        }

        ArrayList<Field> fields = new ArrayList<Field>();

        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // The OK button takes the top screen's bar colour name.
        okField.color = controllers.peek().screenData.barColor;

        // An empty or white bar colour is swapped for light blue, for example a screen with
        // barColor "white" gets a lightBlue OK button.
        if (okField.color.isEmpty() || okField.color.equals("white")) {
            okField.color = "lightBlue";
        }

        okField.image = "icn-ok";
        okField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                // popBackToHome set to true makes popScreen strip everything above the root and
                // animate back to it.
                popScreen(true, true, null);
            }
        };
        fields.add(okField);

        // The cancel text comes from the platform's android.R.string.cancel.
        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Start over?"),
                null, ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"),
                activity.getString(android.R.string.cancel),
                fields, false, null);

        return true;
    }

    /**
     * Shown on a back tap until the user confirms it once; the preference is written only inside
     * the OK handler, which then carries out the pop the tap asked for.
     */
    private void promptBackButtonTip() {
        ArrayList<Field> fields = new ArrayList<Field>();

        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = controllers.peek().screenData.barColor;

        if (okField.color.isEmpty() || okField.color.equals("white")) {
            okField.color = "lightBlue";
        }

        okField.image = "icn-ok";
        okField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                // Saving the flag before popping means later back taps go straight to popScreen.
                ApiInstance.setPref("pref_alert_view", true);
                popScreen(true, false, null);
            }
        };
        fields.add(okField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Hold down the back button to start over"),
                ApiInstance.activityHelper.getLocalizedString("HERE'S A TIP"), ApiInstance.activityHelper.getLocalizedString("It's just that simple."),
                null, fields, false, null);
    }

    /**
     * Returns the largest placeholder height seen so far, so the result does not shrink when the
     * placeholder later gets shorter; it stays 0 until the placeholder has been laid out with some
     * height.
     */
    public int getScreenPlaceholderHeight() {
        if (screenPlaceholder.getHeight() > screenPlaceholderHeight) {
            screenPlaceholderHeight = screenPlaceholder.getHeight();
        }
        return screenPlaceholderHeight;
    }

    /**
     * True while a pop drag or a screen animation is under way, or while the side menu is being
     * dragged.
     */
    public boolean isActionDisallowed() {
        return isDragged || isAnimating || mainAct.menuHandler.isMenuDragged();
    }

    /**
     * Only the controller the main activity holds as navigationController is the top one; modal
     * child controllers return false.
     */
    public boolean isTopNavController() {
        return this == mainAct.navigationController;
    }

    /**
     * Null-safe form of controllers.peek() for callers that may run before a root screen exists.
     */
    public BaseViewController getTopController() {
        return controllers.isEmpty() ? null : controllers.peek();
    }

    /**
     * The overlay listener works in two modes: on a non-SDK home screen it drags the side menu,
     * and on any screen with something beneath it, it drives an interactive pop.
     */
    private void setGestureOverlay() {

        gestureOverlay = rootView.findViewById(R.id.gesture_overlay);

        gestureOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Touches fall through while a video consult is shown.
                if(ApiInstance.videoConsultRunning && mainAct.videoRoomViewController != null) {
                    return false;
                }

                // Touches fall through while the nav bar overlay bubble is open.
                if(navBarOverlayLayout.isBubbleOpen()){
                    return false;
                }

                // Menu mode runs only when the menu is not animating, no modal is presented and no
                // screen transition is running.
                if (isHome() && !Misc.isSdk()) {
                    if (!mainAct.menuHandler.isMenuAnimating() && presentedViewController == null &&
                            !isAnimating) {
                        // Each event is fed to the velocity tracker, which keeps samples in
                        // touchEvents.
                        Float newVelocity = TouchEvent.calculateGestureVelocity(event, touchEvents, thisNavController, ApiInstance.density);
                        if (newVelocity != null) {
                            velocity = newVelocity;
                        }
                        // ACTION_DOWN records the drag origin, prepares the menu background if the
                        // menu is closed, and stops any fling on the home screen.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            menuDragStartPos = event.getX();
                            if (!mainAct.menuHandler.isMenuOpen()) {
                                mainAct.updateMenuBackground();
                            }
                            // Stops the home scroll view so that it does not keep moving under a
                            // horizontal drag.
                            controllers.peek().getRootScrollView().stopScroll();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // menuWasReset is set when a push resets the menu, and moves are
                            // ignored until the release clears it.
                            if (mainAct.menuHandler.menuWasReset) {
                                return false;
                            }
                            // A drag that starts within the menu width while the menu is closed is
                            // offset by one menu width, so the menu starts fully hidden. For
                            // example, with menuWidth 300, a start at 20 and a finger at 120,
                            // dragMenu gets 120-20-300 = -200.
                            if (menuDragStartPos < menuWidth && !mainAct.menuHandler.isMenuOpen()) {
                                mainAct.menuHandler.dragMenu(event.getRawX() - menuDragStartPos - menuWidth);
                            } else {
                                mainAct.menuHandler.dragMenu(event.getRawX() - menuDragStartPos);
                            }
                            controllers.peek().getRootScrollView().stopScroll();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The release that follows a reset only clears the flag, so the menu
                            // is not settled from a stale drag.
                            if (mainAct.menuHandler.menuWasReset) {
                                mainAct.menuHandler.menuWasReset = false;
                                return false;
                            }
                            // A fast enough swipe decides the menu state on its own: positive
                            // velocity opens the menu and negative velocity closes it.
                            if (velocity > 10) {
                                mainAct.menuHandler.showMenu();
                            } else if (velocity < -10) {
                                mainAct.menuHandler.hideMenu(null);
                            } else {
                                // Slow releases settle by position. For example, with
                                // menuWidthPlusOvershoot 320 the threshold is 160, and a dragged
                                // position of -200 gives currentPos 200, which is more than 160,
                                // so the menu hides.
                                float currentPos = -mainAct.menuHandler.getDraggedMenuPos();
                                float threshold = Math.round(menuWidthPlusOvershoot / 2);
                                if (currentPos > threshold) {
                                    mainAct.menuHandler.hideMenu(null);
                                } else {
                                    mainAct.menuHandler.showMenu();
                                }
                            }
                            mainAct.menuHandler.setMenuDragged(false);
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // A cancelled gesture snaps the menu to hidden.
                            mainAct.menuHandler.setMenuHidden();
                        } else {
                            return false;
                        }
                        return true;
                    } else {
                        return false;
                    }
                }else if (!isAnimating && controllers.size() > 1 && presentedViewController == null) {
                    final BaseViewController toController = controllers.get(controllers.size() - 2);
                    final BaseViewController fromController = controllers.peek();

                    // ACTION_DOWN sets up the same state that popScreen uses, but leaves
                    // transitionAnimValue at the finger position instead of animating it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Hide the keyboard if it's up.
                        if (Misc.hideSoftKeyboard(activity)) {
                            return false;
                        }

                        isDragged = true;

                        // The screen beneath is the entering one and the top screen the exiting
                        // one.
                        enteringViews = toController.getOrderedViews();
                        exitingViews = fromController.getOrderedViews();

                        // Order matters: calcTransitionDuration sets totalFrames, setExitingViews
                        // uses it and stores lastDelayPlusDuration, setEnteringViews builds on
                        // that, and setViewsInTransition needs the tags that both have set.
                        calcTransitionDuration();
                        setExitingViews(false);
                        setEnteringViews(false);

                        setViewsInTransition(fromController, toController);

                        // Scrolling is paused on both screens so that vertical movement does not
                        // fight the horizontal drag.
                        toController.getRootScrollView().disableScroll();
                        fromController.getRootScrollView().disableScroll();

                        // The screen beneath was set to GONE by completePushScreen, so it must be
                        // made visible before it can be revealed.
                        toController.getRootView().setVisibility(View.VISIBLE);

                        // The finger position sets the starting transition value.
                        transitionAnimValue = getAnimValueFromTouch(event.getRawX());

                        setNavigationBarColor(toController);
                        refreshViewsInPopTransition();

                        // The top screen's background is cleared so that the colour blended onto
                        // the screen beneath shows through; releaseDraggedPopTransitionEnd
                        // restores it if the pop is abandoned.
                        fromController.rootView.setBackgroundColor(Color.TRANSPARENT);

                        refreshScreenBackgroundInTransition(toController, fromController);
                        fromController.onStartPopTransition();

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        // Moves change the value only while the top screen allows back navigation,
                        // so a vetoed drag stays at its ACTION_DOWN value.
                        if (controllers.size() > 1 && fromController.backNavigationAllowed()) {
                            isDragged = true;
                            transitionAnimValue = getAnimValueFromTouch(event.getRawX());

                            activity.hideError();

                            refreshViewsInPopTransition();
                            refreshScreenBackgroundInTransition(toController, fromController);
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        // Values below 50 mean the finger has crossed the middle of the width, so
                        // the pop is finished; otherwise the screen springs back.
                        if (transitionAnimValue < 50) {
                            completeDraggedPopTransition();
                        } else {
                            releaseDraggedPopTransition();
                        }

                    } else {
                        return false;
                    }

                    return true;
                } else {
                    return false;
                }
            }

        });
    }

    /**
     * Runs transitionAnimValue from its dragged position down to 0, then removes the top screen
     * exactly as popScreen does.
     */
    private void completeDraggedPopTransition() {

        // A finger past the right edge can give a negative value; clamping keeps the animation
        // range and the duration sensible.
        if (transitionAnimValue < 0) transitionAnimValue = 0;

        // The duration is the remaining share of the full length. For example, a release at 30
        // gives 1300/100*30 = 390 ms.
        long duration = (long)(transitionDuration / 100.0f * transitionAnimValue);

        final BaseViewController toController = controllers.get(controllers.size() - 2);
        final BaseViewController fromController = controllers.peek();
        // The top screen is told it is stopping before the animation, because the pop is now
        // committed.
        fromController.onStop();

        ValueAnimator anim = ValueAnimator.ofFloat(transitionAnimValue, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                transitionAnimValue = (float) animation.getAnimatedValue();
                refreshViewsInPopTransition();
                refreshScreenBackgroundInTransition(toController, fromController);
            }
        });
        anim.start();
        // isAnimating is raised as the animation starts, so a second drag or a push cannot begin
        // until onAnimationEnd.
        isAnimating = true;

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;

                // Hardware layers set in setEnteringViews are dropped once the views stop moving.
                for (View v : enteringViews) {
                    v.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                for (View v : exitingViews) {
                    v.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                // Remove the view container from the root content container
                View viewToRemove = screenPlaceholder.getChildAt(getScreensCount() - 1);
                screenPlaceholder.removeView(viewToRemove);

                // Field values are saved before the controller leaves the stack, while its views
                // still exist.
                checkAndSaveFieldValues(fromController);
                controllers.pop();

                // Restores the alpha and translation of the revealed screen's items, including the
                // items that refreshViewsInPushTransition set to alpha 0 when this screen was
                // covered.
                setDefaultViewsState();
                // Undoes the setViewsFocusable(false) that completePushScreen applied when the
                // screen was covered.
                setViewsFocusable(controllers.peek().fields, true);
                controllers.peek().getRootScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                // nextStartType tells onStart that the screen is being shown again by a pop.
                controllers.peek().nextStartType = ScreenActivityType.POP_SCREEN;
                controllers.peek().onStart();
                controllers.peek().getRootScrollView().enableScroll();
                // Turns pull-to-refresh back on for the revealed screen if its screen options ask
                // for it.
                manageSwipeRefresh(controllers.peek(), true);

                // Changing current scroll view of the homepage.
                if (parentNavController == null) {
                    if (controllers.peek().rootScrollView != null) {
                        mainAct.menuHandler.currentScrollView = controllers.peek().rootScrollView;
                        mainAct.updateMenuBackground();
                    }
                }

                isDragged = false;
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
     * Resets alpha to 1 and translation X to 0 for each child of the top screen's item and footer
     * containers; vertical translation is not touched.
     */
    private void setDefaultViewsState(){
        for (int i = 0; i < controllers.peek().screenItemsContainer.getChildCount(); i++) {
            View view = controllers.peek().screenItemsContainer.getChildAt(i);
            view.setAlpha(1);
            view.setTranslationX(0);
        }
        for (int i = 0; i < controllers.peek().footerItemsContainer.getChildCount(); i++) {
            View view = controllers.peek().footerItemsContainer.getChildAt(i);
            view.setAlpha(1);
            view.setTranslationX(0);
        }
    }

    // Drag has ended, and we ended up before the halfway point of the animation.
    private void releaseDraggedPopTransition() {

        // The spring-back covers the distance to 100. For example, a release at 70 takes
        // 1300/100*30 = 390 ms.
        long duration = (long)(transitionDuration / 100.0f * (100 - transitionAnimValue));

        // A release at 100 or beyond has nowhere to go, so the end state is applied at once.
        if (duration <= 0) {
            releaseDraggedPopTransitionEnd();
            return;
        }

        final BaseViewController toController = controllers.get(controllers.size() - 2);
        final BaseViewController fromController = controllers.peek();

        ValueAnimator anim = ValueAnimator.ofFloat(transitionAnimValue, 100);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                transitionAnimValue = (float) animation.getAnimatedValue();
                refreshViewsInPopTransition();
                refreshScreenBackgroundInTransition(toController, fromController);
            }
        });
        anim.start();
        isAnimating = true;

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                releaseDraggedPopTransitionEnd();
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
     * Restores the top screen after an abandoned drag: scrolling, the background colour cleared at
     * ACTION_DOWN, and the background image; then hides the screen beneath again.
     */
    private void releaseDraggedPopTransitionEnd() {
        isAnimating = false;

        for (View v : enteringViews) {
            v.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        for (View v : exitingViews) {
            v.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        BaseViewController controller = controllers.peek();
        controller.getRootScrollView().enableScroll();
        controller.onCancelTransition();
        // Undoes the transparent background that the drag set at ACTION_DOWN.
        controller.rootView.setBackgroundColor(controller.backgroundColor);

        if (controller.backgroundImage != null) {
            controller.backgroundImage.setVisibility(View.VISIBLE);
        }

        isDragged = false;
        BaseViewController tmpController = controllers.get(controllers.size() - 2);
        // The screen beneath goes back to GONE, as completePushScreen left it.
        tmpController.getRootView().setVisibility(View.GONE);
    }

    /**
     * Maps a finger X position to a transition value, where the left edge gives 100 and the right
     * edge gives 0. For example, with a width of 1080 and a touch at 270, 100 - 270/10.8 = 75.
     */
    private float getAnimValueFromTouch(float touchX) {
        return 100 - (touchX / (rootView.getWidth() / 100.0f));
    }

    /**
     * Callback from the velocity helper to trim the touch sample list.
     */
    @Override
    public void removeEventsOverLimit() {
        TouchEvent.removeEventsOverLimit(touchEvents);
    }

    /**
     * MATCH_PARENT lets the overlay catch touches across the whole width.
     */
    public void expandGestureOverlay() {
        // Sets a large width for the gesture overlay
        FrameLayout.LayoutParams gestureParams = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
        gestureParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        gestureOverlay.setLayoutParams(gestureParams);
    }

    /**
     * Sets the overlay back to its narrow width from resources, which applyLayoutParams also uses
     * after a configuration change.
     */
    public void contractGestureOverlay() {
        // Sets a small width for the gesture overlay
        FrameLayout.LayoutParams gestureParams = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
        gestureParams.width = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_gesture_overlay_width);
        gestureOverlay.setLayoutParams(gestureParams);
    }


    /**
     * Forwarded to the top screen only; a presented modal is not told.
     */
    public void onKeyboardHidden() {
        controllers.peek().onKeyboardHidden();
    }

    /**
     * With a modal presented, the call goes to the modal's own navigation controller, which
     * repeats this until the innermost one; a web-view modal has none and nothing is notified.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // Notify form text fields when the window focus changes.
        if (presentedViewController != null) {
            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.onWindowFocusChanged(hasFocus);
            }
            return;
        }
        if (controllers.size() == 0) return;

        for (Field field : controllers.peek().screenData.fields) {
            if (field.view == null) continue;
            if (field.view instanceof FormTextFieldContainer) {
                ((FormTextFieldContainer) field.view).onRootWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * Routed to the innermost modal first, in the same way as onWindowFocusChanged; an empty stack
     * does nothing.
     */
    public void closeAllDropDowns() {
        if (presentedViewController != null) {
            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.closeAllDropDowns();
            }
            return;
        }
        if (controllers.size() == 0) return;
        // Close all drop downs on the screen
        for (Field field : controllers.peek().screenData.fields) {
            if (field.view == null) continue;
            if (field.view instanceof FormTextFieldContainer) {
                ((FormTextFieldContainer) field.view).forceCloseDropDown();
            }
        }
    }

    /**
     * Walks the top screen's field list and disables each field view that is a
     * FormTextFieldContainer; fields without a view are skipped.
     */
    public void disableAllFormTextFieldContainers() {
        // Disable all form text field containers on the screen
        for (Field field : controllers.peek().screenData.fields) {
            if (field.view == null) continue;
            if (field.view instanceof FormTextFieldContainer) {
                field.view.setEnabled(false);
            }
        }
    }

    /**
     * The counterpart of disableAllFormTextFieldContainers, enabling the same views.
     */
    public void enableAllFormTextFieldContainers() {
        // Enable all form text field containers on the screen
        for (Field field : controllers.peek().screenData.fields) {
            if (field.view == null) continue;
            if (field.view instanceof FormTextFieldContainer) {
                field.view.setEnabled(true);
            }
        }
    }

    /**
     * Returns the shade of the innermost controller-backed modal, so callers dim the screen that
     * is actually in front.
     */
    public View getContentShade() {
        if (showingModalScreen() && presentedViewController.navigationController != null) {
            return presentedViewController.navigationController.getContentShade();
        }

        return contentShade;
    }

    /**
     * Fades the title from alpha 1 to 0 and sets it GONE at the end; without animation it is set
     * GONE at once.
     */
    public void hideTitle(boolean animate) {
        if (animate) {
            // Cancelling a running fade stops two animations from writing alpha at the same time.
            if (progressBarTitleAnim != null && progressBarTitleAnim.isRunning()) {
                progressBarTitleAnim.cancel();
            }

            progressBarTitleAnim = ValueAnimator.ofFloat(1, 0);
            progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
            progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    progressBarTitle.setAlpha(value);
                }
            });
            progressBarTitleAnim.start();
            // The listener is added after start but still receives onAnimationEnd, which sets the
            // title GONE.
            progressBarTitleAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarTitle.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            progressBarTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel must come before setting VISIBLE: cancelling a running hide fade fires its end
     * listener, which sets the title GONE.
     */
    public void showTitle(boolean animate) {
        if (progressBarTitleAnim != null && progressBarTitleAnim.isRunning()) {
            progressBarTitleAnim.cancel();
        }

        progressBarTitle.setVisibility(View.VISIBLE);
        progressBarTitle.setAlpha(1);
        // Without animation the title is simply shown at full alpha.
        if (!animate) return;

        progressBarTitleAnim = ValueAnimator.ofFloat(0, 1);
        progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
        progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                progressBarTitle.setAlpha(value);
            }
        });
        progressBarTitleAnim.start();
    }

    /**
     * Screens with no background colour get a white bar; the screen's background image name is
     * passed on, so the bar colour is applied only when that image is not a resource.
     */
    public void setNavigationBarBackground(Screen screen) {
        if (!screen.backgroundColor.isEmpty()) {
            setProgressBarBackground(ColorUtils.colorForColorString(activity, screen.backgroundColor), screen.backgroundImage);
        } else {
            setProgressBarBackground(Color.WHITE, screen.backgroundImage);
        }
    }

    /**
     * Sends a system back press to the deepest modal: a web-view modal (no navigation controller)
     * is closed, a nested modal gets the call, a multi-screen modal pops one screen, and a
     * single-screen modal asks its screen, which may then hide it.
     */
    public void onBackPressed() {
        if(presentedViewController.navigationController == null){
            hideModalScreen();
        }
        else if (presentedViewController.navigationController.presentedViewController != null) {
            presentedViewController.navigationController.onBackPressed();
        } else if (presentedViewController.navigationController.getScreensCount() > 1) {
            presentedViewController.navigationController.popScreen(true, false, null);
        } else {
            presentedViewController.onBackButtonPressed(this::hideModalScreen);
        }
    }
    // ---------------------------------------------------------------------------
    // Push navigation methods.
    // ---------------------------------------------------------------------------

    // Set the very first view controller (during app startup).
    public void initWithRootViewController(BaseViewController controller) {
        // Sets up the root screen with no animation and no lifecycle calls; the controller is
        // added last, after its view is in place.
        int resId = getScreenResource(controller);

        // Inflated without a parent and then added, so the placeholder gives it default layout
        // params.
        View screenRootView = activity.getLayoutInflater().inflate(resId, null);
        screenPlaceholder.addView(screenRootView);
        controller.setNavigationController(this, screenRootView);

        if(ApiInstance.isAutomatedTesting) {
            if ((resId != R.layout.gardafen_screen_sticky_footer) && screenRootView!=null) {
                screenRootView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));
            }
        }

        controllers.add(controller);
    }

    /**
     * Picks the layout for a screen: the sticky-footer layout whenever the screen options contain
     * TDScreenOptionStickyFooter, otherwise the SDK or app screen layout; a controller without
     * screenData gets the plain layout.
     */
    public static int getScreenResource(BaseViewController controller) {
        int layoutResId;
        boolean hasStickyFooter = false;
        if (controller.screenData != null && controller.screenData.params.contains("TDScreenOptionStickyFooter")) {
            hasStickyFooter = true;
        }
        layoutResId = Misc.isSdk() ? R.layout.gardafen_sdk_screen : R.layout.gardafen_screen;
        return hasStickyFooter ? R.layout.gardafen_screen_sticky_footer : layoutResId;
    }

    /**
     * A controller without a swipe-refresh view is ignored; any refresh in progress is stopped
     * first in both cases.
     */
    private void manageSwipeRefresh(BaseViewController viewController, boolean shouldEnable) {
        if (viewController.swipeRefresh == null) return;

        if (viewController.swipeRefresh.isRefreshing()) {
            viewController.swipeRefresh.setRefreshing(false);
        }

        // Disabling is unconditional, used when a screen is covered by a push.
        if (!shouldEnable) {
            viewController.swipeRefresh.setRefreshEnabled(false);
        }else {

            // Re-enabling happens only for screens whose options ask for pull-to-refresh;
            // otherwise the enabled state is left as it is.
            if (viewController.screenData == null
                    || !viewController.screenData.params.contains("TDScreenOptionPullToRefresh")) {
                return;
            }

            viewController.swipeRefresh.setRefreshEnabled(true);
        }
    }

    public void pushViewController(BaseViewController viewController, boolean animate) {
        pushViewController(viewController, animate, null, null);
    }

    /**
     * Pushes a screen onto the stack. Calls made during an animation or drag, or with a null
     * controller, are dropped without notice.
     */
    public void pushViewController(BaseViewController viewController, boolean animate, final Runnable completionBlock, final HashMap<String, Object> extraParams) {
        if (isAnimating || isDragged || viewController == null) {
            return;
        }

        // Close and reset the menu before the animation starts.
        mainAct.menuHandler.setMenuHidden();
        mainAct.menuHandler.menuWasReset = true;

        Logger.TDLogI(this, " " + id_2 + " pushViewController: " + viewController.screenData.name + " | " + viewController.screenData.osController + " | " + controllers.size());

        // The sender whose activity indicator is stopped after the transition.
        IndicatorViewActions sender = viewController.urlResponse != null ? (IndicatorViewActions) viewController.urlResponse.sender.get() : null;

        if (mainAct != null) {
            // Lets the main activity update its menu buttons for the screen being opened.
            mainAct.menuHandler.handleMenuButtons(viewController.screenData.name);
        }

        // Video rooms are not placed on the stack; they are handed to the activity as its
        // videoRoomViewController.
        if (viewController instanceof VideoRoomViewController) {
            loadVideoRoomViewController(viewController, sender);
            return;
        }


        // User interaction stays off until completePushScreen turns it back on.
        isAnimating = true;
        ApiInstance.userInteractionEnabled = false;

        int resId = getScreenResource(viewController);

        // Inflated with the placeholder as parent, so the root gets the placeholder's layout
        // params, then added on top of the earlier screens.
        final View screenRootView = activity.getLayoutInflater().inflate(resId, screenPlaceholder, false);

        if(ApiInstance.isAutomatedTesting) {
            if ((resId != R.layout.gardafen_screen_sticky_footer) && screenRootView!=null) {
                screenRootView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));
            }
        }
        screenPlaceholder.addView(screenRootView);

        final BaseViewController newController = viewController;
        // Read before the new controller is added, so peek() is still the screen being covered.
        final BaseViewController oldController = controllers.peek();

        // The covered screen's pull-to-refresh is turned off while it sits under the new one.
        manageSwipeRefresh(oldController, false);
        closeBubbleOverlayIfNeeded(oldController);

        // The navigation controller and root view must be attached before setupScreenWithData
        // builds the screen's views.
        newController.setNavigationController(thisNavController, screenRootView);
        newController.setupScreenWithData(newController.screenData);

        // Start new flow
        if (newController.screenData.params.contains("TDScreenOptionStartNewFlow")) {
            newController.urlRequest = new URLRequest();
            newController.urlResponse = null;
        } else {
            // Otherwise the request is built from the covered screen and its response carries
            // forward, so data accumulates across the flow.
            newController.urlRequest = oldController.buildURLRequest();
            newController.urlResponse = oldController.urlResponse;

            // controllers.peek() here is still the covered screen, because the new controller is
            // added only afterwards.
            if(oldController.responseHiddenFields != null){
                newController.urlRequest.populateParams(controllers.peek().responseHiddenFields);
            }
        }
        // A progress-0 screen starts from an empty request; the response is kept only when either
        // side is a PIN screen.
        if (newController.screenData.progress == 0) {
            newController.urlRequest = new URLRequest();

            if (!(viewController instanceof PinScreenViewController) &&
                    !(oldController instanceof PinScreenViewController)) {
                newController.urlResponse = null;
            }
        }

        // Add the new controller to our stack.
        controllers.add(viewController);

        // Allows the PIN prompt again after navigation.
        if (mainAct != null) {
            mainAct.doNotShowPinPrompt = false;
        }

        // Lets refreshViewsInPushTransition blank the covered screen once during this push.
        exitingTransitionsCompleted = false;

        if (animate) {
            // Start the transition once the new screen has been laid out.
            screenRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // After layout, each screen's item container bounds are stored in its
                    // scrollBounds, one for the new top and one for the screen below it.
                    controllers.peek().screenItemsContainer.getHitRect(controllers.peek().scrollBounds);
                    final BaseViewController fromController = controllers.get(controllers.size() - 2);
                    fromController.screenItemsContainer.getHitRect(controllers.get(controllers.size() - 2).scrollBounds);

                    // A null list means the new screen is not ready yet; the listener stays
                    // registered and tries again on the next layout.
                    enteringViews = controllers.peek().getEnteringPushOrderedViews();

                    if (enteringViews == null) {
                        return;
                    }

                    // Remove this onLayoutChange listener.
                    screenRootView.removeOnLayoutChangeListener(this);

                    // Set the alpha of the entire view to 0, so it's invisible, but will still be drawn (at the first layout).
                    screenRootView.setAlpha(0);

                    // Queue up a handler to restore the alpha and start the animation.
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The new screen was set to alpha 0 so that it lays out and draws
                            // without showing; its alpha comes back just before the per-view
                            // alphas take over.
                            screenRootView.setAlpha(1);

                            // Exiting views are collected only now, after the new screen has been
                            // laid out, so timings are computed together with the entering views.
                            exitingViews = fromController.getOrderedViews();
                            calcTransitionDuration();
                            setExitingViews(true);
                            setEnteringViews(true);
                            setViewsInTransition(fromController, newController);

                            newController.getRootScrollView().disableScroll();
                            fromController.getRootScrollView().disableScroll();
                            // Hides the covered screen from accessibility services while it is
                            // behind the new one.
                            fromController.getRootScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                            // The new background image stays hidden until
                            // refreshScreenBackgroundInTransition shows it past the value 55.
                            if (newController.backgroundImage != null) {
                                newController.backgroundImage.setVisibility(View.INVISIBLE);
                            }

                            // Linear from 0 to 100; each view's easing is applied inside
                            // refreshViewsInPushTransition, based on its own ViewTransition slice.
                            ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
                            anim.setInterpolator(new LinearInterpolator());
                            anim.setDuration(transitionDuration);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    transitionAnimValue = (float) animation.getAnimatedValue();
                                    refreshViewsInPushTransition();
                                    refreshScreenBackgroundInTransition(fromController, newController);
                                }
                            });

                            // The covered screen gets the same start callback that a pop would
                            // give the screen being left.
                            fromController.onStartPopTransition();
                            newController.onPushTransitionStart();
                            anim.start();

                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Finishes the push on the main thread once the value reaches
                                    // 100.
                                    completePushScreen(fromController, completionBlock, true, extraParams);

                                    if (sender != null) {
                                        sender.stopActivityIndicatorView();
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
            });
        } else {
            // Without animation the value jumps to 100 and one refresh sets the bar to the new
            // screen's state; the screen views are not walked because viewsInTransition was not
            // rebuilt for this push.
            transitionAnimValue = 100;
            refreshViewsInPushTransition();

            oldController.onStartPopTransition();
            newController.onPushTransitionStart();

            completePushScreen(oldController, completionBlock, false, extraParams);

            if (sender != null) {
                sender.stopActivityIndicatorView();
            }
        }
    }

    /**
     * The intro bubble is closed only when the covered screen uses the nav bar overlay option.
     */
    private void closeBubbleOverlayIfNeeded(BaseViewController oldController) {
        if( oldController.screenData != null
            && oldController.screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            navBarOverlayLayout.hideIntroBubble();
        }
    }

    /**
     * The first controller is the screen fully shown at value 0 and the second the one fully shown
     * at 100, for both push and pop. Images crossfade only when at least one screen has an image
     * and the names differ, ignoring case.
     */
    private void refreshScreenBackgroundInTransition(BaseViewController oldController, BaseViewController newController) {
        String oldImage = oldController.screenData.backgroundImage;
        String newImage = newController.screenData.backgroundImage;

        // Outgoing image fades out and incoming image fades in.
        if ((!oldImage.isEmpty() || !newImage.isEmpty()) &&
                !oldImage.equalsIgnoreCase(newImage)) {

            // The outgoing image gets a white tint. For example, at value 20 the filter alpha is
            // round(20*5.6) = 112, and from 45 on it is solid white.
            if (oldController.backgroundImage != null) {
                if (!oldImage.isEmpty()) {
                    if (transitionAnimValue < 45) {
                        int filterColor = Color.argb(Math.round(transitionAnimValue * 5.6f), 255, 255, 255);
                        oldController.backgroundImage.setColorFilter(filterColor);
                    } else {
                        oldController.backgroundImage.setColorFilter(Color.WHITE);
                    }
                } else {
                    // An old controller with an image view but no image name is kept fully white.
                    oldController.backgroundImage.setColorFilter(Color.WHITE);
                }
            }

            if (newController.backgroundImage != null) {
                if (!newImage.isEmpty()) {
                    // The incoming image is shown only when the value is above 55, and kept
                    // invisible at or below it.
                    if (transitionAnimValue > 55) {
                        int filterColor = Color.argb(Math.round((55 - transitionAnimValue) * 5.6f), 255, 255, 255);
                        newController.backgroundImage.setColorFilter(filterColor);

                        if (newController.backgroundImage.getVisibility() != View.VISIBLE) {
                            // Need to post this to the handler, otherwise the effect is a bit jarring.
                            newController.backgroundImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    newController.backgroundImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        newController.backgroundImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    newController.backgroundImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Background color interpolation.
        if (oldController.backgroundColor != newController.backgroundColor) {
            // The colours are blended by the value's share. For example, at 25 the colour is 75 %
            // of the first screen and 25 % of the second, applied to the first screen's root,
            // which is drawn beneath the other.
            int color = androidx.core.graphics.ColorUtils.blendARGB(oldController.backgroundColor, newController.backgroundColor, transitionAnimValue / 100.0f);
            oldController.rootView.setBackgroundColor(color);
        }
    }

    /**
     * Ends a push: restores the final view state, collapses the stack for progress-0 screens,
     * starts the new screen, pauses the old one, hides the screens beneath, and posts the
     * completion block.
     */
    private void completePushScreen(BaseViewController oldController, Runnable completionBlock, boolean animate, final HashMap<String, Object> extraParams) {
        isAnimating = false;
        ApiInstance.userInteractionEnabled = true;

        // Entering views end at their resting position and full alpha, and both view lists drop
        // their hardware layers.
        if (enteringViews != null) {
            for (View v : enteringViews) {
                v.setTranslationX(0);
                v.setTranslationY(0);
                v.setAlpha(1);
                v.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        if (exitingViews != null) {
            for (View v : exitingViews) {
                v.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        BaseViewController newController = controllers.peek();

        // Remove all other view controllers from the stack (except this one) if this screen is at progress 0.
        if (newController.screenData.progress == 0) {
            // A progress-0 screen becomes the only entry on the stack. For example, pushing D at
            // progress 0 onto [A, B, C] leaves [D], and every placeholder child except the last is
            // removed.
            newController.urlRequest = new URLRequest();

            if (!(oldController instanceof PinScreenViewController) &&
                    !(newController instanceof PinScreenViewController)) {
                newController.urlResponse = null;
            }

            controllers.clear();
            controllers.add(newController);

            // Remove other UI screens
            if (screenPlaceholder.getChildCount() > 1) {
                screenPlaceholder.removeViews(0, screenPlaceholder.getChildCount() - 1);
            }
        }

        // Extra parameters are merged after the progress-0 reset above, so they survive the fresh
        // request.
        if (extraParams != null) {
            newController.urlRequest.params.putAll(extraParams);
        }

        // The final background colour and image replace any tint left from the crossfade before
        // the screen starts.
        setScreenBackground(newController);
        newController.onPushTransitionEnd();
        newController.onStart();

        if (newController.screenData != null && newController.screenData.name != null &&
                !newController.screenData.name.equals("VideoConsultRoom")) {
            // Text fields of the covered screen stop taking focus, so focus cannot move behind the
            // new screen; the video consult screen skips this.
            setViewsFocusable(oldController.fields, false);
        }

        // The covered screen is paused only after the new one has started.
        oldController.onPause();

        newController.getRootScrollView().enableScroll();
        oldController.getRootScrollView().enableScroll();


        // Changing current scroll view of the homepage.
        if (parentNavController == null) {
            if (newController.rootScrollView != null) {
                mainAct.menuHandler.currentScrollView = newController.rootScrollView;
                mainAct.updateMenuBackground();
            }
        }

        // Hide every view except the one we just pushed.
        for (int i = 0; i < screenPlaceholder.getChildCount() - 1; i++) {
            // Every child but the last is set GONE, which is why the pop paths make the target
            // screen VISIBLE again.
            View v = screenPlaceholder.getChildAt(i);
            v.setVisibility(View.GONE);
        }

        // Ends the menu-drag lockout set at the start of the push.
        mainAct.menuHandler.menuWasReset = false;

        if (completionBlock != null) {
            // Posted rather than run, so the completion block runs after this frame's work.
            mainAct.getHandler().post(completionBlock);
        }
    }

    /**
     * Sets the screen's background colour, shows its background image and clears any tint left by
     * the transition.
     */
    public void setScreenBackground(BaseViewController controller) {
        controller.rootView.setBackgroundColor(controller.backgroundColor);

        if (controller.backgroundImage != null) {
            controller.backgroundImage.setVisibility(View.VISIBLE);
        }

        if (controller.backgroundImage != null) {
            controller.backgroundImage.setColorFilter(Color.TRANSPARENT);
        }
    }

    /**
     * Only FormTextFieldContainer views change; other field views keep their focus settings.
     */
    private void setViewsFocusable(HashMap<String, View> fields, boolean focusable) {
        for (Map.Entry<String, View> fieldEntry : fields.entrySet()) {
            View fieldView = fieldEntry.getValue();

            if (!(fieldView instanceof FormTextFieldContainer)) {
                continue;
            }

            fieldView.setFocusable(focusable);
            fieldView.setFocusableInTouchMode(focusable);
        }
    }

    /**
     * Resizes the indicator only when its width is a fixed pixel value. For example, a root width
     * of 1080, margins of 48 and 16, and progressBar 0.5 give round(1016*0.5) = 508.
     */
    public void resizeProgressBarIndicatorContainer() {

        // Resize the progressBarIndicatorContainer
        RelativeLayout.LayoutParams progressBarContainerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();

        if (progressBarContainerParams.width != ViewGroup.LayoutParams.MATCH_PARENT &&
                progressBarContainerParams.width != 0) {
            float width = rootView.getWidth() - progressBarContainerParams.leftMargin - progressBarContainerParams.rightMargin;
            progressBarContainerParams.width = Math.round(width * controllers.peek().progressBar);
            // Request a layout so the new width takes effect.
            progressBarIndicatorContainer.getParent().requestLayout();
        }

        // A presented modal with its own navigation controller resizes its own indicator as well.
        if (presentedViewController != null &&  presentedViewController.navigationController != null) {
            presentedViewController.navigationController.resizeProgressBarIndicatorContainer();
        }
    }

    /**
     * These nav bar overlay methods pass their arguments on to the NavBarOverlayLayout unchanged.
     */
    public void setNavBarOverlayFields(ArrayList<Field> fields, BaseViewController BaseController) {
        navBarOverlayLayout.setFields(mainAct, fields, BaseController);
    }

    public void setNavBarGlobalAction(Action action) {
        navBarOverlayLayout.setGlobalAction(action);
    }

    public NavBarOverlayLayout getNavBarOverlayLayout(){
        return navBarOverlayLayout;
    }

    public void setNavBarIconResource(int id) {
        navBarOverlayLayout.setIconResource(id);
    }

    public void setNavBarIconColor(int color) {
        navBarOverlayLayout.setIconColor(color);
    }

    /**
     * A presented modal with screen data receives the pause; otherwise the top screen does. Video
     * room controllers are skipped in both cases.
     */
    public void onActivityPaused() {
        if(presentedViewController != null
                && presentedViewController.screenData != null
                && !(presentedViewController instanceof VideoRoomViewController)) {
            presentedViewController.onActivityPaused();
        }
        else if (getTopController() != null
                && !(getTopController() instanceof VideoRoomViewController)) {
            getTopController().onActivityPaused();
        }

    }

    /**
     * Mirrors onActivityPaused, with the same choice of receiver.
     */
    public void onActivityResumed() {
        if(presentedViewController != null
                && presentedViewController.screenData != null
                && !(presentedViewController instanceof VideoRoomViewController)) {
            presentedViewController.onActivityResumed();
        }
        else if (getTopController() != null
                && !(getTopController() instanceof VideoRoomViewController)) {
            getTopController().onActivityResumed();
        }
    }

    /**
     * Gives each entering view a ViewTransition that starts after the exiting views' schedule,
     * with each view one step later than the one before; the whole set is then shifted so that the
     * last view ends exactly at 100 on a push or at 0 on a pop.
     */
    private void setEnteringViews(boolean push) {

        // On a push the new screen's scroll content is hidden until the first entering view
        // starts, at which point refreshViewsInPushTransition shows it.
        if (push) {
            // Remove this after the animation is done.
            controllers.peek().getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        }


        // Timings are fractions of the whole transition (totalFrames).
        float step = 5.0f / totalFrames;
        // For example, with 3 exiting and 4 entering views totalFrames is 44, so step is about
        // 0.114 and lastDelayPlusDuration about 0.273, giving a first delay of 0.5.
        float delay = (lastDelayPlusDuration) + (step * 2);  // Start two steps after the exiting views
        float frameLength = 12.0f / totalFrames;
        float start = 0;
        float end = 0;

        for (int i = 0; i < enteringViews.size(); i++) {
            View view = enteringViews.get(i);
            // A hardware layer makes the alpha and translation changes cheaper; the layers are
            // removed when the transition ends.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Set as the initial state (since this view won't exist when the animation starts).
            view.setAlpha(0);

            // On a push, views start offset by animDistance: downward for a progress-0 screen, to
            // the right otherwise.
            if (push) {
                if (controllers.peek().getScreen().progress == 0) {
                    view.setTranslationY(animDistance);
                } else {
                    view.setTranslationX(animDistance);
                }
            }

            // Continuing the example, frameLength is 12/44, so view 0 runs from 50 to about 77.3
            // and view 3 from about 84.1 to 111.4.
            start = delay * 100.0f;
            end = start + (frameLength * 100.0f);

            if (push) {
                TransitionDirection direction;

                if (controllers.peek().getScreen().progress == 0) {
                    direction = TransitionDirection.ANIM_FROM_BOTTOM;
                } else {
                    direction = TransitionDirection.ANIM_FROM_RIGHT;
                }

                // Push slices run upward from start to end.
                view.setTag(new ViewTransition(start, end, direction));
            } else {
                // Pop slices are mirrored around 100, so start is larger than end and the value
                // moves down through them.
                view.setTag(new ViewTransition(100 - start, 100 - end, TransitionDirection.ANIM_FROM_LEFT));
            }


            // Increase the delay by one step.
            delay += step;
        }

        // Adjust the animation values to make everything fit if the last view goes over.
        if (push) {
            // In the example, the last end of 111.4 overshoots by about 11.4, so every slice moves
            // down by that amount and view 3 ends at 100.
            float endOver = end - 100;

            if (endOver > 0) {
                for (int i = 0; i < enteringViews.size(); i++) {
                    ViewTransition trans = ((ViewTransition) enteringViews.get(i).getTag());
                    trans.start -= endOver;
                    trans.end -= endOver;
                }
            }
        } else {
            // On a pop, end still holds the unmirrored value, so the same overshoot moves the
            // mirrored slices up and the last view ends at 0.
            float endOver = -(100 - end);

            if (endOver > 0) {
                for (int i = 0; i < enteringViews.size(); i++) {
                    ViewTransition trans = ((ViewTransition) enteringViews.get(i).getTag());
                    trans.start += endOver;
                    trans.end += endOver;
                }
            }
        }
    }

    // frameLength is the share of the transition that a view takes to animate out.
    // frameDelay is the share of the transition to wait between views.
    // Both are fractions of totalFrames.

    private void setExitingViews(boolean push) {
        // The top screen decides the order: the new screen on a push, because it is already on the
        // stack, or the screen being left on a pop. The list is reversed when that screen has
        // progress 0.
        if (controllers.peek().getScreen().progress == 0) {
            Collections.reverse(exitingViews);
        }

        // For example, with totalFrames 44 the exiting views take 6/44 each and start 2/44 apart
        // after an initial 4/44, so push slices are about 9.1 to 22.7, 13.6 to 27.3 and 18.2 to
        // 31.8.
        float frameLength = 6.0f / totalFrames;
        float frameDelay = 2.0f / totalFrames;
        float initialDelay = frameDelay * 2;
        float delay = initialDelay;

        float start = 0;
        float end = 0;

        for (int i = 0; i < exitingViews.size(); i++) {
            View view = exitingViews.get(i);

            if (push) {
                TransitionDirection direction;
                if (controllers.peek().getScreen().progress == 0) {
                    direction = TransitionDirection.ANIM_TO_BOTTOM;
                } else {
                    direction = TransitionDirection.ANIM_TO_LEFT;
                }

                start = delay * 100;
                end = start + (frameLength * 100);

                view.setTag(new ViewTransition(start, end, direction));
            } else {
                // Pop slices count down from 100, for example 90.9 to 77.3 for the first view.
                start = 100 - (delay * 100);
                end = start - (frameLength * 100);

                view.setTag(new ViewTransition(start, end, TransitionDirection.ANIM_TO_RIGHT));
            }

            delay += frameDelay;
        }

        // These feed setEnteringViews and the blanking in refreshViewsInPushTransition, so this
        // method must run before setEnteringViews.
        lastExitingViewTransitionEnd = end;
        lastDelayPlusDuration = delay + frameLength - initialDelay;
    }

    // Combine the transitioning views into one list.
    private void setViewsInTransition(BaseViewController oldController, BaseViewController newController) {
        // Any companion container must be added to the entering or exiting list before the two
        // lists are copied in here.
        viewsInTransition.clear();

        // Screens of this type have a companion container that is not among their ordered views,
        // so it is attached to the animation separately.
        if(newController instanceof MyGardafenViewController){
            View view = ((MyGardafenViewController) newController).companionContainer;
            addHomeScreenCompanionView(newController.screenItemsContainer, view);
        }

        if(oldController instanceof MyGardafenViewController){
            View view = ((MyGardafenViewController) oldController).companionContainer;
            addHomeScreenCompanionView(oldController.screenItemsContainer, view);
        }

        viewsInTransition.addAll(enteringViews);
        viewsInTransition.addAll(exitingViews);
    }

    /**
     * Finds the first child of the container whose tag is a transition and which is already in one
     * of the lists; the companion then shares that ViewTransition and joins the same list, so both
     * move together.
     */
    private void addHomeScreenCompanionView(ViewGroup viewGroup, View companionContainer) {
        if (companionContainer == null || viewGroup == null || viewGroup.getChildCount() == 0) {
            return;
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View container = viewGroup.getChildAt(i);

            Object animationTags = container.getTag();
            if (animationTags != null) {
                if ((enteringViews.contains(container)) || (exitingViews.contains(container))) {
                    companionContainer.setTag(animationTags);
                    if(enteringViews.contains(container)) {
                        enteringViews.add(companionContainer);
                    }
                    else if(exitingViews.contains(container)){
                        exitingViews.add(companionContainer);
                    }
                    return;
                }
            }
        }
    }

    // Update the position of views as we're going through the push transition.
    private void refreshViewsInPushTransition() {
        // Nothing to animate without a screen beneath the top one.
        if (controllers.size() < 2) return;

        BaseViewController newController = controllers.peek();
        boolean navBarSet = false;

        // Bar buttons, indicator, colour and logo are moved to the current value first.
        refreshProgressBar();

        // Animate the views.
        for (int i = 0; i < viewsInTransition.size(); i++) {
            View view = viewsInTransition.get(i);
            ViewTransition trans = ((ViewTransition) view.getTag());

            // Add a small margin around each view's range.
            if (transitionAnimValue < trans.start - REFRESHING_VIEWS_OVER_MARGIN || transitionAnimValue > trans.end + REFRESHING_VIEWS_OVER_MARGIN) {
                 // Views are updated within 1.5 units either side of their slice, so each one gets
                 // a clamped final frame; an exiting view already past its end is set fully
                 // transparent.
                 if (exitingViews.contains(view) && transitionAnimValue >= trans.end)
                     view.setAlpha(0);

                continue;
            }

            // Update the nav bar once the first entering view starts animating.
            if (!navBarSet && enteringViews.contains(view)) {
                // The bar is switched to the new screen when the first entering view starts
                // moving, and only once per frame.
                setNavigationBar(newController);
                navBarSet = true;
            }

            // Share of the transition this view animates over.
            float durationPercent = (trans.end - trans.start) / 100.0f;
            float timePos = transitionAnimValue - trans.start;

            if (timePos < 0) timePos = 0;

            // This gives the share of the view's own slice that has passed. For example, a slice
            // from 38.6 to 65.9 at value 52.3 gives 13.7/0.273, about 50.
            float finalTransitionValue = timePos / durationPercent;

            switch (trans.direction) {
                case ANIM_FROM_RIGHT: {
                    // Easing that 50 with the decelerate curve gives 75, so the view sits a
                    // quarter of animDistance from its resting place at alpha 0.75.
                    float val = decelerateInterpolator.getInterpolation((finalTransitionValue / 100)) * 100;
                    view.setTranslationX(animDistance - getInterpolatedValue(0, animDistance, val));
                    view.setAlpha(getInterpolatedValue(0, 1, val));
                    break;
                }

                case ANIM_TO_LEFT: {
                    // Leaving views speed up: at 50 the accelerate curve gives 25, so the view is
                    // a quarter of the way off and at alpha 0.75.
                    float val = accelerateInterpolator.getInterpolation((finalTransitionValue / 100)) * 100;
                    view.setTranslationX(-getInterpolatedValue(0, animDistance, val));
                    view.setAlpha(getInterpolatedValue(1, 0, val));
                    break;
                }

                case ANIM_TO_BOTTOM: {
                    float val = accelerateInterpolator.getInterpolation((finalTransitionValue / 100)) * 100;
                    view.setTranslationY(getInterpolatedValue(0, animDistance, val));
                    view.setAlpha(getInterpolatedValue(1, 0, val));
                    break;
                }

                case ANIM_FROM_BOTTOM: {
                    // The upward slide also covers topMarginOffset, which setNavigationBar sets
                    // for screens without a bar, so the view lands at its final position.
                    float val = decelerateInterpolator.getInterpolation((finalTransitionValue / 100)) * 100;
                    // Adjust the transition distance for the nav bar.
                    view.setTranslationY((animDistance + newController.topMarginOffset) - getInterpolatedValue(0, animDistance + newController.topMarginOffset, val));
                    view.setAlpha(getInterpolatedValue(0, 1, val));
                    break;
                }

                default:
                    break;
            }
        }

        // The first entering view's start is the point at which the hidden scroll content is shown
        // again.
        if (enteringViews != null && enteringViews.size() > 0) {
            ViewTransition vt = (ViewTransition) (enteringViews.get(0)).getTag();

            // Show the new screen's content as soon as the first entering view starts animating in.
            if (transitionAnimValue > vt.start && newController.getRootScrollView().getChildAt(0).getVisibility() == View.INVISIBLE) {
                newController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
            }
        }



        // Any views we were transitioning out that go offscreen first will have their alpha
        // set to zero.  We need to manually set all the subviews to an alpha of zero
        // so they don't show up during the animation.
        if (transitionAnimValue > lastExitingViewTransitionEnd && !exitingTransitionsCompleted) {
            // Once the last exiting view has finished, all of the covered screen's items are set
            // to alpha 0; setDefaultViewsState restores them when that screen is revealed by a
            // pop.
            BaseViewController oldController = controllers.get(controllers.size() - 2);

            for (int i = 0; i < oldController.screenItemsContainer.getChildCount(); i++) {
                oldController.screenItemsContainer.getChildAt(i).setAlpha(0);
            }

            exitingTransitionsCompleted = true;
        }

        // Lets the new screen run its own per-frame work.
        newController.onRefreshViewsInPushTransition(transitionAnimValue);
    }

    // ---------------------------------------------------------------------------
    // Progress bar.
    // ---------------------------------------------------------------------------
    public void setNavigationBar(BaseViewController controller) {
        // Screens with a bar sit one bar height lower; screens without one move their top margin
        // from the bar height toward 0 as the transition advances.
        int navBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
        ViewGroup.MarginLayoutParams rootParams = controller.swipeRefresh.getMarginLayoutParams();

        // Set the progress bar background color (while in an animation).
        setNavigationBarColor(controller);

        // With the header hidden only the colour is applied; margins are left as they are.
        if (Gardafen.hideGardafenHeader()) {
            return;
        }

        if (!(controller instanceof MyGardafenViewController) &&
                !controller.screenData.params.contains("TDScreenOptionNoBar")) {


            // Screens with a bar sit below it.
            controller.topMarginOffset = 0;
            rootParams.topMargin = navBarHeight;
        } else {
            // For example, at value 75 with a 56 px bar, the offset is 0.25*56 = 14 px.
            controller.topMarginOffset = ((100 - transitionAnimValue) / 100.0f) * navBarHeight;
            rootParams.topMargin = Math.round(controller.topMarginOffset);
        }

        controller.swipeRefresh.setMarginLayoutParams(rootParams);
    }

    /**
     * Screens without a bar, or with a background image resource, get a transparent bar and no
     * shade; others get their own colour, blended from the screen beneath while a transition runs.
     */
    public void setNavigationBarColor(BaseViewController controller) {
        if (controller instanceof MyGardafenViewController ||
                controller.screenData.params.contains("TDScreenOptionNoBar")) {
            progressBarShade.setVisibility(View.INVISIBLE);
            setProgressBarBackground(Color.TRANSPARENT, null);
        } else {

            if (controller.backgroundImageResource != 0) {
                setProgressBarBackground(Color.TRANSPARENT, null);
                progressBarShade.setVisibility(View.INVISIBLE);
            } else {
                int color = controllerNavBarColor(controller);

                // The blend starts 1.5 units before the first entering view. For example, with
                // that view starting at 38.6, the start is 37.1, and value 68.6 gives
                // (31.4)*(100/62.9), about 50, so half of each colour.
                if (controllers.size() > 1 && enteringViews.size() > 0) {
                    int color2 = controllerNavBarColor(controller);

                    ViewTransition vt = ((ViewTransition) enteringViews.get(0).getTag());
                    float adjust = 1.5f;
                    float start = vt.start - adjust;
                    float percent = (transitionAnimValue - start) * (100.0f / (100.0f - start));
                    color = androidx.core.graphics.ColorUtils.blendARGB(controllerNavBarColor(controllers.get(controllers.size() - 2)), color2, (percent / 100.0f));
                }

                setProgressBarBackground(color, null);
                progressBarShade.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Screens with the nav bar logo option get a white bar; others use their background colour.
     */
    private int controllerNavBarColor(BaseViewController controller) {
        int barColor;
        if (controller.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            barColor = Color.WHITE;
        } else {
            barColor = controller.backgroundColor;
        }
        return barColor;
    }

    /**
     * With a single screen its values are applied directly; during a transition each value is
     * eased between the screen beneath and the top one.
     */
    private void refreshProgressBar() {
        BaseViewController controller = controllers.peek();

        LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) progressBarIndicator.getLayoutParams();

        if (controllers.size() < 2) {
            backButton.setTranslationX(controller.backButtonPos);
            closeButton.setTranslationX(controller.closeButtonPos);
            closeButtonType2.setTranslationX(controller.closeButtonType2Pos);
            // The button positions come from the controller fields filled in by setProgressBar.
            menuButton.setTranslationX(controller.menuButtonPos);

            if(mainAct != null && mainAct.mcIndicatorsHelper != null){
                menuButtonNewMessagesIndicator.setTranslationX(controller.menuButtonPos);
            }

            progressBarIndicatorWeight = controller.progressBarIndicator;
            indicatorParams.weight = progressBarIndicatorWeight;
            progressBarIndicator.setLayoutParams(indicatorParams);

            RelativeLayout.LayoutParams indicatorContainerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();
            indicatorContainerParams.setMargins(controller.progressBarLeft, 0, controller.progressBarRight, 0);

            // A progressBar of 0 collapses the indicator container to zero width; any other value
            // lets it fill the space between its margins.
            if (controller.progressBar == 0) {
                indicatorContainerParams.width = 0;
            } else {
                indicatorContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            progressBarIndicatorContainer.setLayoutParams(indicatorContainerParams);

            // The overlay button is shown at the controller's alpha, and GONE when that alpha is
            // 0.
            if (controller.chatButtonAlpha() > 0) {
                navBarOverlayLayout.setVisibility(View.VISIBLE);
                navBarOverlayLayout.setAlpha(controller.chatButtonAlpha());

            } else {
                navBarOverlayLayout.setVisibility(View.GONE);
            }

            setProgressBarColor(controller.barColor);
            setNavBarLogo(controller.navBarLogoAlpha);
        } else {
            BaseViewController oldController = controllers.get(controllers.size() - 2);
            // val is the eased transition value, used for all of the bar interpolations below.
            float val = progressBarInterpolator.getInterpolation((transitionAnimValue / 100)) * 100;

            // Update the buttons and progress bar positions.
            backButton.setTranslationX(getInterpolatedValue(oldController.backButtonPos, controller.backButtonPos, val));
            closeButton.setTranslationX(getInterpolatedValue(oldController.closeButtonPos, controller.closeButtonPos, val));
            closeButtonType2.setTranslationX(getInterpolatedValue(oldController.closeButtonType2Pos, controller.closeButtonType2Pos, val));
            menuButton.setTranslationX(getInterpolatedValue(oldController.menuButtonPos, controller.menuButtonPos, val));

            if(mainAct != null && mainAct.mcIndicatorsHelper != null){
                menuButtonNewMessagesIndicator.setTranslationX(getInterpolatedValue(oldController.menuButtonPos, controller.menuButtonPos, val));
            }
            progressBarIndicatorWeight = getInterpolatedValue(oldController.progressBarIndicator, controller.progressBarIndicator, val);
            indicatorParams.weight = progressBarIndicatorWeight;
            progressBarIndicator.setLayoutParams(indicatorParams);

            RelativeLayout.LayoutParams indicatorContainerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();
            int start = Math.round(getInterpolatedValue(oldController.progressBarLeft, controller.progressBarLeft, val));
            int end = Math.round(getInterpolatedValue(oldController.progressBarRight, controller.progressBarRight, val));

            // The available width is the root width minus the eased margins. For example, 1080 -
            // 48 - 16 = 1016, and moving from progressBar 0 to 1 at val 50 gives 508.
            float width = rootView.getWidth() - start - end;
            indicatorContainerParams.width = Math.round(getInterpolatedValue(oldController.progressBar * width, width * controller.progressBar, val));
            indicatorContainerParams.setMargins(start, 0, end, 0);

            // Request a layout so the new width takes effect.
            progressBarIndicatorContainer.getParent().requestLayout();



            // The overlay alpha uses the linear transitionAnimValue, not the eased val.
            refreshChatOverlayLayout(oldController.chatButtonAlpha(), controller.chatButtonAlpha());

            // The button and indicator colour is blended by the eased value.
            int color = androidx.core.graphics.ColorUtils.blendARGB(oldController.barColor, controller.barColor, (val / 100.0f));
            setProgressBarColor(color);

            float logoAlpha = getInterpolatedValue( oldController.navBarLogoAlpha, controller.navBarLogoAlpha, val);
            setNavBarLogo(logoAlpha);

        }

        // Each bar refresh also reports changes to an SDK listener, if one is registered.
        updateSDKProgressStatusListener();
    }

    /**
     * Crossfades the indicator and the logo through one alpha. For example, alpha 0.25 gives an
     * indicator alpha of 0.5 with the logo hidden, and alpha 0.75 gives a logo alpha of 0.5 with
     * the indicator hidden.
     */
    private void setNavBarLogo(float alpha) {
        if (alpha == 0) {
            navBarLogo.setVisibility(View.GONE);
            progressBarIndicatorContainer.setAlpha(1);
        } else {
            if (alpha < 0.5) {
                navBarLogo.setVisibility(View.GONE);
                progressBarIndicatorContainer.setAlpha(1 - (alpha * 2));
            } else {
                navBarLogo.setVisibility(View.VISIBLE);
                navBarLogo.setAlpha((alpha * 2) - 1);
                progressBarIndicatorContainer.setAlpha(0);
            }
        }
    }

    // Update the chat/settings button.
    private void refreshChatOverlayLayout(float oldAlpha, float newAlpha) {
        // The overlay stays visible while either screen shows it, and is GONE only when both
        // alphas are 0.
        if (oldAlpha > 0 || newAlpha > 0) {
            // Update the alpha.
            navBarOverlayLayout.setVisibility(View.VISIBLE);
            navBarOverlayLayout.setAlpha(getInterpolatedValue(oldAlpha, newAlpha, transitionAnimValue));
        } else {
            navBarOverlayLayout.setVisibility(View.GONE);
        }
    }

    // SDK-Only: Update the user specified progressbar status listener!
    private void updateSDKProgressStatusListener(){
        // Reports four values, each clamped to 0 to 1: nav level, progress, back button presence
        // and close button presence. The listener is called only when one of them has changed
        // since the last call.
        if(Gardafen.getProgressStatusListener() == null){
            return;
        }
        boolean needUpdate = false;

        // ApiInstance.lastNavLevel is static, so it is shared by the main controller and modal
        // controllers.
        float currentNavLevel = getNavigationLevel(0);
        if(currentNavLevel != ApiInstance.lastNavLevel){
            ApiInstance.lastNavLevel = currentNavLevel;
            status[0] = ApiInstance.lastNavLevel;
            needUpdate = true;
        }
        // Weight 1 minus progress/100 is turned back into progress. For example, a weight of 0.6
        // reports 0.4.
        if(progressBarIndicatorWeight != lastProgressBarIndicatorWeight){
            lastProgressBarIndicatorWeight = progressBarIndicatorWeight;
            status[1] = 1f - lastProgressBarIndicatorWeight;
            needUpdate = true;
        }
        // A back button at 0 reports 1, and one at buttonOffScreenTranslateDistance reports 0.
        if(backButton.getTranslationX() != lastBackButtonPosition){
            lastBackButtonPosition = backButton.getTranslationX();
            status[2] = 1f - lastBackButtonPosition / (float)buttonOffScreenTranslateDistance;
            needUpdate = true;
        }
        // Close buttons hide at the positive distance, so 1 + pos/distance gives 0 when off screen
        // and 1 when on screen; the larger of the two buttons is reported.
        if(closeButton.getTranslationX() != lastCloseButtonPosition){
            lastCloseButtonPosition = closeButton.getTranslationX();
            status[3] = Math.max(1f + lastCloseButtonPosition / (float) buttonOffScreenTranslateDistance, 1f + lastCloseButtonNewPosition / (float) buttonOffScreenTranslateDistance);
            needUpdate = true;
        }
        if(closeButtonType2.getTranslationX() != lastCloseButtonNewPosition){
            lastCloseButtonNewPosition = closeButtonType2.getTranslationX();
            status[3] = Math.max(1f + lastCloseButtonPosition / (float) buttonOffScreenTranslateDistance, 1f + lastCloseButtonNewPosition / (float) buttonOffScreenTranslateDistance);
            needUpdate = true;
        }


        // Clamping covers positions outside the resting range during easing.
        if(needUpdate){
            for(int i = 0 ; i < status.length; ++i){
                if (status[i] > 1){
                    status[i] = 1f;
                } else if (status[i] < 0){
                    status[i] = 0f;
                }
            }
            Gardafen.getProgressStatusListener().onChange(ApiInstance.headerView,status);
        }
    }
    /**
     * Counts parent links. For example, a modal shown from a modal returns 2, and the main
     * controller returns 0.
     */
    private int getNavigationLevel(int currentLevel){
        if(parentNavController == null){
            return currentLevel;
        }
        return parentNavController.getNavigationLevel(currentLevel + 1);
    }

    /**
     * Extra range around each push slice within which views are still updated, in transition
     * units.
     */
    private final float REFRESHING_VIEWS_OVER_MARGIN = 1.5f;
    /**
     * Values passed to the SDK progress listener, indexed as set in
     * updateSDKProgressStatusListener.
     */
    private float [] status = new float[4];
    /**
     * These start at -1 so that the first comparison almost surely differs and the first refresh
     * reports.
     */
    private float lastBackButtonPosition = -1f;
    private float lastCloseButtonPosition = -1f;
    private float lastCloseButtonNewPosition = -1f;
    private float lastProgressBarIndicatorWeight = -1f;
    // Update the position of views as we're going through the pop transition.
    private void refreshViewsInPopTransition() {

        // Nothing to animate without a screen beneath the top one.
        if (controllers.size() < 2) return;

        BaseViewController fromController = controllers.peek();

        refreshProgressBar();

        // Animate the views.
        for (int i = 0; i < viewsInTransition.size(); i++) {
            View view = viewsInTransition.get(i);
            ViewTransition trans = ((ViewTransition) view.getTag());

            // Outside this view's range: snap it to its start or end state.
            if (transitionAnimValue > trans.start || transitionAnimValue < trans.end) {
                // Outside its slice a view is snapped: exiting views are opaque before their slice
                // and transparent after it, while entering views are transparent before theirs and
                // in place and opaque after it.
                if (exitingViews.contains(view) && transitionAnimValue < trans.start) {
                    view.setAlpha(0);
                } else if (enteringViews.contains(view) && transitionAnimValue > trans.end) {
                    view.setAlpha(0);
                } else if (enteringViews.contains(view) && transitionAnimValue <= trans.end) {
                    view.setTranslationX(0);
                    view.setAlpha(1);
                } else if (exitingViews.contains(view) && transitionAnimValue >= trans.start) {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                }

                continue;
            }

            // trans.end will be a lower value than trans.start.  Subtract end from start to get the percentage.
            float durationPercent = (trans.start - trans.end) / 100.0f;
            // On a pop the value falls, so progress is start minus value. For example, a slice
            // from 61.4 to 34.1 at value 47.8 gives 13.6/0.273, about 50.
            float timePos = trans.start - transitionAnimValue;

            if (timePos < 0) timePos = 0;

            float finalTransitionValue = timePos / durationPercent;

            switch (trans.direction) {
                case ANIM_TO_RIGHT:
                    float val = accelerateInterpolator.getInterpolation((finalTransitionValue / 100)) * 100;
                    // Views leaving on a pop slide right with acceleration and fade out.
                    view.setTranslationX(getInterpolatedValue(0, animDistance, val));
                    view.setAlpha(getInterpolatedValue(1, 0, val));
                    break;

                case ANIM_FROM_LEFT:
                    val = decelerateInterpolator.getInterpolation((finalTransitionValue / 100)) * 100;
                    // Views entering on a pop slide in from the left with deceleration and fade
                    // in.
                    view.setTranslationX(-animDistance + getInterpolatedValue(0, animDistance, val));
                    view.setAlpha(getInterpolatedValue(0, 1, val));
                    break;
            }
        }

        // Below the last exiting view's end, the left screen's scroll content is hidden; on a drag
        // back above it, it is shown again.
        float endPos = 100;
        if (exitingViews.size() > 0) {
            ViewTransition endTrans = (ViewTransition) exitingViews.get(exitingViews.size() - 1).getTag();
            endPos = endTrans.end;
        }

        if (transitionAnimValue < endPos) {
            fromController.getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            fromController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Lets the screen being left run its own per-frame work.
        fromController.onRefreshViewsInPopTransition(transitionAnimValue);
    }

    /**
     * Reads the top screen's options, so it needs a non-empty stack.
     */
    public boolean isHome() {
        return controllers.peek().screenData.params.contains("TDScreenOptionIsHome");
    }

    /**
     * Fills the controller's target bar state (button positions, margins, indicator weight and
     * width fraction, logo alpha) from its progress and options; refreshProgressBar later moves
     * the bar to these values.
     */
    public void setProgressBar(BaseViewController controller) {
        controller.barColor = ColorUtils.colorForColorString(activity, controller.screenData.barColor);

        // Only home screens can show the menu button.
        if (!controller.isHome()) {
            controller.menuButtonPos = buttonOffScreenTranslateDistance;
        }

        progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Progress -1, or an SDK home screen, shows only a close button; NavBarType2 picks the
        // second close style with a full indicator weight and no container width.
        if (controller.screenData.progress == -1 || (Misc.isSdk() && controller.screenData.params.contains("TDScreenOptionIsHome"))) {
            // Close Button.
            controller.backButtonPos = buttonOffScreenTranslateDistance;
            controller.menuButtonPos = buttonOffScreenTranslateDistance;

            if (controller.screenData.params.contains("TDScreenOptionNavBarType2")) {
                controller.closeButtonPos = -buttonOffScreenTranslateDistance;
                controller.closeButtonType2Pos = 0;
                controller.progressBar = 0.0f;
                controller.progressBarIndicator = 1;
            } else {
                controller.closeButtonPos = 0;
                controller.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
                controller.progressBar = 1.0f;
                controller.progressBarIndicator = 0;
            }

            // Reset the position of the progress bar indicator.
            controller.progressBarLeft = normalHorizontalMargin;
            // The indicator margins are reset to their default values.
            controller.progressBarRight = progressBarActiveMargin;

        } else if (controller.screenData.progress == 0) {
            // Back Button and Close Button.
            controller.backButtonPos = buttonOffScreenTranslateDistance;
            controller.closeButtonPos = -buttonOffScreenTranslateDistance;
            controller.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
            controller.progressBarIndicator = 0;

            // Progress 0 hides the back and close buttons; home screens show the menu button and
            // use the active left margin, and a hidden bar sets the width fraction to 0.
            if (controller.isHome()) {

                controller.menuButtonPos = 0;

                if (controller.isBarHidden()) {
                    controller.progressBarLeft = progressBarActiveMargin;
                    controller.progressBarRight = normalHorizontalMargin;
                    controller.progressBarIndicator = 0;
                    controller.progressBar = 0.0f;
                } else {
                    controller.progressBarLeft = progressBarActiveMargin;
                    controller.progressBarRight = normalHorizontalMargin;
                    controller.progressBarIndicator = 0;
                    controller.progressBar = 1.0f;
                }
            } else {

                if (controller.isBarHidden()) {
                    controller.progressBarLeft = normalHorizontalMargin;
                    controller.progressBarRight = normalHorizontalMargin;
                    controller.progressBar = 0.0f;
                } else {
                    controller.progressBarLeft = normalHorizontalMargin;
                    controller.progressBarRight = normalHorizontalMargin;
                    controller.progressBar = 1.0f;
                }

            }
        } else if (controller.screenData.progress > 0) {
            // Progress above 0 shows the back button and an indicator weight of 1 minus
            // progress/100. For example, progress 40 gives a weight of 0.6, and the bar is
            // announced to accessibility services as a percentage.
            progressBar.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Flow Progress: %s percent", controller.screenData.progress));
            progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // Progress Bar.
            controller.backButtonPos = 0;
            controller.closeButtonPos = -buttonOffScreenTranslateDistance;
            controller.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
            controller.progressBarLeft = progressBarActiveMargin;
            controller.progressBarRight = normalHorizontalMargin;
            controller.progressBarIndicator = 1.0f - (((float) controller.getScreen().progress) / 100);
            controller.progressBar = 1.0f;
        }

        // The logo alpha of 1 or 0 drives the crossfade in setNavBarLogo.
        if (controller.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            controller.navBarLogoAlpha = 1.0f;
        } else {
            controller.navBarLogoAlpha = 0;
        }

        // With one screen there is no transition to carry the change, so the bar is refreshed now.
        if (controllers.size() < 2) {
            refreshProgressBar();
        }

        // Button focus follows the new target positions.
        updateNavigationButtonsFocusability(controller);
    }

    /**
     * The first button found on screen (position 0), checked in the order menu, back, close, close
     * type 2, becomes the only focusable one; if none is at 0, focus settings are left unchanged.
     */
    private void updateNavigationButtonsFocusability(BaseViewController controller) {
        if (controller.menuButtonPos == 0) {
            if (!menuButton.isFocusable()) {
                menuButton.setFocusable(true);
            }
            if (backButton.isFocusable()) {
                backButton.setFocusable(false);
            }
            if (closeButton.isFocusable()) {
                closeButton.setFocusable(false);
            }
            if (closeButtonType2.isFocusable()) {
                closeButtonType2.setFocusable(false);
            }
        } else if (controller.backButtonPos == 0) {
            if (menuButton.isFocusable()) {
                menuButton.setFocusable(false);
            }
            if (!backButton.isFocusable()) {
                backButton.setFocusable(true);
            }
            if (closeButton.isFocusable()) {
                closeButton.setFocusable(false);
            }
            if (closeButtonType2.isFocusable()) {
                closeButtonType2.setFocusable(false);
            }
        } else if (controller.closeButtonPos == 0) {
            if (menuButton.isFocusable()) {
                menuButton.setFocusable(false);
            }
            if (backButton.isFocusable()) {
                backButton.setFocusable(false);
            }
            if (!closeButton.isFocusable()) {
                closeButton.setFocusable(true);
            }
            if (closeButtonType2.isFocusable()) {
                closeButtonType2.setFocusable(false);
            }
        }else if (controller.closeButtonType2Pos == 0) {
            if (menuButton.isFocusable()) {
                menuButton.setFocusable(false);
            }
            if (backButton.isFocusable()) {
                backButton.setFocusable(false);
            }
            if (closeButton.isFocusable()) {
                closeButton.setFocusable(false);
            }
            if (!closeButtonType2.isFocusable()) {
                closeButtonType2.setFocusable(true);
            }
        }
}

    /**
     * Buttons and indicator share one colour, which refreshProgressBar blends during transitions.
     */
    public void setProgressBarColor(int color) {
        closeButton.setButtonColor(color);
        closeButtonType2.setButtonColor(color);
        menuButton.setButtonColor(color);
        backButton.setButtonColor(color);
        progressBarIndicatorContainer.setBackgroundColor(color);
    }

    /**
     * When the image name resolves to a resource the bar background is left alone, but the shade
     * is tinted in both cases.
     */
    public void setProgressBarBackground(int color, String img) {
        if (Misc.getImageResourceId(activity, img) == 0) {
            progressBar.setBackgroundColor(color);
        }

        progressBarShade.setColorFilter(color);
    }

    public int getScreensCount() {
        return controllers.size();
    }


    // ---------------------------------------------------------------------------
    // Modal navigation methods.
    // ---------------------------------------------------------------------------
    public boolean showingModalScreen() {
        // Stays true from show until hideModalScreen starts, and is cleared before the slide-down
        // begins.
        return presentedViewController != null;
    }

    // Hide the modal screen.
    public void hideModalScreen() {
        hideModalScreen(true);
    }

    public void hideModalScreenAnimated(final Runnable completionBlock) {
        hideModalScreen(true, completionBlock);
    }

    public void hideModalScreen(final boolean animate) {
        hideModalScreen(animate, null);
    }

    /**
     * Slides the modal down, or drops it at once, then restarts the screen beneath and runs the
     * completion block; nothing happens when no modal is presented.
     */
    public void hideModalScreen(final boolean animate, Runnable completionBlock) {
        if (presentedViewController == null) {
            return;
        }

        Logger.TDLogI(this, " " + id_2 + " hideModalScreen | " + controllers.size());

        // The name is read before the reference is cleared, because the video room callback needs
        // it later.
        final String modalScreenName = presentedViewController.screenData != null ? presentedViewController.screenData.name : null;

        final BaseViewController oldController = presentedViewController;
        // The modal screen is told it is leaving before the slide begins.
        oldController.onStartPopTransition();

        // Cleared first, so showingModalScreen is already false while the modal slides out.
        presentedViewController = null;

        if (mainAct != null) {
            mainAct.doNotShowPinPrompt = false;
        }

        // Gives focus and accessibility back to the content that was blocked when the modal was
        // shown.
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        if (animate) {
            modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The modal moves from 0 to its full height in 250 ms while the shade fades from 1 to
            // 0.
            ValueAnimator anim = ValueAnimator.ofFloat(0, modalScreenPlaceholder.getHeight());
            anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    modalScreenPlaceholder.setTranslationY(val);
                    contentShade.setAlpha(1 - animation.getAnimatedFraction());
                }
            });
            anim.start();
            // Input stays off until the slide ends.
            ApiInstance.userInteractionEnabled = false;

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    modalScreenPlaceholder.removeAllViews();
                    contentShade.setVisibility(View.GONE);
                    modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);

                    // Without a video consult, the screen beneath becomes focusable and restarts;
                    // when a video room exists it is told which modal closed.
                    if (!ApiInstance.videoConsultRunning && mainAct.videoRoomViewController == null) {
                        setViewsFocusable(controllers.peek().fields, true);
                        controllers.peek().onStart();
                    } else if(mainAct.videoRoomViewController != null){
                        mainAct.videoRoomViewController.onModalDismissed(modalScreenName);
                    }

                    // The nav level and buttons may have changed, so the SDK listener is checked.
                    updateSDKProgressStatusListener();
                    ApiInstance.userInteractionEnabled = true;
                    if (completionBlock != null) {
                        completionBlock.run();
                    }
                    // Focus goes back to the top screen after the completion block.
                    restoreTopControllerFocus();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            // Without animation the modal is moved off and removed at once; fields are not made
            // focusable again and input is not touched.
            modalScreenPlaceholder.setTranslationY(modalScreenPlaceholder.getHeight());
            modalScreenPlaceholder.removeAllViews();
            contentShade.setVisibility(View.GONE);
            controllers.peek().onStart();
            if (completionBlock != null) {
                completionBlock.run();
            }
            restoreTopControllerFocus();
        }
        // The click blocker set on the modal placeholder for TalkBack is removed.
        if (ApiInstance.isTalkbackEnabled()) {
            toggleModalScreenListener(false);
        }
    }
    private void restoreTopControllerFocus() {
        if (!controllers.isEmpty()) {
            controllers.peek().restoreFocus();
        }
    }

    /**
     * Shows a web page as a modal tied to the given controller. An empty or null URL does nothing;
     * if a modal is already presented, the page loads but no slide-in runs.
     */
    public void showWebViewModalWithController(final String url, BaseViewController baseViewController, final WebViewHandler wvHandler) {
        if (url == null || url.isEmpty()) {
            return;
        }

        Logger.TDLogI(this, " " + id_2 + " showWebViewModal | " + controllers.size());

        mainAct.doNotShowPinPrompt = false;

        // inflate with a non-null parent attaches the layout and returns that parent, so root is
        // the modal placeholder itself.
        View root = activity.getLayoutInflater().inflate(R.layout.gardafen_webview_modal, modalScreenPlaceholder);
        wvHandler.onViewInflated(root);

        WebView webView = root.findViewById(R.id.modal_webview);
        final TextView wvTv = root.findViewById(R.id.modal_webview_title);
        final View wvProg = root.findViewById(R.id.modal_webview_progress);

        final BaseViewController toController = baseViewController;

        // When the page finishes loading the spinner hides and an empty title takes the page
        // title; navigation decisions are left to the handler.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                wvProg.setVisibility(View.GONE);// Show or Hide the loading progress indicator on the webview

                if (wvTv.getText().toString().isEmpty()) {
                    wvTv.setText(view.getTitle());
                    // The new title is announced to TalkBack, except in automated testing.
                    if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                        wvTv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }

                // An agreement controller is told that its page has loaded.
                if (toController instanceof AgreementViewController) {
                    ((AgreementViewController) toController).setDidFinishLoading(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.TDLogI(this, " webView loading url: " + url);
                return wvHandler.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        // An existing modal keeps its slide state and presented controller.
        if (presentedViewController != null) {
            return;
        }

        // The given controller becomes the presented one; back presses check its
        // navigationController to decide how to close it.
        presentedViewController = baseViewController;

        contentShade.setVisibility(View.VISIBLE);

        // Hardware acceleration for the slide-in animation.
        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Blocks focus and accessibility on the content behind the modal until hideModalScreen
        // restores them.
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Handles the animation.
        View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Once the placeholder has its size, the modal slides from its full height to 0 in
                // 250 ms while the shade fades in; the listener removes itself, so it runs once.
                ValueAnimator anim = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        modalScreenPlaceholder.setTranslationY(val);
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });
                ApiInstance.userInteractionEnabled = false;
                anim.start();

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        ApiInstance.userInteractionEnabled = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        modalScreenPlaceholder.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Same as showWebViewModalWithController, except that page start and finish are also reported
     * to the handler and the presented controller is a bare BaseViewController.
     */
    public void showWebViewModal(final String url, final WebViewHandler wvHandler) {
        if (url == null || url.isEmpty()) {
            return;
        }

        Logger.TDLogI(this, " " + id_2 + " showWebViewModal | " + controllers.size());

        mainAct.doNotShowPinPrompt = false;

        View root = activity.getLayoutInflater().inflate(R.layout.gardafen_webview_modal, modalScreenPlaceholder);
        wvHandler.onViewInflated(root);

        WebView webView = root.findViewById(R.id.modal_webview);
        final TextView wvTv = root.findViewById(R.id.modal_webview_title);
        final View wvProg = root.findViewById(R.id.modal_webview_progress);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The handler can adjust the inflated modal views as loading starts.
                wvHandler.onPageStarted(root, view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                wvProg.setVisibility(View.GONE);// Show or Hide the loading progress indicator on the webview

                if (wvTv.getText().toString().isEmpty()) {
                    wvTv.setText(view.getTitle());
                    if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                        wvTv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }

                wvHandler.onPageFinished(root, view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.TDLogI(this, " webView loading url: " + url);
                return wvHandler.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        if (presentedViewController != null) {
            return;
        }

        // onBackPressed and onConfigurationChanged treat a presented controller with no
        // navigationController as a web-view modal.
        presentedViewController = new BaseViewController();

        contentShade.setVisibility(View.VISIBLE);

        // Hardware acceleration for the slide-in animation.
        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Handles the animation.
        View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator anim = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        modalScreenPlaceholder.setTranslationY(val);
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });
                ApiInstance.userInteractionEnabled = false;
                anim.start();

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        ApiInstance.userInteractionEnabled = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        modalScreenPlaceholder.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Presents a screen in a new child NavigationController inside the modal placeholder, sliding
     * it up; calls are ignored for a null controller or while a modal is already presented.
     */
    public void showModalScreen(final BaseViewController viewController, final URLResponse urlResponse) {
        if (viewController == null) {
            return;
        }

        if (presentedViewController != null) {
            return;
        }

        Logger.TDLogI(this, " " + id_2 + " showModalScreen: " + viewController.screenData.name + " | " + viewController.screenData.osController + " | " + controllers.size());

        final BaseViewController toController = viewController;

        // The sender whose activity indicator is stopped after the transition.
        final IndicatorViewActions sender = viewController.urlResponse != null ? (IndicatorViewActions) viewController.urlResponse.sender.get() : null;

        // The intro bubble is closed before the modal covers the bar.
        navBarOverlayLayout.hideIntroBubble();

        // Video rooms go to the activity instead of a modal.
        if (toController instanceof VideoRoomViewController) {
            loadVideoRoomViewController(viewController, sender);
            return;
        }

        // The constructor adds the child controller's root view to the modal placeholder, and the
        // parent link makes its close button hide this modal.
        NavigationController navController = new NavigationController(activity, modalScreenPlaceholder);
        navController.parentNavController = this;
        navController.initWithRootViewController(viewController);

        // A response passed in overrides the controller's own response and hidden fields.
        if (urlResponse != null) {
            viewController.responseHiddenFields = urlResponse.responseHiddenFields;
            viewController.urlResponse = urlResponse;
        }

        // The screen is built after its navigation controller is attached by
        // initWithRootViewController, and then the child bar, background and margins are set from
        // it.
        viewController.setupScreenWithData(viewController.screenData);

        navController.setNavigationBarBackground(viewController.screenData);
        navController.setScreenBackground(viewController);
        navController.setNavigationBar(viewController);

        // Set before the slide, so showingModalScreen is true while the modal animates in.
        presentedViewController = viewController;

        contentShade.setVisibility(View.VISIBLE);

        // Hardware acceleration for the slide-in animation.
        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (mainAct != null) {
            mainAct.doNotShowPinPrompt = false;
        }

        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Handles the animation.
        View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator anim = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        modalScreenPlaceholder.setTranslationY(val);
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });
                ApiInstance.userInteractionEnabled = false;

                toController.onPushTransitionStart();
                anim.start();

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Once the modal covers the content, the text fields of the screen beneath
                        // stop taking focus; the video consult screen skips this.
                        if (viewController.screenData != null && viewController.screenData.name != null && !viewController.screenData.name.equals("VideoConsultRoom")) {
                            setViewsFocusable(controllers.peek().fields, false);
                        }

                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        // The modal screen starts only after it has slid fully into view.
                        viewController.onStart();

                        if (sender != null) {
                            sender.stopActivityIndicatorView();
                        }

                        ApiInstance.userInteractionEnabled = true;
                        // With TalkBack on, clicks on the modal placeholder are consumed so they
                        // do not reach the content behind it.
                        if (ApiInstance.isTalkbackEnabled()) {
                            toggleModalScreenListener(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        modalScreenPlaceholder.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Hands the video room to the activity rather than the stack: it gets the activity and sender,
     * may dismiss a dialog, and replaces any existing room.
     */
    private void loadVideoRoomViewController(final BaseViewController viewController, final IndicatorViewActions sender) {
        final VideoRoomViewController toController = (VideoRoomViewController) viewController;
        toController.mainAct = mainAct;
        toController.setActivity(mainAct);
        toController.sender = sender;

        // The top screen can ask for the open dialog to be dismissed when moving to the video
        // room.
        if (controllers.size() > 0) {
            BaseViewController prevController = controllers.get(controllers.size() - 1);
            if (prevController.screenData != null) {
                if (prevController.screenData.params.contains("TDScreenOptionDismissDialogOnTransition")) {
                    mainAct.dismissDialog();
                }
            }
        }
        // Content behind the video room is blocked from focus and accessibility.
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // While an existing room is still loading the new one is ignored; otherwise the old
        // session is disconnected before the new room is stored and started.
        if(activity.videoRoomViewController != null) {
            if(activity.videoRoomViewController.isLoading) {
                return;
            }

            activity.videoRoomViewController.disconnectSession(new Runnable() {
                @Override
                public void run() {
                    activity.videoRoomViewController = toController;
                    viewController.onStart();
                }
            });
        }
        else {
            activity.videoRoomViewController = toController;
            viewController.onStart();
        }
    }

    public MainActivity getMainAct(){
        return this.mainAct;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Callbacks for a web-view modal: onViewInflated runs after inflation, the page events run in
     * showWebViewModal, and shouldOverrideUrlLoading decides navigation in both show methods.
     */
    public interface WebViewHandler {

        void onViewInflated(View root);

        void onPageStarted(View root, WebView webview, String url);

        void onPageFinished(View root, WebView view, String url);

        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    //---------------------------------------------------------------------------
    // Utility methods.
    // ---------------------------------------------------------------------------

    // The exact opposite of a "pushScreen" event.
    public void popScreen(boolean animate, final boolean popBackToHome, final String popToScreenName) {
        // Ignored during an animation or drag, so a pop cannot overlap another transition.
        if (isAnimating || isDragged) {
            return;
        }

        // Do not allow going below the root view controller.
        if (controllers.size() < 2) {
            return;
        }

        // The keyboard is closed before screens move.
        Misc.hideSoftKeyboard(activity);

        Logger.TDLogI(this, " " + id_2 + " popScreen, tooRoot: " + popBackToHome + " ,target: " + popToScreenName + " | " + controllers.size());

        // Stays set until the pop animation ends.
        isAnimating = true;
        ApiInstance.userInteractionEnabled = false;

        if (mainAct != null) {
            mainAct.doNotShowPinPrompt = false;
        }


        if (animate) {
            BaseViewController tmpController = null;

            // Pops to the named screen. Controllers after the target are removed now, except those
            // whose name matches the top screen's name; the top one is popped when the animation
            // ends. For example, [A, B, C, D] with target B removes C and animates D back to B.
            if (popToScreenName != null) {
                boolean foundTarget = false;

                for (Iterator<BaseViewController> it = controllers.iterator(); it.hasNext(); ) {
                    BaseViewController c = it.next();

                    if (foundTarget) {
                        // Do not remove the last screen on the stack.  It's going to be popped at the end of the animation.
                        if (!controllers.peek().screenData.name.equals(c.screenData.name)) {
                            // The iterator's remove is used so that the stack can be changed
                            // during the loop.
                            it.remove();
                            screenPlaceholder.removeView(c.getRootView());
                        }

                        continue;
                    }

                    if (c.screenData.name.equals(popToScreenName)) {
                        tmpController = c;
                        foundTarget = true;
                    }
                }
            } else if (popBackToHome) {
                // Pops to the root. The loop keeps removing index 1 while more than two remain,
                // because i goes back to 0 and is then increased to 1. For example, [A, B, C, D]
                // loses B, then C, leaving [A, D] to animate from D to A.
                tmpController = controllers.get(0);

                // Remove everything in the stack above the root view.
                for (int i = 1; i < controllers.size() - 1; i++) {
                    BaseViewController c = controllers.get(i);

                    screenPlaceholder.removeView(c.getRootView());
                    checkAndSaveFieldValues(c);
                    controllers.removeElementAt(i);
                    i = 0;
                }
            } else {
                // A plain pop goes back one screen.
                tmpController = controllers.get(controllers.size() - 2);
            }

            final BaseViewController toController = tmpController;

            // A target name that is not found ends the pop and gives input back.
            if (toController == null) {
                isAnimating = false;
                ApiInstance.userInteractionEnabled = true;
                return;
            }

            setNavigationBarColor(toController);

            // The target was set GONE when it was covered, so it must be made visible before it is
            // revealed.
            toController.getRootView().setVisibility(View.VISIBLE);
            // Undoes the setViewsFocusable(false) that completePushScreen applied.
            setViewsFocusable(toController.fields, true);

            final BaseViewController fromController = controllers.peek();
            enteringViews = toController.getOrderedViews();
            exitingViews = fromController.getOrderedViews();

            // The screen being left stops before the animation runs.
            controllers.peek().onStop();
            // Same order as the drag setup: duration, exiting, entering, then the combined list.
            calcTransitionDuration();
            setExitingViews(false);
            setEnteringViews(false);
            setViewsInTransition(fromController, toController);

            toController.getRootScrollView().disableScroll();
            fromController.getRootScrollView().disableScroll();

            // Clears the leaving screen's background so the blended colour on the target shows
            // through.
            fromController.rootView.setBackgroundColor(Color.TRANSPARENT);

            // The value falls from 100 to 0, walking backward through the mirrored slices.
            ValueAnimator anim = ValueAnimator.ofFloat(100, 0);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(transitionDuration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    transitionAnimValue = (float) animation.getAnimatedValue();
                    refreshViewsInPopTransition();
                    refreshScreenBackgroundInTransition(toController, fromController);
                }
            });
            anim.start();

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    ApiInstance.userInteractionEnabled = true;

                    for (View v : enteringViews) {
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    for (View v : exitingViews) {
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    // Remove the view container from the root content container
                    View viewToRemove = screenPlaceholder.getChildAt(getScreensCount() - 1);
                    // The last placeholder child belongs to the screen being popped, so it is
                    // removed before the controller leaves the stack.
                    screenPlaceholder.removeView(viewToRemove);

                    // Field values are saved before the pop, while the screen's views still exist.
                    checkAndSaveFieldValues(fromController);
                    controllers.pop();

                    // Restores items that were blanked or moved when the target was covered.
                    setDefaultViewsState();


                    toController.getRootScrollView().enableScroll();

                    manageSwipeRefresh(toController, true);

                    toController.getRootScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                    toController.nextStartType = ScreenActivityType.POP_SCREEN;
                    toController.onStart();
                    // Button focus is set for the screen now on top.
                    updateNavigationButtonsFocusability(toController);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Counts 2 units per exiting view, 5 per entering view, plus 18. For example, 3 exiting and 4
     * entering views give 6+6+20+12 = 44; the duration is 1300 ms however many views there are.
     */
    public void calcTransitionDuration() {
        totalFrames = (exitingViews.size() * 2) + 6 + (enteringViews.size() * 5) + 12;
        transitionDuration = 1300L;
    }

    public void showError(String msg) {
        activity.showError(msg);
    }

    /**
     * Posted to the handler so that stack changes happen after the current message. Screens on the
     * stack whose name matches an updated screen are rebuilt, and the task runs after the last
     * refreshed one is laid out.
     */
    public void refreshStack(final ArrayList<Screen> newScreens, final BaseViewController lastScreen, final BaseViewController.PostRefreshStackTask postRefreshStackTask) {
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Refresh the parent navigation controller first.
                if (parentNavController != null) {
                    // Parent controllers are refreshed first, and each one posts its own pass.
                    parentNavController.refreshStack(newScreens, lastScreen, postRefreshStackTask);
                }

                BaseViewController lastFoundVC = null;

                // Refresh matching screens on this stack.
                for (int j = 0; j < controllers.size(); j++) {
                    BaseViewController oldController = controllers.get(j);

                    for (Screen updatedScreen : newScreens) {
                        // Screens are matched by name, so every stack entry with that name is
                        // refreshed.
                        if (updatedScreen.name.equals(oldController.screenData.name)) {

                            // Outside the SDK, a screen whose hash has not changed is skipped.
                            if (!Misc.isSdk() && updatedScreen.hashCode == oldController.screenData.hashCode) {
                                continue;
                            }

                            Logger.TDLogI(this, " " + id_2 + " refreshing screen on stack: " + oldController.screenData.name + " | " + oldController.screenData.osController);

                            Screen screenData = updatedScreen;

                            // With data held in memory, the screen is reloaded by identifier so
                            // that the in-memory copy is used.
                            if (ApiInstance.dataManager.dataInMemory) {
                                screenData = ApiInstance.data.getScreenByIdentifier(updatedScreen.identifier);
                            }

                            // The controller registered for the screen's osController gets the old
                            // request and selected data.
                            BaseViewController newController = activity.viewControllers.get(screenData.osController);
                            newController.urlRequest = oldController.urlRequest;
                            newController.selectedData = oldController.selectedData;
                            newController.screenData = screenData;

                            // A home screen that is the last screen is replaced by pushing the new
                            // controller; otherwise it keeps its controller and only rebuilds its
                            // child screens.
                            if (oldController instanceof MyGardafenViewController && oldController.screenData != null) {
                                if (oldController == lastScreen) {
                                    pushViewController(newController, true);
                                } else {
                                    oldController.screenData = screenData;
                                    ((MyGardafenViewController) oldController).setupChildScreens();
                                }
                            } else if (oldController instanceof MessageCenterListViewController && !(oldController instanceof MessageCenterDetailViewController) && oldController.screenData != null) {
                                // A message list that is the last screen is replaced by a push; a
                                // list elsewhere on the stack is not refreshed.
                                if (oldController == lastScreen) {
                                    pushViewController(newController, true);
                                }
                            } else if (oldController instanceof HealthAssistantViewController) {
                                ((HealthAssistantViewController) oldController).refreshMessages(screenData);
                            } else {
                                // Other screens rebuild in place: a hidden screen is made visible
                                // for the rebuild and set back to GONE in a posted runnable.
                                boolean turnViewOff = oldController.getRootView().getVisibility() == View.GONE;
                                oldController.getRootView().setVisibility(View.VISIBLE);
                                oldController.screenData = screenData;
                                oldController.screenItemsContainer.removeAllViews();
                                oldController.footerItemsContainer.removeAllViews();
                                oldController.setupScreenWithData(screenData);

                                // The option makes the rebuilt screen scroll smoothly back to the
                                // top.
                                if (screenData.params.contains("TDScreenOptionRefreshScrollToTop") && oldController.getRootScrollView() != null) {
                                    activity.getHandler().post(() -> oldController.getRootScrollView().smoothScrollTo(0, 0));
                                }

                                if (turnViewOff) {
                                    oldController.getRootView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            oldController.getRootView().setVisibility(View.GONE);
                                        }
                                    });
                                }

                            }

                            // The size callback is posted so that it runs after the rebuild.
                            mainAct.getHandler().post(() -> oldController.onSizeChanged(oldController.width, oldController.height));

                            lastFoundVC = oldController;
                        }
                    }
                }

                // Without a refreshed screen or a task there is nothing left to schedule.
                if (lastFoundVC == null || postRefreshStackTask == null) return;

                // Run the post-refresh task once the last refreshed screen has been laid out.
                final BaseViewController fLastFoundVC = lastFoundVC;
                fLastFoundVC.getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {

                        // Layouts at width 0 are skipped; the listener waits for a real size, then
                        // posts the task once and removes itself.
                        if (view.getWidth() == 0) return;

                        activity.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                postRefreshStackTask.execute();
                            }
                        });

                        fLastFoundVC.getRootView().removeOnLayoutChangeListener(this);
                    }
                });
            }
        });
    }


    //---------------------------------------------------------------------------
    // Saved field value methods.
    // ---------------------------------------------------------------------------

    public NavigationController getParentNavController() {
        return this.parentNavController;
    }

    /**
     * Values are kept only for screens with TDScreenOptionSaveFieldValues, under the screen name,
     * replacing any earlier entry.
     */
    public void checkAndSaveFieldValues(BaseViewController controller) {
        // Keep the screen's field values if the screen asks for it.
        if (controller.screenData.params.contains("TDScreenOptionSaveFieldValues")) {
            savedFieldValues.put(controller.screenData.name, controller.getFieldValues());
        }
    }

    /**
     * Removes a screen view by index; the stack is not changed here, so the caller must keep the
     * two in step.
     */
    public void removeChildViewFromPlaceHolder(int index) {
        screenPlaceholder.removeViewAt(index);
    }

    /**
     * Reapplies fonts, passes the change to each stacked screen and to the modal, and then
     * rebuilds the bar sizes.
     */
    public void onConfigurationChanged() {
        TDFont.setFont(progressBarTitle, TDFonts.mediumFont());

        for (BaseViewController vc : controllers) {
            vc.onConfigurationChanged();
        }

        if (presentedViewController != null) {
            if(presentedViewController.navigationController != null){
                // A web-view modal has no navigation controller, so its views are updated
                // directly.
                presentedViewController.navigationController.onConfigurationChanged();
            }else{
                webViewModalConfigurationChanged();
            }
        }

        applyLayoutParams();
    }

    /**
     * Resets the web-view modal's fonts and navbar height from the current resources.
     */
    private void webViewModalConfigurationChanged(){
        TDFont.setFont((TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_cancel_button), TDFonts.lightFont().inMedium());
        TDFont.setFont((TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_done_button), TDFonts.mediumFont().inMedium());
        TDFont.setFont((TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_title), TDFonts.mediumFont().inMedium());

        View navbar = modalScreenPlaceholder.findViewById(R.id.modal_webview_navbar);
        ViewGroup.LayoutParams layoutParams = navbar.getLayoutParams();
        layoutParams.height = mainAct.pixDimen(R.dimen.gardafen_webview_modal_navbar_height);
        navbar.setLayoutParams(layoutParams);
    }

    /**
     * Re-reads dimensions and applies the new sizes and margins to the bar, indicator, shade,
     * overlay and buttons.
     */
    private void applyLayoutParams() {
        setDimensionValues();
        ViewGroup.LayoutParams progressBarParams = progressBar.getLayoutParams();
        progressBarParams.height = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
        progressBar.setLayoutParams(progressBarParams);

        progressBarIndicatorContainer.setTranslationY(mainAct.pixDimen(R.dimen.gardafen_progress_bar_indicator_container_y_translation));
        ViewGroup.MarginLayoutParams progressBarIndicatorParams = (ViewGroup.MarginLayoutParams) progressBarIndicatorContainer.getLayoutParams();
        progressBarIndicatorParams.height = mainAct.pixDimen(R.dimen.gardafen_progress_bar_height);
        progressBarIndicatorContainer.setLayoutParams(progressBarIndicatorParams);

        ViewGroup.LayoutParams progressBarShadeParams = progressBarShade.getLayoutParams();
        progressBarShadeParams.height = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_shade);
        progressBarShade.setLayoutParams(progressBarShadeParams);

        ViewGroup.LayoutParams gestureOverlayParams = gestureOverlay.getLayoutParams();
        gestureOverlayParams.width = mainAct.pixDimen(R.dimen.gardafen_gesture_overlay_width);
        gestureOverlay.setLayoutParams(gestureOverlayParams);

        backButton.setImageResource(R.drawable.ic_back);
        ViewGroup.MarginLayoutParams backBtnParams = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
        backBtnParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        backBtnParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);
        backButton.setLayoutParams(backBtnParams);

        closeButton.setImageResource(R.drawable.ic_close);
        ViewGroup.MarginLayoutParams closeBtnParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
        closeBtnParams.rightMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        closeBtnParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);
        closeButton.setLayoutParams(closeBtnParams);

        closeButtonType2.setImageResource(R.drawable.icn_error);
        ViewGroup.MarginLayoutParams closeBtnType2Params = (ViewGroup.MarginLayoutParams) closeButtonType2.getLayoutParams();
        closeBtnType2Params.width = mainAct.pixDimen(R.dimen.gardafen_navigation_button_size);
        closeBtnType2Params.height = mainAct.pixDimen(R.dimen.gardafen_navigation_button_size);
        closeButtonType2.setLayoutParams(closeBtnType2Params);

        menuButton.setImageResource(R.drawable.ic_menu);
        ViewGroup.MarginLayoutParams menuBtnParams = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
        menuBtnParams.width = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_width);
        menuBtnParams.height = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_height);
        menuBtnParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_left);
        menuBtnParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_top);
        menuButton.setLayoutParams(menuBtnParams);

        // The bar targets are recomputed for the new sizes and applied to the top screen.
        setProgressBar(controllers.peek());
        refreshProgressBar();
    }

    /**
     * A click listener that does nothing makes the placeholder consume clicks; null removes it.
     */
    private void toggleModalScreenListener(boolean isActivated) {
        if (isActivated) {
            modalScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // consume event so it wont pass through
                }
            });
        } else {
            modalScreenPlaceholder.setOnClickListener(null);
        }
    }

    // Progress Bar Number Indicator
    public void setProgressBarIndicatorVisibility(int visibility) {
        // Shows or hides the whole progress indicator container.
        progressBarIndicatorContainer.setVisibility(visibility);
    }

    public RelativeLayout getProgressBar() {
        return progressBar;
    }

    public TDImageButton getCloseButton() {
        return closeButton;
    }

    public TDImageButton getBackButton() {
        return backButton;
    }

    public TDImageButton getCloseButtonType2() {
        return closeButtonType2;
    }

    public View getProgressBarShade() {
        return progressBarShade;
    }

    /**
     * Must run before revertChanges, which reads the saved button and params.
     */
    public void createSnapshot() {
        progressBarDefaultParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        copyImageButton(backButton);
    }

    /**
     * The layout params are copied into a new MarginLayoutParams, so later changes to the button
     * do not alter the saved copy.
     */
    private void copyImageButton(TDImageButton buttonToCopy) {
        backButtonDefault = new TDImageButton(mainAct);
        backButtonDefault.setLayoutParams(new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) buttonToCopy.getLayoutParams()));
        backButtonDefault.setImageDrawable(buttonToCopy.getDrawable());
    }

    /**
     * Puts back the back button's drawable and layout params saved by createSnapshot, and sets the
     * saved params on the progress bar.
     */
    public void revertChanges() {
        backButton.setImageDrawable(backButtonDefault.getDrawable());
        backButton.setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) backButtonDefault.getLayoutParams()));
        progressBar.setLayoutParams(progressBarDefaultParams);
    }


    /*
    Linearly interpolates between start and end.
    fraction is a percentage (0 to 100) and is clamped to that range.
     */
    public static float getInterpolatedValue(float start, float end, float fraction) {
        float value = 0;

        if (fraction > 100) {
            fraction = 100;
        } else if (fraction < 0) {
            fraction = 0;
        }

        // For example, start 0, end 1 and fraction 75 give 0.75; a fraction of 120 is clamped to
        // 100 and gives 1.
        value = start + (((end - start) / 100) * fraction);
        return value;
    }

    /**
     * Pushes use FROM_RIGHT with TO_LEFT, or FROM_BOTTOM with TO_BOTTOM for progress-0 screens;
     * pops use TO_RIGHT with FROM_LEFT. refreshViewsInPopTransition handles only the pop pair.
     */
    enum TransitionDirection {
        ANIM_FROM_RIGHT, ANIM_TO_LEFT,
        ANIM_TO_RIGHT, ANIM_FROM_LEFT,
        ANIM_TO_BOTTOM, ANIM_FROM_BOTTOM
    }

    /**
     * Stored as a view's tag while it transitions. start and end are values between 0 and 100 of
     * transitionAnimValue; on a push start is below end, and on a pop start is above end.
     */
    public class ViewTransition {
        TransitionDirection direction;
        public float start;
        public float end;

        private ViewTransition(float start, float end, TransitionDirection direction) {
            this.start = start;
            this.end = end;
            this.direction = direction;
        }
    }
}
