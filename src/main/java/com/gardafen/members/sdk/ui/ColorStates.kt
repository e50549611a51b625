/*
 * Immutable set of color Ints, one for each view state.
 */
package com.gardafen.members.sdk.ui

data class ColorStates(val default: Int, val selected: Int, val focused: Int, val disabled: Int, val readOnly: Int, val error: Int)
