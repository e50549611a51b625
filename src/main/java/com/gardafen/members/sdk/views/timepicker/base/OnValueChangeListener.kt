/*
 * A single-method callback that receives a wheel's old and new string values, and can be given as
 * a lambda.
 */
package com.gardafen.members.sdk.views.timepicker.base

fun interface OnValueChangeListener {
    /**
     * Called upon a change of the current value.
     *
     * @param picker The picker associated with the listener.
     * @param oldVal The previous value.
     * @param newVal The new value.
     */
    fun onValueChange(picker: BaseWheel, oldVal: String, newVal: String)
}
