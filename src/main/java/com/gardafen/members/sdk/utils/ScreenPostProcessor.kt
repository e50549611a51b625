package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Screen

/**
 * Post process the entire screen before rendering it into the UI.
 *
 * Currently no processing is performed.
 */
internal fun process(screen: Screen) {}
