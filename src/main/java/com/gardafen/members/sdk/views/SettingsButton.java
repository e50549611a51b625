/*
 * Builds a settings-style list row on top of CallToActionButton. The row draws its own rounded
 * outline and an optional fill, and can show a status or right-hand label beside the icon. The
 * constructor reads colors, margins and text from the Field, then checks the previous field: when
 * that view is also a SettingsButton not flagged as last, the earlier row loses its lower corners
 * and this row loses its upper ones. onMeasure caches the size, border width and corner radius and
 * clears the path, and onDraw rebuilds the path before painting.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * List item with a fill background and border
 */

public final class SettingsButton extends CallToActionButton {
    public static String TYPE = "settingsButton";

    /**
     * Wraps a new row and adds it to rootView at atIndex, returning whether that addition
     * succeeded; inside a ConstraintLayout the field's layout params are applied afterwards.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int atIndex) {
        SettingsButton fieldView = new SettingsButton(context, field);
        boolean added = UIFactory.Helpers.addFieldWithParams(context, rootView, atIndex, fieldView, field);
        if (rootView instanceof ConstraintLayout) UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return added;
    }

    private Field field;
    private int width, height;

    private float borderWidth;
    /**
     * Only borderPaint is created here; backgroundPaint stays null unless the field layout
     * supplies a background color, and onDraw skips the fill in that case.
     */
    private Paint backgroundPaint, borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;
    private float cornerRadius;
    /**
     * Set by removeTopCorners and removeBotCorners when rows are stacked; buildPath chooses its
     * path shape from these two flags.
     */
    private boolean noTopCorners, noBottomCorners;

    private TextView statusLabel;
    private TextView rightLabel;

    private int textColor = Color.BLACK;

    public SettingsButton(Context context, Field field) {
        super(context, field);

        this.field = field;
        // A ViewGroup skips onDraw by default, so without this the custom border and fill would
        // never be painted.
        this.setWillNotDraw(false);

        // With a null field only the base setup above runs; no colors, margins, labels or stacking
        // are applied.
        if (field == null) return;

        Resources resources = getResources();

        int verticalSeparatorHeight = resources.getDimensionPixelSize(R.dimen.gardafen_general_separator);
        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footer rows get no extra horizontal margin, so only the field's own padding insets them
        // from the parent.
        if (field.isFooter()) {
            horizontalMargin = 0;
        }

        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeJoin(Paint.Join.MITER);

        if (field.layout != null && field.layout.backgroundColor != null) {
            this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.backgroundPaint.setColor(ColorUtils.colorForColorString(context, field.layout.backgroundColor));
        }

        // An empty color string falls back to a fixed gray border.
        if (field.color.isEmpty()) this.borderPaint.setColor(0xffa9a9a9);
        else this.borderPaint.setColor(ColorUtils.colorForColorString(context, field.color));

        // Padding is given in density-independent units and converted to pixels, e.g. padding.left
        // 8 at density 2.5 becomes 20 px.
        int marginLeft = Math.round(field.padding.left * ApiInstance.density);
        int marginTop = Math.round(field.padding.top * ApiInstance.density);
        int marginRight = Math.round(field.padding.right * ApiInstance.density);
        int marginBottom = Math.round(field.padding.bottom * ApiInstance.density);

        // The top margin is reduced by one separator height, pulling each row up by that amount;
        // e.g. top padding 16 px, separator 2 px and topMargin 0 give 14 px.
        layoutParams.setMargins(marginLeft + horizontalMargin, marginTop - verticalSeparatorHeight + field.topMargin, marginRight + horizontalMargin, marginBottom);
        this.setLayoutParams(layoutParams);

        // style
        if (!field.textColor.isEmpty()) textColor = ColorUtils.colorForColorString(context, field.textColor);

        if (!field.title.isEmpty()) {
            label.setText(field.title);
            label.setTextColor(textColor);
            setTextSize();

            // Under automated testing the row gets a content description built from the field name
            // and the upper-cased title so tests can locate it.
            if (ApiInstance.isAutomatedTesting)
                setContentDescription("_CallToActionButton_" + field.name + "|" + field.title.toUpperCase());
        }

        // The icon is tinted light gray unless the field sets a text color, in which case it
        // matches the text.
        if (field.textColor.isEmpty())
            icon.setColorFilter(ColorUtils.colorForColorString(context, "lightGray"));
        else icon.setColorFilter(ColorUtils.colorForColorString(context, field.textColor));

        // stacking
        Pair<Field, View> prevFieldViewPair = Misc.getPreviousField(field);
        // Misc.getPreviousField supplies the preceding field and its view; shouldStackBelowView
        // decides whether the two rows join.
        boolean stackWithPrev = shouldStackBelowView(prevFieldViewPair.first, prevFieldViewPair.second);

        // Both branches end in setButtonBackground, since removeTopCorners calls it too; the cast
        // is safe because stacking requires a SettingsButton.
        if (stackWithPrev) {
            ((SettingsButton) prevFieldViewPair.second).removeBotCorners();
            this.removeTopCorners();
        } else setButtonBackground();

        // Only the first option is used, as a green status label; an empty text leaves the row
        // without one.
        if (field.options.size() > 0) {
            FieldOption fieldOption = field.options.get(0);
            if (fieldOption.text.isEmpty()) return;

            // add status label to the right
            this.statusLabel = new TextView(context);
            this.statusLabel.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = Math.round(10 * ApiInstance.density);

            // put label on left of icon
            params.addRule(RelativeLayout.LEFT_OF, this.icon.getId());

            this.statusLabel.setLayoutParams(params);
            this.statusLabel.setText(fieldOption.text);
            this.statusLabel.setTextColor(getResources().getColor(R.color.lightGreenColor));
            // Called again so the new status label picks up the bold body font.
            setTextSize();

            this.addView(this.statusLabel);
        }
    }

