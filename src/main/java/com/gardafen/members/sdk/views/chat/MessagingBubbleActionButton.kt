/*
 * Builds a tappable action row for a chat bubble: a title line above a horizontal row holding the
 * action text and an optional icon, all coloured through the supplied ColorManager. The enabled
 * flag starts from the action data and can later change through setActionEnabled or an IS_ENABLED
 * field property. Each change recolours the action text and icon between the action and
 * disabled-action palette colours. Taps reach the listener only while enabled; while disabled, the
 * first tap that has tooltip text shows a tooltip instead. The nested colour manager lets callers
 * supply fallback colours for palette entries the palette lacks.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.text.Layout
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.TooltipManager
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleActionAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.extensions.hasNoNullText
import com.gardafen.members.sdk.utils.extensions.setFieldPropertyAwareTags
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
class MessagingBubbleActionButton constructor(
        context: Context,
        val chatActionData: ChatActionData,
        private val colorManager: ColorManager,
        private val actionClickListener: OnActionButtonClickListener? = null)
    : LinearLayout(context, null),
        IFieldPropertyAware {

    /**
     * Holds the tooltip helper created on the first disabled tap; nothing here ever resets it.
     */
    private var tooltipManager: TooltipManager? = null

    /**
     * Only setActionEnabled and the constructor change this. The click handler reads it on each
     * tap, so later changes take effect without registering the listener again.
     */
    var isActionEnabled: Boolean = true
        private set
    val titleTextView: TextView
    var icon: ImageView? = null
        private set
    val actionTextView: TextView

    interface OnActionButtonClickListener {
        fun onActionButtonClick(chatActionData: ChatActionData)
    }

    class ActionButtonColorManager(
            context: Context,
            colorSet: ColorSet,
            private val actionTextColor: Int?,
            private val actionDisabledTextColor: Int?,
            private val textColor: Int?)
        : DefaultColorManager(colorSet, context) {

        /**
         * A colour found in the palette always wins. Otherwise ACTION_TEXT, ACTION_DISABLE_TEXT
         * and TEXT use the constructor colours, and other names defer to the default manager. Any
         * null result falls back to DEFAULT_COLOR_VALUE. Example: with no palette entry and
         * actionTextColor null, ACTION_TEXT yields DEFAULT_COLOR_VALUE.
         */
        override fun getColorByName(colorName: PaletteValues): Int {
            val newColor = ColorManager.paletteColor(context, colorName, palette)
            if (newColor != null) {
                return newColor
            }
            return when (colorName) {
                PaletteValues.ACTION_TEXT -> {
                    actionTextColor
                }
                PaletteValues.ACTION_DISABLE_TEXT -> {
                    actionDisabledTextColor
                }
                PaletteValues.TEXT -> {
                    textColor
                }
                else -> super.getColorByName(colorName)
            } ?: ColorManager.DEFAULT_COLOR_VALUE
        }
    }

    init {
        val paddingSize = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        orientation = VERTICAL
        // A missing isEnabled value starts the action disabled. This must be set before the icon
        // and action text are created, because both take their colour from it.
        isActionEnabled = chatActionData.isEnabled ?: false
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tags = chatActionData.tags
        if (tags != null) {
            setFieldPropertyAwareTags(tags)
        }

        setPadding(paddingSize, paddingSize, paddingSize, paddingSize)

        // Without an action, no click listener is attached at all.
        if (chatActionData.action != null) {
            setOnClickListener {
                if (isActionEnabled) {
                    actionClickListener?.onActionButtonClick(chatActionData)
                } else {
                    val tooltipText = chatActionData.tooltipData?.text
                    // Requiring that no manager exists yet means later disabled taps show nothing
                    // more.
                    if (tooltipText != null && tooltipManager == null) {
                        tooltipManager = TooltipManager(context)
                        tooltipManager?.showToolTip(this, tooltipText, true)
                    }
                }
            }
        }

        // The icon is built before the action text because createActionTextView checks for it.
        // With an icon, the action text is single-line and ellipsized; without one, it may wrap.
        icon = checkAndCreateIcon()

        titleTextView = createTitleTextView()
        actionTextView = createActionTextView()

        val actionContainerView = createActionContainer()
        actionContainerView.addView(actionTextView)
        // The icon is added after the action text, so it sits at the end of the row. The text's
        // weight of 1 lets it take the remaining width.
        icon?.let { actionContainerView.addView(it) }

        // add all views to the main container
        addView(titleTextView)
        addView(actionContainerView)

        // configure accessibility
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, MessagingBubbleActionAccessibilityDelegate(this))
    }

    private fun checkAndCreateIcon(): ImageView? {
        val iconResourceName = chatActionData.iconResourceName
        if (iconResourceName != null && iconResourceName.hasNoNullText()) {
            return createIcon(iconResourceName)
        }
        return null
    }

    private fun createIcon(resourceName: String): ImageView {
        return ImageView(context).apply {
            val iconSize = DimensionUtils.dpResToPx(context, R.dimen.gardafen_messaging_bubble_action_icon_size)
            val marginStart = DimensionUtils.dpResToPx(context, R.dimen.gardafen_messaging_bubble_action_icon_start_margin)
            layoutParams = LayoutParams(iconSize, iconSize)
                .apply {
                    setMarginStart(marginStart)
                }
            // Colouring here makes the icon match the initial enabled state without a separate
            // call.
            setImageResource(context.getDrawableIdByName(resourceName))
            updateIconColor(this, isActionEnabled)
        }
    }

    private fun updateIconColor(icon: ImageView?, isEnabled: Boolean) {
        icon?.setColorFilter(getClickableActionColor(isEnabled))
    }

    private fun createTitleTextView(): TextView {
        // The title uses the TEXT palette colour. Through the default argument, it is always
        // single-line with an end ellipsis.
        return createTextVew(chatActionData.text, colorManager.getColorByName(PaletteValues.TEXT))
                .apply {
                    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .apply {
                                bottomMargin = NumberUtils.dpToPx(4)
                            }
                }
    }

    private fun createActionTextView(): TextView {
        return createTextVew(chatActionData.actionText, getClickableActionColor(isActionEnabled), icon != null)
                .apply {
                    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                }
    }

    /**
     * Text is trimmed before display, but visibility checks the untrimmed title. So a title of
     * only spaces stays VISIBLE with empty text.
     */
    private fun createTextVew(title: String?, textColor: Int, isSingleLine: Boolean = true): TextView {
        return TextView(context).apply {
            setSingleLine(isSingleLine)
            if (isSingleLine) {
                ellipsize = TextUtils.TruncateAt.END
            }
            text = title?.trim()
            visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_FULL
            setTextColor(textColor)
            TDFont.setFont(this, TDFonts.regularFont())
        }
    }

    private fun createActionContainer(): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    /**
     * Only IS_ENABLED is handled; returning false for other types reports that the property was
     * not applied here. The value goes through toBoolean, so anything but a case-insensitive
     * "true" disables the action.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.Type.IS_ENABLED -> {
                setActionEnabled(property.value.toBoolean())
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Change the state of the action, enabled or disabled
     * @param isEnabled true: action is enabled.
     */
    fun setActionEnabled(isEnabled: Boolean) {
        // Updates the flag read on the next tap and recolours the action text and icon; the title
        // colour is left unchanged.
        isActionEnabled = isEnabled
        actionTextView.setTextColor(getClickableActionColor(isEnabled))
        updateIconColor(icon, isEnabled)
    }

    /**
     * Used both at creation and on every state change, so both paths resolve the same colours from
     * the injected manager.
     */
    private fun getClickableActionColor(isEnabled: Boolean): Int {
        val colorName = if (isEnabled) {
            PaletteValues.ACTION_TEXT
        } else {
            PaletteValues.ACTION_DISABLE_TEXT
        }
        return colorManager.getColorByName(colorName)
    }
}
