package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

/**
 * The `TDFieldOptionEdgeToEdge` field parameter allows for Dividers without side-padding.
 *
 */

public final class Divider extends View implements FieldValueHandler {

  /**
   * The view type.
   */
  public static String TYPE = "divider";
  private Field field;

  /**
   * Convenience method. Creates and adds the view to a given view group.
   *
   * @param context The creation context
   * @param parentView The view to add this field to
   * @param field The field used to create the view
   * @param index Index in the parentView the view will be inserted at
   */
  public static boolean create(Context context, ViewGroup parentView, Field field, int index) {
    // Builds the divider and inserts it at the given index; constraint layout parameters are
    // applied only when the parent is a ConstraintLayout. Always returns true so the caller keeps
    // going.
    Divider divider = new Divider(context, field);
    UIFactory.Helpers.addToRootView(divider, parentView, index);

    if (parentView instanceof ConstraintLayout) {
      UIFactory.Helpers.applyFieldLayoutParams(context, field);
    }

    return true;
  }

  /**
   * Constructor. The view is setup from a given field.
   *
   * @param context The creation context
   * @param field The field used to create this view
   */
  public Divider(Context context, Field field) {
    super(context);
    this.field = field;

    // An empty color string falls back to black.
    if (!field.color.isEmpty()) {
      setBackgroundColor(ColorUtils.colorForColorString(context, field.color));
    } else {
      setBackgroundColor(Color.BLACK);
    }

    final float scale = getResources().getDisplayMetrics().density;

    // The field text property is the formatted string for the height.
    // Defaults to 1 if no hint is provided.
    int dividerHeight = Misc.parseInt(field.text);
    // A parse result of -1 is treated as "no height given", giving one density-independent pixel,
    // e.g. 3 on a density of 3.0. A height given in the text of 2 on density 3.0 becomes 6 pixels.
    if (dividerHeight == -1) {
      dividerHeight = Math.round(scale);
    } else {
      dividerHeight = Math.round(dividerHeight * scale);
    }

    // Layout params are LinearLayout params even though create may add the view to other parents.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dividerHeight
    );

    // Horizontal margin in pixels, added to the scaled field padding.
    int hMarginPx = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

    // If the divider is edge-to-edge, do not apply horizontal margins
    if (field.params.contains("TDFieldOptionEdgeToEdge")) {
      // Edge-to-edge drops only the general margin; field padding is still scaled and applied on
      // both sides.
      hMarginPx = 0;
    }

    // Field padding is in density-independent units and is scaled, while topMargin is added
    // unscaled and the bottom gets no extra margin.
    params.setMargins(
      (Math.round(field.padding.left * scale)) + hMarginPx,
      (Math.round(field.padding.top * scale)) + field.topMargin,
      hMarginPx + (Math.round(field.padding.right * scale)),
      (Math.round(field.padding.bottom * scale))
    );

    setLayoutParams(params);
  }

  @Override
  public Field getField() {
    return field;
  }

  @Override
  public void setFieldValue(Object value) {}

  @Override
  public Object getFieldValue() {
    return null;
  }

  @Override
  public void onConfigurationChanged() {
    // No-op
  }

  @Override
  public void conditionalFieldAction() {}

  @Override
  public int getBottomMargin() {
    return 0;
  }

}
