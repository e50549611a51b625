/*
 * Exposes the video room controller as a settable property.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.controllers.VideoRoomViewController

internal interface IVideoRoomActions {
    var videoRoomViewController: VideoRoomViewController
}
