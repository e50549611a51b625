/*
 * Builds Fields from a list of JSON data rows, one by index or over a range.
 */
package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field

import org.json.JSONObject

internal interface ITemplatedFieldBuilder {
    val dataSet: List<JSONObject>

    fun build(index: Int): Field?

    fun build(range: IntRange? = null): List<Field>
}
