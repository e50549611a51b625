/*
 * Resolves fallback property handlers by type from a fixed list, and builds the default list used
 * when a view cannot apply a property itself. FieldStateHandler calls getHandler once for each
 * leftover property and treats null as having no handler.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.propertyhandlers.AccessibilityVisibilityHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.AddScreenHiddenFieldsPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ClearInputHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.EnabledPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ErrorStatusPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.FocusAccessibilityHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ResetActionEventStatePropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ResetLayoutPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.TextColorPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.TextPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateAccessibilityHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateActionEventStatePropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateActionPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateLayoutPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.VisibilityPropertyHandler

class PropertyDefaultHandlersProvider(
    private val handlers: List<IPropertyDefaultHandler>
) : IPropertyDefaultHandlersProvider {
    /**
     * A linear search that returns the first handler whose type equals the property's type. If two
     * handlers share a type, the earlier one in the list always wins; an unmatched type yields
     * null.
     */
    override fun getHandler(property: FieldProperty): IPropertyDefaultHandler? {
        return handlers.find { it.type == property.type }
    }

    /**
     * Because the companion is named, create can be called as
     * PropertyDefaultHandlersProvider.create() or through Factory. Each call builds a new provider
     * with fresh handler instances, and their order matters only if two of them share a type.
     */
    companion object Factory {
        // Provider with the default set of property handlers
        fun create(): IPropertyDefaultHandlersProvider =
            PropertyDefaultHandlersProvider(
                listOf(
                    EnabledPropertyHandler(),
                    AddScreenHiddenFieldsPropertyHandler(),
                    VisibilityPropertyHandler(),
                    TextPropertyHandler(),
                    TextColorPropertyHandler(),
                    AccessibilityVisibilityHandler(),
                    FocusAccessibilityHandler(),
                    ErrorStatusPropertyHandler(),
                    UpdateAccessibilityHandler(),
                    UpdateActionPropertyHandler(),
                    UpdateActionEventStatePropertyHandler(),
                    ResetActionEventStatePropertyHandler(),
                    UpdateLayoutPropertyHandler(),
                    ResetLayoutPropertyHandler(),
                    ClearInputHandler()
                )
            )
    }
}
