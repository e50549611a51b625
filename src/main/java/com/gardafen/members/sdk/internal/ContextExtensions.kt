package com.gardafen.members.sdk.internal

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Returns the best-possible system service based on the given interface.
 */
internal inline fun <reified T : Any> Context.requireSystemService(): T =
    ContextCompat.getSystemService(this, T::class.java)
        ?: error("No system service found for type ${T::class}")
