/*
 * Pagination helper for message lists that scroll downward, which triggers a load within 400
 * pixels of the bottom. It builds the next request as a JSON object holding page and per_page,
 * taken from the last pagination JSON.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup

import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.ScreenScrollView

import org.json.JSONException
import org.json.JSONObject

class MessageListPaginationHelper(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginationHelper<JSONObject>(
    scrollView = scrollView,
    paginationListener = paginationListener,
    minRequestOffset = MIN_REQUEST_OFFSET,
    itemsContainer = itemsContainer,
    context = context
) {
    companion object {
        const val MIN_REQUEST_OFFSET = 400
    }

    /**
     * Kept in a property so that init and dispose pass the same listener instance. It must be
     * declared before init, or provideListener would still return null there.
     */
    private val scrollChangeListener = ScrollListener()

    init {
        scrollView.viewTreeObserver.addOnScrollChangedListener(provideListener())
    }

    override fun provideListener() = scrollChangeListener

    /**
     * Example: {"page":2,"total_pages":3} gives {"page":3,"per_page":10}. With no pagination JSON,
     * an empty object is returned and pagination stays open.
     */
    override fun proceedPaginationPage() = JSONObject().apply {
        val paginationObject = paginationJSON

        if (paginationObject != null) {
            val totalPages = paginationObject.optInt("total_pages")
            val page = paginationObject.optInt("page")
            // Pagination is marked over once the current page reaches total_pages, so the page + 1
            // request is then never sent.
            isPaginationOver = page >= totalPages

            try {
                put("page", page + 1)
                put("per_page", 10)
            } catch (e: JSONException) {
                Logger.TDLogE(this@MessageListPaginationHelper, e.message)
            }
        }
    }
}
