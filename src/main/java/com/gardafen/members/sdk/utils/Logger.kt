/*
 * The SDK's log calls. Each call names the object it logs for (a controller, a class, a tag
 * string) and writes the message to android.util.Log under a tag taken from that object: a String
 * is the tag itself, a Class gives its name without the package, any other object its class's.
 * TDLogE and TDLogW also stand as top-level functions for Kotlin callers.
 */
package com.gardafen.members.sdk.utils

import android.util.Log

object Logger {

    @JvmStatic
    fun TDLogV(objectToLog: Any?, string: String?) {
        Log.v(tagFor(objectToLog), string.toString())
    }

    @JvmStatic
    fun TDLogD(objectToLog: Any?, string: String?) {
        Log.d(tagFor(objectToLog), string.toString())
    }

    @JvmStatic
    fun TDLogI(objectToLog: Any?, string: String?) {
        Log.i(tagFor(objectToLog), string.toString())
    }

    @JvmStatic
    fun TDLogW(context: Any?, message: String?) {
        Log.w(tagFor(context), message.toString())
    }

    @JvmStatic
    fun TDLogE(context: Any?, message: String?) {
        Log.e(tagFor(context), message.toString())
    }

    private fun tagFor(objectToLog: Any?): String = when (objectToLog) {
        null -> "Gardafen"
        is String -> objectToLog
        is Class<*> -> objectToLog.name.substringAfterLast('.')
        else -> objectToLog.javaClass.name.substringAfterLast('.')
    }
}

fun TDLogE(context: Any?, message: String?) = Logger.TDLogE(context, message)

fun TDLogW(context: Any?, message: String?) = Logger.TDLogW(context, message)

@JvmName("TDLogEFor")
fun Any.TDLogE(message: String?) = Logger.TDLogE(this, message)
