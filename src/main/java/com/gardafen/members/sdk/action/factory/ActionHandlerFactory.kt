/*
 * Maps an action's type string to a new handler on each call. "screen" builds a
 * ScreenActionHandler that shares this factory's data provider, URL builder and pre-navigation
 * handler, and "close_modal_screen" builds a CloseModalScreenActionHandler with the data provider
 * alone. Any other type gives null, so callers must handle a missing handler.
 */
package com.gardafen.members.sdk.action.factory

import com.gardafen.members.sdk.action.CloseModalScreenActionHandler
import com.gardafen.members.sdk.action.IActionHandler
import com.gardafen.members.sdk.action.ScreenActionHandler
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler
import com.gardafen.members.sdk.utils.vchelper.UrlRequestBuilder

class ActionHandlerFactory(
        private val vcDataProvider: IVCDataProvider,
        private val urlRequestBuilder: UrlRequestBuilder,
        private val preNavigationHandler: PreNavigationHandler
) : IActionHandlerFactory {

    override fun getActionHandler(action: Action, field: Field?): IActionHandler? {
        // The field argument plays no part in which handler is chosen or how it is built.
        return when (action.type) {
            "screen" -> ScreenActionHandler(action, vcDataProvider, urlRequestBuilder, preNavigationHandler)
            "close_modal_screen" -> CloseModalScreenActionHandler(vcDataProvider)
            else -> null
        }
    }
}
