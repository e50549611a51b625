/*
 * Creates the helpers a templated list controller needs. It always makes a field builder bound to
 * the controller's data and field keys. It makes a pagination helper only when the screen data
 * holds a usable pagination entry; that helper combines the builder, a view control built from the
 * same model, and the controller. The model comes from a registered JSON deserializer when the
 * entry is a JSONObject, and is used as-is when it is already typed.
 */
package com.gardafen.members.sdk.utils.template

import com.gardafen.members.sdk.controllers.ITemplatedListViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.builder.TemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.pagination.IPaginationHelper
import com.gardafen.members.sdk.utils.template.pagination.PaginationControl
import com.gardafen.members.sdk.utils.template.pagination.TemplatedListPaginationHelper

import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
internal object TemplatedListFactory {

    /**
     * Key under which the screen data may hold the pagination entry, read through
     * Misc.screenDataObject.
     */
    private const val PAGINATION_KEY = "pagination"

    /**
     * The builder gets the controller's dataKey and fieldKey as they are at this call, so later
     * changes to the controller are not seen by it.
     */
    fun provideTemplateBuilder(
        templatedList: TemplatedList,
        controller: ITemplatedListViewController,
        convertBlock: ((JSONObject, JSONObject, Int, Int) -> Unit)?
    ): ITemplatedFieldBuilder = TemplatedFieldBuilder(
        templatedList,
        controller.dataKey,
        controller.fieldKey,
        convertBlock
    )

    fun providePaginationHelper(
        screen: Screen,
        templateBuilder: ITemplatedFieldBuilder,
        delegate: ITemplatedListViewController
    ): IPaginationHelper? {
        // Without a pagination model this returns null, so no control or helper is created and the
        // caller lists without paging.
        val model = providePaginationModel(screen) ?: return null
        val control = providePaginationControl(screen, model)
        return TemplatedListPaginationHelper(
            fieldBuilder = templateBuilder,
            paginationModel = model,
            paginationControl = control,
            controller = delegate
        )
    }

    private fun providePaginationModel(screen: Screen): TemplatedListPagination? {
        // The entry may be a raw JSONObject or an already-typed model; any other type, including
        // absence, yields null.
        return when (val paginationObject = Misc.screenDataObject(screen, PAGINATION_KEY)) {
            is JSONObject -> {
                val container = JsonDeserializableContainer
                // Looks up the registered deserializer; lookup failures are logged and treated as missing
                runCatching {
                    // A missing registry entry throws through error(), which runCatching catches;
                    // the message is logged and the chain continues with null.
                    val deserializable = container.jsonDeserializableMap[TemplatedListPagination::class]
                        ?: error(
                            "No [${JsonDeserializable::class.simpleName}] found for class " +
                                "${TemplatedListPagination::class}. It should be added manually to " +
                                "${container::class.qualifiedName}.jsonDeserializableMap"
                        )
                    // Only the JsonDeserializable type itself is checked here, because the generic
                    // argument is erased at runtime; that is why the file suppresses unchecked
                    // casts.
                    deserializable as? JsonDeserializable<TemplatedListPagination>
                        ?: error(
                            "Deserializable [${deserializable::class}] can not be cast to " +
                                "[${TemplatedListPagination::class}]"
                        )
                }.onFailure { Logger.TDLogE(container, it.message) }
                    .getOrNull()
                    ?.fromJsonOrNull(paginationObject)
                    ?: paginationObject as? TemplatedListPagination
            }

            else -> paginationObject as? TemplatedListPagination
        }
    }

    private fun providePaginationControl(screen: Screen, pagination: TemplatedListPagination): PaginationControl =
        PaginationControl(screen, pagination)
}
