/*
 * Splits the builder's data set into fixed-size, zero-based pages and tracks the current page.
 * Each change of page makes the weakly held controller replace its templated fields with the
 * current slice, then refreshes the page label and the previous/next buttons. Construction only
 * sets up the control; it does not build page 0's fields.
 */
package com.gardafen.members.sdk.utils.template.pagination

import com.gardafen.members.sdk.controllers.ITemplatedListViewController
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder

import java.lang.ref.WeakReference

import kotlin.math.ceil
import kotlin.math.min

internal class TemplatedListPaginationHelper(
    private val fieldBuilder: ITemplatedFieldBuilder,
    private val paginationModel: TemplatedListPagination,
    private val paginationControl: PaginationControl,
    controller: ITemplatedListViewController
) : IPaginationHelper {

    /**
     * Held weakly, so this helper does not keep the controller alive; once the controller is
     * collected, rebuilds stop.
     */
    private val controllerRef: WeakReference<ITemplatedListViewController> = WeakReference(controller)

    /**
     * The size is taken once, here, so all later range and page math uses this count.
     */
    private val dataSetSize: Int = fieldBuilder.dataSet.size

    override val perPage: Int = paginationModel.perPage
    override val pageCount: Int
    override var page: Int = 0
        set(value) {
            // Clamps to a valid page, then always rebuilds, even when the value is unchanged. For
            // example, with 3 pages, setting 5 stores 2.
            field = value.coerceIn(0, pageCount - 1)
            invalidate()
        }

    init {
        // Example: 23 items with perPage 10 gives ceil(2.3), which is 3 pages.
        pageCount = ceil(dataSetSize.toDouble() / perPage).toInt()

        // The whole control is hidden when there is at most one page.
        paginationControl.setVisibility(pageCount > 1)
        invalidatePaginationControl()
    }

    override fun previousPage(): Boolean {
        if (!hasPreviousPage()) {
            return false
        }
        page -= 1
        return true
    }

    private fun hasPreviousPage(): Boolean =
        page > 0

    override fun nextPage(): Boolean {
        if (!hasNextPage()) {
            return false
        }
        page += 1
        return true
    }

    private fun hasNextPage(): Boolean =
        page < pageCount - 1

    override val currentItemsRange: IntRange
        get() {
            // Example: page 2, perPage 10, size 23 gives from 20 and to min(30, 23) - 1 = 22, so
            // the range is 20..22.
            val fromIndex = page * paginationModel.perPage
            val toIndex = min(
                (page + 1) * paginationModel.perPage,
                dataSetSize
            ) - 1

            return fromIndex..toIndex
        }

    override fun navigateTo(itemIndex: Int) {
        // Integer division maps an item to its page; for example, item 25 with perPage 10 is page
        // 2. Targets outside the page range are ignored.
        val targetPage = itemIndex / perPage
        if (targetPage >= 0 && targetPage < pageCount) {
            page = targetPage
        }
    }

    private fun invalidate() {
        rebuildPage()
        invalidatePaginationControl()
    }

    private fun rebuildPage() {
        // If the controller is gone, no fields are rebuilt, but invalidate still refreshes the
        // control.
        controllerRef.get()?.run {
            replaceTemplatedFields(fieldBuilder.build(currentItemsRange))
        }
    }

    private fun invalidatePaginationControl() {
        // The label is 1-based, while page is stored 0-based.
        paginationControl.setPageNumber(page + 1)
        paginationControl.setPreviousButtonVisibility(isVisible = page > 0)
        paginationControl.setNextButtonVisibility(isVisible = page < pageCount - 1)
    }

}
