/*
 * Defines one app screen as a row of the "screens" table, with fields, footer and hidden fields,
 * conditionals, dialogs, layouts and child screens stored as other rows pointing back at it. Each
 * child kind has a db method that queries those rows through getMany and a separate in-memory
 * list, and nothing here copies one into the other. The static loaders look a screen up through
 * ApiInstance.data, take the controller registered under its osController, attach any request,
 * response and extra screen data, and return it. deepCopy rebuilds the whole tree as unsaved rows
 * owned by the new copy.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "screens")
public final class Screen extends Model {

    /**
     * Option keys; each constant's value is exactly its own name.
     */
    public static final String TDScreenOptionAutoRefresh = "TDScreenOptionAutoRefresh";
    public static final String TDScreenOptionHideTitle = "TDScreenOptionHideTitle";
    public static final String TDScreenOptionNavBarLogo = "TDScreenOptionNavBarLogo";
    public static final String TDScreenOptionKinsaAvailability = "TDScreenOptionKinsaAvailability";
    public static final String TDScreenOptionFAB = "TDScreenOptionFAB";
    public static final String TDScreenOptionTrackAction = "TDScreenOptionTrackAction";
    public static final String TDScreenOptionDispatchAnalyticsData = "TDScreenOptionDispatchAnalyticsData";
    public static final String TDScreenOptionIsHome = "TDScreenOptionIsHome";
    public static final String TDScreenOptionNavBarType2 = "TDScreenOptionNavBarType2";
    public static final String TDScreenOptionDontSendParams = "TDScreenOptionDontSendParams";
    public static final String TDScreenOptionIncludeAppEntryParams = "TDScreenOptionIncludeAppEntryParams";
    public static final String TDScreenOptionHasSensitiveData = "TDScreenOptionHasSensitiveData";
    public static final String TDScreenOptionStartNewFlow =  "TDScreenOptionStartNewFlow";
    public static final String TDScreenOptionRequestReview = "TDScreenOptionRequestReview";
    public static final String TDScreenOptionIsAppEntry = "TDScreenOptionIsAppEntry";
    public static final String TDScreenOptionClearSavedFieldValues = "TDScreenOptionClearSavedFieldValues";
    public static final String TDScreenOptionSaveFieldValues = "TDScreenOptionSaveFieldValues";
    public static final String TDScreenOptionIgnoreScreenLayout = "TDScreenOptionIgnoreScreenLayout";
    public static final String TDScreenOptionForceModalScreen = "TDScreenOptionForceModalScreen";
    public static final String TDScreenOptionPullToRefresh = "TDScreenOptionPullToRefresh";
    public static final String TDScreenOptionDismissDialogOnTransition = "TDScreenOptionDismissDialogOnTransition";
    public static final String TDScreenOptionActionDismiss = "TDScreenOptionActionDismiss";
    public static final String TDScreenOptionIsCard = "TDScreenOptionIsCard";
    public static final String TDScreenOptionSuppressPhotoOptions = "TDScreenOptionSuppressPhotoOptions";
    public static final String TDScreenOptionWaitForRefresh = "TDScreenOptionWaitForRefresh";
    public static final String TDScreenOptionRefreshScrollToTop = "TDScreenOptionRefreshScrollToTop";
    public static final String TDScreenOptionShowDefaultDialog = "TDScreenOptionShowDefaultDialog";
    public static final String TDScreenOptionShowFilePicker = "TDScreenOptionShowFilePicker";
    public static final String TDScreenOptionNoBar = "TDScreenOptionNoBar";
    public static final String TDScreenOptionNoMasking = "TDScreenOptionNoMasking";
    public static final String TDScreenOptionNavBarOverlay = "TDScreenOptionNavBarOverlay";
    public static final String TDScreenOptionWhiteFooter = "TDScreenOptionWhiteFooter";


    /**
     * Key in data under which loadScreenByIdentifier stores or merges caller-supplied screen JSON.
     */
    public static final String SCREEN_DATA_KEY = "screen_data";

    @Column(name = "name")
    public String name;

    @Column(name = "action")
    public Action action;

    @Column(name = "osController")
    public String osController;

    @Column(name = "identifier")
    public String identifier;

    @Column(name = "title")
    public String title;

    @Column(name = "progress")
    public int progress;

    @Column(name = "backgroundColor")
    public String backgroundColor;

    @Column(name = "barColor")
    public String barColor;

    @Column(name = "backgroundImage")
    public String backgroundImage;

    @Column(name = "data")
    public byte[] dbData;

    public HashMap<String, Object> data = new HashMap<>();

    /**
     * Each call runs a query for Field rows whose "screen" column references this screen; the
     * result is not cached in fields.
     */
    public List<Field> dbFields(){
        return getMany(Field.class, "screen");
    };
    public List<Field> fields = new ArrayList<>();


    /**
     * Footer fields are Field rows too, told apart from body fields by pointing here through
     * "screenFooter" instead of "screen".
     */
    public List<Field> dbFooterFields(){
        return getMany(Field.class, "screenFooter");
    };
    public List<Field> footerFields = new ArrayList<>();

    /**
     * Hidden fields use a third Field column, "screenHiddenFields".
     */
    public List<Field> dbHiddenFields(){
        return getMany(Field.class, "screenHiddenFields");
    };
    public List<Field> hiddenFields = new ArrayList<>();


    public List<Conditional> dbConditionals(){
        return getMany(Conditional.class, "screen");
    };
    public List<Conditional> conditionals = new ArrayList<>();


    public List<TDDialog> dbDialogs(){
        return getMany(TDDialog.class, "screen");
    };
    public List<TDDialog> dialogs = new ArrayList<>();


    public List<ScreenLayout> dbScreenLayouts(){
        return getMany(ScreenLayout.class, "screen");
    };
    public List<ScreenLayout> screenLayouts = new ArrayList<>();

    @Column(name = "saveScreen")
    public boolean saveScreen;

    /**
     * In-memory params; dbParams is the persisted string, and deepCopy copies only this list.
     */
    public ArrayList<String> params = new ArrayList<>();

    @Column(name = "params")
    public String dbParams = "";

    public ScreenNavConfig navConfig = new ScreenNavConfig();

    @Column(name = "navConfig")
    public String dbNavConfig;

    /**
     * Self reference for nesting; dbChildScreens queries the inverse of this column.
     */
    @Column(name = "parentScreen")
        public Screen parentScreen;

    @Column(name = "appVersion")
    public int appVersion;

    /**
     * A plain int column; it does not override Object.hashCode().
     */
    @Column(name = "hashCode")
    public int hashCode;

    @Column(name = "timestamp")
    public long timestamp;

    public List<Screen> dbChildScreens(){
        return getMany(Screen.class, "parentScreen");
    }
    public List<Screen> childScreens = new ArrayList<>();

    public Object delegate;
    public Object modalDelegate;

    // region Overrides
    @Override
    public String toString() {
        return "Screen{" + "name='" + name + '\'' + ", osController='" + osController + '\'' + ", title='" + title + '\'' + ", action=" + action + ", fields=" + fields + ", footerFields=" + footerFields + '}';
    }
    // endregion

    // region Methods
    public static BaseViewController loadScreenByName(ActivityBase activity, String name) {
        // Returns null when no stored screen has this name, before any controller is looked up.
        Screen screen = ApiInstance.data.getScreenByName(name);

        if(screen == null) {
            return null;
        }
        // The controller is looked up in the activity's viewControllers by osController, so
        // screens sharing an osController get the same lookup result.
        BaseViewController vc = activity.viewControllers.get(screen.osController);

        vc.screenData = screen;

        return vc;
    }

    public static BaseViewController loadScreenByIdentifier(ActivityBase activity, String identifier, URLRequest urlRequest, URLResponse urlResponse, JSONObject screenData) {
        // Same flow as loadScreenByName but keyed by identifier, with optional request, response
        // and data attached before the screen.
        Screen screen = ApiInstance.data.getScreenByIdentifier(identifier);
        BaseViewController vc = null;
        if(screen == null) {
            return vc;
        } else {
            vc = activity.viewControllers.get(screen.osController);
        }
        // A null argument leaves the controller's existing urlRequest or urlResponse in place.
        if (urlRequest != null) {
            vc.urlRequest = urlRequest;
        }
        if (urlResponse != null) {
            vc.urlResponse = urlResponse;
        }
        if (screenData != null) {
            // When screen_data already holds a JSONObject, the caller's keys are written into it
            // in place, overwriting matches: existing {"a":1,"b":2} plus {"b":3,"c":4} gives
            // {"a":1,"b":3,"c":4}. The change stays on this Screen's data map. If the existing
            // value is not a JSONObject, nothing is merged and it is kept.
            if(screen.data.containsKey(SCREEN_DATA_KEY)) {
                Object screenDataObj = screen.data.get(SCREEN_DATA_KEY);
                if(screenDataObj instanceof JSONObject) {
                    JSONObject currScreenData = (JSONObject)screenDataObj;
                    Iterator<String> keys = screenData.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            currScreenData.put(key, screenData.get(key));
                        } catch (Exception ex) {
                            // keys that cannot be copied are skipped
                        }
                    }
                    screen.data.put(SCREEN_DATA_KEY, currScreenData);
                }
            } else {
                // With no existing entry the caller's JSONObject itself is stored, so a later
                // merge writes into that caller object.
                screen.data.put(SCREEN_DATA_KEY, screenData);
            }

            // url_request_data is logged, turned into a map by JSON.toMap and added to
            // vc.urlRequest.params, replacing matching keys; this runs after the urlRequest
            // argument was attached, so it lands in that request when one was given. A
            // JSONException is logged before putAll runs, leaving params unchanged.
            if (screenData.has("url_request_data")) {
                String urlRequestDataStr = String.valueOf(screenData.opt("url_request_data"));
                Logger.TDLogI(Screen.class, " loadScreenByIdentifier, url_request_data: " + urlRequestDataStr);

                try {
                    HashMap<String, Object> map = JSON.toMap(screenData.optJSONObject("url_request_data"));
                    vc.urlRequest.params.putAll(map);
                } catch(JSONException ex) {
                    String message = ex.getMessage();
                    Logger.TDLogE(Screen.class, " loadScreenByIdentifier, error processing url_request_data: " + message);
                }
            }
        }

        // Assigned last, after the data map has been merged.
        vc.screenData = screen;

        return vc;
    }

    public Field fieldForFieldName(String fieldName){
        // Body fields are searched before footer fields and the first name match wins, so a name
        // present in both returns the body one; hidden fields are not searched and no match gives
        // null.
        Field field = null;

        // Check the field section
        for(Field currField : this.fields) {
            if(currField.name.equals(fieldName)) {
                field = currField;
                break;
            }
        }

        if(field == null) {
            for(Field currField : this.footerFields) {
                if(currField.name.equals(fieldName)) {
                    field = currField;
                    break;
                }
            }
        }

        return field;
    }
    // endregion

    // region Public methods
    public Screen deepCopy(Screen parentScreen) {
        // The copy is a new unsaved Model; dbData and dbParams are not set, only the in-memory
        // state is carried.
        Screen screenCopy = new Screen();
        screenCopy.backgroundColor = this.backgroundColor;
        screenCopy.backgroundImage = this.backgroundImage;
        screenCopy.barColor = this.barColor;

        // A new map holding the same values, so a JSONObject under screen_data is shared by
        // original and copy and a merge into one shows in both.
        screenCopy.data = new HashMap<>(this.data);
        screenCopy.identifier = this.identifier;
        screenCopy.name = this.name;
        screenCopy.osController = this.osController;
        screenCopy.progress = this.progress;
        screenCopy.saveScreen = this.saveScreen;
        screenCopy.title = this.title;
        // The action is copied with the new screen as its owner.
        screenCopy.action = this.action != null ? this.action.deepCopy(screenCopy, null) : null;

        for (Field field: this.fields) {
            // Each Field copy gets the list it joins and screenCopy in a different argument slot
            // per list: second for body, third for footer, fourth for hidden.
            screenCopy.fields.add(field.deepCopy(screenCopy.fields, screenCopy, null, null, null));
        }

        for (Field field: this.footerFields) {
            screenCopy.footerFields.add(field.deepCopy(screenCopy.footerFields, null, screenCopy, null, null));
        }

        for (Field field: this.hiddenFields) {
            screenCopy.hiddenFields.add(field.deepCopy(screenCopy.hiddenFields, null, null, screenCopy, null));
        }

        for (Conditional conditional: this.conditionals) {
            screenCopy.conditionals.add(conditional.deepCopy(screenCopy));
        }

        for (TDDialog dialog: this.dialogs) {
            screenCopy.dialogs.add(dialog.deepCopy(screenCopy));
        }

        // params gets its own list, while navConfig below is shared by reference.
        screenCopy.params = new ArrayList<>(this.params);
        screenCopy.navConfig = this.navConfig;
        screenCopy.dbNavConfig = this.dbNavConfig;

        // Child screens are copied recursively with screenCopy as their parent, so the whole
        // subtree is duplicated.
        for (Screen childScreen: this.childScreens) {
            screenCopy.childScreens.add(childScreen.deepCopy(screenCopy));
        }

        for (ScreenLayout screenLayout: this.screenLayouts) {
            screenCopy.screenLayouts.add(screenLayout.deepCopy(screenCopy));
        }

        // The parent comes from the argument, so a top-level copy given null has no parent while
        // nested copies point at their new parent.
        screenCopy.parentScreen = parentScreen;
        screenCopy.hashCode = this.hashCode;
        screenCopy.appVersion = this.appVersion;
        screenCopy.timestamp = this.timestamp;

        return screenCopy;
    }
    // endregion
}
