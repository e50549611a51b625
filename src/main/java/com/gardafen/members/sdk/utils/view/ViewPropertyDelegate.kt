/*
 * Stores a View property's value, calls an optional callback with each new value, and invalidates
 * the owning view on every set so it redraws.
 */
package com.gardafen.members.sdk.utils.view

import android.view.View
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class ViewPropertyDelegate<V : Any?>(
    private var value: V,
    private val onSet: ((V) -> Unit)? = null
) : ReadWriteProperty<View, V> {

    /**
     * The callback also runs once here with the initial value, before any set.
     */
    init {
        onSet?.invoke(value)
    }

    override fun getValue(thisRef: View, property: KProperty<*>): V = value

    override fun setValue(thisRef: View, property: KProperty<*>, value: V) {
        this.value = value
        onSet?.invoke(value)
        thisRef.invalidate()
    }
}
