/*
 * Shows a form text label as a LinearLayout row, with the label text view and an optional icon
 * before or after it. FormTextLabelViewModel derives the text, colors, icon side and flags from
 * the Field. The init block then sets the layout params, adds the label, inserts the icon, applies
 * background and padding, and wires up clicks and accessibility. Touches dim the icon while
 * pressed and fire the click on release, but only when the field has a click listener. The field
 * value is read-only from the field text, and the error state is delegated to DefaultErrorHandler.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultErrorHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.FormFields
import com.gardafen.members.sdk.utils.FormTextLabelUtils
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.views.form.text.utils.screenName
import com.gardafen.ui.NumberUtils

class FormTextLabel(context: Context, private val tdField: Field) : LinearLayout(context),
    FieldValueHandler, IErrorHandler {
    /**
     * Set only by addIconView and null when no icon was resolved, so the alpha changes in
     * setPressedState do nothing without an icon.
     */
    var image: ImageView? = null
        private set

    private val errorHandler = DefaultErrorHandler()

    val label: FormTextLabelTextView = FormTextLabelTextView(context, tdField)

    /**
     * Declared before the init block, so Kotlin initializes it first and init can read every
     * derived value.
     */
    private val viewModel: FormTextLabelViewModel = FormTextLabelViewModel(context, tdField)

    enum class IconPosition {
        LEFT,
        RIGHT
    }

    init {
        tdField.view = this

        // Labels on a single or the same line take relative layout params,
        // aligned to the parent's right if requested
        if (viewModel.isSingleLine || viewModel.isTheSameLine) {
            // These params take effect only inside a RelativeLayout parent, where
            // ALIGN_PARENT_RIGHT pins the label to the right edge.
            val layoutParams = RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
            if (viewModel.hasOptionRight) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            setLayoutParams(layoutParams)
        }

        configureLabel()

        // Must follow configureLabel, because addIconView places the icon relative to the label's
        // child index.
        viewModel.iconPosition?.let { addIconView(it) }

        // Set border corner & specific background color (if specified)
        viewModel.labelCornerRadius?.let {
            background = FormTextLabelUtils.createBackgroundDrawable(
                context,
                it,
                viewModel.labelBackgroundColor
            )
        }

        viewModel.labelInnerPadding?.let {
            setPadding(it)
        }

        // Clicks are forwarded to the field's clickActionListener, and nothing happens when it is
        // null.
        setOnClickListener {
            tdField.clickActionListener?.onFieldClicked(tdField)
        }

        tdField.view = this

        // Setup footer padding
        if (viewModel.isFooter) {
            // Footer labels with an icon get the same padding above and below the text
            if (viewModel.hasIcon) {
                val paddingVertical =
                    resources.getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)
                setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical)
            }
        }

        isFocusable = viewModel.isFocusable

        // Blocking descendants makes the whole row take focus as one unit instead of the inner
        // text view.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        if (viewModel.labelCornerRadius == null) {
            setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        }

        // Automated-testing builds get a content description that encodes the label text and
        // screen name, in place of the accessibility delegate.
        if (ApiInstance.isAutomatedTesting) {
            contentDescription = "_Text_${viewModel.labelText}|${tdField.screenName()}"
        } else {
            ViewCompat.setAccessibilityDelegate(
                this, ActionableLabelAccessibilityDelegate(
                    this, tdField, label
                )
            )
        }
    }

    /**
     * Runs before any icon is added, so the label is the row's first child.
     */
    private fun configureLabel() {
        label.setLayoutParams(
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).also {
                it.setMargins(0, 0, 0, 0)
            }
        )

        label.text = viewModel.labelText
        label.setTextColor(viewModel.labelTextColor)
        label.setDefaultKerning()
        setTextSize()
        addView(label)
    }

    private fun addIconView(iconPosition: IconPosition) {
        // If the image name does not resolve, nothing is added and image stays null.
        val imageView: ImageView? =
            FormFields.getImageViewForResourceName(context, tdField.image)

        imageView?.let {
            // Colorize the image if specified in TD Field
            it.setColorFilter(ColorUtils.colorForColorString(context, tdField.color))

            // The margins are edited in place, so the returned view must already carry
            // LinearLayout.LayoutParams.
            val iconContainerParams = it.layoutParams as LinearLayout.LayoutParams
            // The first matching option wins, so Fax takes priority over AdjustIcon, and only
            // AdjustIcon also shifts the icon down by 1dp.
            val iconMargin = when {
                tdField.params.contains("TDFieldOptionLabelFax") ->
                    resources.getDimensionPixelSize(R.dimen.spacing_22)

                tdField.params.contains("TDFieldOptionAdjustIcon") -> {
                    iconContainerParams.topMargin =
                        NumberUtils.dpToPx(1)
                    resources.getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding)
                }

                else ->
                    resources.getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_normal_padding)
            }

            setIconHorizontalMargin(iconPosition, iconContainerParams, iconMargin)

            iconContainerParams.gravity = Gravity.CENTER_VERTICAL

            // With the label at index 0, a LEFT icon is inserted at 0 and pushes the label to 1,
            // while a RIGHT icon goes in at 1, after it.
            var iconPositionInHierarchy = indexOfChild(label)

            if (iconPosition != IconPosition.LEFT) {
                iconPositionInHierarchy++
            }

            if (ApiInstance.isAutomatedTesting) {
                it.contentDescription = "_FormTextImage_${field.name}" + "|${field.screenName()}"
            }

            addView(it, iconPositionInHierarchy)
        }

        image = imageView
    }

    private fun setIconHorizontalMargin(
        iconPosition: IconPosition,
        layoutParams: LinearLayout.LayoutParams,
        margin: Int
    ) {
        when (iconPosition) {
            // The margin always goes on the side of the icon that faces the label.
            IconPosition.LEFT -> layoutParams.rightMargin = margin
            IconPosition.RIGHT -> layoutParams.leftMargin = margin
        }
    }

    /**
     * Empty text gives null, and otherwise every "$" is removed, so "$12.50" becomes "12.50".
     */
    override fun getFieldValue(): String? =
        if (tdField.text.isEmpty()) null else tdField.text.replace("$", "")

    override fun setFieldValue(value: Any) {
        // Not relevant.
    }

    override fun getBottomMargin(): Int =
        resources.getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)

    override fun getField(): Field = tdField

    override fun conditionalFieldAction() {
        // Not relevant.
    }

    /**
     * Same handling as onTouchEvent; [callOnClick] decides whether releasing the touch triggers the click.
     */
    fun onTouchEvent(event: MotionEvent, callOnClick: Boolean): Boolean {
        // Without a click listener the default LinearLayout handling applies, and with one every
        // event is consumed.
        if (tdField.clickActionListener == null) {
            return super.onTouchEvent(event)
        }

        // DOWN and MOVE keep the pressed look, and any other action, including UP and CANCEL,
        // clears it.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                setPressedState(true)
            }
            MotionEvent.ACTION_MOVE -> {
                setPressedState(true)
            }
            else -> {
                setPressedState(false)
            }
        }

        // Only an UP with callOnClick true runs the listener set in init, so a CANCEL never
        // clicks.
        if (event.action == MotionEvent.ACTION_UP && callOnClick) {
            callOnClick()
        }

        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = onTouchEvent(event, true)

    private fun setPressedState(pressed: Boolean) {
        if (pressed) {
            // The icon is dimmed to 45% opacity while pressed and restored to fully opaque on
            // release.
            image?.alpha = 0.45.toFloat()
        } else {
            image?.alpha = 1.toFloat()
        }
    }

    /**
     * The header option uses the header font and adds a negative top padding, the medium header
     * uses the same font without padding, and otherwise the label resizes itself.
     */
    private fun setTextSize() {
        val font = TDFonts.fieldHeaderFont()
        if (tdField.params.contains("TDFieldOptionFontHeader")) {
            TDFont.setFont(label, font)
            label.setPadding(0, NumberUtils.dpToPx(-6), 0, 0)
        } else if (tdField.params.contains("TDFieldOptionFontMediumHeader")) {
            TDFont.setFont(label, font)
        } else {
            label.onConfigurationChanged()
        }
    }

    /**
     * Recomputes the text size when the configuration changes, using the same option rules as at
     * construction.
     */
    override fun onConfigurationChanged() {
        setTextSize()
    }

    /**
     * The error state lives only in DefaultErrorHandler, and nothing in this view renders it.
     */
    override var isErrorStatus: Boolean
        get() = errorHandler.isErrorStatus
        set(isError) { errorHandler.isErrorStatus = isError }

    override fun setErrorMessage(errorMessage: String?) = errorHandler.setErrorMessage(errorMessage)
}
