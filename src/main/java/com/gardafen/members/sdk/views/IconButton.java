/*
 * A tappable row built from a Field, with an icon on the left, the title label next to it, and a
 * caret arrow on the right. A progress spinner shares the caret's spot. The constructor first
 * reads optional styling from field.data "field_data", then builds the children in a fixed order:
 * icon, spinner, caret, label. The label must come last because its RIGHT_OF and LEFT_OF rules
 * point at the icon's and caret's ids. Taps are forwarded to field.clickActionListener. When the
 * action data requests showHUD, no caret is created, and the spinner's layout refresh and the
 * start and stop indicator calls are skipped because they key off caret.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import org.json.JSONObject;

/**
 * IconButton
 * <p>
 * This class provides a way to display a button with an icon on the left side and
 * title on the right next to it. IconButton also has an arrow indicator on most cases.
 */
public class IconButton extends RelativeLayout implements FieldValueHandler, IndicatorViewActions {
    //region Type String
    public static String TYPE = "iconButton";
    //endregion

    //region private member variables

    private Context context;
    /**
     * Always created; it gets an image only when a matching drawable is found.
     */
    private ImageView icon;
    private LinearLayout.LayoutParams layoutParams;
    private Field field;
    /**
     * Stays null when the action data sets showHUD, so every use of it is null-checked.
     */
    public ImageView caret;
    private RelativeLayout.LayoutParams iconLayoutParams;
    private TextView label;
    private RelativeLayout.LayoutParams labelLayoutParams;
    private TDProgressSpinner spinner;
    private RelativeLayout.LayoutParams spinnerLayoutParams;
    private RelativeLayout.LayoutParams caretLayoutParams;

    /**
     * Multiplied by ApiInstance.density for the icon's minimum height, so 80 becomes 160 px at
     * density 2.
     */
    private final int DEFAULT_HEIGHT = 80;
    private int height = DEFAULT_HEIGHT;
    /**
     * Converted by getHorizontalPadding, so 10 becomes 20 px at density 2.
     */
    private final int DEFAULT_H_PADDING = 10;
    private int hPadding = DEFAULT_H_PADDING;
    /**
     * -1 means no override, so setTextSize keeps the bold font's own size.
     */
    private float fontSize = -1;
    private String fontWeight;
    /**
     * Kept as an Integer so that null can mean no tint at all.
     */
    private Integer iconColor;
    /**
     * White acts as the unset value: setCaret replaces a white caret colour with the brand primary
     * colour.
     */
    private int caretColor = Color.WHITE;
    /**
     * Stays 0 when no drawable was found; setIconLayoutParams passes it to setImageResource on
     * every layout pass.
     */
    private int iconResourceId;

    //endregion

    //region Factory

    /**
     * Create and configure an instance and sets it as a subview of the root view
     *
     * @param context        Activity
     * @param rootView       rootView to inflate
     * @param field          Field
     * @param insertPosition Position
     * @return boolean
     */
    public static boolean create(Context context, ViewGroup rootView,
                                 Field field, int insertPosition) {

        // Create form field UI
        IconButton formFieldUI = new IconButton(context, field);

        // The view is attached first. applyFieldLayoutParams receives only the field, which
        // already points at this view through field.view.
        UIFactory.Helpers.addToRootView(formFieldUI, rootView, insertPosition);

        // Apply layout params
        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        // Always reports success.
        return true;
    }
    //endregion

    //region constructor

    public IconButton(Context ctx, final Field field) {
        super(ctx);

        this.context = ctx;
        this.field = field;
        // Links the model back to its view so that helpers given only the Field can reach it.
        field.view = this;

        // Create layout params
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Must run before the builders below, because icon height, padding, colours and font all
        // depend on the values it reads.
        setValues();
        setIcon();
        setProgressSpinner();
        setCaret();
        // The label is built after the icon and caret so their generated ids exist for its
        // relative rules.
        setLabel();
        setColor();

        applyLayoutParams();

        // Click listener
        setOnClickListener(v -> {
            // Without a listener a tap has no effect.
            if (field.clickActionListener != null) {
                // broadcast the field that was tapped
                field.clickActionListener.onFieldClicked(field);
            }
        });
    }

