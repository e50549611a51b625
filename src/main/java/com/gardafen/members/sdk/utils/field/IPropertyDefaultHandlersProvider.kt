/*
 * Looks up the fallback handler for a property; null means none exists.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldProperty

interface IPropertyDefaultHandlersProvider {
    fun getHandler(property: FieldProperty): IPropertyDefaultHandler?
}
