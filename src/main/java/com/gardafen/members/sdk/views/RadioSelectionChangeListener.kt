package com.gardafen.members.sdk.views

/**
 * Used by `FormRadioButtons` to report when a selection change happened
 */
interface RadioSelectionChangeListener {
    /**
     * Called after a radio button has been selected.
     */
    public fun onSelectionChanged()
}
