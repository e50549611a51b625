/*
 * Lays out one form row bound to a Field, with margins, a title label, separator borders and focus
 * highlighting that subclasses assemble from protected helpers. The constructor links the field
 * back to this view, then subclasses call setLayoutParams, addTitleLabel and the border helpers.
 * addTitleLabel must run before addBottomBorder, because the bottom border aligns to the title
 * label's id. Both borders must exist before focus can change, because setHighlighted recolours
 * both of them. Highlighting uses the screen's bar colour, a green fallback, or the gray separator
 * colour when not highlighted.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public abstract class FormCellBase extends RelativeLayout implements FieldValueHandler {

	protected View topBorder;
	protected View bottomBorder;
	protected float density;
	protected Field field;
	public ImageView checkButton;
	protected TextView titleLabel;
    protected MainActivity mainAct;


	public FormCellBase(MainActivity act, Field field) {
		super(act);
		// Scale factor used to turn the dp values in field.padding into pixels for margins and the
		// label's right margin.
		density = act.getResources().getDisplayMetrics().density;
		mainAct = act;
        this.field = field;
		// Gives the Field a reference back to the view that renders it.
		field.view = this;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			setDefaultFocusHighlightEnabled(false);
		}
        setBackgroundResource(R.drawable.gardafen_bg_text_field);
	}

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            // Losing focus always returns the borders to the gray separator colour.
            setHighlighted(false);
        } else {
            // In touch mode a tap can give focus without a highlight, so only keyboard or
            // directional focus colours the borders.
            if (!isInTouchMode()) {
                setHighlighted(true);
            }
        }
    }

    protected void addTopBorder() {
        topBorder = new View(mainAct);
        RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        topBorder.setLayoutParams(params);
        topBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(topBorder);
    }

	protected void addBottomBorder() {
	    bottomBorder = new View(mainAct);
	    bottomBorder.setId(R.id.cell_bottom_border);
        RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        // Reads titleLabel's id, so addTitleLabel must already have run or this throws on a null
        // label.
        params.addRule(ALIGN_BOTTOM, titleLabel.getId());
        bottomBorder.setLayoutParams(params);
        bottomBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(bottomBorder);
    }

	protected void setLayoutParams() {
        int leftmargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The separator height is subtracted so the bottom border fits inside the requested
        // padding; for example, padding.bottom 10 at density 2 with a 2 px separator gives 20 - 2
        // = 18 px.
        int bottommargin = Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        // The indent doubles the base horizontal margin on both sides, not only the left.
        if (field.params.contains("TDFieldOptionIndent")) {
            leftmargin *= 2;
        }
        // Checked after the indent, so a footer always spans the full width even when it is also
        // indented.
        if (field.isFooter()) {
            leftmargin = 0;
        }

        // This branch writes field.topMargin back onto the Field, so the chosen top margin
        // persists for later layout passes, and it replaces the padding-based bottom margin.
        if (field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
            if (!field.params.contains("TDFieldOptionDropdownFirst")) {
                field.topMargin = 0;
            } else {
                field.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
            }
            bottommargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same base margin is added to the left and the right, each plus its own scaled
        // padding side; the top adds field.topMargin on top of the scaled top padding.
        params.setMargins(leftmargin + Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                leftmargin + Math.round(field.padding.right * density),
                bottommargin);

        setLayoutParams(params);
    }

	protected void addTitleLabel() {
        titleLabel = new TextView(mainAct);
        titleLabel.setMinimumHeight(mainAct.pixDimen(R.dimen.gardafen_cell_height));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Subclasses that create checkButton before calling this get a title that stops at the
        // button; otherwise the title keeps a 20 dp right margin, which is 60 px at density 3.
        if (checkButton != null) {
            params.addRule(RelativeLayout.LEFT_OF, checkButton.getId());
        } else {
            params.rightMargin = Math.round(density * 20);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_title_padding);
        titleLabel.setPadding(padding, padding, padding, padding);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setId(R.id.cell_check_title_label);
        titleLabel.setLayoutParams(params);
        setTextSize();
        titleLabel.setTextColor(Color.BLACK);
        titleLabel.setGravity(Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }
        addView(titleLabel);
    }

	private void setTextSize() {
	    TDFont.setFont(titleLabel, TDFonts.fieldBodyFont());
    }

	@Override
	public int getBottomMargin() {
        // Only a field marked as last in its group reports extra bottom space; every other field
        // reports 0.
        if (field.params.contains("TDFieldOptionIsLast")) {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding);
        }
		return 0;
	}

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the body font to the title, so the text size follows configuration changes.
        setTextSize();
    }

    protected void setHighlighted(boolean isHighlighted) {
        int color = getBorderColor(isHighlighted);
        // Both borders must have been added by then, or these calls throw.
        topBorder.setBackgroundColor(color);
        bottomBorder.setBackgroundColor(color);
    }

    protected int getBorderColor(boolean isHighlighted) {
        int color;
        if (isHighlighted) {
            // Falls back to a fixed green when the field has no screen to take its bar colour
            // from.
            if (field == null || field.screen == null) {
                color = getResources().getColor(R.color.lightGreenColor);
            } else {
                color = ColorUtils.colorForColorString(mainAct, field.screen.barColor);
            }
        } else {
            color = getResources().getColor(R.color.secondaryGrayColor);
        }

        return color;
    }
}
