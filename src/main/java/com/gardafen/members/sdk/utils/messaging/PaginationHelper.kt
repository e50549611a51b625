/*
 * Base class that watches a scroll view and asks a listener for the next page when the user nears
 * the end of the content. Subclasses supply the scroll listener and compute the page value, and
 * they may end pagination while doing so. The base class shows a spinner in the items container
 * while a load runs. Callers must answer each onLoadMore with onLoadSuccess or onLoadError,
 * because no new page is requested until one of them clears the loading flag.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner

import org.json.JSONObject

abstract class PaginationHelper<T>(
    private val scrollView: ScreenScrollView,
    private val minRequestOffset: Int,
    private val scrollOrientation: PaginationOrientation = PaginationOrientation.DEFAULT,
    private val paginationListener: PaginationListener<T>,
    private val itemsContainer: ViewGroup?,
    private val context: Context
) {
    enum class PaginationOrientation {
        DEFAULT,
        REVERSE
    }

    companion object {
        const val PAGINATION_KEY = "pagination"
    }

    protected var isPaginationOver = false

    var paginationJSON: JSONObject? = null

    private var paginationLoadingView: TDProgressSpinner? = null

    private var isLoadingPage = false

    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            val view: View = scrollView.getChildAt(scrollView.childCount - 1)

            val currentPosition = when (scrollOrientation) {
                // Example for DEFAULT: content bottom 3000, height 1000 and scrollY 1700 leave 300
                // pixels below the view, which triggers at an offset of 400. REVERSE uses the
                // distance from the top instead.
                PaginationOrientation.DEFAULT -> view.bottom - (scrollView.height + scrollView.scrollY)
                PaginationOrientation.REVERSE -> scrollView.scrollY
            }

            if (isPaginationOver || isLoadingPage || currentPosition > minRequestOffset) return

            val pageNumber = proceedPaginationPage()

            // Checked again because proceedPaginationPage may have ended pagination; in that case
            // neither a spinner nor a request is made.
            if (!isPaginationOver) {
                createLoadingSpinner()
                isLoadingPage = true
                paginationListener.onLoadMore(pageNumber)
            }
        }
    }

    abstract fun provideListener(): ViewTreeObserver.OnScrollChangedListener

    abstract fun proceedPaginationPage(): T?

    fun onLoadSuccess(paginationJSON: JSONObject? = null) {
        // Replaces the stored JSON, so a call without an argument clears it.
        this.paginationJSON = paginationJSON
        isLoadingPage = false
        removeLoadingView()
    }

    /**
     * Keeps paginationJSON, so the next trigger asks for the same page again.
     */
    fun onLoadError() {
        isLoadingPage = false
        removeLoadingView()
    }

    fun dispose() {
        scrollView.viewTreeObserver.removeOnScrollChangedListener(provideListener())
    }

    /**
     * Reopens pagination but leaves any spinner in place.
     */
    fun resetPagination(paginationJSON: JSONObject) {
        isPaginationOver = false
        isLoadingPage = false
        this.paginationJSON = paginationJSON
    }

    fun disablePagination() {
        isPaginationOver = true
        removeLoadingView()
    }

    private fun removeLoadingView() {
        if (paginationLoadingView != null) {
            itemsContainer?.removeView(paginationLoadingView)
            paginationLoadingView = null
        }
    }

    private fun createLoadingSpinner() {
        if (paginationLoadingView != null) return

        val paginationLoadingSpinner = TDProgressSpinner(context)
        val progressSize: Int = context.resources.getDimensionPixelSize(R.dimen.gardafen_loading_spinner_size)
        val margin: Int = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        val layoutParams = LinearLayout.LayoutParams(progressSize, progressSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(0, margin, 0, margin)
        }
        paginationLoadingSpinner.layoutParams = layoutParams

        itemsContainer?.let {
            // DEFAULT puts the spinner before the last child; an empty container gives index -1,
            // which appends. REVERSE puts it at the top.
            val spinnerPosition = if (scrollOrientation == PaginationOrientation.DEFAULT) {
                it.childCount - 1
            } else 0
            it.addView(paginationLoadingSpinner, spinnerPosition)
            paginationLoadingView = paginationLoadingSpinner
        }
    }
}
