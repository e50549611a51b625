/*
 * Builds the small, unattached decoration views that sit beside a form text field: a fixed-width
 * status box and the icons, spinner and arrow that can be shown in it. Each method makes a new
 * view with layout params already set for the parent it expects. The status box and left icon use
 * LinearLayout params, so they belong in a horizontal LinearLayout row. The other views use
 * FrameLayout params, so they stack inside the status box and are centred vertically. Most start
 * GONE, so the caller decides which one to reveal, and no state is shared between calls.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.views.DoneIcon
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

object FormContainerViewsFactory {
  /**
   * The width comes from a dimension resource and the height fills the row, so every field's
   * status box has the same width whatever icon it holds.
   */
  fun createStatusContainer(context: Context, resources: Resources) = FrameLayout(context).apply {
    layoutParams = LinearLayout.LayoutParams(
      resources.getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width),
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    isFocusable = false
    setBackgroundColor(Color.TRANSPARENT)
    // This flag covers only the box itself, not its children, so a child such as the close button
    // can still be reached by accessibility services.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
    // The box takes its pressed and focused state from its parent, so drawable states inside it
    // follow the field as a whole.
    isDuplicateParentStateEnabled = true
  }

  /**
   * No image is set here, so the caller must supply a drawable before making the icon visible.
   */
  fun createLeftIcon(context: Context) = ImageView(context).apply {
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_VERTICAL
    }
    visibility = View.GONE
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    // SRC_ATOP paints one colour over the drawable's opaque pixels while keeping its alpha, so any
    // image the caller sets appears as a single-colour shape.
    colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
  }

  fun createSpinner(context: Context) = ProgressSpinner(context).apply {
    // The spinner is square, and both sides use the same dimension resource.
    val spinnerSize = context.resources.getDimensionPixelSize(R.dimen.gardafen_cta_spinner_size)
    layoutParams = FrameLayout.LayoutParams(
      spinnerSize,
      spinnerSize
    ).apply {
      gravity = Gravity.CENTER_VERTICAL
    }
    color = 0xFF181919.toInt()
    thickness = NumberUtils.dpToPx(2F)
    visibility = View.GONE
  }

  fun createDownArrow(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_VERTICAL
      // Margins are whole pixels, so the converted 7.5 dp is rounded to the nearest Int instead of
      // being truncated.
      leftMargin = NumberUtils.dpToPx(7.5F).roundToInt()
    }
    isFocusable = false
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
    colorFilter = PorterDuffColorFilter(0xFF565757.toInt(), PorterDuff.Mode.SRC_ATOP)
    setImageResource(
      R.drawable.ic_arrow_down_pulse
    )
  }

  fun createCloseButton(context: Context, tdField: Field) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_VERTICAL
      leftMargin = NumberUtils.dpToPx(7.5F).roundToInt()
    }
    visibility = View.GONE
    colorFilter = PorterDuffColorFilter(0xFF565757.toInt(), PorterDuff.Mode.SRC_ATOP)
    // Either password option takes precedence over the clear icon, and both options give the same
    // drawable. Only a field with neither option shows the close-circle image.
    if (
      tdField.params?.contains(
        "TDFieldOptionShowHidePassword"
      ) == true
    ) {
      setImageResource(R.drawable.ic_hide_password_pulse)
    } else if (
      tdField.params?.contains(
        "TDFieldOptionShowPasswordButton"
      ) == true
    ) {
      setImageResource(R.drawable.ic_hide_password_pulse)
    } else {
      setImageResource(R.drawable.ic_close_circle_pulse)
    }
    // When the automated-testing flag is set, the label and accessibility importance keep their
    // defaults. Otherwise the same "Clear field." label is used for all three images.
    if (!ApiInstance.isAutomatedTesting) {
      contentDescription = "Clear field.".localized()
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
    }
  }

  fun createIconDone(context: Context) = DoneIcon(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_VERTICAL
      leftMargin = NumberUtils.dpToPx(7.5F).roundToInt()
      // This top margin is added on top of vertical centring, so the done icon sits lower than the
      // other icons in the box.
      topMargin = NumberUtils.dpToPx(8)
    }
    visibility = View.GONE
  }

  fun createAsyncValidationErrorIcon(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_VERTICAL
      leftMargin = NumberUtils.dpToPx(7F).roundToInt()
    }
    visibility = View.GONE
    setImageResource(
      R.drawable.icn_error
    )
  }

  fun createCreditCardIcon(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ).also {
      it.gravity = Gravity.CENTER_VERTICAL
    }
    // The image fills the status box, and CENTER_INSIDE only scales it down to fit without
    // cropping. No drawable is set, so the caller provides the card image.
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    visibility = View.GONE
  }

  fun createCalendarView(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ).also {
      it.gravity = Gravity.CENTER_VERTICAL
    }
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    // Unlike most views here, the calendar and clock icons start VISIBLE and need no later reveal.
    visibility = View.VISIBLE
    setImageResource(R.drawable.ic_calendar_pulse)
    colorFilter = PorterDuffColorFilter(0xFF565757.toInt(), PorterDuff.Mode.SRC_ATOP)
  }

  fun createTimePickerIcon(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ).also {
      it.gravity = Gravity.CENTER_VERTICAL
    }
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    visibility = View.VISIBLE
    setImageResource(R.drawable.ic_clock_pulse)
    colorFilter = PorterDuffColorFilter(0xFF565757.toInt(), PorterDuff.Mode.SRC_ATOP)
  }

  fun createLockedView(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ).also {
      it.gravity = Gravity.CENTER_VERTICAL
    }
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    // The lock icon starts hidden, so showing it is left to the container that knows the field is
    // locked.
    visibility = View.GONE
    setImageResource(R.drawable.ic_lock_pulse)
    colorFilter = PorterDuffColorFilter(0xFF565757.toInt(), PorterDuff.Mode.SRC_ATOP)
  }
}
