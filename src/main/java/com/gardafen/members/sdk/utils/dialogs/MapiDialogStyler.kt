/*
 * Applies the optional appearance fields from the dialog data on top of the earlier passes. These
 * are shade colour, height, background, elevation, inner padding, corner radius, vertical
 * alignment and outer margins. Each field is skipped when null, so absent data leaves the prior
 * styling in place. Layout-param changes are gathered on one params object and reassigned at the
 * end so the view picks them up.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.AlignYParent
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.setCornerRadius
import com.gardafen.members.sdk.utils.extensions.setMargins
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.ui.NumberUtils

internal class MapiDialogStyler(
    private val shade: View,
    private val dialog: View,
) : IDialogStyler {
    override fun style(dialogData: TDDialog) {
        dialogData.shadeColor?.let { shadeColor ->
            val color = ColorUtils.colorForColorString(dialog.context, shadeColor)

            shade.setBackgroundColor(color)
        }

        // This is fetched before the layout block, so the DP height written through
        // dialog.layoutParams lands on this same object and survives the final reassignment.
        val dialogParams = dialog.layoutParams as FrameLayout.LayoutParams

        dialogData.layout?.let { layout ->
            layout.height?.let { height ->

                when (height.type) {

                    // CONTENT only clears the minimum height; the height stays WRAP_CONTENT from
                    // the default pass.
                    SizeType.CONTENT -> {
                        dialog.minimumHeight = 0
                    }

                    SizeType.DP -> {
                        dialog.minimumHeight = 0
                        dialog.layoutParams.height = NumberUtils.dpFloatToPxInt(height.value)
                    }

                    else -> {
                    }
                }
            }

            layout.backgroundColor?.let { bgColor ->
                val color = ColorUtils.colorForColorString(dialog.context, bgColor)

                dialog.setBackgroundColor(color)
            }

            layout.elevation?.let { elevation ->
                dialog.elevation = NumberUtils.dpToPx(elevation)
            }

            layout.innerPadding?.let { padding ->
                dialog.setPadding(padding)
            }

            dialog.setCornerRadius(layout)
        }

        // With no alignment, the gravity from earlier passes stays: CENTER by default, or BOTTOM
        // for the stickersheet.
        when (dialogData.layout?.alignYParent) {
            AlignYParent.TOP -> dialogParams.gravity = Gravity.TOP
            AlignYParent.CENTER -> dialogParams.gravity = Gravity.CENTER
            AlignYParent.BOTTOM -> dialogParams.gravity = Gravity.BOTTOM
            else -> {
            }
        }

        dialogData.padding?.let { padding ->
            dialogParams.setMargins(padding)
        }

        dialog.layoutParams = dialogParams
    }
}