    private void setValues() {
        Object fieldData = field.data.get("field_data");
        // If field_data is missing or is not a JSONObject, every style field keeps its default.
        if (fieldData == null) {
            return;
        }
        if (!(fieldData instanceof JSONObject)) {
            return;
        }
        JSONObject data = (JSONObject) fieldData;
        // optInt falls back to the default when the key is absent, so {"height":60} gives 60 and
        // {} gives 80.
        height = data.optInt("height", DEFAULT_HEIGHT);
        hPadding = data.optInt("hPadding", DEFAULT_H_PADDING);
        // Passing null as the fallback keeps fontWeight null when the key is absent, which
        // setTextSize checks.
        fontWeight = data.optString("fontWeight", null);
        // The has check keeps iconColor null unless the key is present, so the icon is tinted only
        // when asked.
        if (data.has("iconColor")) {
            iconColor = ColorUtils.colorForColorString(context,
                    data.optString("iconColor"));
        }
        if (data.has("caretColor")) {
            caretColor = ColorUtils.colorForColorString(context, data.optString("caretColor"));
        }
        if (data.has("fontSize")) {
            fontSize = (float) data.optDouble("fontSize");
        }
    }

    private void setColor() {
        int color = Color.WHITE;
        // An empty field.color gives a white background; the pressed highlight is derived from the
        // same base colour.
        if (!field.color.isEmpty()) color = ColorUtils.colorForColorString(context, field.color);
        ColorUtils.setButtonBackground(this, color, ColorUtils.getHighlightColor(color), false);
    }

    private void setCaret() {
        if (field.action.data != null) {
            // showHUD is honoured whether it is sent as boolean true or as the number 1.
            // optBoolean alone does not treat 1 as true. Either case returns early and leaves
            // caret null.
            if (field.action.data.optBoolean("showHUD") || field.action.data.optInt("showHUD", 0) == 1) {
                return;
            }
        }

        caret = new ImageView(context);
        caret.setId(View.generateViewId());

        // With TDFieldOptionNoImage the caret view is still added, just without a drawable, so the
        // label's LEFT_OF rule keeps an anchor.
        if (!field.params.contains("TDFieldOptionNoImage"))
            caret.setImageResource(R.drawable.icn_carrot_fwd_12);

        // A caret colour that is explicitly white cannot be shown, because white is treated as
        // unset and replaced by the brand colour.
        if (caretColor != Color.WHITE) {
            caret.setColorFilter(caretColor);
        } else
            caret.setColorFilter(ColorUtils.brandPrimaryColor(context));
        caretLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The spinner uses the same centre-vertical and right-aligned rules, so both views occupy
        // the same spot.
        caretLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        caretLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setCaretLayoutParams();

        addView(caret);
    }

    private void setProgressSpinner() {
        spinner = new TDProgressSpinner(context);
        spinner.setId(View.generateViewId());
        spinnerLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Hidden until startActivityIndicatorView swaps it in for the caret.
        spinner.setVisibility(GONE);
        setSpinnerLayoutParams();
        addView(spinner);
    }

    private void setSpinnerLayoutParams() {
        Resources res = getResources();
        // The same resource sets both width and height, so the spinner is always square.
        int dimension = res.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        spinnerLayoutParams.width = dimension;
        spinnerLayoutParams.height = dimension;

        // The right margin equals the horizontal padding, e.g. 20 px for hPadding 10 at density 2.
        spinnerLayoutParams.setMargins(0, 0, getHorizontalPadding(), 0);
        spinner.setLayoutParams(spinnerLayoutParams);
    }
    //endregion

    //region set icon

    /**
     * Sets Icon image for the button. Since icons are looked up
     * by convention, if it cant find one no image is set.
     */
    private void setIcon() {
        // Image
        icon = new ImageView(context);
        icon.setId(View.generateViewId());
        if (iconColor != null) {
            icon.setColorFilter(iconColor.intValue());
        }

        if (!field.image.isEmpty()) {
            // Icons are looked up by name: "Card-Icon" becomes the drawable name "card_icon" in
            // the app's own package.
            int resId = context.getResources().getIdentifier(
                    field.image.toLowerCase().replace("-", "_"),
                    "drawable", context.getPackageName());
            // getIdentifier returns 0 when nothing matches; the icon is then left without an image
            // and iconResourceId stays 0.
            if (resId != 0) {
                iconResourceId = resId;
                icon.setImageResource(resId);
            }
        }

        iconLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        setIconLayoutParams();
        addView(icon);
    }
    //endregion

    private int getHorizontalPadding() {
        // Scales the dp-style padding to pixels, e.g. hPadding 10 at density 1.5 gives 15 px.
        return Math.round(ApiInstance.density * hPadding);
    }

