/*
 * Keeps an in-memory map of palettes keyed by paletteId, copied from a PaletteDataSource that must
 * be supplied through init before anything is added. New palettes arrive as JSON from screen data
 * or from settings. They are parsed, written to the data source, and then the whole map is
 * reloaded from that source, so the source stays the single store. Lookups take an id from a
 * screen's paletteInfo or from a field and fall back to TDPalette.DEFAULT when the id is not
 * cached.
 */
package com.gardafen.members.sdk.utils.palette

import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.palette.cacheable.PaletteDataSource
import com.gardafen.members.sdk.utils.palette.parser.PaletteParser
import org.json.JSONObject

object PaletteManager {

    /**
     * Rebuilt wholesale by loadPalettes; if two fetched palettes share an id, associateBy keeps
     * the last one.
     */
    private val cachedPalettes = mutableMapOf<String, TDPalette>()

    private val paletteParser = PaletteParser()

    /**
     * Assigned only by init; addPalettes and loadPalettes throw
     * UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var paletteDataSource : PaletteDataSource

    @JvmStatic
    val isInitialized : Boolean
        get() = this::paletteDataSource.isInitialized

    @JvmStatic
    fun init(paletteDataSource: PaletteDataSource) {
        // Repeat calls are ignored, so the first data source stays in use for the life of this
        // object.
        if (isInitialized) return
        this.paletteDataSource = paletteDataSource
        loadPalettes()
    }

    fun addPalettesFromScreen(screen: Screen) {
        val rawPalettes = (Misc.screenDataObject(screen, "palettes") as? JSONObject) ?: return
        // When no deserializer is registered or it returns null, the raw JSON is parsed unchanged.
        val parsedPalettes = deserializeJsonObject(rawPalettes) ?: rawPalettes
        addPalettes(parsedPalettes)
    }

    fun addPalettesFromSettings(settings: JSONObject) {
        addPalettes(settings.optJSONObject("palettes") ?: return)
    }

    fun getScreenPalette(screen: Screen) = getPaletteFromScreenInfo(screen, "screen")

    fun getHeaderPalette(screen: Screen) = getPaletteFromScreenInfo(screen, "header")

    fun getFooterPalette(screen: Screen) = getPaletteFromScreenInfo(screen, "footer")

    private fun getPaletteFromScreenInfo(screen: Screen, paletteIdKey: String) : TDPalette {
        // A screen without paletteInfo is looked up with an empty id, which normally resolves to
        // the default palette.
        val paletteInfo = Misc.screenDataObject(screen, "paletteInfo") as? JSONObject ?: return getPalette("")
        val parsedPaletteInfo = deserializeJsonObject(paletteInfo) ?: paletteInfo
        // optString returns an empty string when the key is absent, which leads to the same
        // default lookup.
        val paletteId = parsedPaletteInfo.optString(paletteIdKey)
        return getPalette(paletteId)
    }

    /**
     * Runs [json] through the [JSONObject] deserializer registered in [JsonDeserializableContainer].
     * Lookup failures are logged and yield null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deserializeJsonObject(json: JSONObject) : JSONObject? {
        val container = JsonDeserializableContainer
        val deserializable = runCatching {
            val found = container.jsonDeserializableMap[JSONObject::class]
                ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap")
            found as? JsonDeserializable<JSONObject>
                ?: error("Deserializable [${found::class}] can not be cast to [${JSONObject::class}]")
        }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
        return deserializable?.fromJsonOrNull(json)
    }

    @JvmStatic
    fun getPalette(paletteId: String) : TDPalette {
        return cachedPalettes[paletteId] ?: run {
            Logger.TDLogI(this, "No palette found with id=[$paletteId]. Available ids=${cachedPalettes.keys}")
            TDPalette.DEFAULT
        }
    }

    private fun addPalettes(rawPalettes: JSONObject) {
        // The source receives the parsed palettes first, and then the cache is rebuilt from it, so
        // the cache shows whatever the source actually kept.
        val parsedPalettes = paletteParser.parse(rawPalettes)
        paletteDataSource.add(parsedPalettes)
        loadPalettes()
    }

    private fun loadPalettes() {
        // Clearing first drops any id that the source no longer returns.
        cachedPalettes.clear()
        val palettes = paletteDataSource.fetchPalettes()
        cachedPalettes.putAll(palettes.associateBy { it.paletteId })
    }

}
