/*
 * Renames the current thread with the same prefix NamedThread.create uses, so "worker" becomes
 * "td__worker".
 */
package com.gardafen.concurrency

import android.os.Build

internal const val THREAD_NAME_PREFIX = "td__"

// Thread names are left unchanged on Android 10 (API 29).
fun setThreadName(name: String) {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        return
    }
    Thread.currentThread().name = "${THREAD_NAME_PREFIX}$name"
}
