/*
 * Derives the display settings for FormTextLabelTextView from an optional Field, in addition to
 * the shared colors and layout flags. These cover the initial text, alignment, bold and caps,
 * links, line limit and heading status, all computed once at construction.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context

import androidx.core.text.HtmlCompat

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.utils.numberOfLines
import com.gardafen.members.sdk.utils.Misc

/**
 * ViewModel class for the [FormTextLabelTextView].
 * It prepares the data displayed by the view from the [Field] and its parameters.
 */
class FormTextLabelTextViewViewModel(context: Context, private val tdField: Field?) :
    AbstractFormTextLabelViewModel(context, tdField) {
    /**
     * Markdown takes precedence when both the markdown and HTML options are set, and a null field
     * gives null text.
     */
    val labelInitialText: CharSequence? = run {
        when {
            tdField?.params?.contains("TDFieldOptionMarkdown") == true ->
                Misc.setTextWithMarkdown(context, null, tdField.title, tdField.params)

            tdField?.params?.contains("TDFieldOptionHTML") == true ->
                HtmlCompat.fromHtml(
                    tdField.title,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )

            else -> tdField?.title
        }
    }

    val textAlign = getFieldTextAlign()

    var isBold: Boolean = tdField?.params?.contains("TDFieldOptionBold") ?: false
    val allCaps: Boolean = tdField?.params?.contains("TDFieldOptionCapitalizeCharacters") ?: false
    /**
     * Null links count as zero, so hasLinks is false.
     */
    val hasLinks = (tdField?.links?.size ?: 0) > 0
    val numberOfLines = tdField?.let { it.numberOfLines }
    /**
     * A line limit applies only when the option is present and FieldUtils returns a count.
     */
    val hasMaxLinesLimit =
        tdField?.params?.contains("TDFieldOptionNumberOfLines") == true && numberOfLines != null
    val isHeading = listOf("TDFieldOptionFontHeader", "TDFieldOptionFontMediumHeader")
        .any { tdField?.params?.contains(it) == true }

    /**
     * The layout's textAlign wins, then the center option, and LEFT is the default, including for
     * a null field.
     */
    private fun getFieldTextAlign(): TextAlign {
        val layoutTextAlign = tdField?.layout?.textAlign
        if (layoutTextAlign != null) return layoutTextAlign
        if (tdField?.params?.contains("TDFieldOptionTextAlignCenter") == true) {
            return TextAlign.CENTER
        }
        return TextAlign.LEFT
    }
}
