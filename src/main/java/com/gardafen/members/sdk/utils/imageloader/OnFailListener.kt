/*
 * Single no-argument callback for reporting that an operation failed.
 */
package com.gardafen.members.sdk.utils.imageloader

interface OnFailListener {
    fun onFailure()
}
