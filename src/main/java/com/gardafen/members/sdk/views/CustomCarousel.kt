/*
 * Shows a field's options as a carousel of text pages. At construction, setDataArray turns each
 * option into a CarouselPage that holds its text, its value and one shared text color, and
 * setUpCarousel then receives the page count. createPages inflates one page layout for each entry.
 * onConfigurationChanged re-applies the font and re-measures every page.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts

class CustomCarousel(activity: Activity, field: Field) : CustomCarouselBase(activity, field) {

    companion object {
        var TYPE = "carousel"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            CustomCarousel(context, field).let {
                UIFactory.Helpers.addToRootView(it, root, position)
                // The field's layout params are applied only when the root is a ConstraintLayout.
                if (root is ConstraintLayout) {
                    UIFactory.Helpers.applyFieldLayoutParams(context, field)
                }
            }
            return true
        }
    }

    /**
     * Holds page data only; inside createPages a local list of built views shadows this name.
     */
    private var pages = ArrayList<CustomCarouselBase.CarouselPage>()

    init {
        // This order is required: pages.size is 0 until setDataArray has converted the options.
        setDataArray()
        setUpCarousel(pages.size)
    }

    private fun setDataArray() {
        for (i in 0 until field.options.size) {
            val option = field.options[i]

            // When both params are present, markdown takes precedence over HTML; with neither, the
            // raw option text is used.
            val text: CharSequence = when {
                field.params.contains("TDFieldOptionMarkdown") ->
                    Misc.setTextWithMarkdown(activity, null, option.text)
                field.params.contains("TDFieldOptionHTML") ->
                    Html.fromHtml(option.text)
                else -> option.text
            }

            // An empty textColor falls back to black, and the same color goes to every page.
            val color = if (field.textColor.isNotEmpty()) {
                ColorUtils.colorForColorString(activity, field.textColor)
            } else {
                Color.BLACK
            }

            val page = CustomCarouselBase.CarouselPage(text, option.value, color)
            pages.add(page)
        }
    }

    override fun createPages(): ArrayList<View> {
        val pages: ArrayList<View> = arrayListOf()
        this.pages.forEach {
            // Inflating with a null parent means the page's root layout attributes are not applied
            // at this point.
            val pageLayout = activity.layoutInflater.inflate(R.layout.gardafen_carousel_page, null)

            val pageText: TextView = pageLayout.findViewById(R.id.carousel_text)!!
            pageText.text = it.text
            pageText.setTextColor(it.textColor)
            // letterSpacing exists only from API 21, so older devices keep the default spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pageText.letterSpacing = Misc.getDefaultLetterSpacing(context)
            }
            // A non-empty author shows with a dash prefix, e.g. "Guide" becomes "-Guide"; when it
            // is empty, the author view is hidden.
            if (it.author.isNotEmpty()) {
                val authorText: TextView = pageLayout.findViewById(R.id.carousel_author)!!
                authorText.text = '-'.toString() + it.author
                authorText.setTextColor(it.textColor)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    authorText.letterSpacing = Misc.getDefaultLetterSpacing(context)
                }
            } else {
                pageLayout.findViewById<View>(R.id.carousel_author)!!.visibility = View.GONE
            }
            pages.add(pageLayout)
        }
        return pages
    }

    override fun onConfigurationChanged() {
        if (carousel == null) {
            return
        }

        // Height is cleared so the pages can be measured again from scratch, with setLayoutParams
        // applied after the loop.
        carousel!!.height = 0
        for (page in carousel!!.pages) {
            val text: TextView = page.findViewById(R.id.carousel_text)!!
            // The medium font is set again before measuring, so the new size reflects that font.
            TDFont.setFont(text, TDFonts.mediumFont())
            carousel!!.measurePage(page)
        }
        carousel!!.setLayoutParams()
    }
}
