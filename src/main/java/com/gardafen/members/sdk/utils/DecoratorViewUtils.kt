/*
 * Reads the decorationType string from a Field's data, or null when FieldUtils.getFieldData gives
 * null.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field

private const val DECORATION_TYPE_KEY = "decorationType"

fun parseDecorationType(field: Field): String? =
    field.fieldData?.optString(DECORATION_TYPE_KEY)
