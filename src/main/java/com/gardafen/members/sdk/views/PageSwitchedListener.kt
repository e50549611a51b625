package com.gardafen.members.sdk.views

/**
 * Told the zero-based page that a paged view now shows.
 */
interface PageSwitchedListener {
    fun onPageSwitched(page: Int)
}
