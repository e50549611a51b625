/*
 * Lets a view apply a property itself; returning false sends the property to default handlers.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldProperty

interface IFieldPropertyAware {
    fun applyProperty(property: FieldProperty): Boolean
}
