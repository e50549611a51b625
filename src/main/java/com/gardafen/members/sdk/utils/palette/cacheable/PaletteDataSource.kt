/*
 * Storage contract that PaletteManager writes parsed palettes to and reloads its cache from.
 */
package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.data.palette.TDPalette

interface PaletteDataSource {

    fun add(palettes: Collection<TDPalette>)

    fun fetchPalettes() : Collection<TDPalette>

    fun deletePalettes()

}
