/*
 * Lists the screen transition styles, each tied to a string value. The EnumFactory-based Factory
 * companion resolves those strings back to constants.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

internal enum class TransitionStyle(override val string: String): StringRepresentable {

    SLIDE("slide"),
    FADE("fade"),
    NONE("none");

    internal companion object Factory: EnumFactory<TransitionStyle>(TransitionStyle::class, true)
}
