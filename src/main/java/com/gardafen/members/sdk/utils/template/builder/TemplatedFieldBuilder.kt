/*
 * Binds one TemplatedList to a single data set key and a single field template key. Each build
 * call is forwarded to buildItem or buildList with those keys and the optional convert block.
 */
package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger

import org.json.JSONObject

internal class TemplatedFieldBuilder(
    private val templatedList: TemplatedList,
    private val dataKey: String,
    private val fieldKey: String,
    private val convertBlock: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null
) : ITemplatedFieldBuilder {

    /**
     * Missing keys are only logged, never thrown, so construction always succeeds even with a
     * wrong key.
     */
    init {
        if (!templatedList.data.containsKey(dataKey)) {
            Logger.TDLogE(this, "Data set with key=[$dataKey] is missing. Available keys=[${templatedList.data.keys}]")
        }
        if (!templatedList.fields.containsKey(fieldKey)) {
            Logger.TDLogE(
                this,
                "Templated field with key=[$fieldKey] is missing. Available keys=[${templatedList.fields.keys}]"
            )
        }

    }

    /**
     * A missing data key gives an empty list, so paging over it sees a size of 0.
     */
    override val dataSet: List<JSONObject> = templatedList.data[dataKey] ?: emptyList()

    override fun build(index: Int): Field? = templatedList.buildItem(
        index = index,
        dataKey = dataKey,
        fieldKey = fieldKey,
        convertBlock = convertBlock
    )

    /**
     * A null range is passed through unchanged; the interface defaults it to null.
     */
    override fun build(range: IntRange?): List<Field> = templatedList.buildList(
        dataKey = dataKey,
        fieldKey = fieldKey,
        range = range,
        convertBlock = convertBlock
    )
}
