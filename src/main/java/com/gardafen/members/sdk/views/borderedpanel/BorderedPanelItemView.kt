/*
 * Builds one row of a bordered panel by inflating a layout with three text views (title, subtitle,
 * details) and an icon image, then offers setters that restyle each of those children. Setters
 * look the child up by id on every call, and most assert it exists, so the layout must contain all
 * four ids or the call throws. The row starts with the title at medium body size and the other
 * texts at regular body size. BorderedPanelView calls these setters right after construction and
 * before adding the row, overriding the defaults from parsed data.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.TDTextView

class BorderedPanelItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Inflating with this as the root makes the text views and icon direct children that the
        // setters can find by id.
        inflate(context, R.layout.gardafen_bordered_panel_item, this)

        setTitleFont(TDFonts.regularFont().withMediumBodySize(context))
        setSubtitleFont(TDFonts.regularFont().withRegularBodySize(context))
        setDetailsFont(TDFonts.regularFont().withRegularBodySize(context))

        // The row itself is reported to accessibility services as its own node.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setTitleVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden title takes no space in the constraint layout.
        findViewById<TDTextView>(R.id.titleTdTextView)!!.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setTitle(title: String?) {
        findViewById<TDTextView>(R.id.titleTdTextView)!!.text = title
    }

    fun setTitleFont(font: TDFont) {
        TDFont.setFont(findViewById<TDTextView>(R.id.titleTdTextView), font)
    }

    fun setSubtitleVisible(isVisible: Boolean) {
        findViewById<TDTextView>(R.id.subtitleTdTextView)!!.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setSubtitle(subtitle: String?) {
        findViewById<TDTextView>(R.id.subtitleTdTextView)!!.text = subtitle
    }

    fun setSubtitleFont(font: TDFont) {
        TDFont.setFont(findViewById<TDTextView>(R.id.subtitleTdTextView), font)
    }

    fun setSubtitleTextColor(color: Int) {
        findViewById<TDTextView>(R.id.subtitleTdTextView)!!.setTextColor(color)
    }

    fun setSubtitleGravity(gravity: Int) { //Use Gravity.LEFT, Gravity.RIGHT, or Gravity.CENTER
        findViewById<TDTextView>(R.id.subtitleTdTextView)!!.gravity = gravity
    }

    fun setSubtitleRelativeWidth(relativeWidth: Float) {
        // Sets the percent width on the subtitle's ConstraintLayout params, e.g. 0.4 asks for 40%
        // of the parent width when the layout gives that view a percent match-constraint width;
        // reassigning the params and requesting layout applies the change.
        this.findViewById<TDTextView>(R.id.subtitleTdTextView)!!.also {
            (it.layoutParams as ConstraintLayout.LayoutParams).also { layoutParam ->
                 layoutParam.matchConstraintPercentWidth = relativeWidth
                 it.layoutParams = layoutParam
            }
            it.invalidate()
            it.requestLayout()
        }
    }

    fun setDetailsVisible(isVisible: Boolean) {
        findViewById<TDTextView>(R.id.detailsTdTextView)!!.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setDetails(details: String?) {
        findViewById<TDTextView>(R.id.detailsTdTextView)!!.text = details
    }

    fun setDetailsFont(font: TDFont) {
        TDFont.setFont(findViewById<TDTextView>(R.id.detailsTdTextView), font)
    }

    fun setDetailsTextColor(color: Int) {
        findViewById<TDTextView>(R.id.detailsTdTextView)!!.setTextColor(color)
    }

    fun setDetailsGravity(gravity: Int) { //Use Gravity.LEFT, Gravity.RIGHT, or Gravity.CENTER
        findViewById<TDTextView>(R.id.detailsTdTextView)!!.gravity = gravity
    }

    fun setIconVisible(isVisible: Boolean) {
        findViewById<ImageView>(R.id.iconImageView)!!.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier returns 0 when the app package has no drawable of that name, and the icon
        // then keeps whatever image it had.
        val resId = resources.getIdentifier(resourceName, "drawable", context.packageName)
        if (resId != 0) {
            findViewById<ImageView>(R.id.iconImageView)!!.setImageResource(resId)
        }
    }

    fun setIconWidth(width: Int) { //in dp
        // Only the existing params are edited, so the new width takes effect on the next layout
        // pass, such as when the row is first added.
        findViewById<ImageView>(R.id.iconImageView)!!.layoutParams.width =
            DimensionUtils.dpToPx(context, width.toFloat())
    }

    fun setIconColorFilter(color: Int) {
        // ImageView tints with SRC_ATOP mode, so the icon keeps its shape and takes this one
        // color.
        findViewById<ImageView>(R.id.iconImageView)!!.setColorFilter(color)
    }
}
