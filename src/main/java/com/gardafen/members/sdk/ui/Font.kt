/*
 * Maps font identifier strings to typefaces held on ApiInstance. fromValue matches exactly and is
 * case-sensitive, returning null for unknown names. isExternalFontStyle is true only when the
 * field has a layout with both fontSize and font set, so a null field gives false.
 */
package com.gardafen.members.sdk.ui

import android.graphics.Typeface
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field

enum class Font(val value: String) {
    EFFRA_LIGHT("effra-light"),
    EFFRA_LIGHT_ITALIC("effra-light-italic"),
    EFFRA_REGULAR("effra-regular"),
    EFFRA_REGULAR_ITALIC("effra-regular-italic"),
    EFFRA_MEDIUM("effra-medium"),
    EFFRA_MEDIUM_ITALIC("effra-medium-italic"),
    EFFRA_BOLD("effra-bold"),
    EFFRA_BOLD_ITALIC("effra-bold-italic");

    /**
     * Returns the ApiInstance property as it stands, which is why the result is nullable.
     */
    fun toTypeface(): Typeface? {
        return when (this) {
            EFFRA_LIGHT -> ApiInstance.EFFRA_LIGHT
            EFFRA_LIGHT_ITALIC -> ApiInstance.EFFRA_LIGHT_ITALIC
            EFFRA_REGULAR -> ApiInstance.EFFRA_REGULAR
            EFFRA_REGULAR_ITALIC -> ApiInstance.EFFRA_REGULAR_ITALIC
            EFFRA_MEDIUM -> ApiInstance.EFFRA_MEDIUM
            EFFRA_MEDIUM_ITALIC -> ApiInstance.EFFRA_MEDIUM_ITALIC
            EFFRA_BOLD -> ApiInstance.EFFRA_BOLD
            EFFRA_BOLD_ITALIC -> ApiInstance.EFFRA_BOLD_ITALIC
        }
    }

    companion object {
        @JvmStatic
        fun fromValue(value: String): Font? {
            for (font in entries) {
                if (font.value == value) return font
            }
            return null
        }

        @JvmStatic
        fun isExternalFontStyle(field: Field?): Boolean {
            return field?.layout != null && field.layout.fontSize != null
                    && field.layout.font != null
        }
    }
}
