/*
 * Receives the next page value to load, which may be null.
 */
package com.gardafen.members.sdk.utils.messaging

interface PaginationListener<T> {
    fun onLoadMore(pageNumber: T?)
}
