package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;

/**
 * @apiNote
 *          Color properties are contextual.
 *          The color property is applied to the icon as a color filter, while the textColor property is applied
 *          to the button label.
 */

public final class FooterIconButton extends LinearLayout implements FieldValueHandler {

  /**
   * Forwards taps to the field's action listener, and does nothing when none is set.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (field.clickActionListener != null) {
        field.clickActionListener.onFieldClicked(field);
      }
    }
  };


  /**
   * The view type.
   */
  public static String TYPE = "footerIconButton";


  private int labelColor = Color.BLACK;
  private Field field;
  private Context context;
  private FormTextLabelTextView labelView;
  private ImageView icon;


  /**
   * Convenience method. Creates and adds the view to a given view group.
   *
   * @param context The creation context
   * @param parentView The view to add this field to
   * @param field The field used to create the view
   * @param index Index in the parentView the view will be inserted at
   */
  public static boolean create(Context context, ViewGroup parentView, Field field, int index) {
    FooterIconButton view = new FooterIconButton(context, field);
    boolean shouldContinue = UIFactory.Helpers.addFieldWithParams(context, parentView, index, view, field);

    if (parentView instanceof ConstraintLayout) {
      UIFactory.Helpers.applyFieldLayoutParams(context, field);
    }

    return shouldContinue;
  }


  /**
   * Constructor. The view is setup from a given field.
   *
   * @param context The creation context
   * @param field The field used to create this view
   */
  public FooterIconButton(Context context, Field field) {
    super(context);
    this.context = context;
    this.field = field;
    // The field keeps a back reference to this view.
    field.view = this;

    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    // Gravity
    if (field.params.contains("TDFieldOptionCenter")) {
      params.gravity = Gravity.CENTER_HORIZONTAL;
    } else if (field.params.contains("TDFieldOptionRight")) {
      params.gravity = Gravity.RIGHT;
    } else if (field.params.contains("TDFieldOptionLeft")) {
      params.gravity = Gravity.LEFT;
    }

    setLayoutParams(params);

    setGravity(Gravity.CENTER_VERTICAL);

    // Built-in SDK drawables for the activate and login buttons.
    if (field.name.equals("activateButton")) {
      addIconWithResource(R.drawable.icn_activate);
    } else if (field.name.equals("loginButton")) {
      addIconWithResource(R.drawable.icn_lock);
    } else {
      // The image name is lower-cased with dashes turned to underscores to match drawable resource
      // naming, e.g. "Icon-Home" becomes "icon_home". A missing resource (id 0) leaves the button
      // without an icon.
      final String imageName = field.image.toLowerCase().replace("-", "_");
      int resourceID = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
      if (resourceID != 0) {
        // Add icon
        addIconWithResource(resourceID);
      }
    }

    // The label color defaults to black when no text color is given; it is also the base for the
    // pressed highlight.
    if (!field.textColor.isEmpty()) {
      labelColor = ColorUtils.colorForColorString(context, field.textColor);
    }

    // With an empty title there is no label, and labelView stays null for the rest of this class.
    if (!field.title.isEmpty()) {
      // Add label
      labelView = new FormTextLabelTextView(context, field);

      labelView.setText(field.title);

      if (ApiInstance.isAutomatedTesting) {
        // Unique identifier for automated tests
        labelView.setContentDescription("_FooterIconButton|" + field.title);
      }

      setTextSize();

      labelView.setPadding(
        getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_left_padding),
        getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_top_padding),
        0,
        0
      );

      labelView.setDefaultKerning();
      // Clearing the label's own click handling lets taps reach this container.
      labelView.setOnClickListener(null);
      addView(labelView);

      labelView.setLayoutParams(
        new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ));

      labelView.setTextColor(labelColor);
    }

    setFocusable(true);

    // The button is focused as a whole; its children are not focused separately.
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

    // The content description is only the label's, which is set only during automated testing;
    // otherwise it stays null.
    setContentDescription(labelView != null ? labelView.getContentDescription() : null);

    setOnClickListener(clickListener);
    setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
    ViewCompat.setAccessibilityDelegate(this, new ActionableLabelAccessibilityDelegate(this, field, labelView));
  }

  /**
   * Icons are excluded from accessibility and tinted with the field color when one is given.
   */
  private void addIconWithResource(int res) {
    icon = new ImageView(context);
    LayoutParams sp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    icon.setLayoutParams(sp);
    icon.setImageResource(res);
    icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (!field.color.isEmpty()) {
      icon.setColorFilter(ColorUtils.colorForColorString(context, field.color));
    }
    addView(icon);
  }


  /**
   * With a listener, all touch handling is taken over: down and move show the pressed look, any
   * other action clears it, and an up always clicks, even if the finger moved off the button.
   * Without a listener, default handling applies.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {

    if (field.clickActionListener == null) {
      return super.onTouchEvent(ev);
    } else {
      if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
        setPressedState(true);
      } else {
        setPressedState(false);
      }

      if (ev.getAction() == MotionEvent.ACTION_UP) {
        callOnClick();
      }

      return true;
    }
  }

  /**
   * Toggle the pressed state for this view.
   *
   * @param pressed The pressed state
   */
  private void setPressedState(boolean pressed) {

    if (pressed) {
      if (icon != null) {
        icon.setAlpha(0.55f);
      }
      if (labelView != null) {
        labelView.setTextColor(ColorUtils.getHighlightColor(labelColor));
      }
    } else {
      if (icon != null) {
        icon.setAlpha(1.0f);
      }
      if (labelView != null) {
        labelView.setTextColor(labelColor);
      }
    }
  }

  private void setTextSize() {
    TDFont conditionalFont = TDFonts.fieldBodyFont().inBold();
    // Font scaling is capped at 1.2 when the field asks for limiting.
    if (TDFont.limitFontScale(field)) {
      TDFont.setFont(labelView, conditionalFont, 1.2f);
    } else {
      TDFont.setFont(labelView, conditionalFont);
    }
  }

  @Override
  public Field getField() {
    return field;
  }

  @Override
  public void setFieldValue(Object value) {
    // no-op
  }

  @Override
  public Object getFieldValue() {
    return null;
  }

  /**
   * Reapplies the font so the scale cap follows configuration changes. labelView is null when the
   * title is empty.
   */
  @Override
  public void onConfigurationChanged() {
    setTextSize();
  }

  @Override
  public void conditionalFieldAction() {}

  @Override
  public int getBottomMargin() {
    return 0;
  }
}
