/*
 * View helpers for walking up the parent chain and for giving a view a visible focused state.
 * configureBackgroundFocusedState chooses by background type: a stock focusable drawable when
 * there is none, a highlight of its own color for a plain color, the general focused color for a
 * gradient, and for a state list only when it has no focused entry yet. Every wrap goes through
 * createStateListDrawable, which keeps the old background as the default entry.
 */
@file:JvmName("GardafenViewUtils")

package com.gardafen.members.sdk.utils

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

import androidx.core.content.res.ResourcesCompat

import com.gardafen.members.sdk.R

@Suppress("UNCHECKED_CAST")
fun <T : ViewParent> View.findParentOfType(parentClass: Class<T>): T? {
    var parent: ViewParent? = this.parent
    while (parent != null) {
        if (parentClass.isInstance(parent)) return parent as T
        parent = parent.parent
    }
    return null
}

/**
 * Tests up to depth ancestors in the loop and then casts the next one, so depth 1 tries the direct
 * parent and the grandparent, and depth 0 only casts the direct parent.
 */
inline fun <reified T : ViewParent> View.findParentOfType(depth: Int = Integer.MAX_VALUE): T? {
    var parent: ViewParent? = this.parent
    for (i in 0 until depth) {
        if (parent == null) return null
        if (parent is T) return parent
        parent = parent.parent
    }
    return parent as? T
}

fun View.configureBackgroundFocusedState() {
    val background = this.background
    if (background == null) {
        this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
    } else if (background is ColorDrawable) {
        val currentColor: Int = background.color
        val buttonColor = ColorUtils.getHighlightColor(currentColor)
        this.background =
            createStateListDrawable(background, ColorDrawable(buttonColor))
    } else if (background is GradientDrawable) {
        this.background = createStateListDrawable(
            background,
            ColorDrawable(ResourcesCompat.getColor(resources, R.color.general_focused, null))
        )
    } else if (background is StateListDrawable) {
        // A focused entry exists when the focused state selects a different drawable than the
        // default state; otherwise the drawable is wrapped so the focused entry precedes it.
        val stateSet = background.state
        // Probes which drawable the focused state and the empty state select, then restores the
        // saved state so the view still shows what it did before.
        background.setState(intArrayOf(android.R.attr.state_focused))
        val focusedDrawable = background.current
        background.setState(intArrayOf())
        val hasFocus = focusedDrawable !== background.current
        background.setState(stateSet)
        if (!hasFocus) {
            this.background = createStateListDrawable(
                background,
                ColorDrawable(ResourcesCompat.getColor(resources, R.color.general_focused, null))
            )
        }
    }
}

/**
 * Pressed and focused states take [highlighted]; every other state takes [regular].
 */
fun createColorStateList(regular: Int, highlighted: Int): ColorStateList = ColorStateList(
    arrayOf(
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf()
    ),
    intArrayOf(highlighted, highlighted, regular)
)

/**
 * The focused entry must be added first: a state list takes the first entry that matches, and the
 * empty set matches every state.
 */
fun createStateListDrawable(regular: Drawable, focused: Drawable): Drawable {
    val sld = StateListDrawable()
    sld.addState(intArrayOf(android.R.attr.state_focused), focused)
    sld.addState(intArrayOf(), regular)
    return sld
}

/**
 * The nearest ancestor of [view] that is a ViewGroup with the given id, or null when none is.
 */
fun findParentViewGroupWithId(view: View, id: Int): ViewGroup? {
    var parent: ViewParent? = view.parent
    while (parent != null) {
        if (parent is ViewGroup && parent.id == id) return parent
        parent = parent.parent
    }
    return null
}
