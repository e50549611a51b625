/*
 * Computes the horizontal pixel position of a top nav bar label during a screen transition.
 * position chooses, by transition type, the static position of the pair's from or to alignment, or
 * a rounded linear blend of both driven by phase. positionStatic turns one alignment into an x
 * offset from the margins and text width, and it uses centerTo for centred text. All inputs are
 * pixel ints and the result is an int x coordinate.
 */
package com.gardafen.members.sdk.nav

import com.google.android.material.math.MathUtils
import com.gardafen.members.sdk.ui.TextAlign

import kotlin.math.roundToInt

/**
 * Returns the x position in [containerWidth] at which the pair's `from` value
 * should be positioned.
 *
 * @param containerWidth the width of the container view
 * @param leftMargin the left margin to constrain the label
 * @param rightMargin the right margin to constrain the label
 * @param textWidth the width of the text.
 */
private fun TopNavBarViewModel.TextAlignPair.fromPos(
    containerWidth: Int, leftMargin: Int, rightMargin: Int, textWidth: Int
) = positionStatic(from, containerWidth, leftMargin, rightMargin, textWidth)

/**
 * Returns the x position in [containerWidth] at which the pair's `to` value
 * should be positioned.
 *
 * @param containerWidth the width of the container view
 * @param leftMargin the left margin to constrain the label
 * @param rightMargin the right margin to constrain the label
 * @param textWidth the width of the text.
 */
private fun TopNavBarViewModel.TextAlignPair.toPos(
    containerWidth: Int, leftMargin: Int, rightMargin: Int, textWidth: Int
) = positionStatic(to, containerWidth, leftMargin, rightMargin, textWidth)

/**
 * Returns the current x position given the current [phase] in [containerWidth]
 * at which the pair should be positioned. Phase is a ratio indicating
 * the progress of the animation that's taking place.
 *
 * @param containerWidth the width of the container view
 * @param leftMargin the left margin to constrain the label
 * @param rightMargin the right margin to constrain the label
 * @param textWidth the width of the text.
 */
private fun TopNavBarViewModel.TextAlignPair.interpolatedPos(
    phase:  Float,
    containerWidth: Int,
    leftMargin: Int,
    rightMargin: Int,
    textWidth: Int
) =
    MathUtils
        .lerp(
            fromPos(containerWidth, leftMargin, rightMargin, textWidth).toFloat(),
            toPos(containerWidth, leftMargin, rightMargin, textWidth).toFloat(),
            phase
        )
        .roundToInt()

/**
 * Returns the x position, depending on the specified [transitionType], at which this element
 * should be positioned.
 */
internal fun position(
    alignment: TopNavBarViewModel.TextAlignPair,
    containerWidth: Int,
    leftMargin: Int,
    rightMargin: Int,
    textWidth: Int,
    transitionType: NavBarElementTransitionType,
    phase: Float
) = when (transitionType) {
    // An appearing element sits at its destination alignment for the whole transition, with no
    // interpolation.
    NavBarElementTransitionType.FULL_LENGTH_APPEAR,
    NavBarElementTransitionType.SECOND_HALF_APPEAR -> {
        alignment.toPos(containerWidth, leftMargin, rightMargin, textWidth)
    }

    // An element that stays hidden gets x 0 whatever its alignment.
    NavBarElementTransitionType.INVISIBLE_NO_CHANGE -> {
        0
    }

    // A disappearing element stays at its source alignment for the whole transition.
    NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR,
    NavBarElementTransitionType.FIRST_HALF_DISAPPEAR -> {
        alignment.fromPos(containerWidth, leftMargin, rightMargin, textWidth)
    }

    NavBarElementTransitionType.VISIBLE_NO_CHANGE -> {
        // Equal alignments skip the lerp because both ends would give the same x.
        if (alignment.from == alignment.to) {
            alignment.toPos(containerWidth, leftMargin, rightMargin, textWidth)
        } else {
            // With from at 16 and to at 300, phase 0.5 gives 16 + 284 * 0.5 = 158.
            alignment.interpolatedPos(phase, containerWidth, leftMargin, rightMargin, textWidth)
        }
    }

    // Overlapping halves always blend between the two alignments; when they are equal, the blend
    // still gives that same x.
    NavBarElementTransitionType.BOTH_HALVES -> {
        alignment.interpolatedPos(phase, containerWidth, leftMargin, rightMargin, textWidth)
    }
}

/**
 * Converts one alignment into an x offset. LEFT gives leftMargin, RIGHT puts the text's right edge
 * rightMargin away from the container edge, and null or any other value is treated as centred.
 */
internal fun positionStatic(
    alignment: TextAlign?, containerWidth: Int, leftMargin: Int, rightMargin: Int, textWidth: Int
): Int {
    // Get the right-aligned (static) position
    val right = containerWidth - (rightMargin + textWidth)

    return when (alignment) {
        TextAlign.LEFT -> {
            // If the new screen's align is strictly "left", just grab the left margin
            leftMargin
        }

        TextAlign.RIGHT -> {
            // If the new screen's align is strictly "right", just grab the right alignment
            right
        }

        else -> {
            // Otherwise, use the resolver to handle potential center position offsets
            // centerTo represents the desired center coordinate for the text.
            val centerTo = centerTo(
                textWidth = textWidth,
                containerWidth = containerWidth
            )

            // Check if we have enough space to fit the text into the device width
            // An extra 10 pixels are included to ensure edges buffer room
            val fitsOnPageWithLeft = leftMargin + textWidth + 10 < (containerWidth - rightMargin)
            // Text that fits between the margins with a 10 px buffer is centred; otherwise it is
            // pushed against the right margin. For example, width 360, margins 16 and 16, and text
            // 100 give 126 < 344, so the result is 130.
            val potentialPosition = if (fitsOnPageWithLeft) {
                centerTo
            }
            else {
                // For example, width 400, margins 16 and 16, and text 380 give 406, which is not <
                // 384, so x = 400 - 16 - 380 = 4.
                containerWidth - rightMargin - textWidth
            }
            // A centre that would start at or inside the left margin is clamped to leftMargin. In
            // the example above, centerTo is 200 - 190 = 10, which is not above 16, so 16 is
            // returned.
            return if (centerTo > leftMargin) {
                potentialPosition
            } else {
                leftMargin
            }
        }
    }
}


/**
 * Given the width of the text in the top navbar, return the center alignment to use assuming
 * the container's width is [containerWidth].
 */
private fun centerTo(textWidth: Int, containerWidth: Int): Int {
    // The halves are taken in float so that odd widths round only once: container 361 and text 100
    // give 180.5 - 50 = 130.5, which rounds to 131.
    val halfContainerWidth = containerWidth / 2.0f
    val halfTextWidth = textWidth / 2.0f
    return (halfContainerWidth - halfTextWidth).roundToInt()
}
