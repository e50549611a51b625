/*
 * Resets the shared shade, dialog and close button to a baseline look. The shade is shown with a
 * translucent fill, the dialog is centred and wraps its content with side margins, and the close
 * button is visible.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.utils.withAlpha
import com.gardafen.ui.NumberUtils

internal class DefaultDialogStyler(
    private val shade: View,
    private val dialog: View,
    private val closeButton: View,
) : IDialogStyler {
    override fun style(dialogData: TDDialog) {
        shade.visibility = View.VISIBLE
        shade.setBackgroundColor(0xFF565757.toInt().withAlpha(0.7f))
        val paddingPx = NumberUtils.dpToPx(8)
        dialog.setPadding(paddingPx, paddingPx, paddingPx, NumberUtils.dpToPx(20))
        dialog.setBackgroundResource(R.drawable.td_dialog_background)
        // Minimum height, elevation and outline are cleared so that nothing set by a previous
        // style call on these views carries over.
        dialog.minimumHeight = 0
        dialog.elevation = 0f
        dialog.clipToOutline = false
        dialog.outlineProvider = null
        // The cast throws if the dialog's parent does not supply FrameLayout params.
        val dialogParams = dialog.layoutParams as FrameLayout.LayoutParams
        dialogParams.gravity = Gravity.CENTER
        dialogParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val margin = NumberUtils.dpToPx(16)
        dialogParams.setMargins(margin, 0, margin, 0)
        dialog.layoutParams = dialogParams
        closeButton.visibility = View.VISIBLE
    }
}
