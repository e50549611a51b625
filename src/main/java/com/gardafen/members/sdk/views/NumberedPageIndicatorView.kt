/*
 * Shows a centred "N of M" page label with back and forward arrow images on either side, all built
 * in code inside a ConstraintLayout. Arrow taps go to the supplied OnScroll listener. The owner
 * updates the display by calling onPageSwitched with the zero-based page, which rewrites the label
 * and chooses which arrows are visible. The last page passed in is kept so that an accessibility
 * click on the whole view can report it to an optional AccessibilityEventListener. One
 * StringBuilder is reused: it is filled and then cleared around each label update.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.DimensionUtils

/**
 * Numbered page indicator showing "<page> of <numOfPages>" with arrows to scroll
 * to the previous and next page.
 */

class NumberedPageIndicatorView(
    context: Context,
    private val numOfPages: Int,
    listener: OnScroll
) : ConstraintLayout(context), PageSwitchedListener {

    private val tvPageIndicator: TextView = TextView(context)
    private val ivLeftArrow = ImageView(context)
    private val ivRightArrow = ImageView(context)
    /**
     * Zero-based index of the page last passed to onPageSwitched. It starts at 0 to match the
     * initial "1 of" label and is what accessibility clicks report.
     */
    private var pageIndex = 0
    /**
     * Reused buffer for the label text. Each use appends, copies the result to the TextView and
     * clears it, so the buffer is empty between calls.
     */
    val sb = StringBuilder()

    private var accessibilityEventListener: AccessibilityEventListener? = null

    init {
        id = generateViewId()
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        /* tvPageIndicator */
        tvPageIndicator.id = generateViewId()
        // The initial label assumes the first page; for example, numOfPages 5 gives "1 of 5".
        sb.append("1 of ").append(numOfPages.toString())
        tvPageIndicator.text = sb.toString()
        sb.clear()
        tvPageIndicator.setTextColor(resources.getColor(R.color.messaging_black, null))

        // A single 14dp-square LayoutParams instance is shared by both arrows.
        val params = ViewGroup.LayoutParams(
            DimensionUtils.dpToPx(context, 14.0f),
            DimensionUtils.dpToPx(context, 14.0f)
        )
        ivLeftArrow.layoutParams = params
        ivLeftArrow.id = generateViewId()
        ivLeftArrow.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_arrow_backward,
                null
            )
        )
        // The left arrow starts hidden because the view opens on the first page. The right arrow
        // stays visible, even when numOfPages is 1, until onPageSwitched runs.
        ivLeftArrow.visibility = View.GONE
        ivRightArrow.layoutParams = params
        ivRightArrow.id = generateViewId()
        ivRightArrow.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_arrow_forward,
                null
            )
        )

        addView(tvPageIndicator)
        addView(ivLeftArrow)
        addView(ivRightArrow)

        // The set is cloned after the addView calls so that it knows all three child ids.
        // Connecting top and bottom to the parent centres each child vertically, and connecting
        // left plus right centres the label horizontally.
        val set = ConstraintSet()
        set.clone(this)
        set.connect(tvPageIndicator.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        set.connect(
            tvPageIndicator.id, ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0
        )
        set.connect(
            tvPageIndicator.id, ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0
        )
        set.connect(
            tvPageIndicator.id, ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0
        )

        set.connect(ivLeftArrow.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(
            ivLeftArrow.id, ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
        )
        // The arrows are attached to the label's sides with an 18dp gap, so they follow the label
        // as its text width changes.
        set.connect(
            ivLeftArrow.id, ConstraintSet.RIGHT, tvPageIndicator.id, ConstraintSet.LEFT,
            DimensionUtils.dpToPx(context, 18.0f)
        )
        set.connect(ivRightArrow.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(
            ivRightArrow.id, ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
        )
        set.connect(
            ivRightArrow.id, ConstraintSet.LEFT, tvPageIndicator.id, ConstraintSet.RIGHT,
            DimensionUtils.dpToPx(context, 18.0f)
        )

        set.applyTo(this)

        ivLeftArrow.visibility = View.GONE

        // The left arrow sends 1 and the right arrow sends 0 to onScroll. The listener must treat
        // these codes as back and forward respectively.
        ivLeftArrow.setOnClickListener { listener.onScroll(1) }

        ivRightArrow.setOnClickListener { listener.onScroll(0) }
    }

    /**
     * Expects a zero-based page; for example, page 2 with numOfPages 5 shows "3 of 5" and both
     * arrows. Page 0 is checked first, so with a single page the left arrow is hidden and the
     * right one is shown.
     */
    override fun onPageSwitched(page: Int) {
        pageIndex = page //  for accessibility use
        sb.append((page + 1).toString()).append(" of ").append(numOfPages.toString())
        tvPageIndicator.text = sb.toString()
        sb.clear()
        if (page == 0) {
            ivLeftArrow.visibility = View.GONE
            ivRightArrow.visibility = View.VISIBLE
        } else if (page == numOfPages - 1) {
            ivRightArrow.visibility = View.GONE
            ivLeftArrow.visibility = View.VISIBLE
        } else {
            ivLeftArrow.visibility = View.VISIBLE
            ivRightArrow.visibility = View.VISIBLE
        }
    }

    /**
     * Only click events are acted on, and other types just get the default population. A click
     * reports the page recorded by the latest onPageSwitched.
     */
    override fun onPopulateAccessibilityEvent(event: AccessibilityEvent?) {
        super.onPopulateAccessibilityEvent(event)
        when (event!!.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                accessibilityEventListener?.onClick(pageIndex)
            }
        }
    }

    /**
     * Passing null removes the listener, after which accessibility clicks are ignored.
     */
    fun setAccessibilityEventListener(listener: AccessibilityEventListener?) {
        accessibilityEventListener = listener
    }

    interface AccessibilityEventListener {
        fun onClick(page: Int)
    }
}
