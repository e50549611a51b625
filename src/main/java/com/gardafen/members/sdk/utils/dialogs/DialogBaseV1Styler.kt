/*
 * Overrides the default look for the base-v1 background: vertical padding is dropped, horizontal
 * padding is kept and the close button is removed.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.ui.NumberUtils

internal class DialogBaseV1Styler(
    private val dialog: View,
    private val closeButton: View,
) : IDialogStyler {
    override fun style(dialogData: TDDialog) {
        val paddingPx = NumberUtils.dpToPx(8)
        dialog.setPadding(paddingPx, 0, paddingPx, 0)
        closeButton.visibility = View.GONE
    }
}
