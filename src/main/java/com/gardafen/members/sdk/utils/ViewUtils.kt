/*
 * Extension that copies a content description onto a view only when one is supplied, leaving any
 * existing description in place for a null argument.
 */
package com.gardafen.members.sdk.utils

import android.view.View

/**
 * Sets the view's content description when one is given.
 * @param contentDescription the content description to set; nothing is changed when null
 * @param accessibilityId not used
 */
fun View.setContentDescription(contentDescription: CharSequence? = null, accessibilityId: CharSequence? = null) {
    if (contentDescription == null) {
        return
    }
    this.contentDescription = contentDescription
}
