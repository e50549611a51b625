/*
 * Contract for list controllers: two keys, plus replacing templated fields with a given
 * list.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Field

interface ITemplatedListViewController {
    val dataKey: String
    val fieldKey: String

    fun replaceTemplatedFields(fields: List<Field>)
}
