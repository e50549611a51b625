/*
 * Palette source that passes every add, fetch and delete straight through to the Data object it
 * was given.
 */
package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.Data
import com.gardafen.members.sdk.data.palette.TDPalette

internal class DbPaletteDataSource(private val data: Data) : PaletteDataSource {

    override fun add(palettes: Collection<TDPalette>) {
        data.savePalettes(palettes)
    }

    override fun fetchPalettes(): Collection<TDPalette> {
        return data.palettes
    }

    override fun deletePalettes() {
        data.deletePalettes()
    }

}
