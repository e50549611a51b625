/*
 * Adds validation results, defaulting to valid with no error message.
 */
package com.gardafen.members.sdk.utils

interface IFieldValidationHandler : IErrorHandler {
    val fieldErrorMessage: String?
        get() = null
    val isValid: Boolean
        get() = true
}
