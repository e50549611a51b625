/*
 * Builds a tappable call-to-action row from a Field descriptor: a text label, an icon on the
 * right, a progress spinner that stays hidden until needed, and an optional image on the left.
 * init creates the child views first and then, only when a field is present, reads the field's
 * option strings, image name, colors and layout data to style them. applyLayoutParams works out
 * the outer margins and width weight and then reapplies each child's layout params;
 * onConfigurationChanged runs it again. Backgrounds go through setBackgroundWithColor, and
 * enabling or disabling swaps between the stored color and a blended one. Starting and stopping
 * the spinner hides and restores either the icon or the label, depending on shouldCenter.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.SizeType;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.UITimer;
import com.gardafen.members.sdk.utils.accessibility.CallToActionButtonAccessibilityDelegate;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CallToActionButton extends RelativeLayout implements FieldValueHandler, IndicatorViewActions {
    public static String TYPE = "callToActionButton";

    public TextView label;
    public ImageView icon;
    public static final int CORNER_RADIUS_DEFAULT = 4;

    /**
     * Starts as GONE and is only shown by startActivityIndicatorView; its size and margins come
     * from setSpinnerLayoutParams.
     */
    protected TDProgressSpinner spinner;

    private RelativeLayout.LayoutParams labelLayoutParams;
    private RelativeLayout.LayoutParams spinnerLayoutParams;
    private RelativeLayout.LayoutParams iconLayoutParams;

    /**
     * Stays 0 until init picks a drawable; setIconLayoutParams applies it again each time, so a
     * later applyLayoutParams keeps the chosen icon.
     */
    private int iconResourceId;
    private int leftImageResourceId;
    /**
     * -1 is 0xFFFFFFFF, opaque white, which is the background when field.color is empty.
     */
    private int color = -1;
    private UITimer uiTimer;
    private int highlightColor;
    private ImageView leftImage;
    private RelativeLayout.LayoutParams leftImageLayoutParams;
    /**
     * When true, applyLayoutParams drops the side padding and uses a fixed 15 dp top margin.
     */
    private boolean isInAlertView;
    /**
     * Null when built by the inflation constructors; init then stops after the spinner, and
     * applyLayoutParams returns without doing anything.
     */
    private Field field;

    protected Context context;
    protected LinearLayout.LayoutParams layoutParams;

    /**
     * Marker value written into field.image; init reads it to hide the icon and center the label.
     */
    public static final String NO_ICON = "no_icon";

    /**
     * Returns the result of UIFactory.Helpers.addFieldWithParams; for ConstraintLayout containers
     * the field's layout params are also applied afterwards.
     */
    public static boolean create(Context context, ViewGroup container, Field field, int index) {
        CallToActionButton btn = new CallToActionButton(context, field);
        boolean success = UIFactory.Helpers.addFieldWithParams(context, container, index, btn, field);
        if (container instanceof ConstraintLayout) UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return success;
    }

    /**
     * The inflation constructors leave field null, so only the bare children are built.
     */
    public CallToActionButton(Context context) {
        super(context);
        init(context);
    }

    public CallToActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallToActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * field must be assigned before init, because init reads it at every step.
     */
    public CallToActionButton(Context context, Field field) {
        super(context);
        this.field = field;
        init(context);
    }

    public CallToActionButton(Context context, Field field, boolean isInAlertView) {
        super(context);
        this.field = field;
        this.isInAlertView = isInAlertView;
        init(context);
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Order matters: the icon is created first because the label's LEFT_OF rule needs the icon's
     * id, and each set*LayoutParams helper returns early until its params object exists.
     */
    private void init(Context context) {
        this.context = context;

        if (field != null) field.view = this;
        setGravity(Gravity.CENTER_VERTICAL);
        if (ApiInstance.isAutomatedTesting) {
            // For example, name "submit" and title "Pay now\nmonthly" give
            // "_CallToActionButton_submit|PAY NOW"; only the first title line is used, in upper
            // case.
            if (field != null && field.name != null && !field.name.isEmpty()) {
                StringBuilder contentDesc = new StringBuilder();
                contentDesc.append("_CallToActionButton_");
                contentDesc.append(field.name);
                if (field.title != null && !field.title.isEmpty()) {
                    contentDesc.append("|").append(field.title.split("\n")[0].toUpperCase());
                }
                setContentDescription(contentDesc.toString());
            }
        }

        setIcon();

        this.label = new TextView(context);
        this.labelLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.labelLayoutParams.addRule(RelativeLayout.LEFT_OF, this.icon.getId());

        this.setLabelLayoutParams();

        this.label.setTextColor(Color.WHITE);
        this.setTextSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.label.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }
        // setLabelFor holds a single id, so each later call replaces this one: without a field the
        // spinner is the final target, otherwise the icon is.
        this.setLabelFor(this.label.getId());

        addView(this.label);

        this.spinner = new TDProgressSpinner(context);
        this.spinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        this.setSpinnerLayoutParams();
        this.spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.spinner.setVisibility(View.GONE);
        this.setLabelFor(this.spinner.getId());
        addView(this.spinner);

        // Without a field there are no outer layout params, no text, no colors and no click
        // handling.
        if (field == null) {
            return;
        }

        this.layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        applyLayoutParams();

        if (!field.title.isEmpty()) this.setText(field.title);

        // An empty color string keeps the default white background from the color field.
        if (!field.color.isEmpty()) this.color = ColorUtils.colorForColorString(context, field.color);
        this.setBackgroundColor();

        // The listener is looked up at click time, so field.clickActionListener can be assigned
        // after construction.
        this.setOnClickListener(v -> {
            if (field.clickActionListener != null) {
                field.clickActionListener.onFieldClicked(field);
            }
        });

        // Turns the no-image option into the NO_ICON marker so the branch below hides the icon.
        if (field.params.contains("TDFieldOptionNoImage")) {
            field.image = CallToActionButton.NO_ICON;
        }

        // An empty name or "icn-arrow-prpl" gives the default forward arrow. NO_ICON makes the
        // icon INVISIBLE, so it keeps its space, and removes LEFT_OF so the label spans the full
        // width and is centered. Any other name is looked up as a drawable.
        if (field.image.isEmpty() || field.image.equalsIgnoreCase("icn-arrow-prpl")) {
            this.iconResourceId = R.drawable.icn_carrot_fwd_12;
            this.icon.setImageResource(this.iconResourceId);
        } else if (field.image.equals(CallToActionButton.NO_ICON)) {
            this.icon.setVisibility(View.INVISIBLE);
            this.label.setGravity(Gravity.CENTER);
            this.labelLayoutParams.removeRule(RelativeLayout.LEFT_OF);
        } else {
            Resources resources = context.getResources();

            // swap dash '-' for underscore '_'
            String image = field.image;
            // For example "icn-Star-Big" becomes "icn_star_big"; if getIdentifier returns 0,
            // iconResourceId is left unchanged.
            image = image.toLowerCase().replace("-", "_");

            int resourceId = resources.getIdentifier(image, "drawable", context.getPackageName());
            if (resourceId != 0) {
                this.iconResourceId = resourceId;
                this.icon.setImageResource(this.iconResourceId);
            }
        }

        if (field.params.contains("TDFieldOptionRotateIcon180")) {
            this.icon.setRotation(180f);
        }

        // The icon tint starts white, is replaced by textColor when that is set, and then by a
        // string tintColor from the field data; the label itself only takes textColor.
        int color = Color.WHITE;
        if (field.textColor != null && !field.textColor.isEmpty()) {
            this.label.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
            color = ColorUtils.colorForColorString(context, field.textColor);
        } else {
            this.label.setTextColor(Color.WHITE);
        }

        Object fieldDataObj = Misc.fieldDataObject(field, "tintColor");
        if (fieldDataObj instanceof String) {
            String tintColor = (String)fieldDataObj;
            color = ColorUtils.colorForColorString(context, tintColor);
        }
        this.icon.setColorFilter(color);

        // Call wins over Fax when both options are present.
        if (field.params.contains("TDFieldOptionButtonCall")) {
            this.setLeftImage(R.drawable.icn_phonenumber);
        } else if (field.params.contains("TDFieldOptionButtonFax")) {
            this.setLeftImage(R.drawable.icn_fax);
        }

        if (this.icon != null) {
            this.setLabelFor(this.icon.getId());
        }

        setUITimer();

        setTheme();

        // Runs after the background is set, so the disabled blend replaces the normal color.
        if (field.params.contains("TDFieldOptionIsInactive")) {
            setEnabled(false);
        }

        ViewCompat.setAccessibilityDelegate(
                this, new CallToActionButtonAccessibilityDelegate(this, field, label));
    }

    /**
     * Centered layout: the icon is hidden, the spinner moves from the right edge to the horizontal
     * center over the label, and the label fills the width and is centered. The spinner's params
     * object here is the same one the spinner already holds.
     */
    private void setTheme() {
        // only the centered layout of the custom theme changes anything here
        if (!shouldCenter()) return;

        this.icon.setVisibility(View.INVISIBLE);
        spinnerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.label.setGravity(Gravity.CENTER);
        this.labelLayoutParams.removeRule(RelativeLayout.LEFT_OF);
    }

    /**
     * Stores the color so that setEnabled(true) can restore it later, then repaints.
     */
    public void setColor(int color) {
        this.color = color;
        this.setBackgroundColor();
    }

    public void setBackgroundColor() {
        this.setBackgroundWithColor(this.color);
    }

    /**
     * Fields of the settings type keep their existing background. Three shapes are possible: chat
     * style uses ChatBubble's corner radius; a layout cornerRadius is converted from dp to px (8
     * dp at density 2 gives 16 px) and always clips to the shape; otherwise the default radius is
     * used. Only SettingsButton instances pass false for clipping.
     */
    public void setBackgroundWithColor(int color) {
        if (field.type.equals(SettingsButton.TYPE)) return;

        this.highlightColor = ColorUtils.getHighlightColor(color);
        boolean buttonCCWillLimitBackgroundBoundsToShape = !(this instanceof SettingsButton);
        if (field.params.contains("TDFieldOptionStyleChat")) {
            ColorUtils.setButtonBackground(this, color, this.highlightColor, buttonCCWillLimitBackgroundBoundsToShape, ChatBubble.getCornerRadius());
        } else if (field.layout != null && field.layout.cornerRadius != null) {
            final float radInPxUnits = field.layout.cornerRadius * ApiInstance.density;
            ColorUtils.setButtonBackground(this, color, this.highlightColor, true, radInPxUnits);
        } else {
            ColorUtils.setButtonBackground(this, color, this.highlightColor, buttonCCWillLimitBackgroundBoundsToShape);
        }
    }

    /**
     * Gives a flat background with no corner radius: the highlight color when focused, the plain
     * color otherwise. A StateListDrawable uses the first state that matches, so the empty
     * catch-all state must be added last.
     */
    @Override
    public void setBackgroundColor(int color) {
        StateListDrawable drawable = new StateListDrawable();

        int highlightColor = ColorUtils.getHighlightColor(color);
        ColorDrawable focusedDrawable = new ColorDrawable(highlightColor);
        ColorDrawable defaultDrawable = new ColorDrawable(color);

        drawable.addState(new int[] { android.R.attr.state_focused }, focusedDrawable);
        drawable.addState(new int[] { }, defaultDrawable);

        super.setBackground(drawable);
    }

    /**
     * A timer is only created when the option is set and the field data holds a JSONObject under
     * "ui_timer_values".
     */
    private void setUITimer() {
        if (!field.params.contains("TDFieldOptionUItimer")) return;
        Object fieldDataObj = Misc.fieldDataObject(field, "ui_timer_values");
        if (fieldDataObj instanceof JSONObject) {
            JSONObject values = (JSONObject)fieldDataObj;
            uiTimer = new UITimer(this, values);
        }
    }

    /**
     * Gives the image a generated id so the label can be placed RIGHT_OF it. With a field color
     * set, the image is tinted with that color and the background is replaced by the rounded
     * focusable drawable, overriding the color background set earlier in init.
     */
    private void setLeftImage(int image) {
        this.leftImage = new ImageView(this.context);
        this.leftImageResourceId = image;
        this.leftImage.setImageResource(image);
        int id = generateViewId();
        this.leftImage.setId(id);
        labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, id);
        this.leftImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.leftImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.setImageLayoutParams();
        addView(this.leftImage);

        if (!field.color.isEmpty()) {
            this.leftImage.setColorFilter(ColorUtils.colorForColorString(context, field.color));
            this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
        }
    }

    /**
     * The spinner is a square the size of the spinner dimension, with padding on its right side
     * only.
     */
    private void setSpinnerLayoutParams() {
        if (spinner == null || spinnerLayoutParams == null) return;
        int spinnerSize = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        this.spinnerLayoutParams.width = spinnerSize;
        this.spinnerLayoutParams.height = spinnerSize;
        spinnerLayoutParams.setMargins(
                0,
                0,
                this.getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_spinner_padding),
                0
        );
        this.spinner.setLayoutParams(spinnerLayoutParams);
    }

    /**
     * Called once from init, when field-driven centering is not set up yet, and again from
     * applyLayoutParams; the center-align option only sets gravity here.
     */
    private void setLabelLayoutParams() {
        if (labelLayoutParams == null || label == null) return;
        int horizontalMargin = this.getResources()
                .getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding);
        int verticalMargin = this.getResources()
                .getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);
        labelLayoutParams.setMargins(
                horizontalMargin,
                verticalMargin,
                horizontalMargin,
                verticalMargin
        );

        if (this.field != null && this.field.params.contains("TDFieldOptionTextAlignCenter")) {
            this.label.setGravity(Gravity.CENTER);
        }

        this.label.setLayoutParams(this.labelLayoutParams);
    }

    private void setIcon() {
        this.icon = new ImageView(context);
        this.icon.setColorFilter(Color.WHITE);
        this.icon.setId(R.id.call_to_action_button_icon);
        this.iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.setIconLayoutParams();
        addView(this.icon);
    }

    /**
     * Minimum height is chosen in this order: chat style uses 40 dp (at density 2.5 that is 100
     * px), then a layout height given in DP, then the default button height. The no-image option
     * removes the right margin.
     */
    private void setIconLayoutParams() {
        if (icon == null || iconLayoutParams == null) return;

        Layout layout = field != null ? field.layout : null;
        if (field != null && field.params.contains("TDFieldOptionStyleChat")) {
            final float heightDps = 40f;
            icon.setMinimumHeight(Math.round(ApiInstance.density * heightDps));
        } else if (layout != null && layout.height != null && layout.height.getType() == SizeType.DP) {
            icon.setMinimumHeight(Math.round(layout.height.getValue() * ApiInstance.density));
        } else {
            icon.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_height));
        }

        int horizontalMargin =
                this.getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding);
        if (field != null && field.params.contains("TDFieldOptionNoImage")) {
            horizontalMargin = 0;
        }
        this.iconLayoutParams.setMargins(0, 0, horizontalMargin, 0);
        icon.setLayoutParams(iconLayoutParams);
        icon.setImageResource(this.iconResourceId);
    }

    private void setImageLayoutParams() {
        if (this.leftImage != null && this.leftImageLayoutParams != null) {
            this.leftImage.setLayoutParams(this.leftImageLayoutParams);
            this.leftImage.setImageResource(this.leftImageResourceId);
        }
    }

    /**
     * Call and fax buttons use the plain body font; all others use the call-to-action font. Runs
     * again on configuration change.
     */
    private void setTextSize() {
        if (this.field != null && (this.field.params.contains("TDFieldOptionButtonCall") ||
                this.field.params.contains("TDFieldOptionButtonFax"))) {
            // set labels font with no customization
            TDFont.setFont(label, TDFonts.fieldBodyFont());
        } else {
            TDFont.setFont(label, TDFonts.callToActionButtonFont());
        }
    }

    /**
     * When disabled, returns false without handling the event, so taps are not consumed here and
     * no click fires.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }

    /**
     * With the subtitle option, the text keeps its case and everything from the first newline
     * onward gets its own style. For "Pay\nMonthly" the newline is at index 3, so indices 3 to 11
     * use either the body size (medium header option) or the light call-to-action typeface. The
     * retain-case option keeps the text as given; otherwise it is upper-cased.
     */
    public void setText(String title) {
        SpannableStringBuilder titleBuilder;
        if (field != null && field.params.contains("TDFieldOptionSubtitle")) {
            titleBuilder = new SpannableStringBuilder(title);

            if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                TDFont.setFont(label, TDFonts.regularFont().withMediumBodySize(getContext()));
            }

            if (title.contains("\n")) {
                int newLine = title.indexOf("\n");
                if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                    int bodyFontSize = this.context.getResources()
                            .getDimensionPixelSize(R.dimen.tdfont_regular_body_size);

                    AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(bodyFontSize);
                    titleBuilder.setSpan(absoluteSizeSpan, newLine, title.length(), 0);
                } else {
                    Typeface typeface = TDFonts.callToActionButtonFont()
                            .inLight()
                            .getTypeface();
                    CustomTypefaceSpan fontSpan = new CustomTypefaceSpan(typeface);
                    titleBuilder.setSpan(fontSpan, newLine, title.length(), 0);
                }
            }

        } else if (field != null && field.params.contains("TDFieldOptionRetainFontCase")) {
            titleBuilder = new SpannableStringBuilder(title);
        } else {
            titleBuilder = new SpannableStringBuilder(title.toUpperCase());
        }

        // Call and fax buttons are reset to the body font after any font change made above.
        if (this.field.params.contains("TDFieldOptionButtonCall") ||
                this.field.params.contains("TDFieldOptionButtonFax")) {
            TDFont.setFont(label, TDFonts.fieldBodyFont());
        }

        this.label.setText(titleBuilder);
    }

    @Override
    public void setFieldValue(Object object) {
        // no-op
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void conditionalFieldAction() {
        // no-op
    }

    /**
     * Adds half the spinner size to the on-screen x and subtracts it from y; for example, size 48
     * at (100, 200) gives (124, 176).
     */
    @SuppressWarnings("unused")
    public float[] getSpinnerCenterLocation() {
        int spinnerSize = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        float radius = spinnerSize/2f;
        int[] xy = new int[] {0, 0};
        this.spinner.getLocationOnScreen(xy);
        float xLocation = xy[0] + radius;
        float yLocation = xy[1] - radius;

        return new float[] { xLocation, yLocation };
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            this.setBackgroundColor();
        } else {
            int disabledColor = ColorUtils.blendColor(Color.WHITE, this.color, 0.35f); // 0.35 ratio
            this.setBackgroundWithColor(disabledColor);
        }
    }

    @Override
    public void startActivityIndicatorView() {
        this.icon.setVisibility(View.INVISIBLE);
        this.spinner.setColorScheme(this.field);
        this.spinner.setVisibility(View.VISIBLE);
        if (shouldCenter()) {
            this.label.setVisibility(View.INVISIBLE);
        }

        // accessibility announcement
        this.announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        if (!shouldCenter()) {
            this.icon.setVisibility(View.VISIBLE);
        } else {
            this.label.setVisibility(View.VISIBLE);
        }
        this.spinner.setVisibility(View.GONE);
    }

    /**
     * Unlike stopActivityIndicatorView, this leaves the icon and label as they were, possibly
     * still hidden.
     */
    public void hideActivityIndicatorView() {
        // do not change other visibility.
        this.spinner.setVisibility(View.GONE);
    }

    @Override
    public int getBottomMargin() { return this.getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding); }

    @Override
    public void onConfigurationChanged() {
        this.setTextSize();
        this.applyLayoutParams();
    }

    /**
     * Side padding is the general horizontal margin unless the field is a footer, is in an alert,
     * or has the zero-padding option. If several size options are present, the last one in params
     * wins; with none, the current params object is kept. Each margin adds the field padding
     * converted from dp: at density 2 with side padding 32 px, a left padding of 8 dp gives 48 px.
     * The bottom margin uses the field padding only.
     */
    private void applyLayoutParams() {
        if (this.field == null || this.layoutParams == null) {
            return;
        }
        int sidePadding = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footers, buttons in an alert view and the zero padding option get no side padding
        if (field.isFooter() || isInAlertView || this.field.params.contains("TDFieldOptionZeroPadding")) {
            sidePadding = 0;
        }

        int topPadding = this.field.topMargin;
        if (this.isInAlertView) {
            topPadding = Math.round(15f * ApiInstance.density);
        }

        int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        float weight = 0f;

        for (String param : this.field.params) {
            if (param.equals("TDFieldOptionHalfSize")) {
                weight = 0.5f;
                layoutWidth = 0;
            } else if (param.equals("TDFieldOptionTwoThirdsSize")) {
                weight = 0.666666667f;
                layoutWidth = 0;
            } else if (param.equals("TDFieldOptionThirdSize")) {
                weight = 0.333333334f;
                layoutWidth = 0;
            }
        }

        if (weight != 0f) {
            this.layoutParams = new LinearLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.layoutParams.weight = weight;
        }
        this.layoutParams.setMargins(
                sidePadding + Math.round(this.field.padding.left * ApiInstance.density),
                topPadding + Math.round(this.field.padding.top * ApiInstance.density),
                sidePadding + Math.round(this.field.padding.right * ApiInstance.density),
                Math.round(this.field.padding.bottom * ApiInstance.density)
        );
        // Chat style overrides both side margins so the button lines up next to the chat bubble
        // icon.
        if (this.field.params.contains("TDFieldOptionStyleChat")) {
            this.layoutParams.leftMargin = ChatBubble.getIconSize() + (ChatBubble.getIconMargin() * 2);
            this.layoutParams.rightMargin = ChatBubble.getMarginLabel() * 2;
        }

        Layout layout = field.layout;
        if (layout != null && layout.height != null && layout.height.getType() == SizeType.DP) {
            this.setMinimumHeight(Math.round(layout.height.getValue() * ApiInstance.density));
        }

        // The children's params are applied again after the outer params, because their sizes and
        // margins also depend on resources and field options.
        this.setLayoutParams(this.layoutParams);
        this.setIconLayoutParams();
        this.setImageLayoutParams();
        this.setLabelLayoutParams();
        this.setSpinnerLayoutParams();
    }

    private boolean isThemed() {
        // True only when ApiInstance.theme is exactly "TDThemeCustom1".
        return (ApiInstance.theme != null && ApiInstance.theme.equals("TDThemeCustom1"));
    }

    /**
     * The centered layout needs both the custom theme and the center-align option; setTheme and
     * the spinner start and stop methods all check it.
     */
    private boolean shouldCenter() {
        return (isThemed() && field.params.contains("TDFieldOptionTextAlignCenter"));
    }
}
