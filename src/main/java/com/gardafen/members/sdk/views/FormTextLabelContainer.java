/*
 * Builds a vertical, read-only label for one Field: an optional gray title above a bold value, and
 * an optional divider line beneath them. The static create method builds the container and adds it
 * to a parent. The constructor converts the raw field text according to the field's options, sets
 * margins from padding and size options, and applies fonts last through setTextSize.
 * onConfigurationChanged runs setTextSize again. The field gets a back-reference to this view, and
 * getFieldValue reads the field's raw text rather than the converted text shown on screen.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormTextLabelContainer extends LinearLayout implements FieldValueHandler {
	public static String TYPE = "formTextLabel";

	private Field field;
	private FormTextLabelTextView titleTextField;
	private FormTextLabelTextView valueView;
	private LinearLayout.LayoutParams rlp;
	private boolean isLocked;

	/**
	 * Returns the flag from addFieldWithParams unchanged. The extra applyFieldLayoutParams step
	 * runs only when the parent is a ConstraintLayout, after the container has been added.
	 */
	public static boolean create(ActivityBase activity, ViewGroup parent, Field field, int position, IFieldControllerActions actions) {
		FormTextLabelContainer container = new FormTextLabelContainer(activity, field, actions);
		boolean inParent = UIFactory.Helpers.addFieldWithParams(activity, parent, position, container, field);
		if (parent instanceof ConstraintLayout) {
			UIFactory.Helpers.applyFieldLayoutParams(activity, field);
		}
		return inParent;
	}

	@Override
	public void setFieldValue(Object value) {

	}

	@Override
	public String getFieldValue() {
		// An empty text gives null, not an empty string. Otherwise every '$' is removed, so
		// "$12.50" becomes "12.50".
		if (field.text.isEmpty()) return null;
		return field.text.replace("$", "");
	}

	public void setText(String text) {
		// Does nothing when the field had an empty title, because the title view is created only
		// for a non-empty title.
		if (titleTextField == null) return;
		titleTextField.setText(text);
	}

	@Override
	public void conditionalFieldAction() {
		// Nothing here
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	@Override
	public Field getField() {
		return field;
	}

	public FormTextLabelContainer(ActivityBase activity, Field aField, IFieldControllerActions actions) {
		super(activity);
		field = aField;
		field.view = this;
		setOrientation(LinearLayout.VERTICAL);
		if (field.params.contains("TDFieldOptionRight")) {
			setGravity(Gravity.RIGHT);
		}

		// Converts dp values to pixels below. For example, a 1.25dp title margin at density 2.0 is
		// 2.5, which rounds to 3 px.
		float scale = getResources().getDisplayMetrics().density;

		if (!field.title.isEmpty()) {
			titleTextField = new FormTextLabelTextView(activity);
			LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tlp.bottomMargin = Math.round(scale * 1.25f);
			titleTextField.setLayoutParams(tlp);
			titleTextField.setText(field.title);
			addView(titleTextField);
			titleTextField.setTextColor(ColorUtils.colorForColorString(activity, "darkGray"));
		}

		if (!field.text.isEmpty()) {
			String value = field.text;
			// Only one conversion applies. Full date wins over Y/N, which wins over state lookup.
			if (field.params.contains("TDFieldOptionConvertFullDate")) {
				value = Misc.fullDateTimeFormatWithTimeZonePlus(actions.getTimeZone(), field.text);
			} else {
				if (field.params.contains("TDFieldOptionConvertBool")) {
					// Only an exact "Y" gives the localized "Yes". Any other text, including "y"
					// or "N", gives "No".
					if (field.text.equals("Y")) {
						value = ApiInstance.activityHelper.getLocalizedString("Yes");
					} else {
						value = ApiInstance.activityHelper.getLocalizedString("No");
					}
				} else if (field.params.contains("TDFieldOptionConvertState")) {
					// The asset is read as a JSON array of objects with "value" and "text" keys,
					// and the first entry whose value equals the field text is used. If reading or
					// parsing fails, or nothing matches, the raw text is kept.
					try {
						String data = Misc.loadFileFromAssets(activity, "gardafen_sdk/state_strings.txt");

						JSONArray stateNames = new JSONArray(data);
						for (int i = 0; i < stateNames.length(); i++) {
							JSONObject state = stateNames.getJSONObject(i);
							String abv = state.optString("value");
							if (field.text.equals(abv)) {
								value = state.optString("text");
								break;
							}
						}
					} catch (Exception e) {
					}
				}
			}

			// Runs after conversion, so a converted "Yes" is shown as "YES".
			if (aField.params.contains("TDFieldOptionCapitalizeCharacters")) {
				value = value.toUpperCase();
			}

			// The three-argument constructor wires up the field's links and actions. The
			// one-argument view is a plain label with no field.
			if (field.params.contains("TDFieldOptionIsLink")) {
				valueView = new FormTextLabelTextView(activity, field, actions);
			} else {
				valueView = new FormTextLabelTextView(activity);
			}
			// Bold must be set before setText, because setText reapplies the appearance, which
			// reads the bold flag. In link mode, this setText also replaces the title that the
			// link constructor had shown with the converted value.
			valueView.setBold(true);
			valueView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			valueView.setText(value);
			if (!field.textColor.isEmpty()) {
				valueView.setTextColor(ColorUtils.colorForColorString(activity, field.textColor));
			} else {
				valueView.setTextColor(Color.BLACK);
			}
			addView(valueView);
		}

		// Full width and wrap height. The width and side margins may be overridden later by the
		// size options.
		rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With a divider, the padding values go into the divider's margins in dp, plus 7.5dp on
		// top and 3dp below; topMargin is added in pixels, unscaled. For example, density 2 with
		// zero padding gives a 15 px top margin. The container itself then gets only the side
		// margins, and footers get none.
		if (field.params.contains("TDFieldOptionHasBottomDivider")) {
			View divider = new View(activity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
			layoutParams.setMargins(Math.round(scale * field.padding.left), Math.round(scale * (7.5f + field.padding.top)) + field.topMargin, Math.round(scale * field.padding.right), Math.round(scale * (3.0f + field.padding.bottom)));
			divider.setLayoutParams(layoutParams);
			if (!field.color.isEmpty()) {
				divider.setBackgroundColor(ColorUtils.colorForColorString(activity, field.color));
			} else {
				divider.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
			}
			addView(divider);
			if (!field.isFooter()) {
				int side = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
				rlp.setMargins(side, 0, side, 0);
			}
		} else {
			// Side margin plus scaled padding. For example, a side margin of 32 px with
			// padding.left 4 at density 2 gives 40 px.
			int side = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
			rlp.setMargins(side + Math.round(scale * field.padding.left), Math.round(scale * field.padding.top) + field.topMargin, side + Math.round(scale * field.padding.right), Math.round(scale * field.padding.bottom));
		}

		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		float weight = 0;

		// The margins are copied so that the size options can clear left and right while keeping
		// top and bottom.
		int left = rlp.leftMargin;
		int top = rlp.topMargin;
		int right = rlp.rightMargin;
		int bottom = rlp.bottomMargin;

		// re-configure if our params contain this
		for (String p : field.params) {
			if (p.equals("TDFieldOptionHalfSize")) {
				left = 0;
				right = 0;
				width = 0;
				weight = 0.5f;
			} else if (p.equals("TDFieldOptionTwoThirdsSize")) {
				left = 0;
				right = 0;
				width = 0;
				weight = 0.66666666666666666666666666666667f;
			} else if (p.equals("TDFieldOptionThirdSize")) {
				left = 0;
				right = 0;
				width = 0;
				weight = 0.33333333333333333333333333333333f;
			}
			if (p.equals("TDFieldOptionLocked")) {
				isLocked = true;
			}
		}
		rlp.width = width;
		rlp.weight = weight;
		rlp.setMargins(left, top, right, bottom);
		setLayoutParams(rlp);

		// 8dp of bottom padding, which is 24 px at density 3.
		setPadding(0, 0, 0, Math.round(scale * 8.0f));

		setTextSize();
	}

	/**
	 * The title always gets the title label font. For the value, FontHeader takes priority and
	 * also gets a negative 6dp top padding to pull the text up. Next comes Bold, except with
	 * Pharmacy, which gives the body font, then MediumHeader, which gives the header font;
	 * anything else gets the body font.
	 */
	private void setTextSize() {
		if (titleTextField != null) {
			TDFont.setFont(titleTextField, TDFonts.fieldTitleLabelFont());
		}

		if (valueView != null) {
			if (field.params.contains("TDFieldOptionFontHeader")) {
				TDFont.setFont(valueView, TDFonts.fieldHeaderFont());
				float scale = getResources().getDisplayMetrics().density;
				valueView.setPadding(0, -Math.round(scale * 6.0f), 0, 0);
			} else if (field.params.contains("TDFieldOptionBold") && !field.params.contains("TDFieldOptionFontPharmacy")) {
				TDFont.setFont(valueView, TDFonts.fieldBodyFont());
			} else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
				TDFont.setFont(valueView, TDFonts.fieldHeaderFont());
			} else {
				TDFont.setFont(valueView, TDFonts.fieldBodyFont());
			}
		}
	}

	@Override
	public void onConfigurationChanged() {
		setTextSize();
	}
}
