/*
 * Turns a JSON object whose keys are palette names into a list of TDPalette, each built from its
 * key and its nested object read as a map of strings.
 */
package com.gardafen.members.sdk.utils.palette.parser

import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.extensions.asMapOfStrings
import org.json.JSONObject

class PaletteParser {

    fun parse(rawPalettes: JSONObject): Collection<TDPalette> {
        val parsedPalettes = mutableListOf<TDPalette>()
        val keys = rawPalettes.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            // getJSONObject throws if any value is not an object, so the whole parse fails.
            val rawPaletteJson = rawPalettes.getJSONObject(key)
            val rawPaletteMap = rawPaletteJson.asMapOfStrings()

            parsedPalettes.add(TDPalette(key, rawPaletteMap))
        }

        return parsedPalettes
    }
}
