/*
 * Turns a TemplatedList's data sets and JSON field templates into parsed Field models, one per
 * data item. buildList and buildItem choose a data set by dataKey, a template by fieldKey, and the
 * mapping rules for that pair, then pass each item to buildField. buildField copies the template
 * and suffixes its name with the item's index. It then copies item values into named fields,
 * including ones nested in containers, and expands templated action-event tags using the index and
 * the data set size. Finally it stores the template type and the item under "data", runs the
 * optional convertBlock and parses the JSON into a Field.
 */
package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.field.template.AesTagBuildingRule
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.TDLogE
import com.gardafen.members.sdk.utils.TDLogW
import com.gardafen.members.sdk.utils.extensions.contains
import com.gardafen.members.sdk.utils.extensions.copy
import com.gardafen.members.sdk.utils.extensions.parseField
import com.gardafen.members.sdk.utils.extensions.parseTags
import com.gardafen.members.sdk.utils.extensions.putIfAbsent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys that putSystemData writes into each built field's data object, so later code can tell which
 * template and data item produced the field.
 */
internal const val TEMPLATED_FIELD_DATA_MODEL_KEY = "templated_field_data_model_key"
internal const val TEMPLATED_FIELD_TYPE_KEY = "templated_field_type"
internal const val TEMPLATED_LIST_KEY = "templated_list"

private const val CONTAINER_FIELDS_KEY = "containerFields"
private const val DATA_KEY = "data"
private const val FIELD_LAYOUT_KEY = "fieldLayouts"
private const val NAME_KEY = "name"
/**
 * Templated tags have the form "$<rule>:<name>", where the rule picks which indexed copies of the
 * name are produced.
 */
private const val TEMPLATED_TAG_SPLIT_SYMBOL = ':'
private const val TEMPLATED_TAG_START_SYMBOL = '$'
private const val TYPE_KEY = "type"

private fun isContainer(field: JSONObject) =
    field.optString(TYPE_KEY) == "container"

private fun getFieldLayouts(field: JSONObject) = field.optJSONArray(FIELD_LAYOUT_KEY)

private fun getContainerFields(field: JSONObject) = field.optJSONArray(CONTAINER_FIELDS_KEY)

/**
 * The colon may sit anywhere after the leading '$'; "$abc" without a colon is treated as an
 * ordinary tag.
 */
private fun isTemplatedTag(tag: String) =
    tag.startsWith(TEMPLATED_TAG_START_SYMBOL) && tag.contains(TEMPLATED_TAG_SPLIT_SYMBOL)

/**
 * Builds a list of [Field] data models.
 *
 * Creates an array of [Field] data models
 *  - sequentially reading items from the dataset of the following parts of this [TemplatedList]:
 *      - data sets defined by the [dataKey]
 *      - field templates defined by the [fieldKey]
 *      - template rules defined by the [dataKey] and [fieldKey]
 *  - limiting the update to the specified range
 *  - using the provided [convertBlock] if it is not **null**
 */
fun TemplatedList.buildList(
    dataKey: String = "default",
    fieldKey: String = "default",
    range: IntRange? = null,
    convertBlock: ((dataModel: JSONObject, field: JSONObject, index: Int, dataSetSize: Int) -> Unit)? = null
): List<Field> {
    // A missing data set or template gives an empty list rather than an error.
    val dataSet = data[dataKey] ?: return emptyList()
    val fieldTemplate = fields[fieldKey] ?: return emptyList()
    // Rules from every mapping that matches both keys are concatenated in list order.
    val rules = mappings.findRulesFor(dataKey = dataKey, fieldKey = fieldKey)
    val updatedItems = dataSet.getDataSubSet(range = range)
    // Offsets indices so names and tags match the position in the full data set, e.g. range 3..5
    // gives the items indices 3, 4 and 5. dataSetSize stays the full set's size, not the slice's
    // size.
    val startIndex = if (range != null && dataSet.indices.contains(range)) range.first else 0

    return updatedItems.mapIndexed { index, dataModel ->
        buildField(
            index = startIndex + index,
            dataSetSize = dataSet.size,
            dataModel = dataModel,
            templateField = fieldTemplate,
            templateFieldType = fieldKey,
            mappingRules = rules,
            convertBlock = convertBlock
        )
    }
}

