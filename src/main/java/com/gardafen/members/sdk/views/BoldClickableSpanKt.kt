/*
 * Builds a BoldClickableSpan with the given color whose click handler just runs the supplied
 * lambda.
 */
package com.gardafen.members.sdk.views

import android.view.View

internal fun BoldClickableSpan(
    color: Int,
    click: () -> Unit
): BoldClickableSpan =
    object : BoldClickableSpan(color) {
        override fun onClick(widget: View) = click()
    }
