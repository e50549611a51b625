/*
 * View extension helpers that keep field metadata in view tags keyed by resource ids, apply dp
 * padding and rounded or circular outlines, toggle pulse drawable states, and run callbacks once
 * layout is done. Each tag getter reads the id its setter writes, and falls back to null or false
 * when nothing or a value of another type is stored there. Outline setters pair a provider with
 * clipping, and the layout helpers detach their listener before running the action.
 */
@file:JvmName("ViewUtils")

package com.gardafen.members.sdk.utils.extensions

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.views.Padding
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils

fun View.getInflater(): LayoutInflater = LayoutInflater.from(context)

fun View.getFieldPropertyAwareTags(): List<String>? {
    // Yields null when no tag was set or the stored value is not a List; the element type is not
    // checked at runtime.
    return getTag(R.id.gardafen_field_tags) as? List<String>
}

fun View.containsPropertyAwareTags(tags: List<String>): Boolean {
    // True only if some stored tag appears in tags; no stored tags, or an empty tags list, gives
    // false.
    return getFieldPropertyAwareTags()?.run { any { it in tags } } ?: false
}

fun View.setFieldPropertyAwareTags(tags: List<String>) {
    setTag(R.id.gardafen_field_tags, tags)
}

fun View.setValidationHandledByActionState(value: Boolean) {
    setTag(R.id.gardafen_validation_handled_by_action_state, value)
}

fun View.isValidationHandledByActionState(): Boolean {
    return getTag(R.id.gardafen_validation_handled_by_action_state) as? Boolean ?: false
}

fun View.setPadding(padding: Padding) {
    val context = context
    setPadding(
        DimensionUtils.dpToPx(context, padding.left),
        DimensionUtils.dpToPx(context, padding.top),
        DimensionUtils.dpToPx(context, padding.right),
        DimensionUtils.dpToPx(context, padding.bottom)
    )
}

/**
 * Null or blank strings give null without calling ColorUtils, so "  " yields null rather than a
 * color.
 */
fun View.colorForColorString(color: String?): Int? = color?.ifBlank { null }?.let {
    ColorUtils.colorForColorString(context, it)
}

fun View.setCornerRadius(layout: Layout) {
    // A null cornerRadius leaves the current outline and clipping untouched.
    layout.cornerRadius?.let {
        val px = NumberUtils.dpToPx(it)
        setCornerRadius(px)
    }
}

fun View.setCornerRadius(cornerRadius: Float) {
    outlineProvider = createRoundedOutlineProvider(cornerRadius)
    // Without clipToOutline the outline only shapes shadows; enabling it crops the drawn content
    // to the rounded rect.
    clipToOutline = true
}

fun IntArray.augmentWithPulseBackgroundStates(
    status: FormContainer.Status
): IntArray {
    // plus returns a new array, so the receiver is never changed; DEFAULT returns the same array
    // instance.
    var state = this
    when (status) {
        FormContainer.Status.DEFAULT -> {}
        FormContainer.Status.ERROR -> state = state.plus(PulseStateListDrawable.DrawableStates.ERROR.value)
        FormContainer.Status.WARNING -> state = state.plus(PulseStateListDrawable.DrawableStates.WARNING.value)
        FormContainer.Status.FOCUSED -> state = state.plus(PulseStateListDrawable.DrawableStates.FOCUSED.value)
        FormContainer.Status.VIEW_ONLY -> state = state.plus(PulseStateListDrawable.DrawableStates.LOCKED.value)
        FormContainer.Status.DISABLED  -> state = state.plus(PulseStateListDrawable.DrawableStates.DISABLED.value)
    }
    return state
}

fun createRoundedOutlineProvider(cornerRadius: Float): ViewOutlineProvider {
    return object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Width and height are read each time the outline is requested, so the rounding
            // follows later resizes.
            outline.setRoundRect(
                0,
                0,
                view.width,
                view.height,
                cornerRadius
            )
        }
    }
}

fun View.globalVisibleRect(offset: Point? = null): Rect {
    val rect = Rect()
    // The Boolean visibility result is dropped; when offset is given it also receives the view's
    // global offset.
    getGlobalVisibleRect(rect, offset)
    return rect
}

/**
 * Removes itself after dispatching first layout state
 */
fun View.onNextLayout(
    action: View.() -> Unit
): View.OnLayoutChangeListener {
    val layoutListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removing the listener before the action means the action runs once, even if it
            // triggers another layout pass.
            view.removeOnLayoutChangeListener(this)
            action(view)
        }
    }

    addOnLayoutChangeListener(layoutListener)
    // Returned so a caller can detach it before any layout happens.
    return layoutListener
}

fun View.onLayout(
    action: View.() -> Unit
): View.OnLayoutChangeListener? {
    var layoutListener: View.OnLayoutChangeListener? = null

    // Defers when the view has never been laid out or has a layout pending; otherwise the action
    // runs now and null is returned, so null means it already ran.
    if (!ViewCompat.isLaidOut(this) || this.isLayoutRequested) {
        layoutListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                view.removeOnLayoutChangeListener(this)
                action(view)
            }
        }
        addOnLayoutChangeListener(layoutListener)
    } else {
        this.action()
    }

    return layoutListener
}

/**
 * A view without a background is reported as not in the error state.
 */
fun View.isPulseErrorState() = background?.state?.contains(R.attr.pulse_state_error) ?: false

fun View.setPulseErrorState(value: Boolean) {
    background?.let { drawable ->
        val state = drawable.state
        if (value) {

            // plus appends unconditionally, so repeated true calls can hold the attribute more
            // than once; the false branch filters out every copy.
            drawable.state = state.plus(R.attr.pulse_state_error)

        } else {

            drawable.state = state.filter { it != R.attr.pulse_state_error }.toIntArray()
        }
    }
}

@JvmField
val CIRCLE_OUTLINE_PROVIDER = object : ViewOutlineProvider() {
    override fun getOutline(view:View?, outline:Outline?) {
        if (view == null) return
        val viewWidth = view.width
        val viewHeight = view.height
        // Centres a circle on the shorter side: a 100x60 view gets inset 20, rect 20..80 by 0..60,
        // radius 30.
        when {
            viewWidth > viewHeight -> {
                val inset = (viewWidth - viewHeight) / 2
                outline?.setRoundRect(inset, 0, viewWidth - inset, viewHeight, viewHeight / 2f)
            }
            viewWidth < viewHeight -> {
                val inset = (viewHeight - viewWidth) / 2
                outline?.setRoundRect(0, inset, viewWidth, viewHeight - inset, viewWidth / 2f)
            }
            else -> outline?.setRoundRect(0, 0, viewWidth, viewHeight, viewHeight / 2f)
        }
    }
}
