/*
 * Describes a bordered panel as nested data classes whose properties are all nullable and default
 * to null, so an instance can be built from any subset of values; the panel holds a list of items,
 * each with optional icon, title, subtitle and details parts.
 */
package com.gardafen.members.sdk.data

data class BorderedPanelData (
    var borderWidth: Int? = null,
    var borderColor: String? = null,
	var cornerRadius: Int? = null,
	var color: String? = null,
	var items: List<BorderedPanelItemData>? = null) {

    /**
     * Each entry's value equals the matching companion constant, so either can be compared against
     * an item's type string.
     */
    enum class BorderedPanelItemType(val value: String) {
        ITEM("item"),
        DIVIDER("divider")
    }

    companion object {
        const val ITEM_TYPE = "item"
        const val DIVIDER_TYPE = "divider"
    }

    /**
     * type is a plain String rather than the enum, so it holds whatever text it is given, not only
     * "item" or "divider".
     */
    data class BorderedPanelItemData (
		var type: String? = null,
		var width: Int? = null,
		var height: Int? = null,
        var padding: String? = null,
		var icon: Icon? = null,
		var title: Title? = null,
		var subTitle: Subtitle? = null,
		var details: Details? = null) {


        /**
         * width is a String here, unlike the Int width and height of the enclosing item.
         */
        data class Icon(
            var name: String? = null,
            var color: String? = null,
            var width: String? = null)

        data class Title(
            var text: String? = null,
            var params: String? = null)

        data class Subtitle(
            var text: String? = null,
            var params: String? = null,
            var textAlignment: String? = null,
            var textColor: String? = null,
            var relativeWidth: Double? = null)

        data class Details(
            var text: String? = null,
            var params: String? = null,
            var textAlignment: String? = null,
            var textColor: String? = null)
    }

}
