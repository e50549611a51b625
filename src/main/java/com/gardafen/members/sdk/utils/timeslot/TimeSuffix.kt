/*
 * Lists the AM and PM suffixes. Their text is what TimeConverter places into the string it parses.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class TimeSuffix(override val string: String) : StringRepresentable {

    AM("AM"),
    PM("PM");

    override fun toString(): String = string

    companion object Factory : EnumFactory<TimeSuffix>(TimeSuffix::class)
}
