/*
 * Groups the camera and microphone permissions that are requested together for video.
 */
package com.gardafen.members.sdk.utils

import android.Manifest

object Constants {
    val VIDEO_PERMISSIONS = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )
}
