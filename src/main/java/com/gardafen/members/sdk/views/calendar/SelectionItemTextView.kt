/*
 * Provides a centred, styled text cell whose background is an animated state drawable. The
 * drawable's animation callback drives the text colour, so fill, stroke and text move between
 * states together. Subclasses override updateTextColorToState to choose different text colours per
 * state.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.NumberUtils

open class SelectionItemTextView(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    init {
        setTypography(Typography.Input.STRONG)
        gravity = Gravity.CENTER
        setItemBackground()
    }

    private fun setItemBackground() {
        // The background reports each animation step as a state and a fraction, and that step also
        // recolours the text, keeping text and outline in sync.
        background = createItemBackground().apply {
            setOnAnimationUpdateListener(object : AnimationViewStateListDrawable.OnAnimationUpdateListener {
                override fun onUpdate(state: AnimationViewStateListDrawable.State, fraction: Float) {
                    updateTextColorToState(state, fraction)
                }
            })
        }
    }

    /**
     * Each call blends from the colour currently shown toward the state's target. With fraction
     * 0.5 the text lands halfway between, and because the current colour is read again on the next
     * call, repeated steps converge on the target.
     */
    protected open fun updateTextColorToState(
        state: AnimationViewStateListDrawable.State,
        fraction: Float
    ) {
        val curColor = currentTextColor

        val newColor: Int = when (state) {
            AnimationViewStateListDrawable.State.SELECTED,
            AnimationViewStateListDrawable.State.PRESSED -> {
                SELECTION_TEXT_COLOR
            }
            AnimationViewStateListDrawable.State.DISABLED -> {
                DISABLED_TEXT_COLOR
            }
            else -> {
                DEFAULT_TEXT_COLOR
            }
        }

        // Skipping the update once the colours match avoids redundant setTextColor calls after the
        // animation has arrived.
        if (curColor != newColor) {
            setTextColor(ColorUtils.blendARGB(curColor, newColor, fraction))
        }
    }

    /**
     * Every state copies the default, so all share the 1dp stroke and 4dp corner radius and differ
     * only in stroke colour. Selected is the only state that also changes the fill.
     */
    private fun createItemBackground(): AnimationViewStateListDrawable {
        val defaultItemState = AnimationViewStateListDrawable.ViewState(
            backgroundColor = DEFAULT_FILL_COLOR,
            strokeColor = DEFAULT_STROKE_COLOR,
            strokeWidth = NumberUtils.dpToPx(1f),
            cornerRadius = NumberUtils.dpToPx(4f)
        )

        val pressedItemState = defaultItemState.copy(
            strokeColor = SELECTION_STROKE_COLOR
        )

        val errorItemState = defaultItemState.copy(
            strokeColor = ERROR_STROKE_COLOR
        )

        val selectItemState = defaultItemState.copy(
            backgroundColor = SELECTION_FILL_COLOR,
            strokeColor = SELECTION_STROKE_COLOR
        )

        val disabledItemState = defaultItemState.copy(
            strokeColor = DISABLE_STROKE_COLOR
        )

        // Registers a look for each state the text-colour callback can receive, so every state it
        // handles has a matching background.
        return AnimationViewStateListDrawable().apply {
            addColorState(AnimationViewStateListDrawable.State.DEFAULT, defaultItemState)
            addColorState(AnimationViewStateListDrawable.State.PRESSED, pressedItemState)
            addColorState(AnimationViewStateListDrawable.State.ERROR, errorItemState)
            addColorState(AnimationViewStateListDrawable.State.DISABLED, disabledItemState)
            addColorState(AnimationViewStateListDrawable.State.SELECTED, selectItemState)
        }
    }

    companion object {
        private const val DEFAULT_TEXT_COLOR = 0xFF565757.toInt()
        private const val DISABLED_TEXT_COLOR = 0xFFB1B3B3.toInt()
        private const val SELECTION_TEXT_COLOR = 0xFF0060FC.toInt()
        private const val DEFAULT_FILL_COLOR = 0xFFFFFFFF.toInt()
        private const val DEFAULT_STROKE_COLOR = 0xFFE5E8E8.toInt()
        private const val SELECTION_FILL_COLOR = 0xFFE2F3FF.toInt()
        private const val SELECTION_STROKE_COLOR = 0xFF0060FC.toInt()
        private const val ERROR_STROKE_COLOR = 0xFFC9311A.toInt()
        private const val DISABLE_STROKE_COLOR = 0xFFEFF1F1.toInt()
    }
}
