/*
 * Derives everything a call-to-action button needs to render from a Field: label and sub-label
 * text, typography, colors, icons, alignment, elevation and rotation, plus optional timer data and
 * an automation content description. Most values are fixed once at construction from the field's
 * params, layout and data and the ColorManager. Only the text can change later: updateText
 * re-splits fullText into labelText and subLabelText.
 */
package com.gardafen.members.sdk.views

import android.content.Context

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.ButtonType
import com.gardafen.members.sdk.utils.getButtonType
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.ui.NumberUtils

import java.util.Locale

import org.json.JSONObject

class CallToActionButtonViewModel(
    private val context: Context,
    private val field: Field,
    colorManager: ColorManager
) {

    /**
     * Both are derived from fullText by updateText, so setting them directly is overwritten on the
     * next updateText call.
     */
    var labelText: String? = null
    var subLabelText: String? = null

    /**
     * Full text of the button, which can be updated at runtime
     */
    var fullText: String = field.title ?: ""

    /**
     * Option flags are read once from field.params; a null params list makes every flag false.
     */
    val isInactive: Boolean = field.params?.contains("TDFieldOptionIsInactive") == true
    private val isCallButton: Boolean = field.params?.contains("TDFieldOptionButtonCall") == true
    private val isFaxButton: Boolean = field.params?.contains("TDFieldOptionButtonFax") == true

    /**
     * buttonType is computed from this color once at construction, so a later change to bgColor
     * does not change buttonType.
     */
    var bgColor: Int = colorManager.getColorByName(PaletteValues.BACKGROUND)

    val buttonType: ButtonType = getButtonType(bgColor, field.layout)

    /**
     * Properties and init blocks run in declaration order, so this runs after fullText is set and
     * before iconTintColor reads fullText; with a null title, labelText and subLabelText stay
     * null.
     */
    init {
        field.title?.let { updateText(it) }
    }

    /**
     * A typography from the layout wins; otherwise the medium-header option, then call or fax
     * buttons, decide, with bold button text as the fallback.
     */
    val labelTextTypography: TextTypography = TextTypography.fromLayoutOrNull(field.layout) ?: when {
        field.params?.contains("TDFieldOptionFontMediumHeader") == true -> Typography.Button.MEDIUM
        isCallButton || isFaxButton -> Typography.Body.DEFAULT
        else -> Typography.Button.BOLD
    }
    val subLabelTypography: TextTypography = Typography.Body.SMALL

    @get:ColorInt
    val labelTextColor: Int = colorManager.getColorByName(PaletteValues.TEXT)

    @get:ColorInt
    val subLabelTextColor: Int = labelTextColor

    /**
     * A tintColor string in the field data is parsed to a color; otherwise an icon beside blank
     * text gets no tint, and any other icon gets the label text color.
     */
    @get:ColorInt
    val iconTintColor: Int? = Misc.fieldDataObject(field, "tintColor").let {
        when(it) {
            is String -> ColorUtils.colorForColorString(context, it)
            else -> when {
                fullText.isBlank() -> null
                else -> subLabelTextColor
            }
        }
    }

    /**
     * A lookup result of 0 is mapped to null, so callers see no icon.
     */
    @DrawableRes
    val iconResId: Int? = field.image?.let { Misc.getImageResourceId(context, it).takeUnless { it == 0 } }

    @DrawableRes
    val iconLeftResId: Int? = when {
        isCallButton -> R.drawable.icn_phonenumber
        isFaxButton -> R.drawable.icn_fax
        else -> null
    }

    /**
     * A call or fax icon forces left alignment; otherwise the layout's alignment applies, which
     * may be null.
     */
    val textAlign: TextAlign? = iconLeftResId?.let {
        TextAlign.LEFT
    } ?: field.layout?.textAlign

    /**
     * The layout gives elevation in dp, and it is converted to pixels here.
     */
    val elevation: Float? = field.layout?.elevation?.let(NumberUtils::dpToPx)

    val iconRotation: Float = if (field.params?.contains("TDFieldOptionRotateIcon180") == true) 180f else 0f

    /**
     * Returns null unless the UI-timer option is set and the field data holds a JSONObject;
     * otherwise returns the deserialized value, or the raw object when no usable deserializer is
     * registered or deserializing yields null.
     */
    fun getUITimerValues(): JSONObject? {
        val timerValuesParam = "TDFieldOptionUItimer"

        val hasUITimerValues = field.params?.contains(timerValuesParam) ?: false
        if (!hasUITimerValues) return null

        val timerValuesJson = Misc.fieldDataObject(field, "ui_timer_values")

        if (timerValuesJson !is JSONObject) return null

        // Look up the registered deserializer for JSONObject; a missing or mismatched one is logged
        val deserializable = runCatching {
            val found = JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                ?: error(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                        "It should be added manually to " +
                        "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                )
            // Only the raw JsonDeserializable type is checked at runtime; a value of another type
            // becomes an error that is logged like a missing entry.
            @Suppress("UNCHECKED_CAST")
            found as? JsonDeserializable<JSONObject>
                ?: error("Deserializable [${found::class}] can not be cast to [${JSONObject::class}]")
        }.onFailure {
            Logger.TDLogE(JsonDeserializableContainer, it.message)
        }.getOrNull()

        val timerValues = deserializable?.fromJsonOrNull(timerValuesJson)
        return timerValues ?: timerValuesJson
    }

    /**
     * Example: name "book" and fullText "start visit\nnow" give "_CallToActionButton_book|START
     * VISIT". A null or blank name gives null, and blank label text leaves out the "|" part.
     */
    fun getContentDescriptionForAutomation(): String? {
        return field.name
            ?.takeUnless {
                it.isBlank()
            }?.let { callToActionButtonName ->
                val contentDescription = StringBuilder()
                    .append("_CallToActionButton_")
                    .append(callToActionButtonName)

                getLabelTextOrNull()?.uppercase(Locale.getDefault())?.let { callToActionText ->
                    contentDescription.append("|").append(callToActionText)
                }

                contentDescription.toString()
            }
    }

    /**
     * For [fullText], updates its value and sub-values
     */
    fun updateText(text: String) {
        // fullText must be assigned first because both getters read it.
        fullText = text

        labelText = getLabelTextOrNull()

        subLabelText = getSubLabelTextOrNull()
    }

    /**
     * Text to show on the top
     */
    private fun getLabelTextOrNull(): String? {
        // Takes the text before the first newline, or all of it if there is none, and title-cases
        // its first character, so "call us\nany time" gives "Call us".
        return fullText.substringBefore('\n')
            .takeUnless { it.isBlank() }
            ?.let { label -> label[0].titlecase() + label.substring(1) }
    }

    /**
     * Text to show on the bottom, smaller
     */
    private fun getSubLabelTextOrNull(): String? {
        // A sub-label is produced only when the subtitle option is present.
        val hasSubLabel = field.params
            ?.contains("TDFieldOptionSubtitle") ?: false
        if (!hasSubLabel) return null

        // Without a newline, the empty default makes this null; "call us\nany time" gives "Any
        // time".
        return fullText.substringAfter('\n', "")
            .takeUnless { it.isBlank() }
            ?.let { subLabel -> subLabel[0].titlecase() + subLabel.substring(1) }
    }
}
