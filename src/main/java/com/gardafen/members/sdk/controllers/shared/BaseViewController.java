package com.gardafen.members.sdk.controllers.shared;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.BottomElevationCalculator;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.FieldRulesManager;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.screen.ActionHandleHelper;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormSlider;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseViewController
        implements TouchEvent.TouchEventHandler, IFieldControllerActions {
    public static float DEFAULT_TOP_PADDING = 20.0f;
    public View rootView;
    public ScreenScrollView rootScrollView;
    protected int generalMargin;
    public MainActivity mainAct;
    public ActivityBase activity;
    public LinearLayout footerItemsContainer;
    public ImageView stickyFooterShade;
    public NavigationController navigationController;
    public SwipeRefreshActions swipeRefresh;
    public DrawableLinearLayout screenItemsContainer;
    public TextView header;
    public float closeButtonType2Pos;
    public float closeButtonPos;
    public float menuButtonPos;
    public float backButtonPos;
    public float navBarLogoAlpha;
    public float progressBar;
    public float progressBarIndicator;
    public int progressBarLeft;
    public int progressBarRight;
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    public URLRequest urlRequest = new URLRequest();
    public ScreenBackgroundImageView backgroundImage;
    public int backgroundImageResource, backgroundColor;
    public int barColor;
    public int width;
    public int height;
    public Rect scrollBounds = new Rect();
    public boolean didClearSavedFieldValues;
    public FloatingActionButton fab;
    private ArrayList<Field> navBarOverlayFields = new ArrayList<>();
    public Screen screenData;
    public float topMarginOffset = 0;
    public boolean isStarted;
    public HashMap<String, Object> selectedData = new HashMap<>();
    protected JSONObject responseHiddenFields;

    public ArrayList<BaseViewController> childVC = new ArrayList<>();

    public LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();
    public URLResponse urlResponse;
    public FormTextFieldContainer inputOnDemand;
    public PhotoHandler photoHandler;

    private View savedAccessibilityFocusedView;
    private View lastFocusedControlView;
    private boolean shareLocationScreenShowing;

    private ActionHandleHelper actionHandleHelper;
    private IUIFactory uiFactory;

    private Timer refreshTimer;

    private ConnectedViewCallback connectedViewCallback;
    private FieldRulesManager fieldRulesManager;

    /**
     * Returns the dependent-specific title only when the screen data supplies a non-empty
     * "title_for_dependent" and the request's member_id is a String that differs, ignoring case,
     * from the signed-in user's member id. In every other case null is returned and the plain
     * screen title is used.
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

        object = urlRequest.params.get("member_id");
        String paramMemberId = null;
        if (object != null && object instanceof String)
            paramMemberId = (String) object;

        if (paramMemberId == null) return null;

        // The request is for the signed-in member themself, so the normal title applies.
        if (memberId.equalsIgnoreCase(paramMemberId)) return null;

        return title;
    }

    public void setupScreenWithData(final Screen screenData) {

        // Without screen data or a navigation controller nothing is set up, and screenData keeps
        // its previous value.
        if (screenData == null || navigationController == null) return;
        this.screenData = screenData;
        View v = rootView.findViewById(R.id.gardafen_screen_swipe_refresh);
        if (v != null) {
            swipeRefresh = (SwipeRefreshActions) v;

            if (screenData.params.contains("TDScreenOptionPullToRefresh")) {
                swipeRefresh.setOnRefreshListener(this::swipeRefreshActivated);
            } else {
                swipeRefresh.setRefreshEnabled(false);
            }

            if (Gardafen.hideGardafenHeader()) {
                ViewGroup.MarginLayoutParams layoutParams = swipeRefresh.getMarginLayoutParams();
                layoutParams.topMargin = 0;
            }
        }
        v = rootView.findViewById(R.id.gardafen_screen_root_scroll_view);
        if (v != null) {
            rootScrollView = (ScreenScrollView) v;
            if (ApiInstance.isAutomatedTesting) {
                v = rootView.findViewById(R.id.gardafen_screen_outer_container);
                if (v != null) {
                    v.setContentDescription(activity.getResources().getString(R.string.testing_screen_outer_container));
                }
            }
        }
        if (screenData.params.contains("TDScreenOptionFAB")) {
            setUpFAB();
        }

        int numParams = 0;
        boolean includesMemberId = false;
        if (this.urlRequest != null) {
            numParams = this.urlRequest.params.size();
            Object obj = this.urlRequest.params.get("member_id");
            // An empty value or "0" is treated as no member id for the analytics event.
            if (obj != null && !obj.toString().isEmpty()
                    && !obj.toString().equals("0")) {
                includesMemberId = true;
            }
        }
        // Logged as "Y " or "N " plus the request's parameter count, for example "Y 3" when
        // member_id is set and there are three parameters.
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, screenData.name + " | " + screenData.osController + " | setupScreenWithData " + (includesMemberId ? "Y " : "N ") + numParams);

        navigationController.setProgressBar(this);

        //setup screen items container
        screenItemsContainer = rootView.findViewById(R.id.gardafen_screen_items_container);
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
        if (!screenData.title.isEmpty() && !isMyTdScreen && !screenData.params.contains("TDScreenOptionHideTitle")) {
            this.header = new HeaderLabel(this.activity);
            String title = screenData.title;
            String detailTitle = getDependentTitle();
            if (detailTitle != null) title = detailTitle;
            this.header.setText(title);
            
            // An empty background colour counts as white; any other value gets white header text
            // for contrast.
            boolean isWhite = screenData.backgroundColor.isEmpty() || screenData.backgroundColor.equals("white");
            if (!isWhite) {
                this.header.setTextColor(Color.WHITE);
            }

            this.screenItemsContainer.addView(this.header);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.header.getLayoutParams();
            // The header is added first so that it has container layout params whose top margin
            // can then be set.
            int topMargin = Misc.getTopPadding(this.activity);
            params.topMargin = topMargin;
        }

        //--------------------------------------------------------------------------------
        //setup fields
        //--------------------------------------------------------------------------------
        List<Field> fields = screenData.fields;

        // Counts member_id fields with empty text on the Consultation Members screen
        int membersReturned = 0;

        for (Field field : fields) {
            // Ignored fields get no view and are skipped again by the presence listeners.
            if (field.params.contains("TDFieldOptionIgnore"))
                continue;

            Logger.TDLogI(this, " creating view for field name: " + field.name + ", type: " + field.type + ", options: " + field.options + ", rules: " + field.rules + ", params: " + field.params + ", padding: " + field.padding);
            // Only on the ConsultationMembers screen is a member_id field with empty text counted;
            // a non-zero count is reported after the fields are built.
            if (this.screenData.name.equals("ConsultationMembers") && field.name.equals("member_id")) {
                if (field.text.isEmpty())
                    membersReturned++;
            }

            this.uiFactory.createFieldView(screenItemsContainer, null, field);
        }

        // The rules manager gets its own copy of the screen fields
        final List<Field> allFields = new ArrayList<>(fields);
        fieldRulesManager = new FieldRulesManager(allFields, fields);
        // Must run after every field view exists, since insertion anchors on neighbouring fields'
        // views.
        handleFieldsPresence(fieldRulesManager.getAllFields());

        setUpListenersForFieldsPresence(fields);
        setScreenItemsContainerBottomPadding();

        if (membersReturned > 0) {
            Map<String, Object> instrumentation = new HashMap<>();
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
            for (int i = 0; i < screenData.footerFields.size(); i++) {

                Field field1 = screenData.footerFields.get(i);

                if (field1.params.contains("TDFieldOptionIgnore"))
                    continue;

                Logger.TDLogI(this, " creating footer view for field name: " + field1.name + ", type: " + field1.type + ", params: " + field1.params + ", padding: " + field1.padding);

                this.uiFactory.createFieldView(footerItemsContainer, null, field1);
            }
            if (screenData.params.contains("TDScreenOptionStickyFooter")) {
                int stickyFooterBackgroundColor = ColorUtils.colorForColorString(activity, screenData.backgroundColor);
                footerItemsContainer.setBackgroundColor(stickyFooterBackgroundColor);
                stickyFooterShade.setColorFilter(stickyFooterBackgroundColor);
            }
        }

        observeFieldsWithConditionals(screenData);
        insertConditionalFields(screenData);

        //--------------------------------------------------------------------------------
        // setup screen background
        //--------------------------------------------------------------------------------
        if (!screenData.backgroundImage.isEmpty()) {

            backgroundImageResource = Misc.getImageResourceId(activity, screenData.backgroundImage);
            if (backgroundImage != null) {
                // A name that resolves to no resource (id 0) falls back to the default placeholder
                // background.
                if (backgroundImageResource != 0) {
                    // This image fills its parent in both directions (-1 is MATCH_PARENT), and
                    // doNotSetSize keeps the view from resizing it again.
                    if (screenData.backgroundImage.equals("best-doc-carousel-img")) {
                        backgroundImage.doNotSetSize = true;
                        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
                        params.height = -1;
                        params.width = -1;
                        backgroundImage.setLayoutParams(params);
                    }
                    backgroundImage.setImageResource(backgroundImageResource);

                } else {
                    backgroundImage.setImageResource(R.drawable.img_hp_bg_fpo);

                }
                backgroundImage.setVisibility(View.VISIBLE);
            }
        }

        if (!screenData.backgroundColor.isEmpty()) {
            // Without a screen colour the field defaults to white.
            backgroundColor = this.backgroundColor = ColorUtils.colorForColorString(activity, screenData.backgroundColor);
        } else {
            this.backgroundColor = Color.WHITE;
        }

        if (this.screenData.params.contains("TDScreenOptionIsCard")) {
            cardSetupScreenWithData();
        }


        // register layout listener
        View view = rootView;

        // The scroll view is watched when present, so size changes are taken from the scrolling
        // area rather than the whole root view.
        ScreenScrollView scrollView = rootScrollView;
        if (scrollView != null)
            view = scrollView;

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout callbacks fire on any relayout; onSizeChanged is called only when the
                // measured width or height actually differs from the stored size.
                if (view.getWidth() != width || view.getHeight() != height) {

                    width = view.getWidth();
                    height = view.getHeight();

                    onSizeChanged(width, height);
                }
            }
        });

        setNavBarOverlay();
        this.uiFactory.resolveScreenLayout();
    }

    /**
     * Guarded so that calling setup again does not add a second FAB to the root view.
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
        // The factory stores the created view on the field, so this cast relies on it building a
        // FloatingActionButton for type "FAB".
        this.fab = (FloatingActionButton) field.view;
        connectedViewCallback = new BottomElevationCalculator(this.fab);
    }

    private void setUpListenersForFieldsPresence(List<Field> fields) {
        for (Field field : fields) {
            if (field.params.contains("TDFieldOptionIgnore"))
                continue;

            // Taken on each pass so that every listener re-evaluates the same full field list held
            // by the rules manager.
            final List<Field> allFields = fieldRulesManager.getAllFields();
            String type = field.type;
            View view = field.view;

            if (type.equals(FormTextFieldContainer.TYPE)) {

                if (view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) view;
                    // Any selection change can flip the rules of other fields, so presence is
                    // recomputed for the whole list rather than for this field alone.
                    formTextFieldContainer.setDropDownSelectedListener(selected -> {
                        handleFieldsPresence(allFields);
                    });
                }
            } else if (type.equals(FormSlider.TYPE)) {

                if (view instanceof FormSlider) {
                    FormSlider formSlider = (FormSlider) view;
                    // Fires on every progress change, so presence rules are re-evaluated
                    // continuously while the slider is dragged.
                    formSlider
                            .setOnSeekBarProgressChangeListener((seekBar, progress) -> handleFieldsPresence(allFields));

                }
            }
        }
    }

    /**
     * Runs once at setup and again on every dropdown selection or slider move, re-evaluating every
     * rule-bearing field and adding or removing it to match. Fields without rules are never
     * touched.
     */
    private void handleFieldsPresence(List<Field> currentFields) {
        for (final Field field : currentFields) {
            if (field.rules.isEmpty())
                continue;

            // indexOf returns the first equal entry, so with duplicate fields the anchor is taken
            // from the first match, not from this iteration's element.
            int outerFieldIndex = currentFields.indexOf(field);
            // The field is inserted after its predecessor's view; the first field (index 0) has
            // none, so it anchors on its own view.
            int adjust = outerFieldIndex > 0 ? -1 : 0;

            List<Field> tempList = new ArrayList<Field>() {{
                add(field);
            }};
            //Add or remove if rules are true or false
            if (fieldRulesManager.checkRules(field.name)) {
                // Fields whose rules now hold are reinserted and given fresh presence listeners,
                // so a revealed dropdown or slider can in turn reveal or hide other fields.
                insertDropdownFields(tempList, currentFields.get(outerFieldIndex + adjust).view, false);
                setUpListenersForFieldsPresence(tempList);
            } else {
                removeDropdownFields(tempList);
            }
        }
    }

    private void setNavBarOverlay() {
        Object obj = Misc.screenDataObject(screenData, "nav_bar_overlay_fields");
        if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray) obj;
            // An empty array leaves any previously set overlay fields in place; only a non-empty
            // array replaces them.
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
            int resId = Misc.getImageResourceId(this.activity, (String) obj);
            // Icon names that resolve to no resource are ignored.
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
     * Created lazily, and returns null until mainAct is set.
     */
    protected ActionHandleHelper getActionHandleHelper() {
        if (actionHandleHelper == null && mainAct != null) {
            actionHandleHelper = new ActionHandleHelper(mainAct);
        }
        return actionHandleHelper;
    }

    /**
     * Any pending automatic refresh is cancelled before the pull is handled, and a new timer
     * starts after it.
     */
    protected void swipeRefreshActivated() {
        stopRefreshTimer();
        refreshWasPulled(true);
    }

    /**
     * Set the amount of padding under the input fields
     */
    public void setScreenItemsContainerBottomPadding() {
        // Nested screens with a parent screen get no bottom padding here.
        if (screenData.parentScreen != null)
            return;

        int padding = mainAct.pixDimen(R.dimen.gardafen_screen_items_container_bottom_padding);
        // Adds the field top margin to the base padding, so the space below the last field matches
        // the spacing between fields.
        padding += FormFields.getFieldTopMargin(screenItemsContainer);
        screenItemsContainer.setPadding(0, 0, 0, padding);
    }

    public void refreshWasPulled(boolean user_gesture) {
        Object obj = Misc.screenDataObject(this.screenData, "refresh_action");
        Action refresh_action = null;
        if (obj instanceof JSONObject)
            refresh_action = ScreenParser.parseAction((JSONObject) obj);

        Logger.TDLogI(this, "refreshWasPulled called, by user?: " + user_gesture + " action: " + refresh_action);

        // Without a refresh action the spinner is stopped at once, since nothing else would end
        // it.
        if (refresh_action != null)
            this.handleAction(refresh_action, null);
        else if (this.swipeRefresh != null && this.swipeRefresh.isRefreshEnabled())
            this.swipeRefresh.setRefreshing(false);

        // Only user pulls restart the refresh timer.
        if (user_gesture)
            this.activateRefreshTimer();
    }
}
