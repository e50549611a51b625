/*
 * Lists the days a visit can be scheduled on, in the order the day picker shows them. Their text
 * is what the picker stores and localizes.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class Day(override val string: String) : StringRepresentable {

    TODAY("Today"),
    TOMORROW("Tomorrow");

    override fun toString(): String = string

    companion object Factory : EnumFactory<Day>(Day::class)
}
