/*
 * Minimal error handler holding a mutable error flag, initially false.
 */
package com.gardafen.members.sdk.utils

open class DefaultErrorHandler : IErrorHandler {
    override var isErrorStatus = false
}
