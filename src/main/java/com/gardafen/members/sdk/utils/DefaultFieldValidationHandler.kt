/*
 * Binds a Field to default handling: always valid, with no message.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field

class DefaultFieldValidationHandler(val field: Field) : DefaultErrorHandler(), IFieldValidationHandler
