/*
 * Grid of single-choice text options, used for a day's time slots. setSelections rebuilds the
 * cells and sizes each one from a column width that onLayout works out once the grid has a width.
 * A tap on a cell and a call to select both go through onItemSelected, which keeps at most one
 * cell selected and animates the change. selectedOption reports the text of the current cell.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import com.gardafen.members.sdk.ApiInstance
import kotlin.math.roundToInt

class SelectionGrid : GridLayout {
    /**
     * Stays 0 until the first changed layout, so cells added before then get a width of 0.
     */
    private var selectionWidth: Int = 0
    private var horizontalMargin: Int = 0
    private var verticalMargin: Int = 0
    private var currentlySelected: SelectableTextview? = null
    private val padding : Int = (10*ApiInstance.density).roundToInt()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setSelections(selections: List<String>) {
        removeAllViews()
        currentlySelected = null
        for (i in 0 until selections.size) {
            val textview = SelectableTextview(context)
            textview.text = selections[i]
            textview.setOnClickListener { view -> onItemSelected(view as SelectableTextview) }
            textview.layoutParams = calculateParams(i)
            textview.gravity = Gravity.CENTER
            textview.setPadding(0, padding, 0, padding)
            textview.setTextColor(Color.BLACK)
            addView(textview)
        }
    }

    fun setMargins(horizontal: Int, vertical: Int) {
        // Both margins are given in dp and stored in pixels; call this before setSelections, which
        // reads them.
        verticalMargin = (vertical * ApiInstance.density).roundToInt()
        horizontalMargin = (horizontal * ApiInstance.density).roundToInt()
    }

    fun selectedOption(): String {
        // With nothing selected, the ?. call yields null and toString turns it into the text
        // "null", which callers test for.
        return currentlySelected?.text.toString()
    }

    fun select(value: String) {
        for (i in 0 until childCount) {
            val textview = getChildAt(i) as SelectableTextview
            if (textview.text.toString() == value) {
                onItemSelected(textview)
                return
            }
        }
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Computed once, so later layouts keep the first width. Example: 3 columns, a 20 px margin
        // and a width of 620 give (620 - 40) / 3 = 193 px per cell.
        if (changed && selectionWidth == 0) {
            val totalHMargins = (columnCount - 1) * horizontalMargin
            selectionWidth = (width - totalHMargins) / columnCount
        }
    }

    private fun calculateParams(i: Int): MarginLayoutParams {
        var leftMargin = horizontalMargin / 2
        var rightMargin = horizontalMargin / 2
        // Outer columns drop their outer half-margin, so cells sit flush with the grid edges and
        // neighbouring cells are spaced by one full margin.
        val column = i % columnCount
        if (0 == column) {
            leftMargin = 0
        } else if (column == columnCount - 1) {
            rightMargin = 0
        }
        val layoutParams = MarginLayoutParams(
                selectionWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        layoutParams.setMargins(leftMargin, verticalMargin / 2, rightMargin, verticalMargin / 2)
        return layoutParams
    }

    private fun onItemSelected(view: SelectableTextview) {
        // Tapping the cell that is already selected does nothing, so it is not animated again.
        if (view != currentlySelected) {
            currentlySelected?.deselect()
            currentlySelected = view
            view.select()
        }
    }

}
