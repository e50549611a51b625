/*
 * Lists the palette properties that a palette can be asked for. Each constant carries the exact
 * key string used to look it up in a palette's property map, and TDPalette reads that string
 * through the StringRepresentable string property.
 */
package com.gardafen.members.sdk.data.palette

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class PaletteValues(
    override val string: String
) : StringRepresentable {

    PRIMARY("primary"),
    SECONDARY("secondary"),
    TERTIARY("tertiary"),
    BACKGROUND("background"),
    SELECTED_BACKGROUND("selectedBackground"),

    BORDER("border"),
    SELECTED_BORDER("selectedBorder"),

    TIMESTAMP("timestamp"),
    TEXT("text"),

    ACTION_TEXT("actionText"),
    ACTION_DISABLE_TEXT("actionDisableText"),

    SEPARATOR("separator"),

    ACTIVE("active"),
    DISABLED("disabled"),
    DEFAULT("default"),

    OUTLINE("outline"),

    TEXT_INPUT("textInput"),
    TEXT_INPUT_OUTLINE("textInputOutline"),

    AVATAR_BACKGROUND("avatarBackground"),
    AVATAR_TEXT("avatarText"),

    FAST_SCROLL("fastScroll"),
    ARROW("arrow"),

    NEW_MESSAGE("newMessage");

    /**
     * Companion built on EnumFactory for this enum's class.
     */
    companion object Factory : EnumFactory<PaletteValues>(
        PaletteValues::class
    )

}
