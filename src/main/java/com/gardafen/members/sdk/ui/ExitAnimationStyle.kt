/*
 * Exit animation styles, each with the string form it is written as. The companion Factory is an
 * EnumFactory bound to this enum.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class ExitAnimationStyle(override val string: String) : StringRepresentable {
    SLIDE_TO_BOTTOM("slide-to-bottom"),
    SLIDE_TO_TOP("slide-to-top"),
    FADE_OUT("fade-out"),
    NONE("none");

    companion object Factory : EnumFactory<ExitAnimationStyle>(ExitAnimationStyle::class)
}
