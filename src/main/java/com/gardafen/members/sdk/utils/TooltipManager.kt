/*
 * Shows one reusable popup tooltip above an anchor view, with its text replaced on each call. The
 * constructor inflates and styles the content once and registers a dismiss listener, so
 * showToolTip only sets the text, measures, works out offsets, shows the popup and schedules its
 * automatic dismissal. The popup is dismissed when its content is tapped, when the user touches
 * outside it, or after six seconds. Any dismissal clears the pending timer and runs the optional
 * callback. isFirstShow is read and cleared only inside showToolTip, where it picks the vertical
 * offset source.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.views.TDTextView

internal class TooltipManager(
    private val context: Context,
    private val onTooltipDismissAction: (() -> Unit)? = null
) {
    private val tooltipWindow = PopupWindow(context)
    private val dismissHandler = Handler(Looper.getMainLooper())
    private val runnable = Runnable { tooltipWindow.dismiss() }
    /**
     * Starts true and is set false after the first showToolTip call.
     */
    private var isFirstShow = true

    init {
        View.inflate(context, R.layout.gardafen_tooltip_view, null).also {
            TDFont.setFont(it.findViewById<TextView>(R.id.tooltipTdTextView), TDFonts.regularFont())
            it.setOnClickListener {
                tooltipWindow.dismiss()
            }
            tooltipWindow.contentView = it
        }
        tooltipWindow.elevation = 30f
        tooltipWindow.isOutsideTouchable = true
        // A focusable popup also takes key events such as back.
        tooltipWindow.isFocusable = true
        tooltipWindow.width = DimensionUtils.dpResToPx(context, R.dimen.gardafen_vpcp_tooltip_width)
        setDrawable(R.drawable.gardafen_bg_tooltip)

        tooltipWindow.setOnDismissListener {
            // Removing every pending callback stops an earlier auto-dismiss timer from closing a
            // tooltip that is shown again later.
            dismissHandler.removeCallbacksAndMessages(null)
            onTooltipDismissAction?.invoke()
        }
    }

    fun showToolTip(anchor: View, text: String, centerByWidth: Boolean, useHeightHack: Boolean = false) {
        tooltipWindow.contentView.apply {
            findViewById<View>(R.id.tooltipTdTextView).let { view ->
                (view as TDTextView).text = text
            }
            // UNSPECIFIED specs let measuredWidth and measuredHeight follow the new text's natural
            // size, and the offsets below use them. For example, an anchor 48 px tall and content
            // measured at 120 px give yOffset -168, which lifts the tooltip so its bottom meets
            // the anchor's top.
            measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
        }.also { contentView ->
            val yOffset = -anchor.height - if (useHeightHack) {
                // With useHeightHack, the first show uses a fixed 76 dp, because
                // contentView.height only holds a value once the popup has laid out its content.
                // Later shows reuse that laid-out height.
                if (isFirstShow) {
                    DimensionUtils.dpToPx(context, 76f)
                } else {
                    contentView.height
                }
            } else {
                contentView.measuredHeight
            }

            // With centerByWidth, the popup shifts right by half its own measured width; for
            // example, a width of 200 px gives an xOffset of 100.
            val xOffset = if (centerByWidth) contentView.measuredWidth / 2 else 0
            tooltipWindow.showAsDropDown(anchor, xOffset, yOffset)
            // When TalkBack is on, a focus event on the content moves the screen reader's
            // attention to the tooltip.
            if (ApiInstance.isTalkbackEnabled()) {
                contentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
            if (isFirstShow) {
                isFirstShow = false
            }
            // Each call posts another dismissal six seconds out.
            dismissHandler.postDelayed(runnable, DISMISS_DELAY_MILLIS)
        }
    }

    private fun setDrawable(drawable: Int) {
        tooltipWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, drawable))
    }

    val isTooltipShowing: Boolean
        get() = tooltipWindow.isShowing

    companion object {
        private const val DISMISS_DELAY_MILLIS = 6000L
    }
}
