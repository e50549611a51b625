/*
 * Builds and drives a StateListDrawable that gives an input component a different fill and border
 * for each state. createPulseComponentStyle turns a PulseComponentStyle into six
 * GradientDrawables, each registered under a custom state attribute. The state property then
 * switches between them by setting the drawable's state array. The order in which the children are
 * registered decides which one is used when several state specs match.
 */
package com.gardafen.members.sdk.utils

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.gardafen.members.sdk.R
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class PulseStateListDrawable : StateListDrawable() {

    /**
     * Each entry carries the exact state array that is applied to the drawable. DEFAULT's empty
     * array matches any state set.
     */
    enum class DrawableStates(val value: IntArray) {
        DEFAULT(intArrayOf()),
        FOCUSED(intArrayOf(R.attr.pulse_state_focused)),
        DISABLED(intArrayOf(R.attr.pulse_state_disabled)),
        WARNING(intArrayOf(R.attr.pulse_state_warning)),
        ERROR(intArrayOf(R.attr.pulse_state_error)),
        LOCKED(intArrayOf(R.attr.pulse_state_locked));

        companion object {
            fun getValueBy(value: IntArray): DrawableStates {
                // A match needs the same elements in the same order. Any array that equals no
                // entry, such as a combined focused-and-warning set, maps to DEFAULT.
                return DrawableStates.values().firstOrNull { it.value.contentEquals(value) } ?: DEFAULT
            }
        }
    }

    var state: DrawableStates
        get() {
            // Reads back whatever array was applied last, including one set by a view rather than
            // through this property.
            return DrawableStates.getValueBy(super.getState())
        }
        set(value) {
            // Each branch passes the chosen enum's own array to StateListDrawable, which then
            // selects the first registered child whose spec matches it.
            when (value) {
                DrawableStates.DEFAULT -> super.setState(DrawableStates.DEFAULT.value)
                DrawableStates.FOCUSED -> super.setState(DrawableStates.FOCUSED.value)
                DrawableStates.DISABLED -> super.setState(DrawableStates.DISABLED.value)
                DrawableStates.WARNING -> super.setState(DrawableStates.WARNING.value)
                DrawableStates.ERROR -> super.setState(DrawableStates.ERROR.value)
                DrawableStates.LOCKED -> super.setState(DrawableStates.LOCKED.value)
            }
        }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createPulseComponentStyle(style: PulseComponentStyle = PulseComponentStyle.createDefault()): PulseStateListDrawable {
            val stateList: PulseStateListDrawable = PulseStateListDrawable()

            // All six children share the same thickness and radius; only the two colors differ
            // between them.
            val defaultDrawable = createGradientDrawableStyle(style.defaultBackgroundColor, style.defaultStrokeColor, style.thickness, style.radius)
            val focusedDrawable = createGradientDrawableStyle(style.focusedBackgroundColor, style.focusedStrokeColor, style.thickness, style.radius)
            val warningDrawable = createGradientDrawableStyle(style.warningBackgroundColor, style.warningStrokeColor, style.thickness, style.radius)
            val errorDrawable = createGradientDrawableStyle(style.errorBackgroundColor, style.errorStrokeColor, style.thickness, style.radius)
            val lockedDrawable = createGradientDrawableStyle(style.lockedBackgroundColor, style.lockedStrokeColor, style.thickness, style.radius)
            val disabledDrawable = createGradientDrawableStyle(style.disabledBackgroundColor, style.disabledStrokeColor, style.thickness, style.radius)

            // IMPORTANT - keep this order of adding states, mapped outputs will depend on it.
            // If focused state is after warning or error, focused state is never reached (e.g. warning has + focus)
            stateList.addState(DrawableStates.WARNING.value, warningDrawable)
            stateList.addState(DrawableStates.ERROR.value, errorDrawable)
            stateList.addState(DrawableStates.LOCKED.value, lockedDrawable)
            stateList.addState(DrawableStates.FOCUSED.value, focusedDrawable)
            stateList.addState(DrawableStates.DISABLED.value, disabledDrawable)
            // The empty DEFAULT spec matches every state, so it must stay last; registered
            // earlier, it would shadow every entry after it.
            stateList.addState(DrawableStates.DEFAULT.value, defaultDrawable)

            return stateList
        }

        private fun createGradientDrawableStyle(bgColor: Int, strokeColor: Int, thickness: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
            setColor(bgColor)
            // A radius of zero or below leaves the GradientDrawable with square corners.
            if (radius > 0F) cornerRadius = radius
            // The stroke width is in pixels, which is why the default style converts it from dp.
            setStroke(thickness, strokeColor)
        }
    }
}
