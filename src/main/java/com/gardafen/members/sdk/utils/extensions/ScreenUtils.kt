@file:JvmName("ScreenUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc

/**
 * Yields null when the key is missing or the value is not of type T.
 */
inline fun <reified T> Screen.getScreenDataValue(key: String) = (Misc.screenDataObject(this, key)) as? T

/**
 * True if at least one field carries conditional rules; false for a screen with no fields.
 */
fun Screen.hasFieldsWithConditionalRules() = fields.any { it.rules.isNotEmpty() }
