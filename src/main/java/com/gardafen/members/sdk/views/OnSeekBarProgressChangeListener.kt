/*
 * Callback interface reporting a SeekBar's new progress value to its listener.
 */
package com.gardafen.members.sdk.views

import android.widget.SeekBar

interface OnSeekBarProgressChangeListener {
    fun onProgressChanged(seekBar: SeekBar, progress: Int)
}
