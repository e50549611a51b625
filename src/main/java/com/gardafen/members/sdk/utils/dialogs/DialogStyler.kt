/*
 * Composes the stylers in a fixed order. The default pass always runs first, then at most one
 * background-style variant, then the data-driven pass, so each later pass overrides only what it
 * sets.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.BackgroundStyle

class DialogStyler(
    shade: View,
    dialog: View,
    closeButton: View,
) : IDialogStyler {
    private val defaultDialogStyler = DefaultDialogStyler(shade, dialog, closeButton)
    /**
     * Variant stylers are created lazily, only once a dialog with that background style is styled.
     */
    private val dialogStickersheetStyler by lazy { DialogStickersheetStyler(shade, dialog, closeButton) }
    private val dialogBaseV1Styler by lazy { DialogBaseV1Styler(dialog, closeButton) }
    private val mapiDialogStyler = MapiDialogStyler(shade, dialog)

    override fun style(dialogData: TDDialog) {
        defaultDialogStyler.style(dialogData)
        when (dialogData.layout?.backgroundStyle) {
            BackgroundStyle.DIALOG_STICKERSHEET -> dialogStickersheetStyler.style(dialogData)
            BackgroundStyle.DIALOG_BASE_V1 -> dialogBaseV1Styler.style(dialogData)
            else -> Unit
        }
        mapiDialogStyler.style(dialogData)
    }
}
