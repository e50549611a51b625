/*
 * Holds the "navConfig" JSON key in an internal companion object.
 */
package com.gardafen.members.sdk.utils.deserializers

internal class ScreenNavConfig {
    internal companion object {
        const val JSON_KEY = "navConfig"
    }
}
