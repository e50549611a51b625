/*
 * Applies field states to a supplied set of views. Batches or single states are first checked for
 * emptiness, and views are then picked by tag. Each property goes first to the view itself if it
 * implements IFieldPropertyAware; if the view does not, or refuses the property, it goes to a
 * default handler matched by type.
 */
package com.gardafen.members.sdk.utils.field

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.field.FieldState
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.containsPropertyAwareTags
import com.gardafen.members.sdk.utils.extensions.isValidationHandledByActionState

/**
 * A [state handler][IFieldStateHandler] that change view's state by using [FieldState]s.
 *
 * @property getViews Supplies the [Set] of [View]s to be manipulated by this [FieldStateHandler]
 */
open class FieldStateHandler(
    private val getViews: () -> Set<View>,
    private val propertyDefaultHandlersProvider: IPropertyDefaultHandlersProvider
) : IFieldStateHandler {
    /**
     * Same as the primary constructor with the arguments swapped, so getViews can be passed as a
     * trailing lambda.
     */
    constructor(
        provider: IPropertyDefaultHandlersProvider,
        getViews: () -> Set<View>
    ) : this(getViews, provider)

    /*IFieldStateHandler*/

    override fun handleStates(states: List<FieldState>) {
        Logger.TDLogD(
            this@FieldStateHandler,
            "Filtering non empty states. States list size ${states.size}."
        )
        val nonEmptyStates = states.filter(FieldState::isNotEmpty)
        // Returning here keeps getViews from being called when nothing would be applied. The views
        // are fetched once and shared by every state in the batch.
        if (nonEmptyStates.isEmpty()) return
        val views = getViews()
        Logger.TDLogD(
            this@FieldStateHandler,
            "Handling states. States list size: ${states.size}, views list size: ${views.size}."
        )
        nonEmptyStates.forEach { state -> handleStateInternal(views, state) }
    }

    override fun handleState(state: FieldState) {
        if (!state.isNotEmpty) return
        val views = getViews()
        Logger.TDLogD(this@FieldStateHandler, "Handling state. Views list size: ${views.size}.")
        handleStateInternal(views, state)
    }

    /*Private*/

    private fun handleStateInternal(views: Set<View>, state: FieldState) {
        if (!state.isNotEmpty) return
        Logger.TDLogD(this@FieldStateHandler, "Filtering views by Property aware Tag.")
        // An error-handling view is skipped when all three hold: the state asks for it, validation
        // is handled by the action state, and the view is not currently in error status.
        views.filter {
            it.containsPropertyAwareTags(state.tags) &&
                    !(it is IErrorHandler &&
                            state.skipIfNotErrorStatus &&
                            it.isValidationHandledByActionState() &&
                            !it.isErrorStatus)
        }.forEach {
            if (it is IFieldPropertyAware) {
                Logger.TDLogD(this@FieldStateHandler, "Applying properties to IFieldPropertyAware view.")
                // applyProperty returning true means the view consumed the property. For example,
                // with properties [text, visibility] where only text is accepted, [visibility] is
                // left for default handling.
                val propertiesNotApplied =
                    state.properties.filter { property -> !it.applyProperty(property) }
                handleDefault(it, propertiesNotApplied)
            } else {
                handleDefault(it, state.properties)
            }
        }
    }

    protected open fun handleDefault(view: View, properties: List<FieldProperty>) {
        if (properties.isNotEmpty()) {
            Logger.TDLogD(this@FieldStateHandler, "Applying properties with default handlers.")
        }
        // A property with no registered handler is logged as a warning and skipped. The rest are
        // applied in list order.
        properties.forEach { property ->
            propertyDefaultHandlersProvider.getHandler(property)?.run {
                handle(view, property.value, property.data)
            } ?: Logger.TDLogW(this@FieldStateHandler, "Unable to find handler for property")
        }
    }
}