    //region setLayout
    private void setLabel() {
        label = new TextView(context);
        labelLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        // When caret is null there is no LEFT_OF rule, so the MATCH_PARENT label runs to the right
        // edge.
        if (caret != null) labelLayoutParams.addRule(RelativeLayout.LEFT_OF, caret.getId());

        if (field.textColor.isEmpty()) {
            label.setTextColor(Color.BLACK);
        } else {
            label.setTextColor(ColorUtils.colorForColorString(context,
                    field.textColor));
        }
        setLabelLayoutParams();

        label.setText(field.title);
        label.setId(View.generateViewId());
        // setLabelFor needs an id on this view, so one is generated if none was assigned. Screen
        // readers then use the label's text for the button.
        if (getId() == View.NO_ID) setId(View.generateViewId());
        label.setLabelFor(getId());
        // Called after the label exists because setTextSize styles the label.
        setTextSize();
        addView(label);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
        applyLayoutParams();
    }

    /**
     * Setting layout parameters
     */
    private void applyLayoutParams() {
        if (layoutParams == null) return;

        Resources res = getResources();

        int marginPx = res.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // If the field is a footer or the EdgeToEdge flag is set, do not apply margins
        if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")) {
            marginPx = 0;
        }

        // Example: a 16 px resource margin, padding.left 4 and density 2 give a left margin of 24
        // px. The top margin adds field.topMargin unscaled, and the bottom margin has no resource
        // margin.
        layoutParams.setMargins(
                marginPx + Math.round(field.padding.left * ApiInstance.density),
                field.topMargin + Math.round(field.padding.top * ApiInstance.density),
                marginPx + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density));

        setLayoutParams(layoutParams);

        // The child layouts are rebuilt as well because their sizes depend on density and
        // resources.
        setIconLayoutParams();
        setLabelLayoutParams();
        // In the showHUD case the spinner keeps the margins it was given in the constructor.
        if (caret != null) { // caret may be null if it was used to show HUD
            setSpinnerLayoutParams();
            setCaretLayoutParams();
        }
    }

    private void setCaretLayoutParams() {
        int paddingPx = getHorizontalPadding();
        // The right margin is a fixed 15 units, e.g. 30 px at density 2, while the left margin
        // follows hPadding.
        caretLayoutParams.setMargins(paddingPx, 0, Math.round(15 * ApiInstance.density), 0);
        caret.setLayoutParams(caretLayoutParams);
    }

    private void setIconLayoutParams() {
        // The icon's minimum height sets the row height, e.g. height 80 at density 2 gives 160 px.
        icon.setMinimumHeight(Math.round(height * ApiInstance.density));
        icon.setImageResource(iconResourceId);
        int paddingPx = getHorizontalPadding();
        iconLayoutParams.setMargins(paddingPx, 0, paddingPx, 0);
        icon.setLayoutParams(iconLayoutParams);
    }

    private void setLabelLayoutParams() {
        // One resource value is used for both the top and bottom label margins.
        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);

        labelLayoutParams.setMargins(0, padding, 0, padding);
        label.setLayoutParams(labelLayoutParams);
    }

    //endregion

    //region Font setting
    private void setTextSize() {
        // Starts from the bold font and only then applies any size or weight overrides from
        // field_data.
        TDFont font = TDFonts.boldFont();
        // Uses scaledDensity so the size follows the user's text scaling, e.g. 16 at scaledDensity
        // 2 gives 32.
        if (fontSize != -1) font.setSize(ApiInstance.scaledDensity * (fontSize));
        if (fontWeight != null && !fontWeight.isEmpty()) {
            // Only "light" and "medium" change the weight; any other value keeps the bold font.
            switch (fontWeight) {
                case "light":
                    font.inLight();
                    break;

                case "medium":
                    font.inMedium();
                    break;
            }
        }
        TDFont.setFont(label, font);

    }

    @Override
    public Object getFieldValue() {
        // The button holds no value, so it always returns null.
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }
    //endregion

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public int getBottomMargin() {
        // Adds no extra space below the button.
        return 0;
    }

    @Override
    public void startActivityIndicatorView() {
        if (caret == null) return;
        // INVISIBLE rather than GONE keeps the caret's space, so the label's LEFT_OF anchor and
        // width stay unchanged while the spinner shows.
        caret.setVisibility(View.INVISIBLE);
        spinner.setColorScheme(field);
        spinner.setVisibility(VISIBLE);
        // A spoken cue so screen reader users know the tap started work.
        announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        // Does nothing in the showHUD case, where there is neither caret nor a visible spinner.
        if (caret == null) return;
        caret.setVisibility(View.VISIBLE);
        spinner.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled the event is not consumed, so the click listener never fires.
        if (isEnabled()) return super.onTouchEvent(event);
        return false;
    }
}
