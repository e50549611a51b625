/*
 * Builds an in-memory Screen tree from screen JSON and loads the JSON screen files bundled in the
 * app's assets. parseScreenJson fills the screen's own properties, then hands each nested array to
 * a helper that creates the child objects and links each back to its owner (screen, footer,
 * conditional, dialog, field layout, field or option), recursing for child screens. Missing keys
 * fall back to org.json defaults: empty strings, zero, false or null. loadInitialScreens scans the
 * Screens asset folder, drops screens already stored for the current build version when
 * Misc.isSdk() is false, parses the rest and passes them on to be saved.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.ui.AlignXParent;
import com.gardafen.members.sdk.ui.AlignYParent;
import com.gardafen.members.sdk.ui.AnchorXAlign;
import com.gardafen.members.sdk.ui.AnchorYAlign;
import com.gardafen.members.sdk.ui.BackgroundStyle;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.utils.deserializers.ScreenNavConfig;
import com.gardafen.members.sdk.utils.deserializers.ScreenNavConfigKt;
import com.gardafen.members.sdk.views.Padding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenParser {

    /**
     * Parses one screen object. parentScreen is null for a top-level screen and is set by the
     * recursion for entries of childScreens, which reuse the same appVersion. The timestamp is
     * taken at parse time, so parsing the same JSON twice gives different timestamps.
     */
    public static Screen parseScreenJson(JSONObject source, Screen parentScreen, int appVersion) {

        Screen screen = new Screen();

        screen.parentScreen = parentScreen;
        screen.name = source.optString("name");
        screen.appVersion = appVersion;
        screen.hashCode = Misc.getScreenHash(source);
        screen.timestamp = System.currentTimeMillis();
        screen.identifier = source.optString("identifier");
        // An empty or missing identifier falls back to the name, so a screen with neither ends up
        // with an empty identifier.
        if (screen.identifier.isEmpty()) {
            screen.identifier = screen.name;
        }
        screen.saveScreen = source.optBoolean("saveScreen", false);
        screen.title = source.optString("title");

        // osController section
        JSONObject jsonOsController = source.optJSONObject("osController");
        if (jsonOsController != null) {
            // Only the iOS entry of osController is read; any other key in that object is ignored.
            screen.osController = jsonOsController.optString("iOS");
        }

        screen.progress = source.optInt("progress", 0);

        // data section
        Object dataObject = source.opt("data");
        if (dataObject != null) {
            // Any JSON value type is kept as is under the screen_data key; a missing key leaves
            // screen.data untouched because opt returns null.
            screen.data.put("screen_data", dataObject);
        }

        screen.backgroundColor = source.optString("backgroundColor", "white");
        // The fallback covers a missing key and this check covers an explicit empty string, so
        // both end as white.
        if (screen.backgroundColor.isEmpty()) {
            screen.backgroundColor = "white";
        }
        // params is a pipe-separated string, e.g. "a|b" appends "a" and "b" to screen.params.
        parseParams(source.optString("params"), screen.params);
        screen.backgroundImage = source.optString("backgroundImage");
        screen.barColor = source.optString("barColor");
        // optJSONObject yields null when the key is absent or not an object, and that null is
        // handed to from unchanged along with the screen whose navConfig is filled in place.
        ScreenNavConfigKt.from(screen.navConfig, source.optJSONObject(ScreenNavConfig.JSON_KEY), screen);

        // field section
        parseFields(screen.fields, source.optJSONArray("fields"), false, screen, null);

        // footer fields
        parseFields(screen.footerFields, source.optJSONArray("footerFields"), true, screen, null);

        // action section
        screen.action = parseAction(source.optJSONObject("action"), null, screen);

        // conditionals section
        parseConditionals(screen, source.optJSONArray("conditionals"));

        // hiddenFields
        JSONObject hiddenFieldsObject = source.optJSONObject("hiddenFields");
        // Any failure here, such as a non-string value making the cast throw, is logged and skips
        // only that hidden field.
        if (hiddenFieldsObject != null) {
            // Each key becomes a Field named after the key, with the converted value as its text;
            // these fields link back through screenHiddenFields and go into screen.hiddenFields,
            // not into screen.fields.
            for (Iterator<String> it = hiddenFieldsObject.keys(); it.hasNext(); ) {
                String hiddenFieldName =  it.next();
                try {
                    Field hiddenField = new Field();
                    hiddenField.name = hiddenFieldName;
                    hiddenField.text = (String) JSON.fromJson(hiddenFieldsObject.get(hiddenFieldName));
                    hiddenField.screenHiddenFields = screen;
                    screen.hiddenFields.add(hiddenField);
                } catch (Exception e) {
                    Logger.TDLogE(ScreenParser.class, "hiddenFields parsing error: " + e.getMessage());
                }
            }
        }

        // childScreens section
        JSONArray childScreensArray = source.optJSONArray("childScreens");
        if (childScreensArray != null) {
            // Child screens are parsed depth-first with this screen as parent; array entries that
            // are not objects are skipped without logging.
            for (int i = 0; i < childScreensArray.length(); i++) {
                JSONObject childScreenObj = childScreensArray.optJSONObject(i);
                if (childScreenObj != null) {
                    Screen childScreen = parseScreenJson(childScreenObj, screen, appVersion);
                    screen.childScreens.add(childScreen);
                }
            }
        }

        // dialog section
        JSONArray sourceDialogs = source.optJSONArray("dialogs");
        if (sourceDialogs != null) {
            for (int i = 0; i < sourceDialogs.length(); i++) {
                JSONObject sourceDialog = sourceDialogs.optJSONObject(i);
                if (sourceDialog != null) {
                    parseDialog(sourceDialog, screen);
                }
            }
        }

        // screen layout sections
        JSONArray sourceLayouts = source.optJSONArray("screenLayouts");
        // parseScreenLayout appends each layout to screen.screenLayouts itself, in array order, so
        // nothing is collected here.
        if (sourceLayouts != null) {
            for (int i = 0; i < sourceLayouts.length(); i++) {
                JSONObject sourceLayout = sourceLayouts.optJSONObject(i);
                if (sourceLayout != null) {
                    parseScreenLayout(sourceLayout, screen);
                }
            }
        }

        return screen;
    }


    /**
     * Builds one ScreenLayout with its layout id and minimum width (0 when missing), attaches its
     * sections, then appends it to the screen; non-object section entries are skipped.
     */
    private static void parseScreenLayout(JSONObject source, Screen screen) {
        ScreenLayout screenLayout = new ScreenLayout();
        screenLayout.screen = screen;
        screenLayout.layoutId = source.optString("layout-id");
        screenLayout.minWidth = source.optInt("min-width");
        JSONArray sourceSections = source.optJSONArray("sections");
        if (sourceSections != null) {
            for (int i = 0; i < sourceSections.length(); i++) {
                JSONObject sourceSection = sourceSections.optJSONObject(i);
                if (sourceSection != null) {
                    parseScreenLayoutSection(sourceSection, screenLayout);
                }
            }
        }
        screen.screenLayouts.add(screenLayout);
    }


    private static void parseScreenLayoutSection(JSONObject source, ScreenLayout screenLayout) {
        Section screenLayoutSection = new Section();
        screenLayoutSection.screenLayout = screenLayout;
        screenLayoutSection.name = source.optString("name");
        JSONArray sourceFields = source.optJSONArray("fields");
        if (sourceFields != null) {
            try {
                // A conversion failure is ignored, leaving the section's fields as constructed,
                // while the section itself is still added below.
                screenLayoutSection.fields = JSON.toList(sourceFields);
            } catch (JSONException e) {}
        }
        screenLayout.sections.add(screenLayoutSection);
    }

    /**
     * Container fields are parsed with no screen, footer or conditional owner; their only
     * back-reference is the fieldLayout set in the loop below after parsing, because parseFields
     * has no parameter for it.
     */
    private static void parseFieldLayout(JSONObject source, Field field) {
        FieldLayout fieldLayout = new FieldLayout();
        fieldLayout.field = field;
        fieldLayout.layoutId = source.optString("layout-id");
        fieldLayout.minWidth = source.optInt("min-width");

        JSONArray sourceContainerFields = source.optJSONArray("containerFields");
        parseFields(fieldLayout.containerFields, sourceContainerFields, false, null, null);
        for (Field containerField : fieldLayout.containerFields) {
            containerField.fieldLayout = fieldLayout;
        }

        field.fieldLayouts.add(fieldLayout);
    }

    /**
     * Dialog fields likewise get no screen link from parseFields; the loop below links them to the
     * dialog, and parseLayout attaches the layout through dialog.setLayout, so its return value is
     * not needed.
     */
    private static void parseDialog(JSONObject source, Screen screen) {
        TDDialog dialog = new TDDialog();
        dialog.setScreen(screen);

        dialog.setName(source.optString("name"));
        dialog.setTransition(source.optString("transition"));
        dialog.setDuration(source.optInt("duration"));

        // field section
        List<Field> dialogFields = dialog.getFields();
        parseFields(dialogFields, source.optJSONArray("fields"), false, null, null);
        for (Field f : dialogFields) {
            f.dialog = dialog;
        }

        // layout section
        parseLayout(source.optJSONObject("layout"), null, dialog);

        screen.dialogs.add(dialog);
    }


    private static void parseConditionals(Screen screen, JSONArray sourceConditionals) {
        if (sourceConditionals == null || sourceConditionals.length() == 0) {
            // null case is when the JSONArray == null
            // 0 length arrays will produce an empty Conditionals array
            return;
        }

        for (int i = 0; i < sourceConditionals.length(); i++) {

            JSONObject c = sourceConditionals.optJSONObject(i);
            if (c != null) {
                Conditional conditional = new Conditional();
                conditional.screen = screen;
                conditional.fieldName = c.optString("fieldName");
                conditional.type = c.optString("type");
                conditional.value = c.optString("value");

                JSONArray sourceConditionalFields = c.optJSONArray("fields");
                // Passing both screen and conditional means each of these fields carries a screen
                // link and a conditional link at once, unlike top-level fields whose conditional
                // is null.
                parseFields(conditional.fields, sourceConditionalFields, false, screen, conditional);
                screen.conditionals.add(conditional);
            }
        }
    }


    /**
     * Appends one parsed Field per object entry to fields, in array order; non-object entries are
     * skipped and existing entries are kept, so calling twice with the same list accumulates both
     * results.
     */
    public static void parseFields(List<Field> fields, JSONArray sourceFields, boolean isFooter, Screen screen, Conditional conditional) {
        if (sourceFields == null || sourceFields.length() == 0) {
            // null case is when the JSONArray == null
            // 0 length arrays will produce an empty Fields array
            return;
        }

        for (int i = 0; i < sourceFields.length(); i++) {
            JSONObject f = sourceFields.optJSONObject(i);
            if (f != null) {
                // parseField only stores the list reference in field.fields; adding the field to
                // that list happens here, after it is fully parsed.
                Field field = parseField(f, fields, isFooter, screen, conditional);
                fields.add(field);
            }
        }
    }

    /**
     * Builds a single Field without adding it to fields, so a direct caller must add it. isFooter
     * decides whether the screen is stored as screenFooter or as screen, so at most one of the two
     * is set.
     */
    public static Field parseField(JSONObject source, List<Field> fields, boolean isFooter, Screen screen, Conditional conditional) {
        Field field = new Field();
        field.conditional = conditional;
        if (isFooter) {
            field.screenFooter = screen;
        } else {
            field.screen = screen;
        }
        field.fields = fields;

        field.name = source.optString("name");
        field.type = source.optString("type");

        JSONObject jsonOsController = source.optJSONObject("osController");
        if (jsonOsController != null) {
            field.osController = jsonOsController.optString("iOS");
        }

        field.requestKey = source.optString("requestKey");
        field.title = source.optString("title");
        field.color = source.optString("color");
        field.textColor = source.optString("textColor");

        field.image = source.optString("image");
        // The field's action links back to this field and has no screen; a missing action key
        // leaves field.action null.
        field.action = parseAction(source.optJSONObject("action"), field, null);

        field.text = source.optString("text");

        // Only an object value gives a label; any other accessibility value is ignored.
        JSONObject jsonAccessibility = source.optJSONObject("accessibility");
        if (jsonAccessibility != null) {
            field.accessibilityLabel = jsonAccessibility.optString("label");
        }

        parseParams(source.optString("params"), field.params);

        field.dbPadding = source.optString("padding");
        // The raw string is kept in dbPadding, and a Padding object is built only when it is
        // non-empty; otherwise padding keeps its initial value.
        if (!field.dbPadding.isEmpty()) {
            field.padding = new Padding(field.dbPadding);
        }

        field.placeholder = source.optString("placeholder");
        // Field-level links are owned by the field and carry no option link.
        parseLinks(field.links, source.optJSONArray("links"), null, field);
        parseOptions(field, source.optJSONArray("options"));
        parseRules(field, source.optJSONArray("rules"));


        Object dataObject = source.opt("data");
        if (dataObject != null) {
            // Field data goes under field_data, the counterpart of screen_data on the screen.
            field.data.put("field_data", dataObject);
        }

        // fieldLayouts section
        JSONArray sourceFieldLayouts = source.optJSONArray("fieldLayouts");
        // parseFieldLayout appends each entry to field.fieldLayouts and recurses into parseFields
        // for its container fields, so nesting depth follows the JSON.
        if (sourceFieldLayouts != null) {
            for (int i = 0; i < sourceFieldLayouts.length(); i++) {
                JSONObject sourceFieldLayout = sourceFieldLayouts.optJSONObject(i);
                if (sourceFieldLayout != null) {
                    parseFieldLayout(sourceFieldLayout, field);
                }
            }
        }

        // layout section
        parseLayout(source.optJSONObject("layout"), field, null);

        return field;
    }

    /**
     * Creates a Layout only when source is non-null and links it both ways: the field or dialog
     * receives it as its layout and the layout stores both references, either of which may be
     * null. A null source returns null without touching the owner.
     */
    public static Layout parseLayout(JSONObject source, Field field, TDDialog dialog) {
        // sourceLayout can be null
        if (source == null) {
            return null;
        }

        Layout layout = new Layout();
        if (field != null) {
            field.layout = layout;
        }
        if (dialog != null) {
            dialog.setLayout(layout);
        }
        layout.field = field;
        layout.dialog = dialog;

        layout.font = Font.fromValue(source.optString("font"));

        layout.textAlign = TextAlign.fromValue(source.optString("text-align"));

        double fontSizeObj = source.optDouble("font-size");
        // optDouble returns NaN for a missing or non-numeric value, so each of these checks leaves
        // the Layout's default in place instead of storing NaN; a JSON value of 14 is narrowed to
        // 14.0f.
        if (!Double.isNaN(fontSizeObj)) {
            layout.fontSize = (float) fontSizeObj;
        }

        double fontSizeMaxObj = source.optDouble("font-size-max");
        if (!Double.isNaN(fontSizeMaxObj)) {
            layout.fontSizeMax = (float) fontSizeMaxObj;
        }

        layout.backgroundStyle = BackgroundStyle.fromValue(source.optString("background-style"));
        double cornerRadiusObj = source.optDouble("corner-radius");
        if (!Double.isNaN(cornerRadiusObj)) {
            layout.cornerRadius = (float) cornerRadiusObj;
        }

        double borderThicknessObj = source.optDouble("border-thickness");
        if (!Double.isNaN(borderThicknessObj)) {
            layout.borderThickness = (float) borderThicknessObj;
        }

        String border_color = source.optString("border-color");
        // The colour is resolved through ApiInstance.appContext only when a border colour is
        // given, so that context has to be set before parsing any layout that has border-color.
        if (!border_color.isEmpty()) {
            layout.borderColor = ColorUtils.colorForColorString(ApiInstance.appContext, border_color);
        }

        layout.alignXParent = AlignXParent.fromValue(source.optString("align-x-parent"));

        layout.alignYParent = AlignYParent.fromValue(source.optString("align-y-parent"));

        String anchor_x_to = source.optString("anchor-x-to");
        // Every anchor target below follows the same rule: a missing or empty string is stored as
        // null rather than as an empty string.
        layout.anchorXTo = anchor_x_to.isEmpty() ? null : anchor_x_to;

        layout.anchorXAlign = AnchorXAlign.fromValue(source.optString("anchor-x-align"));

        String anchor_y_to = source.optString("anchor-y-to");
        layout.anchorYTo = anchor_y_to.isEmpty() ? null : anchor_y_to;

        layout.anchorYAlign = AnchorYAlign.fromValue(source.optString("anchor-y-align"));

        String anchor_left_to_left = source.optString("anchor-left-to-left");
        layout.anchorLeftToLeft = anchor_left_to_left.isEmpty() ? null : anchor_left_to_left;

        String anchor_left_to_right = source.optString("anchor-left-to-right");
        layout.anchorLeftToRight = anchor_left_to_right.isEmpty() ? null : anchor_left_to_right;

        String anchor_right_to_right = source.optString("anchor-right-to-right");
        layout.anchorRightToRight = anchor_right_to_right.isEmpty() ? null : anchor_right_to_right;

        String anchor_right_to_left = source.optString("anchor-right-to-left");
        layout.anchorRightToLeft = anchor_right_to_left.isEmpty() ? null : anchor_right_to_left;

        String anchor_top_to_top = source.optString("anchor-top-to-top");
        layout.anchorTopToTop = anchor_top_to_top.isEmpty() ? null : anchor_top_to_top;

        String anchor_top_to_bottom = source.optString("anchor-top-to-bottom");
        layout.anchorTopToBottom = anchor_top_to_bottom.isEmpty() ? null : anchor_top_to_bottom;

        String anchor_bottom_to_bottom = source.optString("anchor-bottom-to-bottom");
        layout.anchorBottomToBottom = anchor_bottom_to_bottom.isEmpty() ? null : anchor_bottom_to_bottom;

        String anchor_bottom_to_top = source.optString("anchor-bottom-to-top");
        layout.anchorBottomToTop = anchor_bottom_to_top.isEmpty() ? null : anchor_bottom_to_top;

        // A layout is visible unless the JSON explicitly sets visible to false.
        layout.visible = source.optBoolean("visible", true);

        layout.width = Size.fromValue(source.optString("width"));
        layout.height = Size.fromValue(source.optString("height"));

        String backgroundColorObj = source.optString("background-color");
        // Background colour uses the same empty-to-null rule as the anchors.
        layout.backgroundColor = !backgroundColorObj.isEmpty() ? backgroundColorObj : null;

        JSONArray belowMultipleObj = source.optJSONArray("below-multiple");
        if (belowMultipleObj != null) {
            try {
                // A conversion error is logged and belowMultiple keeps the value it had before.
                layout.belowMultiple = JSON.toList(belowMultipleObj);
            } catch (JSONException e) {
                Logger.TDLogE(ScreenParser.class, "error: " + e.getMessage());
            }
        }

        String image_padding = source.optString("image-padding");
        // Image padding follows the padding rule in parseField: only a non-empty string creates a
        // Padding object.
        if(!image_padding.isEmpty()){
            layout.imagePadding = new Padding(image_padding);
        }
        return layout;
    }

    /**
     * Splits on a literal pipe (escaped because split takes a regex) and appends every piece,
     * keeping existing entries. For "home|profile" it adds "home" and "profile"; String.split
     * drops trailing empty pieces, so "a||" adds only "a" while "a||b" adds "a", "" and "b". An
     * empty string adds nothing.
     */
    private static void parseParams(String srcString, ArrayList<String> params) {
        if (srcString.isEmpty()) {
            return;
        }

        String[] paramsSplit = srcString.split("\\|");
        for (String aParamsSplit : paramsSplit) {
            params.add(aParamsSplit);
        }
    }

    /**
     * Adds one FieldOption per non-null element: a string becomes the option text, an object fills
     * text, value, name, selected, score, description, accessibility label and links, and any
     * other type still adds an option with only its field link set. An exception from one element
     * skips just that element.
     */
    public static void parseOptions(Field field, JSONArray sourceOptions) {

        if (sourceOptions == null) {
            return;
        }

        for (int i = 0; i < sourceOptions.length(); ++i) {
            try {
                Object option = sourceOptions.get(i);
                if (option != null) {
                    FieldOption newOption = new FieldOption();
                    newOption.field = field;

                    if (option instanceof String) {
                        newOption.text = (String) option;
                    } else if (option instanceof JSONObject) {
                        JSONObject oos = (JSONObject) option;
                        newOption.text = oos.optString("text");
                        newOption.value = oos.optString("value");
                        newOption.name = oos.optString("name");
                        newOption.selected = oos.optBoolean("selected", false);
                        newOption.score = oos.optInt("score");
                        newOption.description = oos.optString("description");
                        JSONObject optionAccessibility = oos.optJSONObject("accessibility");
                        if (optionAccessibility != null) {
                            newOption.accessibilityLabel = optionAccessibility.optString("label");
                        }
                        // parse option links
                        parseLinks(newOption.links, oos.optJSONArray("links"), newOption, null);
                    }

                    field.options.add(newOption);
                }
            } catch (Exception e) {}
        }
    }


    /**
     * Appends one Link per object entry; at both calls in this class exactly one of fieldOption
     * and field is non-null, marking which object owns the link.
     */
    public static void parseLinks(List<Link> links, JSONArray sourceLinks, FieldOption fieldOption, Field field) {

        // if no 'links' key or it's empty - do nothing
        if (sourceLinks == null) {       // null case is when the JSONArray == null
            return;
        }

        for (int i = 0; i < sourceLinks.length(); i++) {

            JSONObject sourceLink = sourceLinks.optJSONObject(i);
            if (sourceLink != null) {
                Link link = new Link();
                link.fieldOption = fieldOption;
                link.field = field;
                link.range = sourceLink.optString("range");         // string
                link.string = sourceLink.optString("string");       // string
                link.url = sourceLink.optString("url");             // string
                link.linkColor = sourceLink.optString("linkColor"); // string
                links.add(link);
            }
        }
    }

    /**
     * Builds one Rule per object entry with its questions turned into strings, so a numeric
     * question 3 becomes "3". A missing score gives 0, and a missing type or comparator gives an
     * empty string.
     */
    private static void parseRules(Field field, JSONArray sourceRules) {
        // if no 'rules' key or it's empty - do nothing
        if (sourceRules == null) {       // null case is when the JSONArray == null
            return;
        }

        for (int i = 0, arrayLength = sourceRules.length(); i < arrayLength; i++) {
            JSONObject sourceRule = sourceRules.optJSONObject(i);
            if (sourceRule != null) {
                List<String> ruleQuestions = new ArrayList<>();
                JSONArray sourceQuestions = sourceRule.optJSONArray("questions");

                if (sourceQuestions != null) {
                    for (int j = 0, sourceQuestionsLength = sourceQuestions.length(); j < sourceQuestionsLength; j++) {
                        try {
                            // A failed read is logged and skips only that question, leaving the
                            // rest of the rule intact.
                            ruleQuestions.add(sourceQuestions.get(j).toString());
                        } catch (JSONException e) {
                            Logger.TDLogE(ScreenParser.class, "parseRules, questions parsing error: " + e.getMessage());
                        }
                    }
                }


                Rule rule = new Rule(sourceRule.optString("type"), sourceRule.optInt("score"), sourceRule.optString("comparator"), ruleQuestions, field);
                // The rule is added even when it has no questions.
                field.rules.add(rule);
            }
        }
    }

    /**
     * Builds an action that links to neither a field nor a screen.
     */
    public static Action parseAction(JSONObject source) {
        return parseAction(source, null, null);
    }

    /**
     * Returns null for a missing action object, so screen.action or field.action stays null when
     * the key is absent.
     */
    private static Action parseAction(JSONObject source, Field field, Screen screen) {
        if (source == null) {
            return null;
        }

        Action action = new Action();
        action.type = source.optString("type");
        action.value = source.optString("value");
        action.needsValidation = source.optBoolean("needsValidation", false);
        action.field = field;
        // data is null when the key is absent or its value is not an object.
        action.data = source.optJSONObject("data");
        action.method = source.optString("method");
        action.screen = screen;
        action.trackingKey = source.optString("trackingKey");

        // Pre- and post-navigation entries are pipe-separated strings, split the same way as
        // params.
        parseParams(source.optString("preNavigation"), action.preNavigation);
        parseParams(source.optString("postNavigation"), action.postNavigation);

        return action;
    }


    /**
     * Returns the parsed screens for the given asset paths in list order. When Misc.isSdk() is
     * false, a path is imported only if no stored Screen row has its base name and this
     * appVersion; otherwise every path is imported.
     */
    public static List<Screen> loadScreensFromAssets(String[] screensList, Context context, int appVersion) {
        List<Screen> tdScreens = new ArrayList<>();
        List<String> screensToBeImported = new ArrayList<>();

        // SDK doesn't use the DB; otherwise only import screens not yet stored for this app version
        if (!Misc.isSdk()) {
            // All existence queries share one transaction, which is ended in finally and marked
            // successful only after every lookup has finished.
            ActiveAndroid.beginTransaction();
            try {
                for (String filePathAndName : screensList) {
                    String fileName = filePathAndName.replace(".json", "");
                    // For "Screens/sub/Login.json" this yields "Login": the extension is removed
                    // and everything up to the last slash is cut off; with no slash, lastIndexOf
                    // gives -1 and the whole name is kept.
                    fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());

                    boolean shouldImport = new Select().from(Screen.class)
                            .where("name = ? AND appVersion = ?", fileName, appVersion)
                            .exists() == false;

                    if (shouldImport) {
                        screensToBeImported.add(filePathAndName);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } else {
            screensToBeImported.addAll(Arrays.asList(screensList));
        }

        // This check runs once per call, before any parsing, whether or not any screens are
        // imported.
        if (DatabaseHelper.upgradedFrom != -1 && DatabaseHelper.upgradedFrom < 4) {
            ApiInstance.data.deleteUsers();
        }


        for (String jsonFilename : screensToBeImported) {

            Screen tdScreen = null;
            // A file that fails to load or parse is logged and skipped, so one bad file does not
            // stop the rest from loading.
            try {
                String jsonContents = Misc.loadFileFromAssets(context, jsonFilename);
                JSONObject jsonScreen = new JSONObject(jsonContents);
                tdScreen = ScreenParser.parseScreenJson(jsonScreen, null, appVersion);
            } catch (Exception e) {
                Logger.TDLogE(ScreenParser.class, "exception: " + e.getMessage());
            }

            if (tdScreen != null) {
                tdScreens.add(tdScreen);
            }

        }

        return tdScreens;
    }


    /**
     * Load all the json screen files bundled with the app into the DB
     *
     * @param context: Activity or Application context (do not use view context here)
     */
    public static synchronized void loadInitialScreens(Context context) {

        // The method is synchronized on the class, so concurrent calls run one after another; the
        // build version code is used both for the stored-screen check and as each parsed screen's
        // appVersion.
        final String[] screenFiles = getInitialScreensList(context);
        int appVersion = Misc.getBuildVersionCode(context);
        List<Screen> screens = loadScreensFromAssets(screenFiles, context, appVersion);

        ApiInstance.data.saveScreens(screens);
    }


    /**
     * An IOException while listing assets is swallowed, so the result holds whatever paths were
     * found before the failure, possibly none.
     */
    private static String[] getInitialScreensList(Context context) {

        ArrayList<String> screens = new ArrayList<>();
        try {
            scanScreensDir(context, "Screens", screens);
        } catch (IOException e) {}

        return screens.toArray(new String[] {});
    }

    /**
     * Walks the asset tree depth-first: names ending in .json are added with their path relative
     * to the asset root, e.g. Screens/onboarding/start.json, and every other name is listed again
     * as a subfolder.
     */
    private static void scanScreensDir(Context context, String path, ArrayList<String> screens) throws IOException {
        String[] screenPath = context.getAssets().list(path);
        for (int i = 0; i < screenPath.length; ++i) {
            String name = screenPath[i];
            if (name.endsWith(".json")) {
                screens.add(path + "/" + name);
            } else {
                scanScreensDir(context, path + "/" + name, screens);
            }
        }
    }


}
