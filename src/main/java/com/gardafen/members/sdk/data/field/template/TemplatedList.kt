/*
 * Parses a JSON object into a TemplatedList made of keyed lists of data items, keyed field
 * templates, the mappings that join them, and an optional position. fromJson reads each section in
 * turn, and the nested Mapping, Rule and Position factories parse their own parts, so one call
 * builds the whole tree. A Mapping names a data key and a field key. Each of its Rules ties a
 * template field name to a data item key and a field property key. The data, fields and mapping
 * sections are required, and org.json throws JSONException when any of them is absent. Position
 * may be missing.
 */
package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONArray
import org.json.JSONObject

data class TemplatedList(
  val data: Map<String, List<JSONObject>>,
  val fields: Map<String, JSONObject>,
  val mappings: List<Mapping>,
  val position: Position?
) {

  companion object Factory : JsonDeserializable<TemplatedList> {

    const val DATA_KEY = "data"
    const val DEFAULT_KEY = "default"

    private const val FIELDS_KEY = "fields"
    private const val MAPPING_KEY = "mapping"
    private const val POSITION_KEY = "position"

    override fun fromJson(rawData: JSONObject): TemplatedList {
      val dataJson = rawData.getJSONObject(DATA_KEY)
      // Only array-valued entries survive, so {"a":[{...}],"b":"x"} yields a map with key a alone
      // and non-array values are dropped silently rather than failing.
      val data = dataJson
        .keys()
        .asSequence()
        .map { key -> key to dataJson.get(key) }
        .filter { (_, value) -> value is JSONArray }
        .toMap()
        .mapValues { (_, entry) -> (entry as JSONArray).asJsonObjectList() }

      val fieldsJson = rawData.getJSONObject(FIELDS_KEY)
      // Filters the same way as data, but keeps only object-valued entries and casts them after
      // the filter has proved the type.
      val fields = fieldsJson
        .keys()
        .asSequence()
        .map { key -> key to fieldsJson.get(key) }
        .filter { (_, item) -> item is JSONObject }
        .toMap()
        .mapValues { (_, item) -> item as JSONObject }

      val mappingJson = rawData.getJSONArray(MAPPING_KEY)
      val mappings = Mapping.fromJsonOrNull(mappingJson)

      // optJSONObject returns null when the key is absent or not an object, which leaves position
      // null.
      val position = rawData
        .optJSONObject(POSITION_KEY)
        ?.let { positionJson -> Position.fromJson(positionJson) }

      return TemplatedList(
        data = data,
        fields = fields,
        mappings = mappings,
        position = position
      )
    }
  }

  data class Mapping(
    val dataKey: String,
    val fieldKey: String,
    val rules: List<Rule>
  ) {

    companion object Factory : JsonDeserializable<Mapping> {

      override fun fromJson(rawData: JSONObject): Mapping =
        Mapping(
          dataKey = rawData.getString("data"),
          fieldKey = rawData.getString("field"),
          rules = Rule
            .fromJsonOrNull(
              rawData.getJSONArray("rules")
            )
        )
    }

    data class Rule(
      val templateFieldName: String,
      val dataItemKey: String,
      val fieldPropertyKey: String
    ) {

      companion object Factory : JsonDeserializable<Rule> {

        override fun fromJson(rawData: JSONObject): Rule =
          Rule(
            templateFieldName = rawData.getString("template_field_name"),
            dataItemKey = rawData.getString("data_item_key"),
            fieldPropertyKey = rawData.getString("field_property_key")
          )
      }
    }
  }

  data class Position(
    val fieldName: String,
    val alignment: Alignment
  ) {

    enum class Alignment(override val string: String) : StringRepresentable {

      ABOVE(string = "above"),
      BELOW(string = "below");

      companion object Factory : EnumFactory<Alignment>(Alignment::class)
    }

    companion object Factory : JsonDeserializable<Position> {

      /**
       * Both keys are required, and the alignment string is resolved through the Alignment enum
       * factory.
       */
      override fun fromJson(rawData: JSONObject): Position =
        Position(
          fieldName = rawData.getString("field_name"),
          alignment = Alignment.fromString(rawData.getString("alignment"))
        )
    }
  }
}
