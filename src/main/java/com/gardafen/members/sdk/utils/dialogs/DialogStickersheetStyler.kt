/*
 * Restyles the dialog as a sheet pinned to the bottom edge. It hides the shade and close button,
 * removes padding and margins, and swaps in the stickersheet background drawable.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDDialog

internal class DialogStickersheetStyler(
    private val shade: View,
    private val dialog: View,
    private val closeButton: View,
) : IDialogStyler {
    override fun style(dialogData: TDDialog) {
        shade.visibility = View.GONE
        dialog.setPadding(0, 0, 0, 0)
        dialog.setBackgroundResource(R.drawable.td_dialog_background_stickersheet)
        val dialogParams = dialog.layoutParams as FrameLayout.LayoutParams
        dialogParams.gravity = Gravity.BOTTOM
        // Zeroes the 16dp side margins that the default pass sets.
        dialogParams.setMargins(0, 0, 0, 0)
        dialog.layoutParams = dialogParams
        closeButton.visibility = View.GONE
    }
}