/**
 * Builds a [Field] data model from this [TemplatedList] item by the [index].
 *
 * Creates one data model
 *  - reading the item from the dataset of the following parts of this [TemplatedList]:
 *      - data sets defined by the [dataKey]
 *      - field templates defined by the [fieldKey]
 *      - template rules defined by the [dataKey] and [fieldKey]
 *  - by the specified [index]
 *  - using the provided [convertBlock] if it is not **null**
 *
 *  @return [Field] data model or **null** if **dataSet**, **fieldTemplate** or **dataItem** are **null**
 */
fun TemplatedList.buildItem(
    index: Int,
    fieldKey: String = "default",
    dataKey: String = "default",
    convertBlock: ((dataModel: JSONObject, field: JSONObject, index: Int, dataSetSize: Int) -> Unit)? = null
): Field? {
    val dataSet = data[dataKey] ?: return null
    val fieldTemplate = fields[fieldKey] ?: return null
    val rules = mappings.findRulesFor(dataKey = dataKey, fieldKey = fieldKey)
    // Unlike buildList, there is no range: the index addresses the full data set directly, and an
    // out-of-bounds index gives null.
    val dataItem = dataSet.getOrNull(index) ?: return null

    return buildField(
        index = index,
        dataSetSize = dataSet.size,
        dataModel = dataItem,
        templateField = fieldTemplate,
        templateFieldType = fieldKey,
        mappingRules = rules,
        convertBlock = convertBlock
    )
}

/**
 * Constructs a [Field] data model from the provided [dataModel]
 *  - using the provided template of the [Field] data model
 *  - by applying the [mappingRules]
 *
 * Optionally converts the field data using the [convertBlock].
 */
private fun buildField(
    index: Int,
    dataSetSize: Int,
    dataModel: JSONObject,
    templateField: JSONObject,
    templateFieldType: String,
    mappingRules: List<TemplatedList.Mapping.Rule>,
    convertBlock: ((dataModel: JSONObject, field: JSONObject, index: Int, dataSetSize: Int) -> Unit)?
): Field {
    // Every later step mutates the field object, and the same templateField is reused for every
    // item. For example, template name "row" at index 2 becomes "row_2"; a template without a name
    // becomes "_2".
    val field = templateField.copy().apply {
        put(NAME_KEY, "${optString(NAME_KEY)}_$index")
    }

    // Values are mapped before mapFieldData, so tag strings that rules copy into data objects are
    // expanded too.
    field.mapField(
        dataModel = dataModel,
        mappingRules = mappingRules
    )

    field.mapFieldData(currentIndex = index, dataSetSize = dataSetSize)
    // Runs after mapping, so these two keys overwrite any same-named values a rule put into data.
    field.putSystemData(templateFieldType = templateFieldType, dataModel = dataModel)
    // The block receives the fully mapped JSON before parsing, so anything it changes ends up in
    // the returned Field.
    convertBlock?.invoke(dataModel, field, index, dataSetSize)

    return field.parseField()
}

/**
 * Maps data item properties to the field properties according to the [mappingRules].
 */
internal fun JSONObject.mapField(
    dataModel: JSONObject,
    mappingRules: List<TemplatedList.Mapping.Rule>
) {
    // Each rule targets the first field, found depth-first, whose name equals templateFieldName.
    // If no field matches, the rule is silently skipped.
    mappingRules.forEach { rule ->
        val field = findFieldByName(name = rule.templateFieldName)
        val value = dataModel.opt(rule.dataItemKey)

        // A missing key only logs a warning. putOpt then receives null and leaves the template's
        // property unchanged, while an explicit JSON null is written through.
        if (value == null) {
            TDLogW(this, "Data model does not contain the [${rule.dataItemKey}] key. Available keys = [${dataModel.keys()}]")
        }

        field?.putOpt(rule.fieldPropertyKey, value)
    }
}

