/*
 * Contract for building a field's view into a parent at an optional position, and for resolving
 * the screen layout.
 */
package com.gardafen.members.sdk.ui

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field

interface IUIFactory {
    fun createFieldView(
        root: ViewGroup, position: Int?, field: Field
    ): Boolean
    fun resolveScreenLayout()
}
