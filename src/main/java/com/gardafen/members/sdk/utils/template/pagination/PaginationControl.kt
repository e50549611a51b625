/*
 * Finds the pagination container, previous and next buttons, and page label on a screen, using the
 * field names the pagination model supplies. It then switches their visibility and sets the label
 * text. Each lookup runs once, when the control is constructed. A name or field that is absent
 * leaves its field null, and the matching setter then does nothing.
 */
package com.gardafen.members.sdk.utils.template.pagination

import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.extensions.findFieldByName
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty

@Suppress("UNCHECKED_CAST")
internal class PaginationControl(
    private val screen: Screen,
    private val pagination: TemplatedListPagination
) {

    private val containerField: Field? = paginationField { containerName }

    private val prevButtonField: Field? = paginationField { prevButtonName }

    private val nextButtonField: Field? = paginationField { nextButtonName }

    private val pageTextField: Field? = paginationField { pageTextName }

    /**
     * The lambda runs with the pagination model as receiver to pick one name, and that name is
     * passed to findFieldByName with false.
     */
    private inline fun paginationField(name: TemplatedListPagination.() -> String?): Field? =
        screen.findFieldByName(pagination.name(), false)

    fun setPageNumber(page: Int) {
        // The number is shown exactly as given; the pagination helper passes a 1-based value.
        val pageText = "Page %s".localizedOrEmpty(page)
        (pageTextField?.view as? TextView)?.text = pageText
        // The title is set as well as the view text, so the field model carries the label even
        // when its view is absent or not a TextView.
        pageTextField?.title = pageText
    }

    fun setVisibility(isVisible: Boolean) {
        containerField?.run { setVisibility(isVisible) }
    }

    fun setPreviousButtonVisibility(isVisible: Boolean) {
        prevButtonField?.run { setVisibility(isVisible) }
    }

    fun setNextButtonVisibility(isVisible: Boolean) {
        nextButtonField?.run { setVisibility(isVisible) }
    }

    /**
     * GONE removes the view from layout entirely. The TDFieldOptionHidden param records the same
     * state on the field model, so it is kept even when the view is null.
     */
    private fun Field.setVisibility(isVisible: Boolean) {
        view?.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (isVisible) {
            params.remove("TDFieldOptionHidden")
        } else {
            params.add("TDFieldOptionHidden")
        }
    }
}
