/*
 * Fills a ScreenNavConfig from a screen's nav-config JSON. from first refreshes the navigation bar
 * config from the screen's data, then, given JSON, updates the bottom bar and the top bar's flag,
 * background color, title, subtitle, buttons, progress indicator and image. Last, it stores the
 * raw JSON on the screen. Some top-bar fields keep earlier values when their keys are absent,
 * while others are always overwritten. The private helpers turn missing or empty entries into
 * null.
 */
@file:JvmName("ScreenNavConfigKt")

package com.gardafen.members.sdk.utils.deserializers

import com.gardafen.members.sdk.api.ApiParam
import com.gardafen.members.sdk.api.of
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.ScreenNavConfig
import com.gardafen.members.sdk.data.navigationBar.NavigationBarConfig
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONException
import org.json.JSONObject

/**
 * The when block in from dispatches on this declared type and reads this key.
 */
private val API_PARAM_BACKGROUND_COLOR: ApiParam<String> = "backgroundColor".of(String::class)

internal fun ScreenNavConfig.from(json: JSONObject?, screen: Screen) {
    // Runs before the null check, so navigationBarConfig is refreshed even when json is null.
    obtainNavigationBarConfig(screen)

    // A null json leaves both bars and dbNavConfig untouched.
    json ?: return

    // show comes from optBoolean, so a bottomNavBar object without "show" sets it to false,
    // whereas the top bar changes show only when the key exists.
    json.optJSONObject("bottomNavBar")?.let { bottomNavBarJson ->
        bottomNavBar.show = bottomNavBarJson.optBoolean("show")
        // A missing or empty navTabId keeps the previous tab id.
        bottomNavBarJson.optString("navTabId").takeIf { it.isNotEmpty() }?.let {
            bottomNavBar.navTabId = it
        }
    }

    json.optJSONObject("topNavBar")?.let { topNavBarJson ->
        if (topNavBarJson.has("show")) {
            topNavBar.show = topNavBarJson.optBoolean("show")
        }

        // Read the value by the param's declared type; a missing or mistyped key gives null
        val param = API_PARAM_BACKGROUND_COLOR
        // Only JSONException is caught, so a missing key writes null over any earlier background
        // color.
        topNavBar.backgroundColor = try {
            when (param.type) {
                Boolean::class -> topNavBarJson.getBoolean(param.key) as String
                String::class -> topNavBarJson.getString(param.key)
                Double::class -> topNavBarJson.getDouble(param.key) as String
                Long::class -> topNavBarJson.getLong(param.key) as String
                Int::class -> topNavBarJson.getInt(param.key) as String
                Any::class -> topNavBarJson.get(param.key) as String
                else -> null
            }
        } catch (e: JSONException) {
            null
        }
        // These four are always assigned, so an absent title, subtitle or button resets the
        // earlier value to null.
        topNavBar.title = topNavBarJson.title()
        topNavBar.subTitle = topNavBarJson.subTitle()
        topNavBar.leftButton = topNavBarJson.parseNavButton("leftButton")
        topNavBar.rightButton = topNavBarJson.parseNavButton("rightButton")

        // A new indicator replaces the old one only when "show" or "value" is present, and any key
        // not given keeps the new object's default rather than the earlier value.
        topNavBarJson.optJSONObject("progressIndicator")?.let { progressIndicatorJson ->
            if (progressIndicatorJson.has("show") || progressIndicatorJson.has("value")) {
                val progressIndicator = ScreenNavConfig.TopNavBar.ProgressIndicator()
                topNavBar.progressIndicator = progressIndicator

                if (progressIndicatorJson.has("show")) {
                    progressIndicator.show = progressIndicatorJson.optBoolean("show")
                }

                if (progressIndicatorJson.has("value")) {
                    // Clamping keeps toUInt away from negatives: 150 becomes 100, -5 becomes 0, 42
                    // stays 42, and a non-numeric value reads as 0.
                    progressIndicator.value = progressIndicatorJson.optInt("value")
                        .coerceIn(0..100)
                        .toUInt()
                }
            }
        }

        // Same pattern as the progress indicator: a new Image is made only when "show" or
        // "imageResource" is present.
        topNavBarJson.optJSONObject("image")?.let { imageJson ->
            if (imageJson.has("show") || imageJson.has("imageResource")) {
                val image = ScreenNavConfig.TopNavBar.Image()
                topNavBar.image = image

                if (imageJson.has("show")) {
                    image.show = imageJson.optBoolean("show")
                }

                if (imageJson.has("imageResource")) {
                    image.imageResource = imageJson.optString("imageResource")
                }
            }
        }
    }

    // Holds the whole JSON, including keys this parser does not read, and is written only when
    // json is non-null.
    screen.dbNavConfig = json.toString()
}

private fun ScreenNavConfig.obtainNavigationBarConfig(screen: Screen) {
    // The safe cast turns any non-object result into null, which clears navigationBarConfig.
    val screenDataObj = Misc.screenDataObject(screen, "navigation_bar_config") as? JSONObject

    navigationBarConfig = screenDataObj?.let { NavigationBarConfig.Factory.fromJsonOrNull(it) }
}

/**
 * Returns null when the title object is missing or its text is empty. The alignment is applied
 * only when the string is present and TextAlign.fromValue recognizes it; otherwise the title keeps
 * its default.
 */
private fun JSONObject.title(): ScreenNavConfig.TopNavBar.Title? {
    return optJSONObject("title")?.let { titleJson ->
        val text = titleJson.text()
        text?.let {
            val title = ScreenNavConfig.TopNavBar.Title(it)

            val horizontalAlignment =
                titleJson.optString("horizontalAlignment").takeIf { it.isNotEmpty() }

            horizontalAlignment?.let {
                val alignment = TextAlign.fromValue(it)

                if (alignment != null) {
                    title.horizontalAlignment = alignment
                }
            }

            title
        }
    }
}

private fun JSONObject.subTitle(): ScreenNavConfig.TopNavBar.SubTitle? {
    val subTitleJson = optJSONObject("subTitle")
    // Null when the subTitle object is missing or its text is empty.
    return subTitleJson?.text()?.let { ScreenNavConfig.TopNavBar.SubTitle(it) }
}

/**
 * Missing and empty text both map to null.
 */
private fun JSONObject.text(): String? = optString("text").takeIf { it.isNotEmpty() }

private fun JSONObject.parseNavButton(
    key: String,
): ScreenNavConfig.TopNavBar.NavButton? =
    optJSONObject(key)?.parseNavButton()

/**
 * Always returns a button, even for an empty object, with show false when absent. The
 * accessibility data comes from this button's own "accessibility" key, and an unrecognized
 * buttonType leaves the default type.
 */
internal fun JSONObject.parseNavButton(): ScreenNavConfig.TopNavBar.NavButton {
    return ScreenNavConfig.TopNavBar.NavButton().also { navButton ->
        navButton.show = optBoolean("show")
        navButton.action = ScreenParser.parseAction(optJSONObject("action"))
        navButton.accessibility = Accessibility.parse(this)


        val buttonType = optString("buttonType")
        ScreenNavConfig.ButtonType.fromString(buttonType)?.let {
            navButton.buttonType = it
        }

        // A missing or empty iconResource becomes null.
        navButton.iconResource = optString("iconResource").takeUnless { it.isNullOrEmpty() }
    }
}