    // OVERRIDES

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // may happen if internal components of this view change dimensions, adjust the path
        if (width != this.getMeasuredWidth() || height != this.getMeasuredHeight()) {
            width = this.getMeasuredWidth();
            height = this.getMeasuredHeight();

            this.borderWidth = borderWidth();
            this.borderPaint.setStrokeWidth(borderWidth);

            this.cornerRadius = cornerRadius();
            this.path = null;
        }
    }

    private float cornerRadius() {
        // Uses the layout's corner radius scaled by density, otherwise 4 dp; e.g. cornerRadius 6
        // at density 2 gives 12 px.
        return field != null && field.layout != null && field.layout.cornerRadius != null ?
                        field.layout.cornerRadius * ApiInstance.density :
                        4.0f * ApiInstance.density;
    }

    private float borderWidth() {
        // Uses the layout's border thickness scaled by density, otherwise the general separator
        // dimension.
        return field != null && field.layout != null && field.layout.borderThickness != null ?
                    field.layout.borderThickness * ApiInstance.density :
                    getResources().getDimension(R.dimen.gardafen_general_separator);
    }

    private void removeTopCorners() {
        this.noTopCorners = true;
        this.setButtonBackground();
    }

    private void removeBotCorners() {
        this.noBottomCorners = true;
        this.setButtonBackground();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // may happen if internal components of this view change dimensions, adjust the path
        if (this.path == null) {
            buildPath();
        }

        // draw background color, if set
        if (this.backgroundPaint != null) canvas.drawPath(this.path, this.backgroundPaint);
        // draw border
        canvas.drawPath(this.path, this.borderPaint);
    }

    private void buildPath() {
        // The stroke is centred on the path, so shapes are inset by half the border width to keep
        // the stroke inside the view; e.g. a 4 px border gives a 2 px inset.
        float halfBorderW = this.borderWidth / 2f;
        if (this.noTopCorners) {
            // With no top corners the inset is half a density pixel rather than half the border
            // width.
            float cornerRtb = ApiInstance.density / 2f;
            this.path = FormTextFieldContainer.buildPathNoTopCorners(this.width, this.height,
                    cornerRtb, this.cornerRadius);
            // When both flags are set, the fully square path replaces the one built just above.
            if (this.noBottomCorners) this.path = FormTextFieldContainer.buildPathNoCorners(this.width,
                    this.height, halfBorderW);

        } else if (this.noBottomCorners) {
            this.path = FormTextFieldContainer.buildPathNoBotCorners(this.width, this.height,
                    halfBorderW, this.cornerRadius);

        } else this.path = FormTextFieldContainer.buildDefaultPath(this.width, this.height,
                halfBorderW, this.cornerRadius);
    }

    private void setButtonBackground() {
        this.setBackgroundResource(R.drawable.settings_button);
    }

    @Override
    public int getBottomMargin() {
        // Only a row flagged as last in its group reserves bottom spacing; stacked rows in between
        // get none.
        if (field.params.contains("TDFieldOptionIsLast"))
            return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding);

        return 0;
    }

    @Override
    public void onConfigurationChanged() {
        this.setTextSize();
    }

    private void setTextSize() {
        if (this.rightLabel != null) TDFont.setFont(this.rightLabel, TDFonts.fieldBodyFont());
        if (this.label != null) TDFont.setFont(this.label, TDFonts.fieldBodyFont());
        if (this.statusLabel != null) TDFont.setFont(this.statusLabel, TDFonts.fieldBodyFont().inBold());
    }

    public void updateRightLabel(String text, int textColor, boolean bold) {

        if (this.rightLabel == null) {
            // The label is created on the first call only; later calls just update its text, color
            // and weight.
            this.rightLabel = new TextView(this.context);

            //Set Label left of icon
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            if (this.icon != null) params.addRule(RelativeLayout.LEFT_OF, this.icon.getId());

            // The 10 dp gap here is computed from the display metrics density rather than
            // ApiInstance.density.
            params.setMargins(0, 0, Math.round(10 * this.getResources().getDisplayMetrics().density), 0);
            this.rightLabel.setLayoutParams(params);
            this.addView(rightLabel);
            this.setTextSize();
        }

        this.rightLabel.setText(text);
        this.rightLabel.setTextColor(textColor);

        // The typeface is set after setTextSize, so bold or light here overrides the body font for
        // this label until the next setTextSize call, such as from onConfigurationChanged.
        TDFont newFont = TDFonts.fieldBodyFont();
        if (bold) rightLabel.setTypeface(newFont.inBold().getTypeface());
        else rightLabel.setTypeface(newFont.inLight().getTypeface());
    }

    private boolean shouldStackBelowView(Field field, View fieldView) {
        // Rows join only when the previous view is a SettingsButton and the previous field does
        // not carry the TDFieldOptionIsLast param.
        return fieldView instanceof SettingsButton && !field.params.contains("TDFieldOptionIsLast");
    }

    @Override
    public void startActivityIndicatorView() {
        super.startActivityIndicatorView();

        // After the base class starts the spinner, its background is cleared so the row's own fill
        // and border stay visible behind it.
        this.spinner.setBackgroundColor(Color.TRANSPARENT);
    }
}
