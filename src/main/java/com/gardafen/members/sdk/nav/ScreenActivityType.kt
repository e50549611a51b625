/*
 * How a screen came to start (pushed onto the stack or revealed by a pop), and a helper that
 * builds a one-entry metadata map for a screen transition from a single key and value.
 */
package com.gardafen.members.sdk.nav

import java.util.HashMap

/**
 * Handed to [com.gardafen.members.sdk.controllers.shared.BaseViewController.onStart]: PUSH_SCREEN
 * when the screen is shown anew, POP_SCREEN when it shows again after the screen above it left.
 */
enum class ScreenActivityType {
    PUSH_SCREEN,
    POP_SCREEN
}

/**
 * Helper function to assist with supplying metadata to [ScreenTransition] instances.
 *
 * @param key the key into the metadata of the screen transition
 * @param value the value of the metadata of the screen transition
 */
internal fun transitionMetadata(
    key: ScreenTransitionDataKey,
    value: Any
) : HashMap<ScreenTransitionDataKey, Any> {
    // A new mutable map is built on every call, so a caller may add more entries.
    val metadata = HashMap<ScreenTransitionDataKey, Any>()
    metadata[key] = value
    return metadata
}
