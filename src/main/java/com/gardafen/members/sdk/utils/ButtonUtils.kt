/*
 * Builds animated button backgrounds. getButtonType classifies a background colour and optional
 * Layout as PRIMARY, SECONDARY or OTHER. createButtonAnimationStateList uses that type to choose
 * pressed, focused and disabled colours for an AnimationViewStateListDrawable. Both functions read
 * the ApiInstance context. The JvmName makes them static methods of ButtonUtils for Java.
 */
@file:JvmName("ButtonUtils")

package com.gardafen.members.sdk.utils

import android.graphics.Color
import androidx.annotation.ColorInt

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout

/**
 * Returns OTHER whenever Misc.isGardafen is false. Otherwise a background matching the brand
 * primary colour is PRIMARY, and a white background whose layout yields a BorderStyle is
 * SECONDARY.
 */
fun getButtonType(bgColor: Int, layout: Layout?): ButtonType {
    if (!Misc.isGardafen(ApiInstance.getContext())) {
        return ButtonType.OTHER
    }

    return when {
        bgColor == ColorUtils.brandPrimaryColor(ApiInstance.getContext()) -> ButtonType.PRIMARY
        bgColor == Color.WHITE && layout?.let { BorderStyle.fromLayoutOrNull(it) } != null ->
            ButtonType.SECONDARY
        else -> ButtonType.OTHER
    }
}

@JvmOverloads
fun createButtonAnimationStateList(
    @ColorInt defaultColor: Int,
    cornerRadius: Float = ApiInstance.getCornerRadius(),
    layout: Layout? = null,
): AnimationViewStateListDrawable {
    val borderStyle = layout?.let { BorderStyle.fromLayoutOrNull(it) }
    val buttonType = getButtonType(defaultColor, layout)
    val isPrimaryButton = buttonType == ButtonType.PRIMARY
    val isSecondaryButton = buttonType == ButtonType.SECONDARY
    // Primary and secondary buttons share one fixed pressed colour; all other buttons derive it
    // from their own colour through getHighlightColor.
    val pressedColor =
        when {
            isPrimaryButton || isSecondaryButton -> Color.rgb(
                62,
                38,
                127,
            )

            else -> ColorUtils.getHighlightColor(defaultColor)
        }

    // Without a BorderStyle, the thickness is 0 and the stroke is transparent, so the drawable
    // draws no border.
    val borderThickness = borderStyle?.thickness?.toFloat() ?: 0f
    val defaultState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = defaultColor,
        strokeColor = borderStyle?.color ?: Color.TRANSPARENT,
        strokeWidth = borderThickness,
        cornerRadius = cornerRadius,
    )
    val focusedState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = when {
            isPrimaryButton || isSecondaryButton -> 0xFFF0E6F4.toInt()
            else -> pressedColor
        },
        strokeColor = pressedColor,
        strokeWidth = borderThickness,
        cornerRadius = cornerRadius,
    )
    val pressedState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = when {
            // A secondary button keeps its own background when pressed and shows the pressed
            // colour only in its border.
            isSecondaryButton -> defaultColor
            else -> pressedColor
        },
        strokeColor = pressedColor,
        strokeWidth = borderThickness,
        cornerRadius = cornerRadius,
    )
    val disabledState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = when {
            isSecondaryButton -> defaultColor
            else -> 0xFFE5E8E8.toInt()
        },
        strokeColor = 0xFFB1B3B3.toInt(),
        strokeWidth = borderThickness,
        cornerRadius = cornerRadius,
    )

    // Only DEFAULT, FOCUSED, PRESSED and DISABLED are registered, so the ERROR and SELECTED states
    // leave the drawing as it is.
    return AnimationViewStateListDrawable().apply {
        addColorState(AnimationViewStateListDrawable.State.DEFAULT, defaultState)
        addColorState(AnimationViewStateListDrawable.State.FOCUSED, focusedState)
        addColorState(AnimationViewStateListDrawable.State.PRESSED, pressedState)
        addColorState(AnimationViewStateListDrawable.State.DISABLED, disabledState)
    }
}
