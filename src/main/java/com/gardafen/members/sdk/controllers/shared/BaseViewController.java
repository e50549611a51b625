/*
 * Builds and runs one server-described screen. setupScreenWithData asks a UI factory for a view
 * per field and puts them in the items and footer containers. It then wires rule-based and
 * conditional fields that are inserted or removed as values change, and sets the keyboard Go
 * action on the last editable text field. User taps, server responses and opened URLs all go
 * through handleAction, which dispatches on the action type string to navigation, alerts, intents,
 * web views, OAuth flows and network requests. Url requests run in GardafenAPIRequest off the main
 * thread and return to actionSuccessCompletion or actionFailureCompletion, which refresh the
 * navigation stack, show the next screen and run follow-up actions. The fields map, screenData,
 * urlRequest and urlResponse are the state that validation, parameter building and conditionals
 * share, and setNavigationController must run before setupScreenWithData because it supplies
 * rootView, the activity and the UI factory.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.controllers.MapViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Base64File;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.field.FieldActionEvent;
import com.gardafen.members.sdk.data.field.FieldActionEventState;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.BottomElevationCalculator;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.FieldRulesManager;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FileUtils;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDCalendarUtility;
import com.gardafen.members.sdk.utils.TDRequestCodes;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.ViewFocusUtils;
import com.gardafen.members.sdk.utils.biometrics.SdkBiometrics;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.extensions.BaseViewControllerUtils;
import com.gardafen.members.sdk.utils.field.FieldActionEventStatesHandler;
import com.gardafen.members.sdk.utils.field.FieldStateHandler;
import com.gardafen.members.sdk.utils.field.IFieldStateHandler;
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandlersProvider;
import com.gardafen.members.sdk.utils.field.PropertyDefaultHandlersProvider;
import com.gardafen.members.sdk.utils.screen.ActionHandleHelper;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.DropdownOptionsLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormAutoCompleteEditTextView;
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormRadioButtons;
import com.gardafen.members.sdk.views.FormSlider;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextViewContainer;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.IconButton;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.calendar.CalendarPickerBase;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BaseViewController class is the base class for view controllers. It contains properties and
 * methods used commonly in sub classes.
 *
 * Base controller for handling logic for all screens
 *
 * Screen controller that turns server-defined actions into navigation, dialogs, network requests
 * and intents. One instance backs one screen; fields maps each field name to its view in insertion
 * order, so lookups walk the screen in layout order.
 *
 * Base controller for screens. Covers dropdown field insertion, conditional field lookup,
 * action tracking and notification actions.
 */
