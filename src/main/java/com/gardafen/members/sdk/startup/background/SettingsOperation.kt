/*
 * Fetches remote settings with a POST to settings and applies them to global app state before
 * returning the JSON. Colors are applied first, then translations, then palettes, and all three
 * finish before the result is returned, so listeners receiving the JSON see the updated state. A
 * failed call or a payload that is not an object yields FAILED with no data, and nothing is
 * applied.
 */
package com.gardafen.members.sdk.startup.background

import android.util.Pair
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Localization
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation
import com.gardafen.members.sdk.utils.palette.PaletteManager
import org.json.JSONException
import org.json.JSONObject

class SettingsOperation : ResultOperation<JSONObject>() {
    override val async: Boolean = true

    override suspend fun resultWorkAsync(): OperationResult<JSONObject> {
        val result: Pair<Boolean, Any?> = ApiInstance.gardafenAPI.makeApiCall(
            GardafenAPI.HTTPMethod.POST,
            "settings",
            null,
            false)
        // The type check guards the cast below; a successful call whose payload is not a
        // JSONObject is treated as a failure.
        return if (result.first && result.second is JSONObject) {
            Logger.TDLogI(this, "successfully retrieved settings")
            (result.second as JSONObject).let { settingsJson ->
                setSettingsColors(settingsJson)
                setSettingsTranslations(settingsJson)
                setSettingsPalettes(settingsJson)
                OperationResult(OperationStatus.SUCCESS, settingsJson)
            }
        } else  {
            Logger.TDLogE(this, "error retrieving settings")
            OperationResult(OperationStatus.FAILED, null)
        }
    }

    private fun setSettingsTranslations(settingsJson: JSONObject) {
        // With no translations object there is nothing to parse, and the current translations are
        // kept.
        val translationObject = settingsJson.optJSONObject("translations") ?: return

        // Only JSONException is caught, so a bad translation block is logged while the colors
        // already applied stay and palettes are still processed.
        try {
            Localization.parseTranslations(translationObject)
        } catch (e: JSONException) {
            Logger.TDLogI(this, "error parsing translations: " + e.message)
        }
    }

    // 0 is passed as the fallback and marks a color that could not be parsed; colorFromHex gives
    // only opaque colors, so no real color equals it
    private fun setSettingsColors(settingsJson: JSONObject) {
        val colorObject = settingsJson.optJSONObject("colors")

        Logger.TDLogI(this, "retrieved settings colors: $colorObject")
        // The object is logged before the null check, so a missing colors block still writes a log
        // line showing null.
        colorObject ?: return

        val errorTextColorString = colorObject.optString("error_text_color")
        // Each key is handled on its own: a value that yields the 0 fallback leaves only that
        // ApiInstance color unchanged, while the other colors still update.
        val newErrorTextColor = ColorUtils.colorFromHex(errorTextColorString, 0)

        if (newErrorTextColor != 0) {
            ApiInstance.errorTextColor = newErrorTextColor
        }

        val errorColorString = colorObject.optString("error_color")
        val newErrorColor = ColorUtils.colorFromHex(errorColorString, 0)

        if (newErrorColor != 0) {
            ApiInstance.errorColor = newErrorColor
        }

        val secondaryColorString = colorObject.optString("secondary_color")
        val newSecondaryColor = ColorUtils.colorFromHex(secondaryColorString, 0)

        if (newSecondaryColor != 0) {
            ApiInstance.secondaryColor = newSecondaryColor
        }

        val tertiaryColorString = colorObject.optString("tertiary_color")
        val newTertiaryColor = ColorUtils.colorFromHex(tertiaryColorString, 0)

        if (newTertiaryColor != 0) {
            ApiInstance.tertiaryColor = newTertiaryColor
        }

        val primaryColorString = colorObject.optString("primary_color")
        val newPrimaryColor = ColorUtils.colorFromHex(primaryColorString, 0)
        if (newPrimaryColor != 0) {
            ApiInstance.primaryColor = newPrimaryColor
        }
    }

    private fun setSettingsPalettes(settingsJson: JSONObject) {
        // Palettes from settings are dropped when PaletteManager is not yet initialized; nothing
        // here keeps them for later.
        if (PaletteManager.isInitialized()) {
            PaletteManager.addPalettesFromSettings(settingsJson)
        }
    }
}
