/*
 * Creates threads whose names are THREAD_NAME_PREFIX plus the given name, or the default name when
 * no name is given or on API 29.
 */
package com.gardafen.concurrency

import android.os.Build

class NamedThread {
    companion object Factory {
        @JvmOverloads
        fun create(target: Runnable, name: String? = null): Thread {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return Thread(target)
            }
            return if (name != null) {
                Thread(target, "${THREAD_NAME_PREFIX}${name}")
            } else {
                Thread(target)
            }
        }
    }
}
