/*
 * In-memory palette source, seeded at construction from a bundled JSON asset parsed by
 * PaletteParser. Palettes added later are merged into a set, so equal palettes are kept only once.
 * Deleting clears only memory, and the asset is not read again.
 */
package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.FileUtils
import com.gardafen.members.sdk.utils.palette.parser.PaletteParser
import org.json.JSONObject

internal class MockPaletteDataSource : PaletteDataSource {

    companion object {
        const val PALETTES_FILE_NAME = "/gardafen_sdk/palette/messageRoomPalette.json"
    }

    private val palettes = mutableSetOf<TDPalette>()

    private val paletteParser = PaletteParser()

    init {
        loadPalettes()
    }

    override fun add(palettes: Collection<TDPalette>) {
        this.palettes.addAll(palettes)
    }

    override fun fetchPalettes(): Collection<TDPalette> {
        return palettes
    }

    override fun deletePalettes() {
        palettes.clear()
    }

    private fun loadPalettes() {
        // A missing asset leaves the set empty; malformed JSON makes the JSONObject constructor
        // throw.
        val jsonPalettes = FileUtils.loadFileContentFromAsset(PALETTES_FILE_NAME) ?: return
        val palettesJsonObject = JSONObject(jsonPalettes)
        palettes.clear()
        palettes.addAll(paletteParser.parse(palettesJsonObject))
    }

}
