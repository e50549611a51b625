/*
 * Treats the soft keyboard as open when the activity root is more than 200dp shorter than the
 * window's root view.
 */
@file:JvmName("KeyboardUtil")

package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ActivityBase

fun ActivityBase.isKeyboardOpen(): Boolean {
    val heightDiff: Int = this.activityRoot.rootView.height - this.activityRoot.height
    return heightDiff > DimensionUtils.dpToPx(this, 200f)
}

@Suppress("unused")
fun ActivityBase.isKeyboardClosed(): Boolean {
    return !this.isKeyboardOpen()
}
