/*
 * Enter animation styles, each with the string form it is written as. The companion Factory is an
 * EnumFactory bound to this enum.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class EnterAnimationStyle(override val string: String) : StringRepresentable {
    SLIDE_FROM_BOTTOM("slide-from-bottom"),
    SLIDE_FROM_TOP("slide-from-top"),
    FADE_IN("fade-in"),
    NONE("none");

    companion object Factory : EnumFactory<EnterAnimationStyle>(EnterAnimationStyle::class)
}
