/*
 * Copies plain text to the system clipboard under a label, which defaults to a fixed private
 * constant.
 */
package com.gardafen.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Puts the given text into clipboard.
 *
 * @param context application context is preferable
 * @param textToCopy text to copy
 * @param label user-visible label for the clip data
 */
fun copyToClipboard(
    context: Context,
    textToCopy: String,
    label: String = CLIPBOARD_LABEL
) {
    // If the clipboard service cannot be obtained, the function returns silently without copying.
    val clipboard = ContextCompat
        .getSystemService(context, ClipboardManager::class.java)
        ?: return
    val clip = ClipData.newPlainText(label, textToCopy)
    // The new clip replaces whatever was on the clipboard before.
    clipboard.setPrimaryClip(clip)
}

private const val CLIPBOARD_LABEL = "clipboard_main"
