/*
 * Turns a loosely typed map holding a JSON panel description into a BorderedPanelData. parseData
 * takes the JSONObject under "field_data" and copies each panel-level attribute only when its key
 * is present, so model defaults survive. It then hands every object in the items array to
 * parseItemData. parseItemData branches on the item's type string: full items get size, icon and
 * text blocks, and dividers keep only their type.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.BorderedPanelData
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import org.json.JSONObject

object BorderedPanelDataParser {
    //region Constants
    private const val BORDER_WIDTH_KEY = "borderWidth"
    private const val BORDER_COLOR_KEY = "borderColor"
    private const val CORNER_RADIUS_KEY = "cornerRadius"
    private const val ITEMS_KEY = "items"
    private const val COLOR_KEY = "color"

    private const val TYPE_KEY = "type"
    private const val WIDTH_KEY = "width"
    private const val HEIGHT_KEY = "height"
    private const val PADDING_KEY = "padding"
    private const val ICON_KEY = "icon"
    private const val TITLE_KEY = "title"
    private const val SUBTITLE_KEY = "subtitle"
    private const val DETAILS_KEY = "details"

    private const val ICON_NAME_KEY = "iconName"

    private const val TEXT_KEY = "text"
    private const val PARAMS_KEY = "params"
    private const val TEXT_ALIGNMENT_KEY = "textAlignemnt"
    private const val TEXT_COLOR_KEY = "textColor"
    private const val WIDTH_RELATIVE_TO_SCREEN_KEY = "widthRelativeToScreen"
    //endregion

    fun parseData(data: HashMap<String, Any>): BorderedPanelData {
        val panelData = BorderedPanelData()

        // Anything other than a JSONObject here, including a missing entry, yields a panel with
        // all default values.
        val fielData: Any? = data["field_data"]
        if (fielData is JSONObject) {

            // The has() guards matter because optInt and optString return 0 and an empty string
            // for missing keys, which would overwrite the defaults.
            if (fielData.has(BORDER_WIDTH_KEY)) {
                panelData.borderWidth = fielData.optInt(BORDER_WIDTH_KEY)
            }
            if (fielData.has(BORDER_COLOR_KEY)) {
                panelData.borderColor = fielData.optString(BORDER_COLOR_KEY)
            }
            if (fielData.has(CORNER_RADIUS_KEY)) {
                panelData.cornerRadius = fielData.optInt(CORNER_RADIUS_KEY)
            }
            if (fielData.has(COLOR_KEY)) {
                panelData.color = fielData.optString(COLOR_KEY)
            }

            if (fielData.has(ITEMS_KEY)) {
                // If the key exists but does not hold an array, optJSONArray gives null and items
                // is set to null rather than left unchanged.
                panelData.items = fielData.optJSONArray(ITEMS_KEY)
                    ?.asJsonObjectList()
                    ?.map { parseItemData(it) }
            }
        }

        return panelData
    }

    private fun parseItemData(itemDataJson: JSONObject): BorderedPanelData.BorderedPanelItemData {
        val itemData = BorderedPanelData.BorderedPanelItemData()

        // optString yields an empty string when type is absent, and a type matching neither ITEM
        // nor DIVIDER returns an item with default values.
        val itemType = itemDataJson.optString(TYPE_KEY)
        if (itemType == BorderedPanelData.BorderedPanelItemType.ITEM.value) {
            if (itemDataJson.has(TYPE_KEY)) {
                itemData.type = itemDataJson.optString(TYPE_KEY)
            }
            if (itemDataJson.has(WIDTH_KEY)) {
                itemData.width = itemDataJson.optInt(WIDTH_KEY)
            }
            if (itemDataJson.has(HEIGHT_KEY)) {
                itemData.height = itemDataJson.optInt(HEIGHT_KEY)
            }
            if (itemDataJson.has(PADDING_KEY)) {
                itemData.padding = itemDataJson.optString(PADDING_KEY)
            }

            // The icon is built only when icon is a JSON object; its missing fields become empty
            // strings, and its width is read as text.
            itemDataJson.optJSONObject(ICON_KEY)?.let { iconJson ->
                itemData.icon = BorderedPanelData.BorderedPanelItemData.Icon(
                    iconJson.optString(ICON_NAME_KEY),
                    iconJson.optString(COLOR_KEY),
                    iconJson.optString(WIDTH_KEY)
                )
            }

            val itemTitleJson = itemDataJson.optJSONObject(TITLE_KEY)
            // isNull is true both for a missing text key and an explicit JSON null, so a title
            // needs real text to be created.
            if (itemTitleJson != null && !itemTitleJson.isNull(TEXT_KEY)) {
                itemData.title = BorderedPanelData.BorderedPanelItemData.Title(
                    itemTitleJson.optString(TEXT_KEY),
                    itemTitleJson.optString(PARAMS_KEY)
                )
            }

            val itemSubTitleJson =itemDataJson.optJSONObject(SUBTITLE_KEY)
            if (itemSubTitleJson != null && !itemSubTitleJson.isNull(TEXT_KEY)) {
                // A missing widthRelativeToScreen gives NaN from optDouble, while missing string
                // fields become empty strings.
                itemData.subTitle = BorderedPanelData.BorderedPanelItemData.Subtitle(
                    itemSubTitleJson.optString(TEXT_KEY),
                    itemSubTitleJson.optString(PARAMS_KEY),
                    itemSubTitleJson.optString(TEXT_ALIGNMENT_KEY),
                    itemSubTitleJson.optString(TEXT_COLOR_KEY),
                    itemSubTitleJson.optDouble(WIDTH_RELATIVE_TO_SCREEN_KEY)
                )
            }

            val itemDetailsJson =itemDataJson.optJSONObject(DETAILS_KEY)
            if (itemDetailsJson != null && !itemDetailsJson.isNull(TEXT_KEY)) {
                itemData.details = BorderedPanelData.BorderedPanelItemData.Details(
                    itemDetailsJson.optString(TEXT_KEY),
                    itemDetailsJson.optString(PARAMS_KEY),
                    itemDetailsJson.optString(TEXT_ALIGNMENT_KEY),
                    itemDetailsJson.optString(TEXT_COLOR_KEY)
                )
            }
        } else if (itemType == BorderedPanelData.BorderedPanelItemType.DIVIDER.value) {
            // Dividers carry no other data, so only the type is copied.
            itemData.type = itemDataJson.optString(TYPE_KEY)
        }

        return itemData
    }
}
