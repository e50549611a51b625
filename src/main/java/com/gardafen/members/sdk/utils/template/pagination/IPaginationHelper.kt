/*
 * Zero-based page navigation over a data set, exposing the current page's item range.
 */
package com.gardafen.members.sdk.utils.template.pagination

internal interface IPaginationHelper {

    fun nextPage(): Boolean
    fun previousPage(): Boolean
    fun navigateTo(itemIndex: Int)

    val currentItemsRange: IntRange
    val pageCount: Int
    val perPage: Int
    var page: Int
}