public class BaseViewController
        implements TouchEvent.TouchEventHandler, IFieldControllerActions {
    public static float DEFAULT_TOP_PADDING = 20.0f;
    public View rootView;
    public ScreenScrollView rootScrollView;
    protected int generalMargin; // - to make calculations with margin values
    /** MainActivity - The main activity hosting the view controller */
    public MainActivity mainAct;
    /** ActivityBase - The current Activity that represents the view controller */
    public ActivityBase activity;
    public LinearLayout footerItemsContainer; // - container for footer fields
    public ImageView stickyFooterShade;
    public NavigationController navigationController; // the navigation controller showing this controller
    public SwipeRefreshActions swipeRefresh; // for pull to refresh
    /** The view containing all items/fields present on the current view */
    public DrawableLinearLayout screenItemsContainer;
    public TextView header; //optional header for screen
    public float closeButtonType2Pos;
    public float closeButtonPos;
    public float menuButtonPos;
    public float backButtonPos;
    public float navBarLogoAlpha;
    public float progressBar;
    public float progressBarIndicator;
    public int progressBarLeft;
    public int progressBarRight;
    /**
     * fields - LinkedHashMap<String, View> that maps field names to the form views of the screen
     */
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    /** The request whose params are consulted during validation and document actions */
    public URLRequest urlRequest = new URLRequest();
    public ScreenBackgroundImageView backgroundImage;
    /**
     * backgroundImageResource stays 0 when the image name has no drawable. backgroundColor holds
     * the resolved screen color, and it is white when the screen names no color.
     */
    public int backgroundImageResource, backgroundColor;
    public int barColor;
    /**
     * width and height hold the last size seen by the layout listener from setupScreenWithData.
     * onSizeChanged runs only when a new layout pass reports a different size.
     */
    public int width;
    public int height;
    /**
     * This rectangle is reused. getOrderedViews fills it with the items container's hit rect while
     * its height is still zero, then overwrites it with each child's visible rect.
     * getEnteringPushOrderedViews returns null while its height is zero.
     */
    public Rect scrollBounds = new Rect();
    /**
     * onStart sets this after clearing the navigation controller's saved values. Later starts of
     * the same controller instance then leave the saved values alone.
     */
    public boolean didClearSavedFieldValues; // only clear saved field values once!
    public FloatingActionButton fab;
    // nav bar overlay fields
    private ArrayList<Field> navBarOverlayFields = new ArrayList<>();
    /** Screen - The screen object shown by the view controller */
    public Screen screenData;
    public float topMarginOffset = 0;
    public boolean isStarted; // if onStart was called (NO = still in creation phase)
    /**
     * Extra request data used by addParamsToUrlRequest. A url_request_data entry is spread into
     * the params, and any other content is sent whole as a selectedData param. handleAction
     * refills it for call-to-action buttons that have a name and text, and a dismissing modal
     * copies its map to the parent's top controller.
     */
    public HashMap<String, Object> selectedData = new HashMap<>();
    /**
     * Replaced on every successful response. A url action merges it into urlRequest before the
     * next request is built.
     */
    protected JSONObject responseHiddenFields; // hidden fields found in last response

    public ArrayList<BaseViewController> childVC = new ArrayList<>(); // child controllers that are notified of configuration changes

    // server switching
    public LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();
    /**
     * The last response handled by this controller. Its hidden fields feed later requests, and it
     * is passed along when screens are loaded from screen and modal_screen actions.
     */
    public URLResponse urlResponse;
    /**
     * When set, onStart shows the soft keyboard on its edit text and puts it in edit mode, unless
     * TalkBack is on.
     */
    public FormTextFieldContainer inputOnDemand; // input on demand field container
    public PhotoHandler photoHandler;

    /** the saved accessibility focused view */
    private View savedAccessibilityFocusedView;
    /**
     * handleAction records the focused view here before doing anything else. restoreFocus gives
     * focus back to it only outside touch mode.
     */
    private View lastFocusedControlView;
    // whether the share location screen is showing
    private boolean shareLocationScreenShowing;

    /**
     * Created lazily by getActionHandleHelper once mainAct is known, then reused for the life of
     * the controller.
     */
    private ActionHandleHelper actionHandleHelper;
    /**
     * Builds every field view for this controller. setActivity replaces it each time it is called,
     * so it is bound to the mainAct current at that moment.
     */
    private IUIFactory uiFactory;

    /**
     * The timer for automatic refresh. It is null whenever no refresh is scheduled, and
     * stopRefreshTimer cancels it and sets it back to null.
     */
    private Timer refreshTimer;

    // connected action buttons
    private ConnectedViewCallback connectedViewCallback;
    /**
     * Built in setupScreenWithData from the screen's fields. checkRules on it decides whether each
     * field that has rules is present.
     */
    private FieldRulesManager fieldRulesManager;

    /**
     * Returns the screen's title_for_dependent only when the request's member_id differs, ignoring
     * case, from the logged-in member's id. Any missing piece returns null so the normal title is
     * kept. Example: user 42 with request member_id 57 and a non-empty alternate title returns
     * that title, while member_id 42 returns null.
     */
    private String getDependentTitle() {
        Object object = screenData.data.get("screen_data");
        String title = null;
        if (object != null && object instanceof JSONObject)
            title = ((JSONObject) object).optString("title_for_dependent");

        if (title == null || title.isEmpty())
            return null;

        String memberId = null;
        if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
            memberId = ApiInstance.currentUser.getMemberID();
        }
        if (memberId == null) return null;

        // Only a String parameter counts here. A member_id stored as a number leaves paramMemberId
        // null, and the method then returns null.
        object = urlRequest.params.get("member_id");
        String paramMemberId = null;
        if (object != null && object instanceof String)
            paramMemberId = (String) object;

        if (paramMemberId == null) return null;

        if (memberId.equalsIgnoreCase(paramMemberId)) return null;

        return title;
    }

    /**
     * Builds the screen from screenData in this order: pull-to-refresh, optional FAB, header,
     * field views, rules and conditionals, footer, background, card layout, a size listener, then
     * the nav bar overlay and a final layout pass. Nothing happens when screenData or
     * navigationController is null. update calls it again after clearing both containers.
     */
    public void setupScreenWithData(final Screen screenData) {

        if (screenData == null || navigationController == null) return;
        this.screenData = screenData;
        View v = rootView.findViewById(R.id.gardafen_screen_swipe_refresh);
        if (v != null) {
            swipeRefresh = (SwipeRefreshActions) v;

            // Pull-to-refresh is opt-in per screen through TDScreenOptionPullToRefresh. Without
            // that option the refresh gesture is disabled, but the view stays in the layout.
            if (screenData.params.contains("TDScreenOptionPullToRefresh")) {
                swipeRefresh.setOnRefreshListener(this::swipeRefreshActivated);
            } else {
                swipeRefresh.setRefreshEnabled(false);
            }

            // With the header hidden, the refresh container's top margin is set to 0 so the
            // content starts at the very top.
            if (Gardafen.hideGardafenHeader()) {
                ViewGroup.MarginLayoutParams layoutParams = swipeRefresh.getMarginLayoutParams();
                layoutParams.topMargin = 0;
            }
        }
        v = rootView.findViewById(R.id.gardafen_screen_root_scroll_view);
        if (v != null) {
            rootScrollView = (ScreenScrollView) v;
            // Under automated testing, fixed content descriptions give UI tests stable handles on
            // the outer container, the items container, the footer and the root view.
            if (ApiInstance.isAutomatedTesting) {
                v = rootView.findViewById(R.id.gardafen_screen_outer_container);
                if (v != null) {
                    v.setContentDescription(activity.getResources().getString(R.string.testing_screen_outer_container));
                }
            }
        }
        // setUpFAB returns early when the FAB already exists, so a second setup pass through
        // update does not add another button.
        if (screenData.params.contains("TDScreenOptionFAB")) {
            setUpFAB();
        }

        // Analytics only. The logged line records the screen, whether a real member_id came with
        // the request (not empty and not "0"), and how many request params there were.
        int numParams = 0;
        boolean includesMemberId = false;
        if (this.urlRequest != null) {
            numParams = this.urlRequest.params.size();
            Object obj = this.urlRequest.params.get("member_id");
            if (obj != null && !obj.toString().isEmpty()
                    && !obj.toString().equals("0")) {
                includesMemberId = true;
            }
        }
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, screenData.name + " | " + screenData.osController + " | setupScreenWithData " + (includesMemberId ? "Y " : "N ") + numParams);

        navigationController.setProgressBar(this);

        //setup screen items container
        screenItemsContainer = rootView.findViewById(R.id.gardafen_screen_items_container);
        // The footer container may be missing from some layouts. Every later use of
        // footerItemsContainer in setup checks it for null first.
        footerItemsContainer = rootView.findViewById(R.id.gardafen_footer_items_container);
        stickyFooterShade = rootView.findViewById(R.id.gardafen_sticky_footer_shade);
        backgroundImage = rootView.findViewById(R.id.gardafen_screen_background);


        if (ApiInstance.isAutomatedTesting) {
            screenItemsContainer.setContentDescription(activity.getResources().getString(R.string.testing_screen_items_container));
            rootView.setContentDescription("_GardafenRootView");
            if (footerItemsContainer != null)
                footerItemsContainer.setContentDescription(activity.getResources().getString(R.string.testing_footer_items_container));
        }

        //--------------------------------------------------------------------------------
        //setup header (only if title is not empty)
        //--------------------------------------------------------------------------------
        boolean isMyTdScreen = this instanceof MyGardafenViewController;
        // A header is added only when the title is not empty, the isMyTdScreen check fails and
        // TDScreenOptionHideTitle is absent. getDependentTitle can replace the title text with the
        // dependent variant.
        if (!screenData.title.isEmpty() && !isMyTdScreen && !screenData.params.contains("TDScreenOptionHideTitle")) {
            this.header = new HeaderLabel(this.activity);
            String title = screenData.title;
            String detailTitle = getDependentTitle();
            if (detailTitle != null) title = detailTitle;
            this.header.setText(title);
            
            // An empty color or "white" counts as white. Any other named background color gets
            // white header text.
            boolean isWhite = screenData.backgroundColor.isEmpty() || screenData.backgroundColor.equals("white");
            if (!isWhite) {
                this.header.setTextColor(Color.WHITE);
            }

            this.screenItemsContainer.addView(this.header);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.header.getLayoutParams();
            int topMargin = Misc.getTopPadding(this.activity);
            params.topMargin = topMargin;
        }

        //--------------------------------------------------------------------------------
        //setup fields
        //--------------------------------------------------------------------------------
        List<Field> fields = screenData.fields;

        // Counts member_id fields with empty text on the Consultation Members screen
        int membersReturned = 0;

        // Fields marked TDFieldOptionIgnore get no view. Every other field is built in list order
        // into the items container, and the factory is passed no index.
        for (Field field : fields) {
            if (field.params.contains("TDFieldOptionIgnore"))
                continue;

            Logger.TDLogI(this, " creating view for field name: " + field.name + ", type: " + field.type + ", options: " + field.options + ", rules: " + field.rules + ", params: " + field.params + ", padding: " + field.padding);
            if (this.screenData.name.equals("ConsultationMembers") && field.name.equals("member_id")) {
                if (field.text.isEmpty())
                    membersReturned++;
            }

            this.uiFactory.createFieldView(screenItemsContainer, null, field);
        }

        // The rules manager gets its own copy of the screen fields
        final List<Field> allFields = new ArrayList<>(fields);
        // fields is the live screenData.fields list, which later inserts and removals change.
        // allFields is a separate list that keeps the fields as they stood at setup.
        fieldRulesManager = new FieldRulesManager(allFields, fields);
        // Runs the rules once before the first layout. Fields whose rules fail are removed from
        // the list, the map and the container. Fields whose rules pass are already in
        // screenData.fields, so the insert call returns early for them.
        handleFieldsPresence(fieldRulesManager.getAllFields());

        // Text dropdowns and sliders re-run the whole rule check whenever their value changes, so
        // dependent fields appear and vanish live.
        setUpListenersForFieldsPresence(fields);
        setScreenItemsContainerBottomPadding();

        // The count from the loop is summed into one analytics event instead of one event per
        // empty field.
        if (membersReturned > 0) {
            Map<String, String> instrumentation = new HashMap<>();
            instrumentation.put("debug", membersReturned + " " + Misc.getDebugString());
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, "setupScreenWithData: member_id field empty text", instrumentation);
        }

        //--------------------------------------------------------------------------------
        // Set the go action of the last field
        //--------------------------------------------------------------------------------
        setLastFieldActionGo();

        //--------------------------------------------------------------------------------
        //setup footer
        //--------------------------------------------------------------------------------
        if (footerItemsContainer != null) {
            // Footer fields are built only when the layout has a footer container. Ignored fields
            // are skipped the same way as body fields.
            for (int i = 0; i < screenData.footerFields.size(); i++) {

                Field field1 = screenData.footerFields.get(i);

                if (field1.params.contains("TDFieldOptionIgnore"))
                    continue;

                Logger.TDLogI(this, " creating footer view for field name: " + field1.name + ", type: " + field1.type + ", params: " + field1.params + ", padding: " + field1.padding);

                this.uiFactory.createFieldView(footerItemsContainer, null, field1);
            }
            // Sticky footers take the screen's background color, and the shade above them gets the
            // same color as a filter.
            if (screenData.params.contains("TDScreenOptionStickyFooter")) {
                int stickyFooterBackgroundColor = ColorUtils.colorForColorString(activity, screenData.backgroundColor);
                footerItemsContainer.setBackgroundColor(stickyFooterBackgroundColor);
                stickyFooterShade.setColorFilter(stickyFooterBackgroundColor);
            }
        }

        // Listeners are attached first. insertConditionalFields then applies each conditional once
        // to the values the fields start with.
        observeFieldsWithConditionals(screenData);
        insertConditionalFields(screenData);

        //--------------------------------------------------------------------------------
        // setup screen background
        //--------------------------------------------------------------------------------
        if (!screenData.backgroundImage.isEmpty()) {

            // An image name with no matching drawable gives 0. In that case a placeholder image is
            // shown instead of leaving the background empty.
            backgroundImageResource = Misc.getImageResourceId(activity, screenData.backgroundImage);
            if (backgroundImage != null) {
                if (backgroundImageResource != 0) {
                    // This image fills its parent in both directions, and
                    // doNotSetSize keeps the view from resizing it again.
                    if (screenData.backgroundImage.equals("best-doc-carousel-img")) {
                        backgroundImage.doNotSetSize = true;
                        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        backgroundImage.setLayoutParams(params);
                    }
                    backgroundImage.setImageResource(backgroundImageResource);

                } else {
                    backgroundImage.setImageResource(R.drawable.img_hp_bg_fpo);

                }
                backgroundImage.setVisibility(View.VISIBLE);
            }
        }

        // Screens without a background color are treated as white. The resolved color is stored on
        // this controller.
        if (!screenData.backgroundColor.isEmpty()) {
            backgroundColor = this.backgroundColor = ColorUtils.colorForColorString(activity, screenData.backgroundColor);
        } else {
            this.backgroundColor = Color.WHITE;
        }

        // Card screens get extra padding and, when they have a complete action, a tap area over
        // the whole card.
        if (this.screenData.params.contains("TDScreenOptionIsCard")) {
            cardSetupScreenWithData();
        }


        // register layout listener
        View view = rootView;

        // The size listener goes on the scroll view when there is one, else on the root view. It
        // compares against the stored width and height, so onSizeChanged runs only on real size
        // changes, not on every layout pass.
        ScreenScrollView scrollView = rootScrollView;
        if (scrollView != null)
            view = scrollView;

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (view.getWidth() != width || view.getHeight() != height) {

                    width = view.getWidth();
                    height = view.getHeight();

                    onSizeChanged(width, height);
                }
            }
        });

        // The nav bar overlay and the final layout pass come last, after all field views exist.
        setNavBarOverlay();
        this.uiFactory.resolveScreenLayout();
    }

    /**
     * Builds a synthetic FAB field carrying the screen's fab_field data and lets the factory
     * attach it to the root view. The created button is read back from field.view. Its elevation
     * callback is stored here and handed to the activity in onStart.
     */
    private void setUpFAB() {
        // If we've already added the FAB, don't try to again
        if (fab != null) {
            return;
        }
        Field field = new Field();
        field.type = "FAB";
        Object fabField = Misc.screenDataObject(screenData, "fab_field");
        field.data.put("FAB_FIELD", fabField);
        this.uiFactory.createFieldView((ViewGroup) rootView, null, field);
        this.fab = (FloatingActionButton) field.view;
        connectedViewCallback = new BottomElevationCalculator(this.fab);
    }

    /**
     * Attaches change listeners to text dropdown fields and sliders so the rule check re-runs on
     * each change. Each listener captures the rules manager's full field list, not the list passed
     * in. Other field types, and views that are not the expected class, get no listener.
     */
    private void setUpListenersForFieldsPresence(List<Field> fields) {
        for (Field field : fields) {
            if (field.params.contains("TDFieldOptionIgnore"))
                continue;

            final List<Field> allFields = fieldRulesManager.getAllFields();
            String type = field.type;
            View view = field.view;

            if (type.equals(FormTextFieldContainer.TYPE)) {

                if (view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) view;
                    formTextFieldContainer.setDropDownSelectedListener(selected -> {
                        handleFieldsPresence(allFields);
                    });
                }
            } else if (type.equals(FormSlider.TYPE)) {

                if (view instanceof FormSlider) {
                    FormSlider formSlider = (FormSlider) view;
                    formSlider
                            .setOnSeekBarProgressChangeListener((seekBar, progress) -> handleFieldsPresence(allFields));

                }
            }
        }
    }

    /**
     * For each field that has rules, inserts it below the previous field in the list when its
     * rules pass and removes it when they fail. Fields without rules are skipped. Example: a ruled
     * field at index 3 is anchored to the view of the field at index 2.
     */
    private void handleFieldsPresence(List<Field> currentFields) {
        for (final Field field : currentFields) {
            if (field.rules.isEmpty())
                continue;

            // adjust makes the anchor the previous field. At index 0 there is no previous field,
            // so the field anchors to itself.
            int outerFieldIndex = currentFields.indexOf(field);
            int adjust = outerFieldIndex > 0 ? -1 : 0;

            List<Field> tempList = new ArrayList<Field>() {{
                add(field);
            }};
            //Add or remove if rules are true or false
            if (fieldRulesManager.checkRules(field.name)) {
                // The insert is not animated and does nothing when the field is already in
                // screenData.fields. A field that was newly put back gets its own presence
                // listeners.
                insertDropdownFields(tempList, currentFields.get(outerFieldIndex + adjust).view, false);
                setUpListenersForFieldsPresence(tempList);
            } else {
                removeDropdownFields(tempList);
            }
        }
    }

    /**
     * Reads four optional screen data entries: overlay fields, overlay action, icon and icon
     * color. Each is passed to the navigation controller only when it has the expected JSON or
     * String type; anything else is ignored.
     */
    private void setNavBarOverlay() {
        Object obj = Misc.screenDataObject(screenData, "nav_bar_overlay_fields");
        if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray) obj;
            // An empty array leaves both navBarOverlayFields and the navigation controller
            // unchanged.
            if (arr.length() > 0) {
                this.navBarOverlayFields.clear();
                ScreenParser.parseFields(this.navBarOverlayFields, arr, false, null, null);
                Logger.TDLogI(this, screenData.name + " contains " + this.navBarOverlayFields.size() + " nav bar overlay fields");
                this.navigationController.setNavBarOverlayFields(this.navBarOverlayFields, this);
            }
        }
        obj = Misc.screenDataObject(screenData, "nav_bar_overlay_action");
        if (obj instanceof JSONObject) {
            this.navigationController.setNavBarGlobalAction(ScreenParser.parseAction((JSONObject) obj));
        }
        obj = Misc.screenDataObject(screenData, "nav_bar_overlay_icon");
        if (obj instanceof String) {
            // Icon names with no drawable resolve to id 0 and are skipped.
            int resId = Misc.getImageResourceId(this.activity, (String) obj);
            if (resId != 0)
                this.navigationController.setNavBarIconResource(resId);
        }
        obj = Misc.screenDataObject(screenData, "nav_bar_overlay_icon_color");
        if (obj instanceof String) {
            int color = ColorUtils.colorForColorString(this.mainAct, (String) obj);
            this.navigationController.setNavBarIconColor(color);
        }
    }

    /**
     * Returns null until mainAct has been set. After that one helper is created and returned on
     * every call.
     */
    protected ActionHandleHelper getActionHandleHelper() {
        if (actionHandleHelper == null && mainAct != null) {
            actionHandleHelper = new ActionHandleHelper(mainAct);
        }
        return actionHandleHelper;
    }

    /**
     * Cancels any pending auto-refresh timer before refreshing. refreshWasPulled(true) then
     * schedules a fresh one, so the interval restarts from the user's pull.
     */
    protected void swipeRefreshActivated() {
        stopRefreshTimer();
        refreshWasPulled(true);
    }

    /**
     * Set the amount of padding under the input fields
     */
    public void setScreenItemsContainerBottomPadding() {
        // A screen nested inside a parent screen keeps whatever padding it has.
        if (screenData.parentScreen != null)
            return;

        // The bottom padding is a fixed dimension plus the items container's field top margin from
        // FormFields.
        int padding = mainAct.pixDimen(R.dimen.gardafen_screen_items_container_bottom_padding);
        padding += FormFields.getFieldTopMargin(screenItemsContainer);
        screenItemsContainer.setPadding(0, 0, 0, padding);
    }

    /**
     * Runs the screen's refresh_action when screen data has one; otherwise it only ends the
     * refresh spinner. Only user gestures restart the auto-refresh timer. Timer-driven calls pass
     * false, because the fixed-rate timer keeps running by itself.
     */
    public void refreshWasPulled(boolean user_gesture) {
        Object obj = Misc.screenDataObject(this.screenData, "refresh_action");
        Action refresh_action = null;
        if (obj instanceof JSONObject)
            refresh_action = ScreenParser.parseAction((JSONObject) obj);

        Logger.TDLogI(this, "refreshWasPulled called, by user?: " + user_gesture + " action: " + refresh_action);

        if (refresh_action != null)
            this.handleAction(refresh_action, null);
        else if (this.swipeRefresh != null && this.swipeRefresh.isRefreshEnabled())
            this.swipeRefresh.setRefreshing(false);

        if (user_gesture)
            this.activateRefreshTimer();
    }

    /**
     * Lays out card screens. Bottom padding depends on whether the last item is a call-to-action
     * button. When the screen has an action with a type and a value, a tap area covering the card
     * runs that action and carries a corner arrow and a chevron. The tap area is built once, on
     * the first layout pass with a non-zero height.
     */
    private void cardSetupScreenWithData() {
        // setup bottom padding for button
        boolean hasButton = screenItemsContainer.getChildCount() != 0 && screenItemsContainer.getChildAt(screenItemsContainer.getChildCount() - 1) instanceof CallToActionButton;
        screenItemsContainer.setPadding(0, 0, 0, hasButton ? mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) : mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding_no_button));

        // Without a complete screen action the card gets its padding but no tap area.
        if (screenData.action == null || screenData.action.type.isEmpty() || screenData.action.value.isEmpty()) {
            return;
        }

        final ViewParent outerContainer = screenItemsContainer.getParent();
        ((View) outerContainer).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero height means layout has not finished. The listener stays registered and
                // waits for the next pass.
                if (v.getHeight() == 0) return;
                ((View) outerContainer).post(new Runnable() {
                    @Override
                    public void run() {
                        backgroundImage.setVisibility(View.VISIBLE);

                        RelativeLayout hitArea;
                        FrameLayout card;
                        // Card screens use a FrameLayout root. The tap area spans the full width
                        // and the card's height at this moment.
                        card = (FrameLayout) rootView;
                        hitArea = new RelativeLayout(activity);
                        hitArea.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                screenActionRequested();
                            }
                        });

                        if(ApiInstance.isAutomatedTesting && screenData.name != null && screenData.name.contains("MyGardafen.EHRUpdate")) {
                            if(screenData.action.data != null) {
                                String memberName = screenData.action.data.optString("member_name", "");
                                hitArea.setContentDescription("_update_mhd|"+memberName.toUpperCase());
                            }
                        }

                        hitArea.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, card.getHeight()));
                        card.addView(hitArea);

                        // A corner arrow tinted with the bar color and a forward chevron tinted
                        // with the background color sit at the bottom right. The chevron's margins
                        // scale with screen density: 12.5 dp from the right and 16 dp from the
                        // bottom.
                        ImageView arrow = new ImageView(activity);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        arrow.setLayoutParams(params);
                        arrow.setImageResource(R.drawable.corner_arrow_purple);
                        arrow.setColorFilter(ColorUtils.colorForColorString(activity, screenData.barColor));
                        hitArea.addView(arrow);

                        ImageView carrot = new ImageView(activity);
                        RelativeLayout.LayoutParams carrotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        carrotParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        carrotParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        carrotParams.rightMargin = Math.round(ApiInstance.density * 12.5f);
                        carrotParams.bottomMargin = Math.round(ApiInstance.density * 16);
                        carrot.setLayoutParams(carrotParams);
                        carrot.setImageResource(R.drawable.icn_carrot_fwd_12);
                        carrot.setColorFilter(ColorUtils.colorForColorString(activity, screenData.backgroundColor));
                        hitArea.addView(carrot);
                    }
                });
                ((View) outerContainer).removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Applies each conditional to the current value of its source field. A map value is checked
     * entry by entry, using only String values; a String value is checked directly. Other value
     * types, unmapped fields and views that do not handle values are skipped.
     */
    private void insertConditionalFields(final Screen screen) {
        for (Conditional conditional : screen.conditionals) {
            if (fields.containsKey(conditional.fieldName)) {
                View fv = fields.get(conditional.fieldName);
                if (fv instanceof FieldValueHandler) {
                    Object val = ((FieldValueHandler) fv).getFieldValue();
                    if (val instanceof HashMap) {
                        for (Object keyName : ((HashMap) val).keySet()) {
                            if (keyName instanceof String && ((HashMap) val).get(keyName) instanceof String) {
                                checkConditionalType(conditional, (String) ((HashMap) val).get(keyName));
                            }
                        }
                    } else if (val instanceof String) {
                        checkConditionalType(conditional, (String) val);
                    }
                }
            }
        }
    }

    /**
     * Handles three conditional types at setup time, with no animation. equal inserts on a match,
     * notEqual inserts when the value differs, and updateFieldValue copies each listed field's
     * text into the matching view. Nothing is removed here, and unknown types do nothing.
     */
    private void checkConditionalType(final Conditional conditional, final String fieldValue) {
        switch (conditional.type) {
            case "equal":
                if (fieldValue.equals(conditional.value)) {
                    insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                }
                break;
            case "notEqual":
                //allow for splitting "notEqual" by the pipe "|" character
                if (conditional.value.contains("|")) {
                    //If value ends with the pipe character "|" and fieldvalue equals "" then hide conditional fields
                    boolean showFields = !conditional.value.endsWith("|") || !fieldValue.equals("");

                    //if fieldValue equals value split by pipe then hide conditional fields
                    if (showFields) {
                        // Example: a value of "a|b|" hides the fields for "b", and also for ""
                        // because of the trailing pipe, while "c" shows them. split drops the
                        // trailing empty piece.
                        String[] values = conditional.value.split("\\|");
                        for (String value : values) {
                            if (fieldValue.equals(value)) {
                                showFields = false;
                                break;
                            }
                        }
                    }

                    //if showFields is true then insert conditional fields
                    if (showFields) {
                        insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                    }
                } else {
                    if (!fieldValue.equals(conditional.value)) {
                        insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                    }
                }
                break;
            case "updateFieldValue":
                if (conditional.value.equals(fieldValue)) {
                    // Each target name must map to a value-handling view in fields, because the
                    // lookup result is cast directly.
                    for (Field fld : conditional.fields) {
                        ((FieldValueHandler) fields.get(fld.name)).setFieldValue(fld.text);
                    }
                }
                break;
        }
    }

    /**
     * Hooks the source view of every conditional so that changes re-run it. Text fields and radio
     * buttons report their name and value, switches pass themselves, and checkbox groups hook only
     * the option named like the conditional's field. This runs again after every dropdown insert,
     * so newly created sources are hooked too.
     */
    protected void observeFieldsWithConditionals(final Screen screen) {
        for (Conditional conditional : screen.conditionals) {
            View fv = fields.get(conditional.fieldName);

            if (fv instanceof FormTextFieldContainer) {
                final FormTextFieldContainer ftfc = (FormTextFieldContainer) fv;
                ftfc.setItemChangedListener(() -> conditionalItemSelected(ftfc.getField().name, ftfc.getFieldValue()));
            } else if (fv instanceof FormCellWithSwitch) {
                final FormCellWithSwitch fcws = (FormCellWithSwitch) fv;
                fcws.setOnCheckedChangeListener((buttonView, isChecked) -> conditionalSwitchItemSelected(fcws));
            } else if (fv instanceof FormRadioButtons) {
                final FormRadioButtons frb = (FormRadioButtons) fv;
                frb.setSelectionChangeListener(() -> conditionalItemSelected(frb.getField().name, frb.getFieldValue()));
            } else if (fv instanceof FormCheckboxContainer) {
                FormCheckboxContainer fcrc = (FormCheckboxContainer) fv;
                // For checkbox groups, the conditional's field name also names the single option
                // checkbox to watch. A group without that option gets no listener.
                final CheckBoxFieldButton checkBox = fcrc.optionFields.get(conditional.fieldName);
                if (checkBox != null) {
                    checkBox.setCheckedChangeListenerSingle((buttonView, isChecked) -> conditionalCheckboxItemSelected(conditional, fcrc, isChecked));
                }
            }
        }

    }

    /**
     * Finds the last editable text field in layout order, looking one level into containers tagged
     * with container_key. Its keyboard action becomes Go when the screen has an action, and none
     * otherwise. Releasing Enter on that field runs the screen action unless handleInput reports
     * that it consumed the input.
     */
    public void setLastFieldActionGo() {
        FormTextFieldContainer lastFormTextField = null;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View fcv = screenItemsContainer.getChildAt(i);
            // if the item is a container just loop over that so conditional fields will work too
            if (fcv.getTag(R.id.container_key) != null) {
                ViewGroup container = (ViewGroup) fcv;
                for (int c = 0; c < container.getChildCount(); c++) {
                    View cfcv = container.getChildAt(c);
                    if (cfcv instanceof FormTextFieldContainer) {

                        FormTextFieldContainer ftfc = (FormTextFieldContainer) cfcv;
                        // check that field is editable
                        if (ftfc.isEditable() && ftfc.editTextView != null) {
                            lastFormTextField = ftfc;
                        }
                    }
                }
            } else {

                if (fcv instanceof FormTextFieldContainer) {
                    FormTextFieldContainer ftfc = (FormTextFieldContainer) fcv;

                    // check that field is editable
                    if (ftfc.isEditable() && ftfc.editTextView != null) {
                        lastFormTextField = ftfc;
                    }
                }
            }
        }

        if (lastFormTextField != null && lastFormTextField.editTextView != null) {

            if (screenData.action == null) {
                lastFormTextField.editTextView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            } else {
                lastFormTextField.editTextView.setImeOptions(EditorInfo.IME_ACTION_GO);
            }

            final FormTextFieldContainer finalLastFormTextField = lastFormTextField;
            lastFormTextField.editTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Enter is handled on key up only and only when the screen has an action.
                    // Other keys, and Enter key down, return false and reach the field.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP) && (screenData.action != null)) {

                        // call overridable to see if there is text input to handle
                        if (!handleInput(finalLastFormTextField))
                            handleAction(screenData.action, null);

                        return true;
                    }
                    return false;
                }
            });

        }
    }

    /**
     * By default this hides the keyboard and returns false, so the screen action runs. A subclass
     * returns true to handle the text itself and stop the action.
     */
    public boolean handleInput(FormTextFieldContainer formTextFieldContainer) {

        Misc.hideSoftKeyboard(mainAct);
        return false;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Returns a copy from URLRequest.copy with the params added by addParamsToUrlRequest, so the
     * additions go to the copy and not to urlRequest itself. A null urlRequest is first replaced
     * by an empty one.
     */
    public URLRequest buildURLRequest() {
        if (urlRequest == null)
            urlRequest = new URLRequest();

        URLRequest tmpRequest = this.urlRequest.copy();
        addParamsToUrlRequest(tmpRequest);
        // Diagnostic: logs an exception when the ConsultationMembers request carries an empty
        // member_id.
        if (this.screenData.name.equals("ConsultationMembers") && tmpRequest.params.get("member_id") != null && tmpRequest.params.get("member_id").toString().isEmpty())
            ApiInstance.activityHelper.logException(new Exception("ConsultationMembers, member_id empty"));

        return tmpRequest;
    }

    // override to add additional params to the url request
    public void addParamsToUrlRequest(URLRequest tmpRequest) {

        // if this screen has TDScreenOptionDontSendParams we don't send any parameters to the server
        if (screenData.params.contains("TDScreenOptionDontSendParams"))
            return;

        // Hidden fields from the last response are added first. Later puts such as controller
        // params, logged_in_member_id and selected data overwrite any key they share. A failed
        // conversion skips the hidden fields silently.
        if (urlResponse != null && urlResponse.responseHiddenFields != null) {
            try {
                tmpRequest.params.putAll(JSON.toMap(urlResponse.responseHiddenFields));
            } catch (Exception e) {
                // do nothing
            }
        }

        tmpRequest.addParamsFromBaseViewController(this);

        if (ApiInstance.currentUser != null && !Misc.isBestDoctors(mainAct)) {
            tmpRequest.params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }

        // selectedData is sent in one of three forms. A HashMap under url_request_data is spread
        // into params with String keys only, and a JSONObject under that key is spread key by key.
        // Any other content sends the whole map as one selectedData param.
        if (this.selectedData.size() > 0) {
            if (selectedData.containsKey("url_request_data") && selectedData.get("url_request_data") instanceof HashMap) {
                HashMap<String, Object> urlRequestData = (HashMap<String, Object>) selectedData.get("url_request_data");
                for (Object key : urlRequestData.keySet()) {
                    if (key instanceof String) {
                        tmpRequest.params.put(key.toString(), urlRequestData.get(key));
                    }
                }
            } else if (selectedData.containsKey("url_request_data") && selectedData.get("url_request_data") instanceof JSONObject) {
                JSONObject urlRequestData = (JSONObject) selectedData.get("url_request_data");
                if (urlRequestData.keys().hasNext()) {
                    for (Iterator<String> iter = urlRequestData.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        Object value = null;
                        try {
                            value = urlRequestData.get(key);
                            tmpRequest.params.put(key, value);
                        } catch (JSONException e) {
                        }
                    }
                }
            } else {
                tmpRequest.params.put("selectedData", this.selectedData);
            }
        }

        // The flag is added only when the package named by the kinsa_package_name string resource
        // is installed. Otherwise the param is left out rather than sent as false.
        if (screenData.params.contains("TDScreenOptionKinsaAvailability")) {
            if (Misc.isPackageInstalled(activity, activity.getResources().getString(R.string.kinsa_package_name)))
                tmpRequest.params.put("is_kinsa_app_available", true);
        }

        // Demo mode is sent only in builds whose isProduction resource is false and only while the
        // demo_mode_enabled preference is on.
        if (!mainAct.getResources().getBoolean(R.bool.isProduction) && ApiInstance.getPref("demo_mode_enabled", false))
            tmpRequest.params.put("demo_mode_enabled", "1");

        if (this.screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            // Add Bluetooth & Location service and permission status
            tmpRequest.params.put("service_status_bluetooth", Misc.isBluetoothEnabled());
            tmpRequest.params.put("service_status_location", Misc.isLocationEnabled(this.activity));
            tmpRequest.params.put("permission_status_location", Misc.isPermissionGranted(this.activity, Manifest.permission.ACCESS_FINE_LOCATION));

            // On API 23 and later, a fine location permission that is not yet granted marks that
            // the app may still ask for it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && mainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                tmpRequest.params.put("can_ask_for_location_permission", true);
            }
        }
    }

    public String locationAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("Let us know where you are");
    }

    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Sharing your location can expedite your visit requests, help you find nearby pharmacies and enable helpful alerts.");
    }

    /**
     * An equal conditional inserts its fields below the checkbox group, animated, when the box is
     * checked. Unchecking, or any other conditional type, removes them. Nothing happens while the
     * navigation controller disallows actions.
     */
    public void conditionalCheckboxItemSelected(Conditional conditional, FormCheckboxContainer fcrc, boolean isChecked) {

        if (navigationController.isActionDisallowed())
            return;

        if (conditional != null) {
            if (conditional.type.equals("equal") && isChecked) {
                insertDropdownFields(conditional.fields, fcrc, true);
            } else {
                removeDropdownFields(conditional.fields);
            }
        }
    }

    /**
     * Applies every conditional whose source is this switch, but only when the switch field has
     * options. equal inserts while checked; unchecking or any other type removes.
     */
    public void conditionalSwitchItemSelected(FormCellWithSwitch fcws) {
        if (navigationController.isActionDisallowed())
            return;

        if (fcws == null) return;

        for (Conditional conditional : this.screenData.conditionals) {
            if (conditional.fieldName.equals(fcws.getField().name) && fcws.getField() != null && fcws.getField().options.size() != 0) {
                if (conditional.type.equals("equal") && fcws.isChecked()) {
                    insertDropdownFields(conditional.fields, fcws, true);
                } else {
                    removeDropdownFields(conditional.fields);
                }
            }
        }
    }

    /**
     * Re-evaluates every conditional sourced from fieldName against the new value. Only text
     * fields and radio buttons count as sources, and a null value skips them all. equal and
     * notEqual insert with animation or remove, runFieldAction triggers another field, and
     * updateFieldValue writes texts on a match.
     */
    public void conditionalItemSelected(String fieldName, String value) {
        if (navigationController.isActionDisallowed())
            return;

        Logger.TDLogI(this, "conditionalItemSelected, fieldName: " + fieldName + ", value: " + value + ", conditionals count: " + this.screenData.conditionals.size());
        for (Conditional conditional : this.screenData.conditionals) {

            View vw = formTextFieldForConditional(conditional);
            if (!conditional.fieldName.equals(fieldName) || vw == null || ((FieldValueHandler) vw).getField() == null)
                continue;

            if (value == null)
                continue;

            if (conditional.type.equals("equal")) {

                if (conditional.value.equals(value)) {
                    Logger.TDLogI(this, "conditionalItemSelected, equal INSERT " + value);
                    insertDropdownFields(conditional.fields, vw, true);
                } else {
                    Logger.TDLogI(this, "conditionalItemSelected, equal REMOVE " + value);
                    removeDropdownFields(conditional.fields);
                }

            } else if (conditional.type.equals("notEqual")) {
                Logger.TDLogI(this, "conditionalItemSelected, notEqual " + value);

                // An exact match with the whole value string always removes. Otherwise a piped
                // list is checked part by part. Example: with "x|y", the value "y" removes and "z"
                // inserts.
                if (!conditional.value.equals(value)) {
                    //allow for splitting "notEqual" by the pipe "|" character
                    if (conditional.value.contains("|")) {
                        //If value ends with the pipe character "|" and fieldvalue equals "" then hide conditional fields
                        boolean showFields = !conditional.value.endsWith("|") || !value.equals("");

                        //if fieldValue equals value split by pipe then hide conditional fields
                        if (showFields) {
                            String[] values = conditional.value.split("\\|");
                            for (String checkValue : values) {
                                if (value.equals(checkValue)) {
                                    showFields = false;
                                }
                            }
                        }

                        //if showFields is true then insert conditional fields, otherwise remove them
                        if (showFields) {
                            insertDropdownFields(conditional.fields, vw, true);
                        } else {
                            removeDropdownFields(conditional.fields);
                        }
                    } else {
                        insertDropdownFields(conditional.fields, vw, true);
                    }
                } else
                    removeDropdownFields(conditional.fields);

            } else if (conditional.type.equals("runFieldAction")) {
                Logger.TDLogI(this, "conditionalItemSelected, runFieldAction " + value);
                // For runFieldAction the conditional's value is the name of the field to trigger,
                // not a value to compare with.
                View labelView = fields.get(conditional.value);
                if (labelView instanceof FieldValueHandler)
                    ((FieldValueHandler) labelView).conditionalFieldAction();
            } else if (conditional.type.equals("updateFieldValue")) {
                Logger.TDLogI(this, "conditionalItemSelected, updateFieldValue " + value);
                if (conditional.value.equals(value)) {
                    for (Field fld : conditional.fields) {
                        ((FieldValueHandler) this.fields.get(fld.name)).setFieldValue(fld.text);
                    }
                }
            }
        }
    }

    /**
     * Removes the given fields from screenData.fields, their views from the map, and their views
     * from the items container. Before removing each view it also removes, recursively, the fields
     * of conditionals sourced from it. A field with no mapped view is only dropped from the list.
     */
    private void removeDropdownFields(List<Field> fields) {
        this.screenData.fields.removeAll(fields);
        for (Field field : fields) {
            View fv = this.fields.remove(field.name);
            if (fv != null) {

                int index = this.screenItemsContainer.indexOfChild(fv);
                Logger.TDLogI(this, "removing conditional field with name: " + field.name + " and index: " + index);
                // The field was already removed from the map above, so if the chain of dependents
                // leads back to it, the lookup finds no view and the recursion stops there.
                this.removeConditionalFieldsForFieldName(field.name);
                ViewGroup toRemove = null;
                // Example: a field wrapped in a row container has index -1 in the items container,
                // so the whole row that holds it is removed.
                if (index == -1) {
                    // possibly in a linearlayout container
                    for (int i = 0; i < this.screenItemsContainer.getChildCount(); i++) {
                        View vw = this.screenItemsContainer.getChildAt(i);
                        if (vw instanceof ViewGroup) {
                            ViewGroup cnt = (ViewGroup) vw;
                            if (cnt.indexOfChild(fv) != -1) {
                                toRemove = cnt;
                            }
                        }
                    }

                    if (toRemove != null) {
                        // removeViewInLayout skips the layout request for each view. The single
                        // requestLayout at the end covers all removals at once.
                        this.screenItemsContainer.removeViewInLayout(toRemove);
                    }
                } else {
                    this.screenItemsContainer.removeViewInLayout(fv);
                }

            }
        }

        screenItemsContainer.requestLayout();
    }

    private void removeConditionalFieldsForFieldName(String fieldName) {
        for (Conditional cnd : this.screenData.conditionals) {
            if (cnd.fieldName.equals(fieldName)) {
                removeDropdownFields(cnd.fields);
            }
        }
    }

    /**
     * Inserts a field after another field.
     *
     * @param field      the field to insert
     * @param afterField the field to use as an anchor
     */
    public void insertField(Field field, Field afterField) {
        // Does nothing when the name is already mapped or when the anchor field has no view.
        if (this.fields.containsKey(field.name))
            return;

        if (afterField.view == null)
            return;

        int afterFieldIndex;
        // When the anchor sits inside a container tagged with container_key, the new field goes
        // after that container at the top level.
        if (((View) afterField.view.getParent()).getTag(R.id.container_key) != null) { //has parent with container_key
            afterFieldIndex = this.screenItemsContainer.indexOfChild((View) afterField.view.getParent());
        } else {
            afterFieldIndex = this.screenItemsContainer.indexOfChild(afterField.view);
        }

        // Example: an anchor at child index 4 gives insert index 5, directly below it.
        int index = afterFieldIndex + 1;

        this.uiFactory.createFieldView(this.screenItemsContainer, index, field);
    }

    /**
     * Removes the name from the map, then removes the view from whichever of the items or footer
     * container directly holds it, and drops its Field from the matching list. Only direct
     * children of those two containers are removed from the layout.
     */
    public void removeField(String fieldName) {

        View fv = this.fields.get(fieldName);
        Field f = null;

        if (fv instanceof FieldValueHandler)
            f = ((FieldValueHandler) fv).getField();

        this.fields.remove(fieldName);

        if (fv == null)
            return;

        if (this.screenItemsContainer.indexOfChild(fv) != -1) {
            this.screenItemsContainer.removeView(fv);
            if (f != null && screenData.fields.contains(f))
                screenData.fields.remove(f);
        } else if (this.footerItemsContainer != null && this.footerItemsContainer.indexOfChild(fv) != -1) {
            this.footerItemsContainer.removeView(fv);
            if (f != null && screenData.footerFields.contains(f))
                screenData.footerFields.remove(f);
        }

    }

	//
	// Dropdown methods
	//

	/**
	 * Inserts dropdown fields.
	 *
	 * @param fieldsToInsert   Fields to insert.
	 * @param topView          View below which the fields will be inserted. If null, they are inserted at the top.
	 * @param animated         Whether the fields are inserted through an expanding dropdown layout.
	 */
	private void insertDropdownFields(final List<Field> fieldsToInsert, final View topView, boolean animated) {

		// try to find out top view index
		int _topViewPos = 0;
		// The anchor index counts top-level children, and a parent tagged with container_key
		// stands in for the view. It stays 0 when topView is null or detached, and indexOfChild
		// gives -1 for a view outside the items container.
		if (topView != null) {
			ViewParent _parent = topView.getParent();

			if (_parent != null) {
				View _container = (View) _parent;
				Object _containerMetaData = _container.getTag(R.id.container_key);

				if (_containerMetaData != null) {
					_topViewPos = screenItemsContainer.indexOfChild(_container);

				} else {
					_topViewPos = screenItemsContainer.indexOfChild(topView);
				}
			}
		}

		// check if these fields are already available
		for (Field _field : fieldsToInsert) {

			// If any of the fields is already in screenData.fields, the whole insert is abandoned,
			// so a repeated trigger inserts nothing.
			Field _sameField = Field.getFieldByName(screenData.fields, _field.name);
			if (_sameField != null) {
				return;
			}
		}

		final int fTopViewPos = _topViewPos;

		// step 1: prepare the view the inserts are added to
		final LinearLayout _containerView;

		// A non-animated insert puts the views straight into the items container at their final
		// positions.
		if (!animated) {
			_containerView = screenItemsContainer;

			setLastFieldActionGo(); // for maintaining conditions
			onDropDownFieldsInserted(fieldsToInsert); // for maintaining conditions

		} else {
			// An animated insert builds the views inside a temporary DropdownOptionsLayout
			// appended at the end. The layout is moved under the anchor once measured and unpacked
			// once expanded.
			final DropdownOptionsLayout _tempLayout = new DropdownOptionsLayout(mainAct);
			_tempLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			screenItemsContainer.addView(_tempLayout);

			// step 1.1: observe expand action
			_tempLayout.setOnLayoutActionsListener(new DropdownOptionsLayout.LayoutActionsListener() {
				@Override
				public void onMeasured() {

					// reorder this element right below the field that spawned it
					screenItemsContainer.removeView(_tempLayout);
					// Example: an anchor at index 2 puts the temporary layout at index 3, directly
					// below it.
					screenItemsContainer.addView(_tempLayout, fTopViewPos + 1); // +1 is to add option right below the current button
				}

				@Override
				public void onExpanded() {

					// step 2: move the inserted views from tempLayout into the screen container
					int _insertAtIndex = topView != null
							? fTopViewPos + 1
							: 0;

					int _layoutChildCount = _tempLayout.getChildCount();

					// Always taking child 0 moves the views in their original order. The count is
					// read beforehand because each removal shrinks the layout.
					for (int i = 0; i < _layoutChildCount; i++) {
						View _view = _tempLayout.getChildAt(0);
						_tempLayout.removeView(_view);
						screenItemsContainer.addView(_view, _insertAtIndex++);
					}

					//
					// step 3:
					//
					// remove the now empty tempLayout
					screenItemsContainer.removeView(_tempLayout);

					// For animated inserts the Go action and the subclass hook run only once the
					// moved views are in their final places.
					setLastFieldActionGo(); // for maintaining conditions
					onDropDownFieldsInserted(fieldsToInsert); // for maintaining conditions
				}
			});

			_containerView = _tempLayout;
		}


		// step 2: position within the container view
		int _insertAtIndex = !animated && topView != null
				? fTopViewPos + 1
				: 0;

		// step 3: insert fields within the container view
		for (int i = 0; i < fieldsToInsert.size(); i++) {

			// Inside the temporary layout indices start at 0, while directly in the container they
			// start below the anchor. The index advances only when the factory reports that it
			// added a view.
			Field _field = fieldsToInsert.get(i);
			String _fieldName = _field.name;
			String _fieldType = _field.type;
			ArrayList<String> _fieldParams = _field.params;

			Logger.TDLogI(this, " inserting conditional field: " + _fieldName + ", type: " + _fieldType + ", params: " + _fieldParams);

			// a single inserted field is marked as a single dropdown conditional
			if (fieldsToInsert.size() == 1) {

				// A lone inserted field is tagged as both single and dropdown conditional. The
				// tags go into the Field's own params list, and these checks keep them from being
				// added twice.
				if (!_fieldParams.contains("TDFieldOptionSingleConditional")) {
					_fieldParams.add("TDFieldOptionSingleConditional");
				}

				if (!_fieldParams.contains("TDFieldOptionDropdownConditional")) {
					_fieldParams.add("TDFieldOptionDropdownConditional");
				}
			}

			// fields inserted below a switch cell get dropdown params and no padding or top margin
			boolean _addPaddingAndMargin = false;

			// Only the first inserted field (i == 0) also gets TDFieldOptionDropdownFirst, which
			// marks the start of the dropdown group.
			if (_fieldType.equals("formTextField") && topView instanceof FormCellWithSwitch) {

				_fieldParams.add("TDFieldOptionDropdownConditional");

				// The tag is added without a presence check, so inserting the same Field again
				// adds it once more.
				if (i == 0) {
					_fieldParams.add("TDFieldOptionDropdownFirst");
				}
				_addPaddingAndMargin = true;
			}

			if (_fieldType.equals("cellWithSwitch") && topView instanceof FormCellWithSwitch) {

				_fieldParams.add("TDFieldOptionDropdownConditionalSwitch");

				if (i == 0) {
					_fieldParams.add("TDFieldOptionDropdownFirst");
				}
				_addPaddingAndMargin = true;
			}

			if (_addPaddingAndMargin) {
				_field.padding.top = 0;
				_field.padding.bottom = 0;
				_field.topMargin = 0;
			}

			// createFieldView returns whether a view was added. A field that adds no view does not
			// use up an index.
			boolean _didAdd = uiFactory.createFieldView(_containerView, _insertAtIndex, _field);

			if (_didAdd) {
				_insertAtIndex++;
			}
		}

		// add field
		screenData.fields.addAll(fTopViewPos, fieldsToInsert);

		// put a conditional observer on these fields
		observeFieldsWithConditionals(screenData);
	}

	//
	// =======================================================================================================
	// Conditional helpers
	// =======================================================================================================
	//

	private View formTextFieldForConditional(Conditional _conditional) {

		// Only text fields and radio buttons can drive conditionalItemSelected. Any other view, or
		// a missing one, gives null.
		View _field = fields.get(_conditional.fieldName);
		return _field instanceof FormTextFieldContainer || _field instanceof FormRadioButtons ? _field : null;
	}

	//
	// ===================================================================================================
	// Methods used for owner flags (ie whether this is subclass or instance of this class)
	// ===================================================================================================
	//

	public boolean isHome() {

		return screenData.params.contains("TDScreenOptionIsHome");
	}

	public boolean isBarHidden() {
		// MyGardafenViewController always hides the bar, even before any screen data is set. Other
		// screens hide it only when their params include TDScreenOptionNoBar.
		return this instanceof MyGardafenViewController || (screenData != null && screenData.params.contains("TDScreenOptionNoBar"));
	}

	@Override
	public Screen getScreen() {
		return screenData;
	}

	//
	// ===========================================================================================
	// Field controller actions
	// ===========================================================================================
	//

	public boolean createViewForField(ViewGroup container, Integer index, Field field) {
		// Lets field views create nested field views through this controller's factory.
		return uiFactory.createFieldView(container, index, field);
	}

	//
	// ===========================================================================================
	// Event trackers
	// ===========================================================================================
	//

	private void handleTrackedAction(Field _sourceField, Action _action) {

		// Per-field tracking needs TDFieldOptionTrackAction on the source field and an activity
		// helper. Empty screen or field names are sent as N/A. Action-level tracking and tracking
		// dimensions below run whether or not a field was given.
		if (_sourceField != null && _sourceField.params.contains("TDFieldOptionTrackAction")
				&& ApiInstance.activityHelper != null) {

			String _screenName = _action.screen != null && !_action.screen.name.isEmpty() ? _action.screen.name : "N/A";

			String _fieldName = _action.field != null && !_action.field.name.isEmpty() ? _action.field.name : "N/A";

			String _fieldTitle = _action.field != null && !_action.field.title.isEmpty() ? _action.field.title : "N/A";

			ApiInstance.activityHelper.trackEvent(_fieldName, _screenName, _fieldTitle);
		}

		trackActionEvents(_action);

		// additionally send tracking dimension for actions that carry one
		handleTrackingDimension(_action);
	}

	/**
	 * Sets a tracking dimension from the action's tracking_dimension object. A missing or zero id
	 * sends nothing and a non-empty value is used as it is. Otherwise the value is read from the
	 * request param named by url_param. Example: {id: 3, url_param: "plan"} with plan=gold sets
	 * dimension 3 to gold.
	 */
	private void handleTrackingDimension(Action _action) {

		JSONObject _data = _action.data;
		if (_data == null) {
			return;
		}

		JSONObject _trackingData = _data.optJSONObject("tracking_dimension");
		if (_trackingData == null) {
			return;
		}

		Logger.TDLogI(this, "action tracking dimension data: " + _trackingData);

		// if tracking id is not sent, do not send anything
		int _trackingId = _trackingData.optInt("id");
		if (_trackingId == 0) {
			return;
		}

		// check if dimension has a value
		String _value = _trackingData.optString("value");
		if (!_value.isEmpty()) {
			ApiInstance.setTrackingDimension(_trackingId, _value);
			return;
		}

		// otherwise find a value from current state
		urlRequest = buildURLRequest();

		// urlRequest itself was replaced by the freshly built request just above, so the stored
		// request now holds the added params as well.
		String _dimensionUrlParam = _trackingData.optString("url_param");
		Object _dimensionValue = urlRequest.params.get(_dimensionUrlParam);
		if (_dimensionValue != null) {
			ApiInstance.setTrackingDimension(_trackingId, _dimensionValue.toString());
		}
	}

	private void trackActionEvents(Action _action) {

		// Only actions whose shouldTrackAction returns true are sent, under their trackingKey with
		// N/A for the other two values.
		if (_action.shouldTrackAction() && ApiInstance.activityHelper != null) {
			ApiInstance.activityHelper.trackEvent(_action.trackingKey, "N/A", "N/A", true);
		}
	}

	//
	// ======================================================================================================
	// Handle notification actions
	// ======================================================================================================
	//

	public void handleNotificationAction(Action _action, HashMap<String, Object> _extras) {

		// Only url actions are handled. The extras must hold a value entry with the action URL.
		// The message extra, with its HTML stripped, becomes the HUD text, with a localized
		// default when it is empty.
		Logger.TDLogI(this, "handleNotificationAction " + _action.type + " | " + _action.value);

		// HUD visibility
		if (_action.type.equals("url")) {

			try {
				_extras.get("urlString").toString();
			} catch (NullPointerException e) { }

			String _hudMessage = "";
			if (_extras.containsKey("message")) {
				_hudMessage = Html.fromHtml(_extras.get("message").toString()).toString();
			}
			if (_hudMessage.isEmpty()) {
				_hudMessage = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
			}

			// specific handling after HUD routines
			String _actionUrl = _extras.get("value").toString();

			// Password-reset token links log out a signed-in user before the HUD request starts.
			if (_actionUrl.contains("screens/authentication/forgot_password_token")) {

				// log out the current user when resetting the password
				ApiInstance.data.currentUser();
				if (ApiInstance.currentUser != null) {
					mainAct.logOutUser(false);
				}

			} else if (_actionUrl.contains("screens/one_click_video")) {
			}

			// The HUD view receives the notification extras as its request params, along with the
			// action.
			mainAct.showHUDView(this, null, _hudMessage, _extras, _action, null);
		}
	}

	//
	// =======================================================================================
	// Action handlers
	// =======================================================================================
	//

	@Override
	public void handleAction(Action _action, Field _ownerField) {
		// The default entry point does not bypass the disallowed-action check.
		handleAction(_action, _ownerField, false);
	}

    /**
     * Applies the states of eventStates whose event matches the given event to the screen's
     * views.
     */
    public void handleActionEvent(FieldActionEvent event, List<FieldActionEventState> eventStates) {
        new FieldActionEventStatesHandler(createFieldStateHandler()).handleActionEvent(event, eventStates);
    }

    /**
     * The handler asks for the views each time it applies states, so it sees the current ones.
     */
    protected IFieldStateHandler createFieldStateHandler() {
        return new FieldStateHandler(createDefaultStateHandlersProvider(),
                () -> new HashSet<>(BaseViewControllerUtils.getScreenViews(this)));
    }

    protected IPropertyDefaultHandlersProvider createDefaultStateHandlersProvider() {
        return PropertyDefaultHandlersProvider.Factory.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleAction(Action action, Field field, boolean ignoreDisallowed) {
        // Shared steps run before dispatch: the focused view is captured, field focus is cleared,
        // the keyboard is hidden except on chat, the navigation controller is told the window lost
        // focus, and the source field is resolved. The chain below then picks one branch by
        // action.type; an unknown type only goes through these steps.
        if (action == null) {
            Logger.TDLogE(this, " handleAction: NULL action");
            return;
        }

        // check if action allowed
        if (!ignoreDisallowed && (navigationController != null && navigationController.isActionDisallowed()))
            return;

        // store the UI control state before doing anything
        lastFocusedControlView = activity.getCurrentFocus();
        // Every mapped view that currently has focus loses it. This is the static helper
        // clearViewsFocus.
        clearViewsFocus(fields);

        // hide keyboard
        if (!(this instanceof ChatViewController))
            Misc.hideSoftKeyboard(activity);

        if (navigationController != null)
            navigationController.onWindowFocusChanged(false);

        // check if field tapped was one of the nav bar overlay fields, show spinner
        if (field != null && navBarOverlayFields.contains(field)) {
            navigationController.getNavBarOverlayLayout().startActivityIndicatorView();
            field = null;
        }

        // log action handle info
        String log = "";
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
            // With no field given, the first call-to-action button in map order whose action has
            // the same type and value is treated as the source. That way the button-specific steps
            // below, such as selected data and the spinner, still apply.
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
            // A button with both a name and text sends name=text as url_request_data and replaces
            // any earlier selectedData. Example: a member_id button with text 17 sends
            // member_id=17.
            if (!actionField.name.isEmpty() && !actionField.text.isEmpty()) {
                selectedData.clear();
                HashMap<String, String> selectedDataHash = new HashMap<>();
                selectedDataHash.put(actionField.name, actionField.text);
                selectedData.put("url_request_data", selectedDataHash);
                Logger.TDLogI(this, " handleAction set selectedData: " + selectedData);
            }
            else if (actionField.name.equals("member_id") && screenData.name.equals("ConsultationMembers")) {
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
            // The async variant removes its own tag and re-enters handleAction once the dialog has
            // closed. Removing the tag first keeps the second pass from waiting on the dialog
            // again.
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
            // screen: validates when the action asks for it, then loads the target controller with
            // a freshly built request from this screen and pushes it. A target with progress 0
            // while a modal is showing only closes the modal.
            String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {
                mainAct.hideError();

                // load the screen by its identifier
                BaseViewController controller = Screen.loadScreenByIdentifier(activity, action.value, buildURLRequest(), urlResponse, action.data);
                if (controller != null) {
                    Logger.TDLogI(this, " found screen for identifier: " + action.value + ", name: " + controller.screenData.name + ", progress: " + controller.screenData.progress + ", controller: " + controller.screenData.osController);
                    // When the pre-navigation step closes a modal, the push happens later in
                    // handlePostNavigation instead of here.
                    if (handlePreNavigation(action, actionField, controller, null)) {
                        Logger.TDLogI(this, " screen action pre-navigation handled: " + action.preNavigation);
                        return;
                    }
                    if (controller.screenData.progress == 0 && mainAct.navigationController.showingModalScreen()) {
                        mainAct.navigationController.hideModalScreen();
                        return;
                    }
                    // Forwarded params, when present, are passed to the pushed controller along
                    // with the push.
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
            mainAct.hideError();
            String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError != null) {
                // alert the user that the selection(s) field needs to be completed
                activity.showError(validationError);
                return;
            }

            // modal_screen: the loaded controller gets this one as its modal delegate. The four
            // listed subclasses also get it as their delegate.
            BaseViewController controller = Screen.loadScreenByIdentifier(activity, action.value, buildURLRequest(), urlResponse, action.data);
            if (controller != null) {
                controller.screenData.modalDelegate = this;
                // -1 marks the screen as modal, and backNavigationAllowed returns false for it.
                controller.screenData.progress = -1;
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
            handleDocumentAction(action, actionField, null);
        }

        // base64 document action
        else if (action.type.equals("base64_document")) {
            handleBase64DocumentAction(action, null);
        }

        // call action
        else if (action.type.equals("call")) {
            // call: dashes and parentheses are stripped for the tel: URI, while the alert still
            // shows the original text. Example: "(555) 123-4567" becomes "555 1234567", and the
            // space is kept.
            String callPhoneNumber = action.value.replace("-", "");
            callPhoneNumber = callPhoneNumber.replace("(", "");
            final String cleanedNumber = callPhoneNumber.replace(")", "");

            final ArrayList<Field> otherButtons = new ArrayList<>();
            Field btnField = new Field();
            btnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            // The OK button uses the bar color. An empty or white bar color falls back to light
            // blue on white or clear backgrounds, and to the background color otherwise.
            btnField.color = screenData.barColor;

            // if no bar color exists, fallback to using background color
            if (btnField.color.isEmpty()
                    || btnField.color.equalsIgnoreCase("white"))
                if (screenData.backgroundColor.equalsIgnoreCase("white")
                    || screenData.backgroundColor.equalsIgnoreCase("clear"))
                    btnField.color = "lightBlue";
                else
                    btnField.color = screenData.backgroundColor;
            btnField.image =  "icn-ok";
            btnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    // ACTION_CALL dials without further confirmation, which is why the CALL_PHONE
                    // permission is checked and requested here.
                    final Intent MakeCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cleanedNumber));
                    MakeCall.setData(Uri.parse("tel:" + cleanedNumber));
                    // API 23 and later need a runtime CALL_PHONE permission, requested with the
                    // phone request code. The result callback below checks that same code.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (mainAct.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            makePhoneCall(MakeCall, action);
                        } else {
                            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                                @Override
                                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                                    // doNotShowPinPrompt is raised before the permission dialog
                                    // and lowered again only when the permission is denied. The
                                    // grant path leaves it raised while the call starts.
                                    mainAct.doNotShowPinPrompt = true;
                                    if (requestCode == TDRequestCodes.PHONE_PERMISSIONS_REQUEST_CODE) {
                                        // Only the first result is read, since a single permission
                                        // was requested.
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
                            mainAct.doNotShowPinPrompt = true;
                            mainAct.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, TDRequestCodes.PHONE_PERMISSIONS_REQUEST_CODE);
                        }
                    } else{
                        // On versions before API 23 there is no runtime prompt, and without the
                        // permission the tap does nothing.
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // Make Phone Call
                            makePhoneCall(MakeCall, action);
                        }
                    }
                }
            };
            otherButtons.add(btnField);

            // Any open alert is dismissed first. The call alert is shown from the dismissal
            // callback, so it appears only after the old alert is gone.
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
            // webview: the modal hides Cancel and shows a Done button that closes it.
            // shouldOverrideUrlLoading returns false, so every URL loads inside the web view.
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
            // pushAlert: needs data with message_text. An action button is added only when both
            // action and value are present. Without one, the cancel button reads OK unless the
            // data supplies a cancel title.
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
            // alert: shows the action value as the message under a fixed apology title, with a
            // single OK button that only dismisses.
            final String message = action.value;
            String okColor = screenData.barColor;
            if (okColor.isEmpty() || okColor.equals("white"))
                okColor = "lightBlue";

            ArrayList<Field> altButtons = new ArrayList<>();
            Field btnField = new Field();
            btnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            btnField.color = okColor;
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
            // gardafenHelp: adds a call button for the display phone number. Its call action runs
            // only after the alert is dismissed, so the call branch can show its own alert.
            final String helpMessage = action.value;
            String okColor = screenData.barColor;
            if (okColor.isEmpty() || okColor.equals("white"))
                okColor = "lightBlue";

            ArrayList<Field> altButtons = new ArrayList<>();
            Field okBtnField = new Field();
            okBtnField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
            okBtnField.color = okColor;
            okBtnField.image =  "icn-ok";
            okBtnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };

            Field callBtnField = new Field();
            callBtnField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", ApiInstance.activityHelper.getDisplayPhone());
            callBtnField.color = okColor;
            callBtnField.image =  "icn-phonenumber";
            callBtnField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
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
            // gardafenAppStore: opens this app's own store page, first through the market scheme
            // and, if no app handles that, through the web page.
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
            // rateApp: starts the in-app review flow only when the review request succeeds. A
            // failed request shows nothing.
            ReviewManager manager = ReviewManagerFactory.create(activity);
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
            // enableField: enables every call-to-action button, in the body or the footer, whose
            // field name equals the value. This branch never disables a button.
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
            // selector: an empty value does nothing even after validation passes.
            if (validationError == null) {
                // invoke the selector if the value is present
                if (!action.value.isEmpty())
                    invokeSelector(action, actionField);
            } else {
                // alert the user that the selection(s) field needs to be completed
                navigationController.showError(validationError);
            }
        }

        // update_consult action
        else if (action.type.equals("update_consult")) {
            // update_consult: needs consultation_id and consult_status. A cancelled status first
            // shows a help alert with status_text or a default message.
            if (action.data == null)
                return;
            String consultationId = action.data.optString("consultation_id");
            String status = action.data.optString("consult_status");
            if (consultationId.isEmpty() || status.isEmpty())
                return;

            Logger.TDLogI(this, " handleAction, update_consult, consultation id: " + consultationId + ", status: " + status);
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

            // When launched from a notification, cancelled or completed consults are not opened.
            // Any other status reloads the consult as a url action with a loading HUD.
            if (bAppLaunchedFromNotification) {
                // if consult canceled or completed, don't open it
                if (status.equalsIgnoreCase("Cancelled") || status.equalsIgnoreCase("Completed")) {
                    // don't open canceled or completed visits
                } else {
                    // The same Action object is changed to type url. Its data is replaced by a
                    // copy before the HUD message and flag are added.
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
                // While a video consult is running, the join alert is shown only for a different
                // consultation id than the one in the room.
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
                // url: validation comes first, then the network check. Without a network the
                // no-internet error shows and nothing is sent.
                if (Misc.isNetworkAvailable(activity)) {
                    // Hidden fields from this controller and from the last response are merged
                    // into the stored request before it is rebuilt, so buildURLRequest's copy
                    // carries them too.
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
                    // The HUD is shown for a field view that is not IndicatorViewActions, or for
                    // card screens with no field. It is also shown when the action data sets
                    // showHUD (true or 1) and there is either no field or the field is a
                    // call-to-action or icon button.
                    final boolean showHUD = (showDialogForField || (actionField == null && action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD", 0) == 1)))
                            || (actionField != null && (actionField.view instanceof CallToActionButton || actionField.view instanceof IconButton) && action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD", 0) == 1));

                    // check if the pre-nav actions take precedence over the HUD
                    final boolean showHUDPreNav = !action.preNavigation.contains("TDActionNavShowHUD") ? showHUD : true;

                    // The request work is posted to the main thread, so it runs the same way
                    // whether it starts now or later from handlePostNavigation's callback.
                    // TDActionNavShowHUD forces the HUD path.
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
                                        // Message and title come from the action data. With no
                                        // title, the message becomes the title and the message is
                                        // cleared. Example: data {message: "Saving"} shows the
                                        // title Saving with no message.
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
                                        // Without a HUD the request runs here as an AsyncTask,
                                        // using GET only when the action says so and POST
                                        // otherwise. The response returns to this controller's
                                        // completion methods.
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
            // shareSocial: doNotShowPinPrompt is raised before leaving for the share chooser. The
            // text is a string resource with display_brand replaced by the brand name.
            mainAct.doNotShowPinPrompt = true;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mainAct.getResources().getString(R.string.share_story_default_text).replace("display_brand", ApiInstance.activityHelper.getDisplayBrand()));
            mainAct.startActivity(Intent.createChooser(shareIntent, ApiInstance.activityHelper.getLocalizedString("Share your story!")));
        }

        // agreement action
        else if (action.type.equals("agreement")) {
            // agreement: the value names the checkbox field to tick on Accept. Cancelling unticks
            // the field stored on the action. Nothing is shown without action data.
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

                // The field is stored on the action so the onCancel closure can still reach the
                // checkbox later.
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
                    // Shows the document at the data's file_url in a modal web view with the
                    // agreement controller over it. The controller's view is set up once the modal
                    // is inflated.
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

                                        // Accept clears onCancel first, so closing the modal
                                        // afterwards does not untick the box. It then ticks the
                                        // agreement field on the presenting controller and closes
                                        // the modal.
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
            // alert_url: the alert's button sends a url action to the same value. Its data is this
            // screen's built params plus the action data, without the keys that only shape the
            // alert.
            String url = action.value;
            final HashMap<String, Object> params = buildURLRequest().params;

            // merge in the action data in to the params to be sent via the url request
            if (action.data != null) {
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
                // Button color is button_color from the data, else the bar color, else purple.
                String buttonColor = screenData.barColor.isEmpty() ? "purple" : screenData.barColor;
                field1.color = action.data.optString("button_color").isEmpty() ? buttonColor : action.data.optString("button_color");
                field1.action = new Action();
                field1.action.type = "url";
                field1.action.value = url;
                try {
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
            // pop_screen pops one screen with animation.
            navigationController.popScreen(true, false, null);
        }

        // pop_flow
        else if (action.type.equals("pop_flow")) {
            // pop_flow: closes the parent's modal when one is showing. Otherwise, inside the SDK
            // and on the top navigation controller, it finishes the activity; in any other case it
            // does nothing.
            if (navigationController.getParentNavController() != null && navigationController.getParentNavController().showingModalScreen())
                navigationController.getParentNavController().hideModalScreen();
            else if (Misc.isSdk() && navigationController.isTopNavController())
                activity.finish();
        }

        // calendar action
        else if (action.type.equals("calendar")) {
            // calendar: needs action data. After init, the event is created only with full
            // calendar permission, and the rejection path runs otherwise.
            if (action.data != null) {
                final TDCalendarUtility calendarUtility = new TDCalendarUtility();
                calendarUtility.init(this, new Runnable() {
                    @Override
                    public void run() {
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
            // The flag makes the location permission callbacks run the screen action once the
            // checks finish.
            shareLocationScreenShowing = true;
            mainAct.locationHandler.performLocationChecks(this::onLocationPermissionDenied, this);
        }

        // oAuth action
        else if (action.type.equals("oAuth")) {
            // oAuth: shows the authorization URL with a random nonce in a modal web view and
            // watches each loaded URL for a code parameter that completes the flow.
            final String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {

                // check network connection
                if (Misc.isNetworkAvailable(activity)) {
                    final CallToActionButton[] ctaButton = new CallToActionButton[1];
                    if (actionField != null && actionField.view instanceof CallToActionButton) {
                        ctaButton[0] = (CallToActionButton) actionField.view;
                        ctaButton[0].startActivityIndicatorView();
                    }

                    // parse the oauth data from the action
                    final JSONObject[] successAction = new JSONObject[1];
                    // Without action data, the redirect check stays false and no success action
                    // exists, so no code can complete the flow. With data, the redirect check
                    // defaults to true.
                    final boolean[] compareRedirectUri = new boolean[1];
                    if (action.data != null) {
                        successAction[0] = action.data.optJSONObject("oAuth_success_action");
                        compareRedirectUri[0] = action.data.optBoolean("oAuth_verify_redirect_uri", true);
                    }

                    // generate a nonce to send with the url
                    final String nonce = UUID.randomUUID().toString().replace("-", "");

                    // capture and store redirect uri
                    final Uri uri = Uri.parse(action.value);
                    // The expected redirect is the redirect_uri query parameter of the action URL.
                    // The nonce is appended with &, so the value must already carry a query
                    // string.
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

                            // The loaded URL's scheme and host, joined with "://", are compared
                            // with the stored redirect_uri string.
                            if (compareRedirectUri[0]) {
                                String baseUri = uri.getScheme() + "://" +  uri.getHost();
                                redirectUriOK = redirectUri != null && redirectUri.equals(baseUri);
                            }

                            // found code in the url?
                            if (code != null && !code.isEmpty() && successAction[0] != null && redirectUriOK) {
                                // On success the code and nonce are added to the success action's
                                // data, the modal closes, and that action runs with the original
                                // field.
                                Action actionToInvoke = ScreenParser.parseAction(successAction[0]);
                                try {
                                    actionToInvoke.data.put("code", code);
                                    actionToInvoke.data.put("nonce", nonce);
                                } catch (JSONException e) {
                                }
                                navigationController.hideModalScreen();
                                handleAction(actionToInvoke, actionField);
                            }
                            // Returning false lets the web view keep loading every URL, including
                            // the one that carried the code.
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
            // oAuthLogin: needs action data. User interaction is disabled until the web view
            // reports back. The entered username, when present, and the password are copied from
            // the built params into the data.
            final String validationError = action.needsValidation ? validateFieldCompletion(actionField) : null;
            if (validationError == null) {

                // check network connection
                if (Misc.isNetworkAvailable(activity)) {
                    if (action.data == null)
                        return;

                    CallToActionButton ctaButton = null;
                    if (actionField != null && actionField.view instanceof CallToActionButton)
                        (ctaButton = (CallToActionButton) actionField.view).startActivityIndicatorView();

                    ApiInstance.userInteractionEnabled = false;

                    // merge in credentials
                    HashMap<String, Object> params = buildURLRequest().params;
                    try {
                        if (params.containsKey("username"))
                            action.data.put("username", params.get("username"));
                        action.data.put("password", params.get("password"));
                    } catch (Exception e) {
                        // do nothing
                    }

                    // completion action
                    final boolean showSpinner = ctaButton != null;
                    final Action completionAction = action.data.has("completion_action") ? ScreenParser.parseAction(action.data.optJSONObject("completion_action")) : null;
                    final Action changePasswordAction = action.data.has("change_password_action") ? ScreenParser.parseAction(action.data.optJSONObject("change_password_action")) : null;
                    final CallToActionButton finalCtaButton = ctaButton;
                    // On a change-password result the change action runs. On success the
                    // completion action runs with the field. Any other result turns interaction
                    // back on and stops the spinner.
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
                // appAuth: starts at once when no user is signed in. With a user, it runs only
                // after a logout requested by force_logout; otherwise nothing happens.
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
            // oAuthChangePassword: action.data must be present. The change is made only while the
            // login web view waits for a password change and the built params hold a String
            // password.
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
            // preview: shows the image named by the value over the navigation root view.
            getActionHandleHelper().handleImagePreview(navigationController.getRootView(), action.value);
        }

        // close modal screen action
        else if (action.type.equals("close_modal_screen")) {
            mainAct.navigationController.hideModalScreen();
        }
    }

    // - navigation helpers
    private HashMap<String, Object> getForwardedParams(Action action) {
        // Forwarded params exist only with TDActionNavForwardUrlRequestParams and a
        // url_request_data entry in the data. A conversion error gives null, the same as no
        // forwarding.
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

    /**
     * Returns true when it took over the action: with TDActionNavCloseModalScreen and a parent
     * controller, it closes the parent's modal and continues in handlePostNavigation. When it
     * returns true the caller must do nothing more.
     */
    private boolean handlePreNavigation(final Action action, final Field field, final BaseViewController viewController, final Runnable complete) {

        if (action.preNavigation != null &&
                !action.preNavigation.isEmpty() &&
                action.preNavigation.contains("TDActionNavCloseModalScreen") &&
                navigationController.getParentNavController() != null) {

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

    /**
     * After the modal closes, only TDActionNavPushViewController continues. A given controller is
     * pushed onto the parent when the modal was closed, else onto this navigation controller; with
     * no controller, complete runs. Without that tag nothing else happens.
     */
    private void handlePostNavigation(final Action action, final Field field, final BaseViewController viewController, final Runnable complete) {

        if (action.postNavigation != null
                && !action.postNavigation.isEmpty()
                && action.postNavigation.contains("TDActionNavPushViewController")) {

            if (viewController != null) {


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

    /**
     * True only when this controller is the one presented by a parent that is showing a modal
     * right now.
     */
    private boolean isModalScreen() {

        if (navigationController.getParentNavController() == null) {
            return false;
        }

        if (!navigationController.getParentNavController().showingModalScreen()) {

          return false;
        }

        return navigationController.getParentNavController().presentedViewController == this;
    }

    /**
     * Responses go to the parent's top controller when this screen is modal or the action closes
     * the modal, and to this controller otherwise.
     */
    private BaseViewController getCompletionController(Action action) {

        if ((isModalScreen() || action.preNavigation.contains("TDActionNavCloseModalScreen")) &&
                (navigationController.getParentNavController() != null))
        {

            return navigationController.getParentNavController().getTopController();
        } else {
            return this;
        }
    }
    /**
     * Closes any dialog first. An action that needs validation and has data then shows the dialog
     * named by validationDialog instead of opening anything. Every other action opens its value in
     * the browser.
     */
    private void openUrlAction(final Action action, final BaseViewController viewController) {

        mainAct.dismissDialog(new Function0<Unit>() {

            @Override
            public Unit invoke() {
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

    /**
     * Errors such as no app able to open the URL are logged rather than thrown.
     */
    private void launchBrowserIntent(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activity.startActivity(browserIntent);
        } catch (Exception e) {
            Logger.TDLogE(this, "launchBrowserIntent error: " + e.getMessage());
        }
    }

    /**
     * The action value is sent as the event key, with N/A for the other two values.
     */
    private void trackEventAction(Action action) {

        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackEvent(action.value, "N/A", "N/A", true);
        }
    }

    // - submission
    private void submitFieldsStoredData(Action action) {

        // Collects the stored_data of each top-level field view, in layout order, into
        // fields_stored_data on the stored request, then sends a url action to the same value. The
        // url branch builds its request from a copy of urlRequest, so the list goes along with it.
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

        // The data is passed to the service as a JSON string extra, so data must not be null. A
        // chat controller also registers itself in the service's static field.
        Intent intent = new Intent(mainAct, ChatPollingService.class);
        intent.putExtra(ChatPollingService.INTENT_CHAT_POLLING_SERVICE, data.toString());
        mainAct.startService(intent);

        if (this instanceof ChatViewController) {
            ChatPollingService.chatViewController = (ChatViewController) this;
        }
    }

    private void launchEmailIntent(Action action) {

        // ACTION_SENDTO with a mailto: URI targets email apps. The address comes from the value,
        // and the subject and body from title and body in the data. The intent starts only when
        // some app resolves it.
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

                // The finally block still starts the intent when reading the title or body failed,
                // with whatever extras were set.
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

    /**
     * Parses an address of newline-separated lines and shows it on the map screen as a modal. This
     * requires Play services with the Maps app, a maps library and a geo API key. Any missing one
     * shows a not-found error.
     */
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


                    // Example: "Clinic\nSuite 4\nAustin, TX 78701" gives the address "Suite 4
                    // Austin, TX 78701(Clinic)". With two lines the first one becomes the suite,
                    // and with one line the suite stays empty.
                    if (addressParts.countTokens() == 3) {
                        placeName = addressParts.nextToken();
                    }

                    if (addressParts.countTokens()>1){
                        suite = addressParts.nextToken();
                    }

                    if (addressParts.hasMoreTokens()) {
                        addressLine = addressParts.nextToken();
                        final StringTokenizer cityStateZipParts = new StringTokenizer(addressLine, ",");

                        if (cityStateZipParts.countTokens() > 1) {

                            city = cityStateZipParts.nextToken();
                            stateZip = cityStateZipParts.nextToken();
                            // substring(1) drops the space that follows the comma before state and
                            // zip are split on spaces.
                            stateZip = stateZip.substring(1);

                            StringTokenizer stateZipParts = new StringTokenizer(stateZip, " ");

                            if (stateZipParts.countTokens() > 1) {

                                state = stateZipParts.nextToken();
                                zip = stateZipParts.nextToken();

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

                ArrayList<String> addresses = new ArrayList<>();
                addresses.add(fullAddress);

                // Get screen
                Screen mapsScreen = ApiInstance.data.getScreenByName("MapScreen");

                // The map screen must exist in stored data; otherwise nothing is shown.
                if (mapsScreen != null) {
                    final MapViewController mapViewController = new MapViewController();
                    mapViewController.screenData = mapsScreen;
                    mapViewController.setAddresses(addresses);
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

    /**
     * With TDFieldOptionDismissOnAction on the action's field, dismissing the alert also goes back
     * a screen, and inside the SDK the activity finishes after the call starts. permissionFlag is
     * raised before leaving for the dialer.
     */
    private void makePhoneCall(Intent intent, final Action action) {

        boolean shouldUpdateDismiss = (action != null && action.field != null
                && action.field.params.contains("TDFieldOptionDismissOnAction")) ? true : false;

        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction()
        {
            @Override
            public void onAlertViewDismissed() {

                if(shouldUpdateDismiss) mainAct.onBackPressed();
            }
        });

        mainAct.permissionFlag = true;

        mainAct.startActivity(intent);
        if (shouldUpdateDismiss && Misc.isSdk()) {
            mainAct.finish();
        }
    }

    /**
     * Shows a join prompt whose Start button runs a url action to the data's value, carrying the
     * same data. Nothing appears when there is no value. An open menu is closed first and the
     * alert is shown afterwards.
     */
    private void joinVideoAlert(JSONObject data){

        Logger.TDLogI(this, " joinVideoAlert: "+(data!=null? data.toString() : ""));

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
            field.action.value = data.optString("value");
            field.action.data = data;
            otherButtons.add(field);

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

        // Ticks the option named fieldName when that name maps to a checkbox group. Any other view
        // type is left alone.
        if (fieldName == null || fieldName.isEmpty()) {
            return;
        }

        if (this.fields.containsKey(fieldName)) {

            View viewField = fields.get(fieldName);
            if (viewField instanceof FormCheckboxContainer)
            {
                ((FormCheckboxContainer) viewField).setCheckOnForOptionName(true, fieldName);
            }
        }
    }

    /**
     * Updates the text of existing hidden fields by name, and appends new hidden fields for
     * unknown names linked back to this screen.
     */
    public void addHiddenFields(HashMap<String, String> fieldsData) {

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

    /**
     * Only views that currently have focus are cleared. Every value in the map must be a non-null
     * view.
     */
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

    /**
     * Also stops the overlay spinner and the refresh spinner, so no loading indicator keeps
     * running after the error.
     */
    public void displayNoInternetError() {

        if (screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
        }

        activity.showError(ApiInstance.activityHelper.getLocalizedString("The Internet connection appears to be offline"));

        if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * validateFieldCompletion - Iterate through all fields in the screen and validate them individually,
     * collecting the distinct errors. With TalkBack enabled, activity.talkbackError receives a numbered list
     * of up to five errors.
     * @param fldResponds - A Field instance (not used by the validation itself)
     * @return String - The first error message to show, or null if everything is valid
     */
    public String validateFieldCompletion(Field fldResponds) {
        // Errors are collected in map order without duplicates. The first one is returned, and
        // activity.talkbackError is set whenever there is at least one.
        ArrayList<String> errors = new ArrayList<>();   // errors (one or multiple) to report

        for (Map.Entry<String, View> it : fields.entrySet()) {
            String error = null;

            View vw = it.getValue();
            if (vw == null) {
                continue;
            }

            if (vw instanceof FormTextFieldContainer) {
                FormTextFieldContainer ftfc = (FormTextFieldContainer) vw;

                if (!ftfc.isValid()) {
                    // An invalid text field with content is reported as invalid. An empty one is
                    // reported as missing, using its error_missing data string as the format when
                    // there is one.
                    if (ftfc.getFieldValue() != null && ftfc.getFieldValue().length() != 0) {
                        error = ApiInstance.activityHelper.getLocalizedString("%s field is invalid", ftfc.getField().title);
                    }
                    else {
                        Object sMessage = Misc.fieldDataObject(ftfc.field, "error_missing");
                        if (sMessage instanceof String) {
                            error = ApiInstance.activityHelper.getLocalizedString((String) sMessage, ftfc.getField().title);
                        } else {
                            error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", ftfc.getField().title);
                        }
                    }

                    // Regex-validated fields replace the message with their explanation, and
                    // others append it after a colon. Example: "Email field is invalid: must
                    // contain @".
                    if (ftfc.errorExplanation() != null) {
                        if (ftfc.field.params.contains("TDFieldOptionRegexValidation")) {
                            error = ftfc.errorExplanation();
                        } else {
                            error += ": " + ftfc.errorExplanation();
                        }
                    }

                    ftfc.setErrorStatus();
                }
            }
            else if (vw instanceof FormTextViewContainer) {
                FormTextViewContainer ftvc = ((FormTextViewContainer) vw);

                if (!ftvc.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", ftvc.getField().title);

                    String err_expl = ftvc.errorExplanation();
                    if (err_expl != null) {
                        if (!ftvc.getField().params.contains("TDFieldOptionRegexValidation")) {
                            error += ": " + err_expl;
                        }
                        else {
                            error = err_expl;
                        }
                    }

                    ftvc.setErrorStatus();
                }

            }
            else if (vw instanceof FormDateTimePickerContainer) {
                FormDateTimePickerContainer fdtpc = ((FormDateTimePickerContainer) vw);

                if (!fdtpc.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fdtpc.getErrorFieldTitle());

                    fdtpc.setErrorStatus();
                }

            }
            else if (vw instanceof CalendarPickerBase) {
                CalendarPickerBase calendarPickerBase = (CalendarPickerBase) vw;
                if (!calendarPickerBase.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString(calendarPickerBase.getErrorMessageCode());
                }

            }
            else if (vw instanceof FormCellWithCheckMultiple) {
                FormCellWithCheckMultiple fcwcm = ((FormCellWithCheckMultiple) vw);

                if (!fcwcm.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fcwcm.getField().title);
                }

            }
            else if (vw instanceof FormSlider) {
                FormSlider fslider = (FormSlider) vw;

                if (!fslider.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fslider.getField().title);
                    fslider.setErrorStatus();
                }
            }
            else if (vw instanceof FormCheckboxContainer) {
                FormCheckboxContainer checkboxContainer = (FormCheckboxContainer)vw;
                // Required agreement checkboxes (agreement and not optional) need every option
                // ticked. The message is the field's validation_error_string when present, else a
                // default chosen by field name.
                if (checkboxContainer.getField().params.contains("TDFieldOptionIsAgreement") &&
                        !checkboxContainer.getField().params.contains("TDFieldOptionIsOptional"))
                {
                    if (!checkboxContainer.allSelected()) {
                        Object sError = Misc.fieldDataObject(checkboxContainer.getField(), "validation_error_string");

                        if (sError instanceof String) {
                            error = (String) sError;
                        }
                        else {
                            String fldName = checkboxContainer.getField().name;

                            switch (fldName) {
                                case "terms_of_service":
                                case "termsAndConditions":
                                    error = ApiInstance.activityHelper.getLocalizedString(
                                            "Please confirm that you agree to the Terms and Conditions and Privacy Policy in order to continue."
                                    );
                                    break;

                                case "sharing_phi_disclosure":
                                    error = ApiInstance.activityHelper.getLocalizedString(
                                            "Please confirm that you agree to Gardafen's health information release policy in order to continue.");
                                    break;

                                default:
                                    error = ApiInstance.activityHelper.getLocalizedString("Please accept the required agreements in order to continue.");
                            }
                        }

                        checkboxContainer.setErrorStatus();
                    }
                }
                else if (!checkboxContainer.getField().params.contains("TDFieldOptionIsOptional") && !checkboxContainer.isValid()) {
                    // Any other non-optional checkbox group needs at least one ticked item.
                    error = ApiInstance.activityHelper.getLocalizedString("%s must have at least one selected item.", checkboxContainer.getField().title);

                    checkboxContainer.setErrorStatus();
                }
            }
            else if (vw instanceof FormAutoCompleteEditTextView) {
                FormAutoCompleteEditTextView ftfc = (FormAutoCompleteEditTextView) vw;

                // An autocomplete field must be filled unless it is optional. With
                // TDFieldOptionValidateOptions its text must also match one of the offered
                // options.
                if (ftfc.getFieldValue().toString().isEmpty() && !ftfc.getField().params.contains("TDFieldOptionIsOptional")) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", ftfc.getField().title);
                    ftfc.setErrorStatus();
                }

                // Validate that the autocomplete field contains a valid option value
                if (error == null) {
                    if (ftfc.getField().params.contains("TDFieldOptionValidateOptions") && !ftfc.isValidOption()) {
                        error = ApiInstance.activityHelper.getLocalizedString("Insurance plan not recognized. Please enter a recognized plan.");
                        ftfc.setErrorStatus();
                    }
                }

            }

            if (error != null) {
                if (!errors.contains(error)) {
                    errors.add(error);
                }
            }

        }

        // The cross-field checks below share one error slot, so a later failing check replaces an
        // earlier one, and only the last is added to the list.
        String error = null;

        /*
         * Password and password confirmation field validation.
         * When both fields bypass validation, the whole screen counts as valid.
         */
        Field fldPass = Field.getFieldByName(screenData.fields, "password");
        Field fldPC = Field.getFieldByName(screenData.fields, "password_confirmation");
        if (fldPass != null && fldPC != null && !fldPass.params.contains("TDFieldOptionIsOptional") &&
            !fldPC.params.contains("TDFieldOptionIsOptional") && fldPass.view != null && fldPC.view != null &&
            fldPass.view instanceof FormTextFieldContainer && fldPC.view instanceof FormTextFieldContainer) {
            FormTextFieldContainer ftfcPass = (FormTextFieldContainer)fldPass.view;
            FormTextFieldContainer ftfsPC = (FormTextFieldContainer)fldPC.view;

            // When both password fields bypass validation the method returns null at once. That
            // also skips the card and photo checks and any per-field errors collected above.
            if (ftfcPass.getBypassIsValid() && ftfsPC.getBypassIsValid()) {
                return null;
            }
            else {
                String sPass = ftfcPass.text;
                String sPC = ftfsPC.text;

                // check if the username field is on the screen or if the username is passed via UrlParams and check if the password contains it
                String sUser = "";
                // The username comes from a username text field on screen, else from the request
                // params. A username param that is not a String leaves it empty.
                if (fields.containsKey("username")) {
                    View vw = fields.get("username");
                    if (vw instanceof FormTextFieldContainer) {
                        sUser = ((FormTextFieldContainer)vw).text;
                    }
                }
                else if(urlRequest.params.containsKey("username")) {
                    try {
                        sUser = (String) urlRequest.params.get("username");
                    }
                    catch (Exception e) {
                        // suppress
                    }
                }

                // Example: username jdoe with password jdoe2024! fails the contains check, and the
                // match check is then not reached.
                if (!sUser.isEmpty() && !sPass.isEmpty() && sPass.contains(sUser)) {
                    error = ApiInstance.activityHelper.getLocalizedString("Password cannot contain the word your username");
                }
                else if (!sPass.equals(sPC)) {
                    error = ApiInstance.activityHelper.getLocalizedString("Password Confirmation does not match Password.");
                }
            }
        }

        /*
         * Credit Card expiration date validation.
         */
        Field fldExpYear = Field.getFieldByName(screenData.fields, "exp_year");
        Field fldExpYearBo = Field.getFieldByName(screenData.fields, "cc_info.exp_year");
        Field fldExpYearCn = Field.getFieldByName(screenData.fields, "billing.exp_year");
        FormTextFieldContainer ftfcExpMonth = null;
        FormTextFieldContainer ftfcExpYear = null;
        // Three name pairs are supported, tried in order: exp_year with exp_month, then the
        // cc_info pair, then the billing pair. The first year field found decides, and both its
        // views must be text fields or the check is skipped.
        if (fldExpYear != null || fldExpYearBo != null || fldExpYearCn != null) {
            if (fldExpYear == null) {
                if (fldExpYearBo != null) {
                    Field fldExpMonth = Field.getFieldByName(screenData.fields, "cc_info.exp_month");
                    if (fldExpYearBo.view == null || !(fldExpYearBo.view instanceof FormTextFieldContainer) ||
                        fldExpMonth == null || fldExpMonth.view == null || !(fldExpMonth.view instanceof FormTextFieldContainer)) {
                        ftfcExpYear = null;
                    }
                    else {
                        ftfcExpYear = (FormTextFieldContainer)fldExpYearBo.view;
                        ftfcExpMonth = (FormTextFieldContainer)fldExpMonth.view;
                    }
                }
                else {
                    Field fldExpMonth = Field.getFieldByName(screenData.fields, "billing.exp_month");
                    if (fldExpYearCn.view == null || !(fldExpYearCn.view instanceof FormTextFieldContainer) ||
                        fldExpMonth == null || fldExpMonth.view == null || !(fldExpMonth.view instanceof FormTextFieldContainer)) {
                        ftfcExpYear = null;
                    }
                    else {
                        ftfcExpYear = (FormTextFieldContainer)fldExpYearCn.view;
                        ftfcExpMonth = (FormTextFieldContainer)fldExpMonth.view;
                    }
                }
            }
            else {
                Field fldExpMonth = Field.getFieldByName(screenData.fields, "exp_month");
                if (fldExpYear.view == null || !(fldExpYear.view instanceof FormTextFieldContainer) ||
                    fldExpMonth == null || fldExpMonth.view == null || !(fldExpMonth.view instanceof FormTextFieldContainer)) {
                    ftfcExpYear = null;
                }
                else {
                    ftfcExpYear = (FormTextFieldContainer) fldExpYear.view;
                    ftfcExpMonth = (FormTextFieldContainer)fldExpMonth.view;
                }
            }

            if (ftfcExpYear != null) {
                // Calendar.MONTH is zero based, so 1 is added to compare with the typed month.
                int nCalMonth = Calendar.getInstance().get(Calendar.MONTH);
                nCalMonth += 1;
                int nCalYear = Calendar.getInstance().get(Calendar.YEAR);
                int nMonth = Misc.parseInt(ftfcExpMonth.getFieldValue());
                int nYear = Misc.parseInt(ftfcExpYear.getFieldValue());
                boolean valid = true;
                String err = null;

                // Example: with current year Y and current month 3, month 2 of Y is expired, month
                // 3 of Y passes, and year Y+11 gets the invalid-year message.
                if (nYear < nCalYear) {
                    valid = false;
                }
                else if (nYear == nCalYear && nMonth < nCalMonth) {
                    valid = false;
                }
                else {
                    if (nYear > nCalYear + 10) { // Credit card expiration max 10 years from now
                        valid = false;
                        err = ApiInstance.activityHelper.getLocalizedString("Expiration year is invalid.");
                    }
                }

                if (!valid) {
                    error = err != null ?
                            err :
                            ApiInstance.activityHelper.getLocalizedString("Your credit card is expired.");
                }
            }
        }

        /*
         * Minimum image count check
         */
        Field fldAttachedImages = Field.getFieldByName(screenData.fields, "attached_images");
        // The photo minimum comes from the photo_minimum_limit hidden field and is skipped under
        // automated testing. The message is photo_minimum_error when it is set, else a default
        // that names the limit.
        if (fldAttachedImages != null && screenData.name != null) {
            FormPhotoPicker fpp = (FormPhotoPicker)fldAttachedImages.view;

            if (fpp != null && !ApiInstance.isAutomatedTesting) {
                Field hiddenPhotoMinLimit = Field.getFieldByName(screenData.hiddenFields, "photo_minimum_limit");
                if (hiddenPhotoMinLimit != null) {
                    int nImageMinLimit = Misc.parseInt(hiddenPhotoMinLimit.text);
                    if (nImageMinLimit != -1) { // -1 disables the minimum check
                        if (fpp.getPhotosArray() == null || fpp.getPhotosArray().size() < nImageMinLimit) {
                            Field hiddenPhotoLimitError = Field.getFieldByName(screenData.hiddenFields, "photo_minimum_error");
                            if (hiddenPhotoLimitError != null && !hiddenPhotoLimitError.text.isEmpty()) {
                                error = hiddenPhotoLimitError.text;
                            }
                            else {
                                error = ApiInstance.activityHelper.getLocalizedString(
                                        "In order to request dermatology visit, you are required to upload " +
                                                "a minimum of %s images that shows the area of concern. If you have " +
                                                "no images to upload please request a General Medical visit.",
                                        hiddenPhotoMinLimit.text);
                            }
                        }
                    }
                }

            }
        }

        if (error != null) {
            if (!errors.contains(error)) {
                errors.add(error);
            }
        }

        String sReturn = null;
        if (errors.size() > 0) {
            StringBuilder sb = new StringBuilder();
            if(ApiInstance.isTalkbackEnabled()) {
                sb.append("1 of ");
                sb.append(errors.size());
                sb.append(": ");
            }

            sb.append(errors.get(0));
            sReturn = sb.toString();

            if (ApiInstance.isTalkbackEnabled()) {
                int upperLimit = (errors.size() < 5) ? errors.size() : 5;
                for (int i = 1; i < upperLimit; i++) {
                    sb.append( "\n");
                    sb.append(i+1);
                    sb.append(" of ");
                    sb.append(errors.size());
                    sb.append(": ");
                    sb.append(errors.get(i));
                }
                if (errors.size() > 5) {
                    sb.append("\n");
                    sb.append(errors.size()-5);
                    sb.append(" additional errors");
                }
            }
            activity.talkbackError = sb.toString();
        }

        return sReturn;
    }

    // region Interface and Navigation

    /**
     * Opens the given URL without an originating field.
     * @param url - The URL to open
     */
    @Override
    public void openUrl(String url) {
        openUrl(url, null);
    }


    /**
     * openUrl - Handle open URL from actions and other SDK behavior.
     * URLs of the form http://gardafen/action/<type>/<value>?<optional query params> become actions of that type;
     * other http URLs are opened in a webview.
     *
     * @param url - The URL to open
     * @param field - The field from which the URL was opened (may be null)
     */
    @Override
    public void openUrl(String url, Field field) {
        if (url == null || url.isEmpty()) {
            return;
        }

        URL parsedUrl = null;
        String query = null;
        String[] pathComponents = null;
        int pathComCount = 0;
        int offset = 0;

        /* Parse the URL and split into points for parsing. */
        try {
            // The path is split on slashes and offset points at the "action" segment. offset stays
            // 0 when there is none.
            parsedUrl = new URL( url );
            String path = parsedUrl.getPath();
            pathComponents = path.split("\\/");
            pathComCount = pathComponents.length;

            // Locate the "action" path component
            for (int i = 0; i < pathComponents.length; i++) {
                if (pathComponents[i].equals("action")) {
                    offset = i;
                    break;
                }
            }

        }
        catch (Exception e) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + e.getMessage());
        }

        String type = null;
        String value = null;

        try {
            // type and value are the two segments after "action". A path that is too short throws
            // here and leaves them null.
            type = pathComponents[offset + 1];
            value = pathComponents[offset + 2];
            query = parsedUrl.getQuery();
        }
        catch (Exception e) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + e.getMessage());
        }

        // Action URLs need an "action" segment and the app's own action prefix. Other URLs
        // containing http open in a web view, except the one literal that is excluded.
        if (pathComponents != null
                && Arrays.asList(pathComponents).contains("action")
                && url.contains("http://gardafen/action/"))
        {
            /*
             * The first component after "action" is the action type, the second its value.
             * For url-like types the value is the rest of the path.
             */
            if (pathComCount > offset + 2 && type != null && value != null) {
                // For url-like types the value is rebuilt from all remaining segments, each with a
                // leading slash. Example: a path ending in action/url/api/v1/consults gives the
                // value /api/v1/consults.
                if (type.equals("url") || type.equals("alert_url") || type.equals("openUrl")) {
                    String sType = "";
                    try {
                        for (int i = offset + 2; i < pathComCount; i++) {
                            sType += "/" + pathComponents[i];
                        }
                    }
                    catch (Exception e) {
                        Logger.TDLogE(this, "openUrl: Error formatting \"url\" action type value: " + e.getMessage());
                    }
                    value = sType;
                }


                // Update different variables
                Action action = new Action();
                action.type = type;
                action.value = value;

                if (query != null) {
                    try {
                        action.data = new JSONObject();

                        // Query pairs become action data, except that needsValidation set to true
                        // or false sets the flag instead. A pair without = is skipped, and for
                        // a=b=c the key is a and the value is c, the last piece.
                        String[] params = query.split("&");
                        for (String param : params) {
                            String[] splits = param.split("=");
                            if (splits.length >= 2) {
                                String key = URLDecoder.decode(splits[0], "UTF-8");
                                String valObj = URLDecoder.decode(splits[splits.length-1], "UTF-8");

                                if (key.equals("needsValidation") && (valObj.equals("true") || valObj.equals("false"))) {
                                        action.needsValidation = Boolean.parseBoolean(valObj);

                                } else {
                                    // putOpt skips null keys or values instead of throwing
                                    action.data.putOpt(key, valObj);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.TDLogE(this, "openUrl: Error setting action data: " + e.getMessage());
                    }
                }

                mainAct.hideError();
                handleAction(action, field);
            }

        } else if (url.contains("http") && !url.equals("http://bold")) {

            Action action = new Action();
            action.type = "webview";
            action.value = url;

            mainAct.hideError();
            handleAction(action, field);
        }
    }


    /**
     * onFieldNextAction - For use by the FormTextFieldContainer. Moves focus to the next text field container
     * after the given one.
     * @param textFieldContainer - The source form text field container
     */
    @Override
    public void onFieldNextAction(FormTextFieldContainer textFieldContainer) {
        // Delegate to util method to handle next view focus request
        ViewFocusUtils.requestNextFormTextFieldContainer(this.screenItemsContainer, textFieldContainer);
    }

    /**
     * onFieldKeyEvent - For use by the FormTextFieldContainer. Moves focus forward on TAB and backward on Shift+TAB.
     * @param textFieldContainer - The source form text field container
     * @param event - The key event
     */
    @Override
    public boolean onFieldKeyEvent(FormTextFieldContainer textFieldContainer, KeyEvent event) {
        // Tab moves focus only on key down. Tab key up is consumed as well. Tab with other
        // modifiers, and every other key, go to the field.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_TAB:
                final int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (event.hasNoModifiers()) {
                        // ^I or TAB
                        // Show Next Views
                        return ViewFocusUtils.requestNextFocusableView(this.screenItemsContainer, textFieldContainer, true);
                    }
                    else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        // Shift + ^I or Shift + TAB
                        // Show Previous Views
                        return ViewFocusUtils.requestNextFocusableView(this.screenItemsContainer, textFieldContainer, false);
                    }
                    return false; // other key modifiers
                }
                return true; // Catch all except ACTION_DOWN
        }
        return false; // not handled
    }
    // endregion

    // region UI

    /**
     * chatButtonAlpha - The opacity of the chat button
     */
    public float chatButtonAlpha() {
        // The chat button is fully visible only on nav bar overlay screens and transparent
        // everywhere else.
        return this.screenData.params.contains("TDScreenOptionNavBarOverlay") ? 1.0f : 0.0f;
    }

    /**
     * Chat screens show their chat prompt unless a subclass says otherwise.
     */
    public boolean shouldShowChatPrompt() {
        return true;
    }

    /**
     * Getter and setter for savedAccessibilityFocusedView
     */
    public void setSavedAccessibilityFocusedView(View view) {
        this.savedAccessibilityFocusedView = view;
    }

    public View getSavedAccessibilityFocusedView() {
        return savedAccessibilityFocusedView;
    }

    // endregion UI

    /**
     * handleDocumentAction - Utility method to immediately start the activity indicator and attempt to
     * download the document at a url and open it in a viewer.
     * @param action - The Action to be handled
     * @param field - The field from which the action was initiated.
     * @param errorAction - An (optional) runnable to execute on error.
     */
    public void handleDocumentAction(final Action action, final Field field, final Runnable errorAction) {
        final String url = action.value;

        //Start activity indicator view
        if (field != null && field.view instanceof IndicatorViewActions) {
            ((IndicatorViewActions) field.view).startActivityIndicatorView();
        }

        // Create & execute call
        final HashMap<String, Object> params = new HashMap<>();

        // The params are the user's member_id and a consult_id from screen data's selectedData
        // when it is non-zero. The request's consultation_id then overrides consult_id, and every
        // action data entry wins over both on a clash.
        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            params.put("member_id", ApiInstance.currentUser.getMemberID());
        }
        Object obj = screenData.data.get("screen_data");
        if (obj instanceof JSONObject) {
            JSONObject scrData = ( (JSONObject) obj).optJSONObject("selectedData");
            if (scrData != null) {
                int consultID = scrData.optInt("consultation_id");
                if (consultID != 0) {
                    params.put("consult_id", consultID);
                }
            }
        }
        if (urlRequest.params.containsKey("consultation_id")) {
            params.put("consult_id", urlRequest.params.get("consultation_id"));
        }

        if (action.data != null) {
            try {
                Map<String, Object> m = JSON.toMap(action.data);
                if (m != null && m.keySet().size() > 0) {
                    for (String key : m.keySet()) {
                        Object value = m.get(key);
                        params.put(key, value);
                    }
                }
            }
            catch (JSONException e) {
                Logger.TDLogE(this, "handleDocumentAction: Error setting action.data params: " + e.getMessage());
            }
        }

        final BaseViewController self = this;
        // The call runs on a plain thread with user interaction disabled. The result is posted
        // back to the main thread, where spinners stop (all rows on list screens) and the file
        // opens or the error shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = false;
                Pair<Boolean, ?> pair = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);
                ApiInstance.userInteractionEnabled = true;
                mainAct.getHandler().post(() -> {
                    // Stop activity indicator view
                    if (field != null && field.view instanceof IndicatorViewActions) {
                        ((IndicatorViewActions) field.view).stopActivityIndicatorView();
                    }
                    if (self instanceof ListViewController) {
                        ((ListViewController) self).stopActivityIndicatorViewForAllRows();
                    }

                    // Open the view
                    if ( (boolean) pair.first ) {
                        // Handle success
                        ResponseFile responseFile = ( (ResponseFile) pair.second);
                        // On success the second value is a ResponseFile. On failure it is an Error
                        // whose text is shown, and errorAction is posted after it.
                        Misc.actionViewIntent(mainAct, responseFile.file, responseFile.type, errorAction);
                    }
                    else {
                        // Handle failure
                        activity.showError( ( (com.gardafen.members.sdk.api.Error) pair.second ).errorString );
                        if (errorAction != null) {
                            mainAct.getHandler().post(errorAction);
                        }
                    }
                });
            }

        }, "td__" + screenData.osController + "_handleDocumentAction_" + url).start();
    }

    /**
     * Decode a base64 document on a background thread and open it
     * @param action
     */
    public void handleBase64DocumentAction(final Action action, final Runnable callback) {
        new Thread(() -> {
            ApiInstance.userInteractionEnabled = false;
            try {
                // Expects selectedData in the action data describing the file. The extension picks
                // the MIME type, and the decoded file is written to the shared directory before
                // being opened on the main thread. Any failure shows a write error and posts the
                // callback.
                JSONObject selectedData = action.data.getJSONObject("selectedData");
                final Base64File file = Base64File.fromJson(selectedData);
                final String mimeType = ResponseFile.Extensions.typeForExtension(file.getExtension());
                final File nativeFile = FileUtils.createFileInSharedDir(mainAct, file.getFilename());
                FileUtils.decodeBase64(file.getBase64Content(), nativeFile);
                mainAct.getHandler().post(() -> Misc.actionViewIntent(mainAct, nativeFile, mimeType, callback));
            }
            catch (Exception e) {
                Logger.TDLogE(this, e.getMessage());
                mainAct.getHandler().post(() -> {
                    activity.showError(ApiInstance.activityHelper.getLocalizedString("Failed to write file to disk"));
                    if (callback != null) {
                        mainAct.getHandler().post(callback);
                    }
                });
            }
            ApiInstance.userInteractionEnabled = true;
        }, "td__" + this.screenData.osController + "_handleBase64DocumentAction").start();

    }

    /**
     * Check if this viewcontroller is part of a modal screen
     * @return
     */
    public boolean isThisAModalScreen() {
        // Unlike isModalScreen, this does not require the parent to be showing a modal right now,
        // only that this controller is its presented one.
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

    /**
     * When the soft reference has already been cleared, get returns null and nothing happens.
     */
    public static void stopActivityIndicatorView(URLResponse response) {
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
        // A response with errors is handled as a failure, using only its first error.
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

        // Hidden fields are kept for the next url action sent from this controller.
        responseHiddenFields = urlResponse.responseHiddenFields;

        // 0) refresh the navigation stack with the returned screens
        if (urlResponse.hasScreens()) {

            PostRefreshStackTask task = postRefreshTask;

            // WaitForRefresh screen option
            if (this.screenData.params.contains("TDScreenOptionWaitForRefresh") && urlResponse.hasActions()) {
                // With TDScreenOptionWaitForRefresh and response actions, the actions run only
                // after the stack refresh, and this task replaces any given post-refresh task.
                // Step 3 skips the actions for the same case.
                task = () -> mainAct.getHandler().post(() -> {

                    for (final Action action : urlResponse.responseActions) {
                        handleAction(action, null);
                    }

                });
            }
            navigationController.refreshStack(urlResponse.responseScreens, this, task);
        }
        Logger.TDLogI(this, " # of screens in response: " + urlResponse.responseScreens.size());
        // 1) dismiss modal screen if necessary
        if (this.screenData.params.contains("TDScreenOptionActionDismiss")) {
            // A dismissing modal passes its selectedData to the parent's top controller before
            // closing, so that screen's next request carries it.
            if (isThisAModalScreen()) {
                BaseViewController topController = navigationController.getParentNavController().getTopController();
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
                    // TDActionNavForwardActionField passes the view that sent the request on as
                    // the action's field, but only while that view still exists and handles
                    // values.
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
            // Member data is merged into the authentication JSON, then the user is saved and data
            // is moved to memory. Location preferences are turned on for API 22 and below, where
            // permissions are granted at install, and geofences start when location is granted.
            JSONObject jsonAuth = null;
            try {
                jsonAuth = new JSONObject(urlResponse.responseAuthentication.toString());
            } catch (Exception e) {
            }
            if (jsonAuth != null && urlResponse.responseMember != null) {
                Misc.addEntriesFromJson(jsonAuth, urlResponse.responseMember);
            }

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
        Screen screen = urlResponse.responseScreens.get(0); // only the first screen is used
        // A pull-to-refresh screen that gets back a screen with its own name only stops the
        // spinners and reports that no more processing is needed. Any other screen goes to
        // showResponseScreen.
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
        // The controller is looked up by the screen's osController in the activity's registry and
        // reused with the new request, response and screen. When none is registered only the
        // spinner stops.
        final BaseViewController vc = activity.viewControllers.get(screenData.osController);
        if (vc != null) {
            vc.urlRequest = buildURLRequest();
            vc.urlResponse = urlResponse;
            vc.screenData = screenData;

            final NavigationController navigationController = this.navigationController;

            // default progress of 100 when neither screen has a progress, except for chat and forced modal screens
            if (vc.screenData.progress == -1
                    && this.screenData.progress == -1
                    && !(vc instanceof ChatViewController)
                    && !vc.screenData.params.contains("TDScreenOptionForceModalScreen")
            ) {
                // Example: both progresses -1 on a plain screen gives 100, so the screen is
                // pushed. A chat or forced-modal screen keeps -1 and opens as a modal unless it
                // starts a new flow.
                vc.screenData.progress = 100;
            }
            if (vc.screenData.progress == -1 && !vc.screenData.params.contains("TDScreenOptionStartNewFlow")) {

                // An open modal is closed first, and the new one opens after the close animation.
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
        // HTTP 401 (unauthorized) also logs the user out after the error is shown.
        if (error.code == 401) {
            mainAct.logOutUser(true);
        }
    }

    /**
     * Call Selector by name
     * @param selector
     */
    /**
     * Selector actions arrive here with the field that sent them; by default only the action's
     * value, the selector name, is used.
     */
    public void invokeSelector(Action action, Field field) {
        invokeSelector(action.value);
    }

    public void invokeSelector(final String selector) {
        // Unknown selector names are ignored.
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

    /**
     * Must run before setupScreenWithData, because it supplies the root view, both activity
     * references, the UI factory and the general margin.
     */
    public void setNavigationController(final NavigationController navigationController, View rootView){
        this.navigationController = navigationController;
        this.rootView = rootView;
        this.mainAct = this.navigationController.getMainAct();
        this.setActivity(this.navigationController.activity);
        this.generalMargin = this.navigationController.activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    }

    /**
     * A new UIFactory is built on every call, bound to mainAct as it is at that moment, so mainAct
     * must be set first.
     */
    public void setActivity(ActivityBase activity) {
        this.activity = activity;
        this.uiFactory = new UIFactory(this.mainAct, this);
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Gets array of views ordered by entering animation push positional order.
     * @return
     */
    public ArrayList<View> getEnteringPushOrderedViews() {
        // Returns the items whose top lies within the screen placeholder height, plus the footer
        // when the screen has footer fields. It returns null while scrollBounds has no height.
        ArrayList<View> views = new ArrayList<>();

        if (scrollBounds.height() == 0) {
            return null;
        }
        for (int i = 0, ilen = this.screenItemsContainer.getChildCount(); i < ilen; i++) {
            View child = this.screenItemsContainer.getChildAt(i);
            if (child.getTop() <= navigationController.getScreenPlaceholderHeight()) {
                views.add(this.screenItemsContainer.getChildAt(i));
            }
        }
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
            // getGlobalVisibleRect also overwrites scrollBounds with each child's visible rect, so
            // the field ends up holding the last child's rect.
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
        // Half the leftover height (scroll view minus footer minus content) becomes the top
        // padding. Example: 1000 - 200 - 500 = 300 gives 150 px. This needs rootScrollView and
        // footerItemsContainer to exist.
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
        // Walks one level of a tagged container. Only children that handle values are notified.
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

        if (header != null) {
            ((FieldValueHandler) header).onConfigurationChanged();
        }
        // Child controllers are updated last, and each walks its own views the same way.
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
        // Runs only with TDScreenOptionAutoRefresh. The interval is refresh_interval seconds when
        // that is an Integer, else 30. Example: 45 schedules the first run after 45000 ms and then
        // one every 45000 ms.
        if (!screenData.params.contains("TDScreenOptionAutoRefresh")) {
            return;
        }
        stopRefreshTimer();

        int interval = 30;
        Object objRefreshInterval = Misc.screenDataObject(screenData, "refresh_interval");
        if (objRefreshInterval instanceof Integer) {
            interval = (Integer) objRefreshInterval;
        }

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, so the refresh is posted to the main thread.
                mainAct.getHandler().post(() -> refreshWasPulled(false));
            }
        };
        Logger.TDLogI(this, "Scheduling refresh timer with " + interval + " seconds interval");
        // A fresh Timer is made each time. Cancelling it in stopRefreshTimer also ends its thread.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(refreshTask, interval * 1000, interval * 1000);
    }

    // What the next onStart() reports: a pop sets it, so controllers that override either form of
    // onStart are started on a pop.
    ScreenActivityType nextStartType = ScreenActivityType.PUSH_SCREEN;

    /**
     * NavigationController starts screens through here; the start counts as a push unless a pop
     * set nextStartType, and carries no transition metadata.
     */
    public void onStart() {
        // The reset makes later starts count as pushes again unless another pop sets the type.
        ScreenActivityType activityType = nextStartType;
        nextStartType = ScreenActivityType.PUSH_SCREEN;
        onStart(activityType, null);
    }

    /**
     * Runs each time the screen becomes active. It shows the FAB, opens on-demand input, refreshes
     * home-screen actions, clears saved values once, tracks the screen, schedules auto refresh,
     * restores accessibility focus and may ask for a review.
     */
    public void onStart(ScreenActivityType activityType, HashMap<ScreenTransitionDataKey, Object> metaData) {
        showFAB();
        Logger.TDLogW(this,"ON START " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

        if (this.inputOnDemand != null && !ApiInstance.isTalkbackEnabled()) {
            Misc.showSoftKeyboard(this.mainAct, this.inputOnDemand.editTextView);
            this.inputOnDemand.setInEditMode();
        }
        // Outside the SDK a home screen purges the flow and sets button actions from the current
        // data at once. A low-priority thread then loads the newest stored copy of this screen,
        // and when its hash differs, actions from that copy are reapplied on the main thread.
        if (!Misc.isSdk() && screenData.params.contains("TDScreenOptionIsHome")) {
            ApiInstance.data.purgeFlow();

            Thread flowCleanup = new Thread(new Runnable() {
                @Override
                public void run() {
                    // load the latest stored version of this screen
                    List<Screen> screens = new Select().from(Screen.class)
                            .where("name = ?", screenData.name).orderBy("timestamp ASC").execute();
                    if (screens == null || screens.size() == 0) {
                        return;
                    }
                    final Screen oldScreenData = screens.get(screens.size() - 1);
                    if (oldScreenData.hashCode == screenData.hashCode) {
                        // same screen, no update required
                        return;
                    }

                    // remove fields that are conditional
                    oldScreenData.fields = oldScreenData.dbFields();
                    ApiInstance.data.prepareDbFields(oldScreenData.fields);
                    // i-- keeps the index on the element that moved into the removed slot, so no
                    // field is skipped.
                    for (int i = 0; i < oldScreenData.fields.size(); i++) {
                        Field field = oldScreenData.fields.get(i);
                        if (field.conditional != null) {
                            oldScreenData.fields.remove(field);
                            i--;
                        }
                    }

                    mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setHomeScreenAction(oldScreenData); // set the home screen action again on the main thread
                        }
                    });
                }
            }, "td__" + this.screenData.osController + "_onStart");
            flowCleanup.setPriority(Thread.MIN_PRIORITY);
            flowCleanup.start();
            setHomeScreenAction(screenData); // set the home screen action for the current screendata
        }
        // reset navigationController.savedFieldValues
        if (screenData.params.contains("TDScreenOptionClearSavedFieldValues") && !didClearSavedFieldValues) {
            navigationController.savedFieldValues.clear();
            didClearSavedFieldValues = true;
        }

        if (ApiInstance.activityHelper != null) {
            // Card screens are not tracked as screens, and analytics data is dispatched only for
            // tracked screens that ask for it.
            if (!screenData.params.contains("TDScreenOptionIsCard")) {
                ApiInstance.activityHelper.trackScreen(screenData.name);

                // dispatch analytics data as well
                if (screenData.params.contains("TDScreenOptionDispatchAnalyticsData")) {
                    ApiInstance.dispatchPiwikEvents();
                }
            }
        }

        activateRefreshTimer();
        isStarted = true;

        focusSavedAccessibilityView();


        if (screenData.params.contains("TDScreenOptionRequestReview")) {
            requestReview();
        }

        // Hands the callback from setUpFAB, or null, to the activity. onStop clears it again.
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
        // Runs only with TalkBack. A saved view is focused once and then forgotten. Otherwise the
        // heading is read unless an alert is showing; when there is no heading or an alert shows,
        // a PIN screen focuses its instructions.
        if (!ApiInstance.isTalkbackEnabled()) {
            return;
        }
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

    /**
     * Focuses the view that suits the screen best for accessibility: by default the saved view,
     * else the heading.
     */
    public void focusBestAccessibilityView() {
        focusSavedAccessibilityView();
    }

    protected void focusAccessibilityView(View view) {
        AccessibilityUtils.focusAccessibility(view);
    }

    /**
     * The header label comes first. Otherwise the first field that FieldUtils.isHeading accepts is
     * used, and null when there is none.
     */
    private View getHeadingView() {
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

    /**
     * Runs a GardafenAPI call with urlRequest.params against the URL passed first to execute().
     * Only url[0] is used. The method defaults to POST.
     */
    public class GardafenAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>>
    {
        private IndicatorViewActions sender;
        private GardafenAPI.HTTPMethod httpMethod = GardafenAPI.HTTPMethod.POST;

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

            // Interaction and all text fields are disabled before the call and turned back on in
            // onPostExecute.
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

            Thread.currentThread().setName("td__GardafenAPIRequest_" + screenData.osController + "_" + url[0]);
            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(httpMethod, url[0], urlRequest.params, false);
            // A successful call must return a JSONObject. Anything else is logged and becomes a
            // 500 error with the default network message.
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

            // The sender is attached to the response as a soft reference, so completion code can
            // stop its spinner later.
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

    /**
     * On home screens, each call-to-action button takes the new screen's action for a field with
     * the same name, but only when the button text is unchanged. A button left with no action
     * falls back to the screen action. When a new screen is given, the screen action is replaced
     * first.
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

    /**
     * Leaving the activity stops auto refresh and closes any open dropdown lists.
     */
    public void onActivityPaused()
    {
        stopRefreshTimer();
        forceCloseOpenDropdowns();
    }

    /**
     * Returning to the activity tracks the screen again and reschedules auto refresh.
     */
    public void onActivityResumed()
    {
        if (ApiInstance.activityHelper != null) ApiInstance.activityHelper.trackScreen(screenData.name);
        activateRefreshTimer();
    }

    /**
     * Clears the connected view callback both on the activity and here, and stops the automatic
     * refresh (a popped screen gets no onPause).
     */
    public void onStop()
    {
        connectedViewCleanUp();
        stopRefreshTimer();
        Logger.TDLogI(this, "ON STOP " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);
    }

    /**
     * Runs when a pop starts: the FAB fades out, and with TDScreenOptionDismissDialogOnTransition
     * any dialog closes.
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

    /**
     * The dialog named screenDefault is shown once the push animation ends, when the screen asks
     * for it and has such a dialog.
     */
    public void onPushTransitionEnd()
    {
        if (screenData != null && screenData.params.contains("TDScreenOptionShowDefaultDialog"))
        {
            showDefaultDialog();
        }
    }

    /**
     * The default handlers finish right away. Subclasses can delay or skip calling finishFunction.
     */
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
     * Video needs both camera and microphone permissions granted.
     */
    public boolean hasVideoPermission() {
        boolean cameraPermission = mainAct.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean microphonePermission = mainAct.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return cameraPermission && microphonePermission;
    }

    @Override
    public String getTimeZone() {
        // Priority: a time_zone field on screen (its value when it is a String, else null), then a
        // String time_zone request param, then a hidden field's text. Example: a present field
        // holding a map returns null even when the param exists.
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
     * The OK button takes the top controller's bar color, or purple when that is empty or white.
     * Confirming dismisses the alert and pops the navigation controller with both flags set.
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
                mainAct.dismissAlertView(true);
                mainAct.navigationController.popScreen(true, true, null);
            }
        };
        buttons.add(button);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Start over?"), null, ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"), mainAct.getResources().getString(android.R.string.cancel), buttons, false, null);
    }

    /**
     * Logs the call and starts the card scanning intent through the activity helper, only when a
     * helper exists.
     */
    protected void runCardIOIntent()
    {
        if (ApiInstance.activityHelper != null)
        {
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, screenData.name + " | " + screenData.osController + " | runCardIOIntent()");
            ApiInstance.activityHelper.runCardIOIntent(mainAct);
        }
    }

    public void onLocationPermissionDenied() {
        // Both location callbacks run the screen action only after
        // requestLocationPermissionAndContinue set the flag. A grant also saves the geo monitoring
        // preference and prepares geofences.
        if (shareLocationScreenShowing && screenData.action != null)
        {
            screenActionRequested();
        }
    }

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

    /**
     * Shows the biometric prompt; its result comes back through onBiometricResult.
     */
    protected void promptBiometrics() {
        new SdkBiometrics().showPrompt(this::onBiometricResult);
    }

    public void onBiometricResult(boolean success, int errorCode) {

    }

    public void onActivityDestroyed() {

    }

    public boolean onBackPressedModalHandle() {
        return false;
    }

    /**
     * Modal screens, marked by progress -1, do not allow back navigation.
     */
    public boolean backNavigationAllowed()
    {
        return screenData.progress != -1;
    }

    /**
     * True exactly when back navigation is allowed.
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
     * Never prompts during automated tests or with TalkBack. Accepting opens the store page,
     * falling back to the web page when no app handles the market scheme.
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
     * Returns the bar color when the screen names one, else the light blue color resource.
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
     * Both containers must exist, because both are cleared before the screen is rebuilt from the
     * new data.
     */
    public void update(Screen _screenData)
    {
        this.screenData = _screenData;

        screenItemsContainer.removeAllViews();
        footerItemsContainer.removeAllViews();

        setupScreenWithData(_screenData);
    }

    /**
     * Requires Play services to report SUCCESS and the Maps package to be installed. A missing
     * package is reported as not installed.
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

    @Override
    public HashMap<String, Object> getFieldValues()
    {
        // Returns values keyed by field name for every value-handling view, skipping fields marked
        // TDFieldOptionAvoidSavingFieldValue. Photo pickers are read with the true argument.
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
     * Reapplies a value saved in the navigation controller under this screen's name. A null value,
     * or a field without a value-handling view, is left unchanged.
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

    public Object savedFieldValueForFieldName(String name, String screenName)
    {
        // Saved values are grouped first by screen name and then by field name. A screen with no
        // group gives null.
        HashMap<String, Object> screenFieldValues = navigationController.savedFieldValues.get(screenName);

        if (screenFieldValues == null)
        {
            return null;
        }

        return screenFieldValues.get(name);
    }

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
     * The value dismiss closes the current dialog. Any other value shows the first screen dialog
     * with that name, or nothing when none matches.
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

    @Override
    public void removeEventsOverLimit() {
        // Drops taps older than one second from the head of the queue. The scan stops at the first
        // tap that is not older.
        long oneSecondAgo = System.currentTimeMillis() - 1000;

        while (tapTouchEvents.peekFirst() != null) {
            if (tapTouchEvents.peekFirst().time < oneSecondAgo)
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
     * Each finger lift is queued, and a fourth tap still in the queue opens
     * the server switcher, which amounts to four taps within about a second once old taps have
     * been trimmed.
     */
    public void serverSwitcherControlTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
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

    public void restoreFocus() {
        // Focus is restored only outside touch mode, for example during keyboard or D-pad
        // navigation.
        if (lastFocusedControlView != null && !lastFocusedControlView.isInTouchMode()) {
            lastFocusedControlView.requestFocus();
        }
    }
}
