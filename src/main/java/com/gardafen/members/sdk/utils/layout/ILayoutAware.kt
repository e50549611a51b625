/*
 * Contract for views that restyle themselves from a Layout, optionally animated.
 */
package com.gardafen.members.sdk.utils.layout

import com.gardafen.members.sdk.data.Layout

interface ILayoutAware {
    fun applyLayout(layout: Layout, animate: Boolean = false)
}
