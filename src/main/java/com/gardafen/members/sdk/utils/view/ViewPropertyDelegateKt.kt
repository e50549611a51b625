/*
 * Builds the delegate that stores a view property, runs onSet and invalidates the view.
 */
package com.gardafen.members.sdk.utils.view

import android.view.View
import kotlin.properties.ReadWriteProperty

internal fun <V> invalidatable(
    initialValue: V,
    onSet: ((V) -> Unit)? = null
): ReadWriteProperty<View, V> = ViewPropertyDelegate(initialValue, onSet)
