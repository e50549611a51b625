/*
 * Extension helpers that test whether a palette has properties and resolve a Field's palette by
 * the paletteId in its field data.
 */
@file:JvmName("PaletteUtil")

package com.gardafen.members.sdk.utils.palette

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.fieldData

fun TDPalette?.isEmpty() = (this == null || properties.isEmpty())

fun TDPalette?.isNotEmpty() = !isEmpty()

val Field.paletteId: String?
    get() = fieldData?.optString("paletteId")

/**
 * A missing paletteId is looked up as an empty string.
 */
fun Field.getPalette() = paletteId.run { PaletteManager.getPalette(this ?: "") }
