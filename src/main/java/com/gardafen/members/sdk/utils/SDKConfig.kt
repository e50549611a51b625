/*
 * Reads the app package name from a context; setUrl ignores the url and returns false.
 */
package com.gardafen.members.sdk.utils

import android.content.Context

object SDKConfig {

    fun packageName(context: Context): String {
        return context.packageName
    }

    fun setUrl(url: String): Boolean {
        return false
    }
}
