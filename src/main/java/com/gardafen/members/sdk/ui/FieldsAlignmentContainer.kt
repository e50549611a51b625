/*
 * Lays out fields that take a fraction of the row width side by side in one ConstraintLayout row.
 * startFractionSizedRow must run first: it inserts the container into the form and places the
 * first view between the left edge and a guideline at its fill ratio. Each addViewToRow call adds
 * to filledRatio, attaches the view to the previous guideline and shares a baseline with the
 * previous view. Constraints accumulate in one ConstraintSet, which is applied after every
 * addition.
 */
package com.gardafen.members.sdk.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BASELINE
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT_SPREAD
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT_WRAP
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.VERTICAL
import androidx.constraintlayout.widget.Guideline
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FormFields
import kotlin.math.max
import kotlin.math.roundToInt

internal class FieldsAlignmentContainer(context: Context) : ConstraintLayout(context) {

    init {
        id = generateViewId()
        setTag(R.id.container_key, CONTAINER_VALUE)
    }

    val constraintSet = ConstraintSet()
    /**
     * This is the sum of the fill ratios placed so far. lastAlignmentContainer checks this sum
     * plus the next field's ratio against 1.
     */
    var filledRatio = 0f
    private var lastViewId = -1
    private var lastGuidelineId = -1
    /**
     * These hold the margins of the most recently added view, which setBottomMargin compares
     * against the next view's margins.
     */
    var bottomMargin = 0
    var topMargin = 0

    private val hMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
    private val hMarginHalf = (hMargin / 2f).roundToInt()

    fun startFractionSizedRow(viewGroup: ViewGroup, position: Int, row: Int, view: View, field: Field) {
        layoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT).also {
            // Top spacing is the form's spacing for this position plus the field's own top margin.
            it.topMargin = FormFields.getFieldTopMargin(viewGroup, position) + field.topMargin
        }
        viewGroup.addView(this, row)
        val g1 = addGuideline()
        filledRatio = fillRatio(field)

        constraintSet.also {
            it.create(g1, VERTICAL)
            it.setGuidelinePercent(g1, fillRatio(field))
            it.constrainDefaultHeight(view.id, MATCH_CONSTRAINT_WRAP)
            it.constrainDefaultWidth(view.id, MATCH_CONSTRAINT_SPREAD)
            it.connect(view.id, LEFT, id, LEFT)
            it.connect(view.id, RIGHT, g1, RIGHT)
            it.setMargin(view.id, LEFT, hMargin)
            it.setMargin(view.id, RIGHT, hMarginHalf)
        }
        setBottomMargin(view)

        addView(view)
        lastViewId = view.id

        lastGuidelineId = g1
        constraintSet.applyTo(this@FieldsAlignmentContainer)
    }

    fun addViewToRow(view: View, field: Field) {
        filledRatio += fillRatio(field)
        // Example: half then half gives 1, which is above 2/3, so the second view runs to the
        // right edge with the full margin. At 2/3 or less, a new guideline is placed at the
        // running total so that another view can follow.
        val fillsRow = filledRatio > 2 / 3f
        constraintSet.also {
            it.constrainDefaultHeight(view.id, MATCH_CONSTRAINT_WRAP)
            it.constrainDefaultWidth(view.id, MATCH_CONSTRAINT_SPREAD)
            // Linking the baselines both ways keeps neighboring views on one text line.
            it.connect(view.id, BASELINE, lastViewId, BASELINE)
            it.connect(lastViewId, BASELINE, view.id, BASELINE)
            it.connect(view.id, LEFT, lastGuidelineId, RIGHT)
            it.setMargin(view.id, LEFT, hMarginHalf)
        }
        setBottomMargin(view)

        if (fillsRow) {
            constraintSet.also {
                it.connect(view.id, RIGHT, this@FieldsAlignmentContainer.id, RIGHT)
                it.setMargin(view.id, RIGHT, hMargin)
            }
        } else {
            val g2 = addGuideline()

            constraintSet.also {
                it.create(g2, VERTICAL)
                it.setGuidelinePercent(g2, filledRatio)
                it.connect(view.id, RIGHT, g2, RIGHT)
                it.setMargin(view.id, RIGHT, hMarginHalf)
            }
            lastGuidelineId = g2
        }
        addView(view)
        lastViewId = view.id
        constraintSet.applyTo(this)
    }

    /**
     * Sets the container's margins to the larger of the view's margins and the stored ones, keeping
     * at least the container's current top margin, then
     * stores the view's margins. Example: a first view with bottom margin 8 and a second with 4
     * leave the container at 8.
     */
    private fun setBottomMargin(view: View) {
        val viewLp = view.layoutParams as? MarginLayoutParams ?: return

        layoutParams?.also { lp ->
            (lp as? MarginLayoutParams)?.also {
                it.bottomMargin = max(viewLp.bottomMargin, bottomMargin)
                it.topMargin = max(max(viewLp.topMargin, topMargin), it.topMargin)
            }

            bottomMargin = viewLp.bottomMargin
            topMargin = viewLp.topMargin
        }
    }

    /**
     * Adds a guideline child with a fresh id and returns that id for ConstraintSet calls.
     */
    private fun addGuideline() = Guideline(context).let { g1 ->
        g1.id = generateViewId()
        addView(g1)

        g1.id
    }
}
