/*
 * Concrete IEnumFactory whose enum class and case sensitivity are fixed at construction,
 * case-sensitive by default.
 */
package com.gardafen.members.sdk.utils.enum_

import com.gardafen.members.sdk.utils.StringRepresentable
import kotlin.reflect.KClass

open class EnumFactory<T>(
    override val enumClass: KClass<T>,
    override val ignoreCase: Boolean = false
) : IEnumFactory<T> where T : Enum<T>, T : StringRepresentable
