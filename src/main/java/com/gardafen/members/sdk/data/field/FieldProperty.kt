/*
 * Describes one property change for a field: a Type from a fixed set, an optional string value and
 * an optional JSON payload. fromJson reads the type string, resolves it through the Type enum's
 * factory and falls back to UNKNOWN, so an unrecognised type string still parses. A missing type
 * key, however, throws.
 */
package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * A specific property of the [Field].
 *
 * @property[type] The property type.
 * @property[value] Optional value associated with this [type].
 * @property[data] Optional data associated with this [type].
 */
data class FieldProperty(
    val type: Type,
    val value: String?,
    val data: JSONObject?,
) {

    companion object Factory : JsonDeserializable<FieldProperty> {

        const val TYPE_KEY = "type"
        const val DATA_KEY = "data"

        private const val VALUE_KEY = "value"

        /**
         * Create a [FieldProperty] from a [JSONObject].
         *
         * @param[rawData] JSONObject with the data.
         * @return Newly populated [FieldProperty].
         * @throws[JSONException] If [rawData] cannot be parsed.
         */
        override fun fromJson(rawData: JSONObject): FieldProperty {
            // getString throws JSONException when the type key is absent, so every property entry
            // must name a type.
            val typeString = rawData.getString(TYPE_KEY)
            val type = Type.fromStringOrNull(typeString) ?: Type.UNKNOWN
            // Only string values survive the cast, so numbers and booleans become null; on the
            // next line, a data value that is not a JSON object likewise becomes null.
            val value = rawData.opt(VALUE_KEY) as? String
            val data = rawData.optJSONObject(DATA_KEY)

            return FieldProperty(
                type = type,
                value = value,
                data = data
            )
        }
    }

    /**
     * A Field property type.
     *
     * @param[string] The property as a string.
     */
    enum class Type(override val string: String) : StringRepresentable {
        IS_ENABLED("isEnabled"),
        ADD_SCREEN_HIDDEN_FIELDS("addScreenHiddenFields"),
        IS_ERROR_STATUS("isErrorStatus"),
        IS_SELECTED("isSelected"),
        VISIBILITY("visibility"),
        TEXT("text"),
        TEXT_COLOR("textColor"),
        TINT_COLOR("tintColor"),
        IMAGE("image"),
        UPDATE_CAROUSEL_PAGES("updateCarouselPages"),
        UPDATE_ACTION_EVENT_STATES("updateActionEventStates"),
        RESET_ACTION_EVENT_STATES("resetActionEventStates"),
        ACCESSIBILITY_VISIBILITY("accessibilityVisibility"),
        UPDATE_ACTION("updateAction"),
        UPDATE_ACCESSIBILITY("updateAccessibility"),
        FOCUS_ACCESSIBILITY("focusAccessibility"),
        UPDATE_LAYOUT("updateLayout"),
        RESET_LAYOUT("resetLayout"),
        CLEAR_INPUT("clearInput"),
        UPDATE_DROPDOWN_INPUT("updateDropdownInput"),
        /**
         * Empty-string fallback that fromJson assigns when fromStringOrNull finds no constant for
         * the incoming type string.
         */
        UNKNOWN("");

        /**
         * Supplies fromStringOrNull, the lookup fromJson uses to turn a type string into one of
         * these constants.
         */
        companion object Factory : EnumFactory<Type>(Type::class)
    }
}
