/*
 * Predicate helpers over a ViewGroup's direct child views, built on the androidx.core child
 * iterator.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.view.ViewGroup

import androidx.core.view.iterator

fun ViewGroup.removeAll(predicate: (view: View?) -> Boolean): Boolean {
    var result = false
    iterator().apply {
        forEachRemaining { view ->
            when {
                predicate(view) -> {
                    // The iterator's remove takes the child out of the group, and result records
                    // whether any child matched.
                    remove()
                    result = true
                }
                else -> null
            }
        }
    }
    return result
}

fun ViewGroup.any(predicate: (view: View?) -> Boolean): Boolean {
    iterator().apply {
        // Stops at the first match without checking the remaining children.
        while (hasNext()) {
            if (predicate(next())) {
                return true
            }
        }
    }
    return false
}
