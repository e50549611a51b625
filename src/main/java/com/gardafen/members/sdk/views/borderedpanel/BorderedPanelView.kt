/*
 * Renders a display-only panel from a field's data: it parses field.data once, draws a rounded,
 * stroked rectangle as its own background, and stacks one child per parsed item in data order.
 * Each ITEM entry becomes a BorderedPanelItemView configured through its setters, each DIVIDER
 * entry a BorderedPanelDividerView, and entries of any other type add nothing. Missing style
 * values fall back to dimension and color resources or black. The view holds no value for the
 * field handler, and init ends by storing itself on the field before create hands that field to
 * the layout helper.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.BorderedPanelData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.BorderedPanelDataParser
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.Padding

class BorderedPanelView(context: Context, private val field: Field
) : LinearLayout(context), FieldValueHandler {

    companion object {
        const val TYPE: String = "borderedPanel"
        private const val ALIGNMENT_LEFT = "left"
        private const val ALIGNMENT_CENTER = "center"
        private const val ALIGNMENT_RIGHT = "right"

        private const val TYPEFACE_BOLD = "bold"

        /**
         * Builds the panel, inserts it into root at position, and for a ConstraintLayout root also
         * applies the field's layout params; it returns true in every case, so callers cannot tell
         * an empty panel from a full one.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = BorderedPanelView(context, field)
            UIFactory.Helpers.addToRootView(view, root, position)

            (root as? ConstraintLayout)?.let {
                // The helper is given only the field, and init has already set field.view to this
                // panel, so the field leads back to it here.
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }

            return true
        }
    }

    /**
     * Display-only: there is no value to report, and any value set is ignored.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getField(): Field = field

    /**
     * No extra bottom spacing is reported; the panel's own bottom margin is zero as well.
     */
    override fun getBottomMargin(): Int {
            return 0
        }

    /**
     * When parsing yields null, the panel gets the default border and no rows.
     */
    private var data: BorderedPanelData? = null

    init {

        this.data = BorderedPanelDataParser.parseData(field.data) //pass the data to the parser
        //apply global styling
        val width = LayoutParams.MATCH_PARENT
        val height = LayoutParams.WRAP_CONTENT
        this.layoutParams = LayoutParams(width, height).also {
            val margin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_general_horizontal_margin)
            val topMargin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_bordered_panel_vertical_margin)
            it.setMargins(margin, topMargin, margin, 0)
        }
        // Vertical, so rows and dividers stack top to bottom in the order the items appear.
        this.orientation = LinearLayout.VERTICAL

        val background = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            // Stroke width is borderWidth in dp (e.g. 2 becomes 2dp in pixels), else the default
            // border dimension; stroke color parses borderColor, else black.
            this.setStroke(
                this@BorderedPanelView.data?.borderWidth?.let {
                    DimensionUtils.dpToPx(context, it.toFloat())
                } ?: DimensionUtils.dpResToPx(
                    context,
                    R.dimen.gardafen_bordered_panel_default_border_width
                ),
                this@BorderedPanelView.data?.borderColor?.let {
                    ColorUtils.colorForColorString(context, it)
                } ?: Color.BLACK
            )
            // Corner radius follows the same dp-or-resource fallback, then becomes a float as
            // GradientDrawable takes it.
            this.cornerRadius = (this@BorderedPanelView.data?.cornerRadius?.let {
                DimensionUtils.dpToPx(context, it.toFloat())
            } ?: DimensionUtils.dpResToPx(context, R.dimen.gardafen_border_corner_radius)).toFloat()

            // A fill is applied only when the data supplies a color; without one, only the stroke
            // is set on the drawable.
            this@BorderedPanelView.data?.color?.let {
                this.setColor(ColorUtils.colorForColorString(context, it))
            }
        }
        this.background = background

        //construct the child views
        this.data?.items?.forEach {
            // Types are compared as raw strings against the enum values, so an item matching
            // neither ITEM nor DIVIDER adds no child.
            if (it.type == BorderedPanelData.BorderedPanelItemType.ITEM.value) {
                BorderedPanelItemView(context).apply {
                    //Title
                    it.title?.let { title ->
                        this.setTitle(title.text)
                        if (title.params != null) {
                            // params is searched for the literal bold; with it the title switches
                            // to the medium typeface at medium body size, replacing the row's
                            // regular default.
                            if (title.params?.contains(TYPEFACE_BOLD) == true) {
                                this.setTitleFont(
                                    TDFonts.mediumFont().withMediumBodySize(context)
                                )
                            }
                        } else {
                            this.setTitleVisible(false)
                        }
                    } ?: this.setTitleVisible(false)

                    //Subtitle
                    it.subTitle?.let { subtitle ->
                        this.setSubtitle(subtitle.text)
                        if (subtitle.params?.contains(TYPEFACE_BOLD) == true) {
                            // Bold subtitle and details get mediumFont() with no body size applied
                            // here, unlike the bold title.
                            this.setSubtitleFont(TDFonts.mediumFont())
                        }
                        // Blank or absent alignment leaves the gravity the inflated layout gave
                        // the view.
                        subtitle.textAlignment?.takeIf { it.isNotBlank() }?.let { textAlignment ->
                            this.setSubtitleGravity(getGravity(textAlignment))
                        }
                        // A missing or blank textColor falls back to the gray panel color, so a
                        // shown subtitle always gets an explicit color.
                        this.setSubtitleTextColor(subtitle.textColor?.takeIf { it.isNotBlank() }?.let { textColor ->
                            ColorUtils.colorForColorString(context, textColor)
                        } ?: ContextCompat.getColor(context, R.color.bordered_panel_gray_text_color))
                        // A subtitle stays visible only when it carries relativeWidth, passed on
                        // as the fraction of width it may take; without it the subtitle is hidden.
                        subtitle.relativeWidth?.let { relativeWidth ->
                            this.setSubtitleRelativeWidth(relativeWidth.toFloat())
                        }  ?: this.setSubtitleVisible(false)
                    } ?: this.setSubtitleVisible(false)

                    //Details
                    it.details?.let { details ->
                        this.setDetails(details.text)
                        if (details.params?.contains(TYPEFACE_BOLD) == true) {
                            this.setDetailsFont(TDFonts.mediumFont())
                        }
                        details.textAlignment?.takeIf { it.isNotBlank() }?.let { textAlignment ->
                            this.setDetailsGravity(getGravity(textAlignment))
                        }
                        this.setDetailsTextColor(details.textColor?.takeIf { it.isNotBlank() }?.let { textColor ->
                            ColorUtils.colorForColorString(context, textColor)
                        } ?:  ContextCompat.getColor(
                            context,
                            R.color.bordered_panel_gray_text_color
                        ))
                    } ?: this.setDetailsVisible(false)

                    //Icon
                    it.icon?.let { icon ->
                        icon.name?.let { iconName ->
                            this.setIconFromResourceName(iconName)
                        }
                        // width is a string and only a whole number is used: 24 sets a 24dp icon
                        // width, while 24dp or 24.5 is ignored and the layout width stays.
                        icon.width?.toIntOrNull()?.let { width ->
                            this.setIconWidth(width)
                        }
                        icon.color?.let { color ->
                            if (color.isNotBlank()) {
                                // Blank colors are skipped, so the icon keeps its untinted
                                // drawable.
                                this.setIconColorFilter(ColorUtils.colorForColorString(context, color))
                            }
                        }
                    } ?: this.setIconVisible(false)

                    // The item's padding values are treated as dp and applied to all four sides of
                    // the whole row.
                    it.padding?.let { padding ->
                        val p = Padding(padding)
                        this.setPadding(DimensionUtils.dpToPx(context, p.left),
                            DimensionUtils.dpToPx(context, p.top),
                            DimensionUtils.dpToPx(context, p.right),
                            DimensionUtils.dpToPx(context, p.bottom))
                    }
                }.also {
                    // Inside also, this is still the panel and it is the new row, so the row is
                    // appended below the previous child.
                    this.addView(it)
                }
            } else if (it.type == BorderedPanelData.BorderedPanelItemType.DIVIDER.value) {
                BorderedPanelDividerView(context).apply {
                    // Dividers reuse the panel's borderColor, not a color of their own, and stay
                    // black without one.
                    this@BorderedPanelView.data?.borderColor?.let {
                        this.setColor(it)
                    }
                    // height is passed on unconverted, so it is a thickness in pixels, unlike the
                    // dp values elsewhere; it is set before addView so the parent copies it into
                    // its own params.
                    it.height?.let {
                        this.setThickness(it)
                    }
                }.also {
                    this.addView(it)
                }
            }

        }
        // Code that holds only the field can reach this view through it from here on.
        field.view = this
    }

    /**
     * Matching is exact and case-sensitive: right gives END, center gives CENTER, and left or any
     * other string, such as Right, gives START.
     */
    private fun getGravity(textAlignment: String): Int {
        return when (textAlignment) {
            ALIGNMENT_LEFT -> Gravity.START
            ALIGNMENT_CENTER -> Gravity.CENTER
            ALIGNMENT_RIGHT -> Gravity.END
            else -> Gravity.START
        }
    }

    /**
     * Nothing is recomputed on a configuration change; sizes and colors are resolved once in init.
     */
    override fun onConfigurationChanged() {

    }

    override fun conditionalFieldAction() {
        /* not applicable */
    }
}