private fun JSONObject.mapFieldData(currentIndex: Int, dataSetSize: Int) {
    // A missing or null "data" skips this field's own tags; a "data" that is not an object logs an
    // error and skips them too. Nested container fields are still mapped either way.
    val fieldData: JSONObject? = if (has(DATA_KEY) && !isNull(DATA_KEY)) {
        try {
            getJSONObject(DATA_KEY)
        } catch (e: Exception) {
            TDLogE(this, e.message)
            null
        }
    } else {
        null
    }
    fieldData?.apply {
        // Both the actionEventStates tree and the flat actionEventStatesTags string are expanded
        // with the same index and size.
        mapActionEventStates(currentIndex, dataSetSize)
        mapActionEventStatesTags(currentIndex, dataSetSize)
    }

    // Nested fields of a container are mapped the same way
    if (isContainer(field = this)) {
        // Container children are expanded with the parent's index and size, so tags inside one row
        // all refer to that row.
        getFieldLayouts(this)?.let { fieldLayouts ->
            for (templateLayoutIndex in 0 until fieldLayouts.length()) {
                val templateLayout = fieldLayouts.getJSONObject(templateLayoutIndex)

                templateLayout?.let { layout ->
                    getContainerFields(layout)?.let { containerFields ->
                        for (templatedFieldIndex in 0 until containerFields.length()) {
                            containerFields.getJSONObject(templatedFieldIndex)?.mapFieldData(currentIndex, dataSetSize)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Creates "data" if it is absent so that getJSONObject below has an object to return.
 */
private fun JSONObject.putSystemData(templateFieldType: String, dataModel: JSONObject) {
    putIfAbsent(DATA_KEY, JSONObject())
    getJSONObject(DATA_KEY).apply {
        put(TEMPLATED_FIELD_TYPE_KEY, templateFieldType)
        put(TEMPLATED_FIELD_DATA_MODEL_KEY, dataModel)
    }
}

private fun JSONObject.mapActionEventStatesTags(currentIndex: Int, dataSetSize: Int) =
    mapTemplatedTags(
        tagsKey = "actionEventStatesTags",
        currentIndex = currentIndex,
        dataSetSize = dataSetSize
    )

/**
 * Maps **actionEventStates** **tags** of the field data in accordance with the current index
 * and dataSet size.
 *
 * Finds **actionEventStates** array. If it exists, iterates over the **states** array of each
 * item and maps templated **tags** of every state to a normal form. For every state
 * **properties** item of the [FieldProperty.Type.UPDATE_ACTION_EVENT_STATES] type, its **data**
 * is mapped recursively.
 */
internal fun JSONObject.mapActionEventStates(currentIndex: Int, dataSetSize: Int) {
    // Missing, null or non-array "actionEventStates" leaves this object untouched; the non-array
    // case also logs an error.
    val actionEventStates: JSONArray? = if (has("actionEventStates") && !isNull("actionEventStates")) {
        try {
            getJSONArray("actionEventStates")
        } catch (e: Exception) {
            TDLogE(this, e.message)
            null
        }
    } else {
        null
    }
    if (actionEventStates == null) {
        return
    }

    for (i in 0 until actionEventStates.length()) {
        val state = actionEventStates.getJSONObject(i)

        // Each entry may hold a "states" array; entries without one are skipped.
        val stateActions: JSONArray? = if (state != null && state.has("states") && !state.isNull("states")) {
            try {
                state.getJSONArray("states")
            } catch (e: Exception) {
                TDLogE(state, e.message)
                null
            }
        } else {
            null
        }

        stateActions?.let {
            for (j in 0 until stateActions.length()) {
                val stateAction = stateActions.getJSONObject(j)

                // Rewrites the state's "tags" string in place with templated tags expanded.
                stateAction?.mapTemplatedTags(
                    tagsKey = "tags",
                    currentIndex = currentIndex,
                    dataSetSize = dataSetSize
                )

                val properties: JSONArray? =
                    if (stateAction != null && stateAction.has("properties") && !stateAction.isNull("properties")) {
                        try {
                            stateAction.getJSONArray("properties")
                        } catch (e: Exception) {
                            TDLogE(stateAction, e.message)
                            null
                        }
                    } else {
                        null
                    }

                properties?.let {
                    for (k in 0 until properties.length()) {
                        val property = properties.getJSONObject(k)

                        val type: String? = if (property != null && property.has(TYPE_KEY) && !property.isNull(TYPE_KEY)) {
                            try {
                                property.getString(TYPE_KEY)
                            } catch (e: Exception) {
                                TDLogE(property, e.message)
                                null
                            }
                        } else {
                            null
                        }

                        // Only properties of the UPDATE_ACTION_EVENT_STATES type carry a nested
                        // data object with its own actionEventStates. That object is expanded
                        // recursively with the same index and size.
                        if (type == FieldProperty.Type.UPDATE_ACTION_EVENT_STATES.string) {
                            val actionEventStatesFiedlData: JSONObject? =
                                if (property.has(DATA_KEY) && !property.isNull(DATA_KEY)) {
                                    try {
                                        property.getJSONObject(DATA_KEY)
                                    } catch (e: Exception) {
                                        TDLogE(property, e.message)
                                        null
                                    }
                                } else {
                                    null
                                }

                            actionEventStatesFiedlData?.mapActionEventStates(
                                currentIndex = currentIndex,
                                dataSetSize = dataSetSize
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Always writes the key, even when it was absent: if parseTags yields null, an empty string is
 * stored. For example, with currentIndex 1 and dataSetSize 3, an all-tags rule for "btn" yields
 * "btn_0|btn_1|btn_2", other-tags yields "btn_0|btn_2", current-tag yields "btn_1", and plain tags
 * pass through unchanged.
 */
internal fun JSONObject.mapTemplatedTags(tagsKey: String, currentIndex: Int, dataSetSize: Int) {
    put(
        tagsKey,
        parseTags(optString(tagsKey))?.flatMap { subTag ->
            buildTemplatedTags(tag = subTag, currentIndex = currentIndex, dataSetSize = dataSetSize)
        }?.joinToString(separator = "|") ?: ""
    )
}

internal fun buildTemplatedTags(
    tag: String,
    currentIndex: Int,
    dataSetSize: Int
): List<String> {

    if (isTemplatedTag(tag)) {
        // Destructuring takes only the first two parts, so in "$r:a:b" the tag name is "a".
        val (rawRule, tagName) = tag.removePrefix(TEMPLATED_TAG_START_SYMBOL.toString()).split(TEMPLATED_TAG_SPLIT_SYMBOL)

        // An unknown rule drops the tag entirely instead of keeping it verbatim.
        val rule = AesTagBuildingRule.Factory.fromStringOrNull(rawRule) ?: return emptyList()

        return when (rule) {
            // With dataSetSize 0, the all-tags and other-tags rules produce no tags.
            AesTagBuildingRule.ALL_TAGS -> (0 until dataSetSize).map { index -> "${tagName}_$index" }
            AesTagBuildingRule.OTHER_TAGS -> (0 until dataSetSize).filter { index -> index != currentIndex }.map { index -> "${tagName}_$index" }
            AesTagBuildingRule.CURRENT_TAG -> listOf("${tagName}_${currentIndex}")
        }
    } else {
        return listOf(tag)
    }
}

/**
 * Keeps the mappings' order, so rules apply in the order their mappings and rules are listed.
 */
private fun List<TemplatedList.Mapping>.findRulesFor(
    dataKey: String = "default",
    fieldKey: String = "default"
) = filter { mapping ->
    mapping.dataKey == dataKey && mapping.fieldKey == fieldKey
}.flatMap(TemplatedList.Mapping::rules)

private fun JSONObject.findFieldByName(name: String): JSONObject? {
    // An empty name never matches, not even a field that has no name, whose optString is also
    // empty.
    if (name.isEmpty()) {
        return null
    }

    if (name == optString(NAME_KEY)) {
        return this
    }

    // Only containers are searched further. The search goes layout by layout and child by child,
    // and the first match wins.
    if (isContainer(field = this)) {
        getFieldLayouts(this)?.let { fieldLayouts ->
            for (templateLayoutIndex in 0 until fieldLayouts.length()) {
                fieldLayouts.getJSONObject(templateLayoutIndex)?.let {
                    getContainerFields(it)?.let { containerFields ->
                        for (templatedFieldIndex in 0 until containerFields.length()) {
                            val field = containerFields.getJSONObject(templatedFieldIndex)?.findFieldByName(name)

                            if (field != null) {
                                return field
                            }
                        }
                    }
                }
            }
        }
    }

    return null
}

private fun List<JSONObject>.getDataSubSet(range: IntRange?): List<JSONObject> {
    // Slices only when indices.contains(range) holds; otherwise the whole list is returned. For
    // example, an accepted range 2..4 over ten items gives items 2, 3 and 4.
    return if (range != null && indices.contains(range)) {
        slice(range)
    } else {
        this
    }
}
