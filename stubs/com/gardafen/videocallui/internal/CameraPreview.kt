/*
 * Stand-in for the maker's call UI (com.gardafen.videocallui), written from this tree's callers.
 * A camera preview as a plain view: a dark preview area and two toggles that turn the camera and
 * the microphone on or off and tell the listener. No camera is opened, so there is nothing to
 * unbind.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ToggleButton
import com.gardafen.localization.StringResource

class CameraPreview(context: Context) : LinearLayout(context) {

    var hasVideo: Boolean = true
        private set

    var hasAudio: Boolean = true
        private set

    var stateChangedListener: CameraPreviewStateChangedListener? = null

    private val previewArea = View(context).apply {
        setBackgroundColor(Color.DKGRAY)
    }

    private val videoToggle = ToggleButton(context).apply {
        isChecked = hasVideo
        setOnCheckedChangeListener { _, checked ->
            hasVideo = checked
            stateChangedListener?.onVideoStateChanged(checked)
        }
    }

    private val audioToggle = ToggleButton(context).apply {
        isChecked = hasAudio
        setOnCheckedChangeListener { _, checked ->
            hasAudio = checked
            stateChangedListener?.onAudioStateChanged(checked)
        }
    }

    init {
        orientation = VERTICAL
        addView(previewArea, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(
            LinearLayout(context).apply {
                addView(videoToggle, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(audioToggle, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    /** Labels the toggles through the given strings. */
    fun setStringResource(stringResource: StringResource) {
        videoToggle.textOn = stringResource.getString("Camera on")
        videoToggle.textOff = stringResource.getString("Camera off")
        audioToggle.textOn = stringResource.getString("Microphone on")
        audioToggle.textOff = stringResource.getString("Microphone off")
        // A ToggleButton shows its new texts only once its state is set again.
        videoToggle.isChecked = hasVideo
        audioToggle.isChecked = hasAudio
    }

    fun updatePreviewWidth(width: Int) {
        previewArea.layoutParams = (previewArea.layoutParams as LayoutParams).also { it.width = width }
    }

    fun updatePreviewHeight(height: Int) {
        previewArea.layoutParams = (previewArea.layoutParams as LayoutParams).also {
            it.height = height
            it.weight = 0f
        }
    }

    fun unbindCameraUseCases() {
        // No camera use case is bound by this stand-in.
    }
}
