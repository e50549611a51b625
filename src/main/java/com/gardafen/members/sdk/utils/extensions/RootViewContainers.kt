/*
 * Lists root view containers with the string key each exposes through StringRepresentable; the
 * companion Factory is an EnumFactory bound to this class.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

internal enum class RootViewContainers(override val string: String): StringRepresentable {
    CONTAINER_ROOT_VIEW("container"),
    FOOTER_ROOT_VIEW("footer"),
    PROGRESS_BAR_ROOT_VIEW("progressBar"),
    SCREEN_CONTAINER_ROOT_VIEW("screenContainer"),
    UNKNOWN("");

    internal companion object Factory: EnumFactory<RootViewContainers>(RootViewContainers::class)
}
