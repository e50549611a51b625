/*
 * Defines how a wheel turns positions into text and back, and links the adapter to its wheel
 * through picker.
 */
package com.gardafen.members.sdk.views.timepicker.base

abstract class BaseWheelAdapter {
    var picker: BaseWheel? = null

    open val size: Int
        get() = -1

    abstract fun getValue(position: Int): String
    abstract fun getPosition(value: String): Int
    abstract fun getTextWithMaximumLength(): String
    /**
     * Recomputes the wheel's indices and layout, and does nothing while picker is null.
     */
    fun notifyDataSetChanged() {
        picker?.updateAdapterIndices(this)
        picker?.requestLayout()
    }
}
