/*
 * Reads two optional settings from a TDDialog's JSON data: a positive auto-dismiss duration and a
 * non-blocking flag. Both functions follow the same steps. They check that the key is present and
 * not JSON null, then read it with a typed getter. If that read throws, they log the error and
 * fall back to null.
 */
@file:JvmName("DialogUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.BackgroundStyle
import com.gardafen.members.sdk.utils.Logger

private const val AUTO_DISMISS_DURATION_DIALOG = "autoDismissDuration"
private const val IS_NON_BLOCKING_DIALOG = "isNonBlocking"

/**
 * Get the auto dismiss duration from the dialog's data, or null if it doesn't exist or isn't positive.
 */
fun TDDialog.getAutoDismissDuration(): Long? {
    return this.data?.let { localJsonData ->
        val duration: Long? = if (localJsonData.has(AUTO_DISMISS_DURATION_DIALOG) &&
            !localJsonData.isNull(AUTO_DISMISS_DURATION_DIALOG)
        ) {
            try {
                localJsonData.getLong(AUTO_DISMISS_DURATION_DIALOG)
            } catch (e: Exception) {
                Logger.TDLogE(localJsonData, e.message)
                null
            }
        } else {
            null
        }
        // A zero or negative duration counts as absent, so 0 gives null while 3000 gives 3000.
        duration?.takeIf { it > 0 }
    }
}

/**
 * Check whether the dialog is non-blocking or not.
 */
fun TDDialog.isNonBlocking(): Boolean {
    val nonBlockingFlag = this.data?.let { localJsonData ->
        val nonBlocking: Boolean? = if (localJsonData.has(IS_NON_BLOCKING_DIALOG) &&
            !localJsonData.isNull(IS_NON_BLOCKING_DIALOG)
        ) {
            try {
                localJsonData.getBoolean(IS_NON_BLOCKING_DIALOG)
            } catch (e: Exception) {
                Logger.TDLogE(localJsonData, e.message)
                null
            }
        } else {
            null
        }
        nonBlocking == true
    } ?: false
    // The dialog is non-blocking when the data flag is true or when its layout uses the
    // DIALOG_STICKERSHEET background style, even if the flag is false or missing.
    return nonBlockingFlag || this.layout?.backgroundStyle == BackgroundStyle.DIALOG_STICKERSHEET
}
