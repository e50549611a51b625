/*
 * Pagination helper for message rooms that scroll toward older messages at the top, which triggers
 * a load within 200 pixels of the top. The page to request is an Int. It comes from lastPage when
 * that is set, and otherwise from prev_page in the last pagination JSON.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup

import com.gardafen.members.sdk.views.ScreenScrollView

class MessageRoomPaginationHelper(
    scrollView: ScreenScrollView,
    paginationListener: PaginationListener<Int>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginationHelper<Int>(
    scrollView = scrollView,
    paginationListener = paginationListener,
    minRequestOffset = MIN_REQUEST_OFFSET,
    scrollOrientation = PaginationHelper.PaginationOrientation.REVERSE,
    itemsContainer = itemsContainer,
    context = context
) {
    companion object {
        const val MIN_REQUEST_OFFSET = 200
        const val RECORD_ID_KEY = "record_id"
    }

    /**
     * Setting null ends pagination, but setting a number does not reopen it. The initial null does
     * not pass through the setter.
     */
    var lastPage: Int? = null
        set(value) {
            if (value == null) {
                isPaginationOver = true
            }

            field = value
        }

    private val scrollChangeListener = ScrollListener()

    init {
        scrollView.viewTreeObserver.addOnScrollChangedListener(provideListener())
    }

    override fun provideListener() = scrollChangeListener

    /**
     * An explicit lastPage wins over prev_page from the pagination JSON; an absent or null
     * prev_page ends pagination.
     */
    override fun proceedPaginationPage(): Int? {
        if (isPaginationOver) return null

        val currentLastPage = lastPage
        if (currentLastPage == null) {
            val paginationObject = paginationJSON

            if (paginationObject != null) {
                if (paginationObject.isNull("prev_page")) {
                    isPaginationOver = true
                    return null
                }
                return paginationObject.optInt("prev_page")
            }
        } else {
            // The same lastPage is returned on every trigger until the caller changes it.
            return currentLastPage
        }

        // With neither lastPage nor pagination JSON, null is returned without ending pagination,
        // so onLoadMore receives null.
        return null
    }
}
