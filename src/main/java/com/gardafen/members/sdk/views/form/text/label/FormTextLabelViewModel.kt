/*
 * Derives what FormTextLabel needs from a non-null Field: the rendered label text, whether and
 * where an icon goes, footer status and focusability.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context

import androidx.core.text.HtmlCompat

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.utils.Misc

class FormTextLabelViewModel(context: Context, tdField: Field) :
    AbstractFormTextLabelViewModel(context, tdField) {

    /**
     * Markdown is checked before HTML, and the plain title is used otherwise.
     */
    val labelText: CharSequence = when {
        tdField.params?.contains("TDFieldOptionMarkdown") == true ->
            Misc.setTextWithMarkdown(context, null, tdField.title, tdField.params)

        tdField.params?.contains("TDFieldOptionHTML") == true ->
            HtmlCompat.fromHtml(
                tdField.title, HtmlCompat.FROM_HTML_MODE_COMPACT
            )

        else -> tdField.title
    }

    /**
     * An empty image name means no icon, which also disables the footer's icon padding.
     */
    val hasIcon: Boolean = tdField.image.isNotEmpty()

    /**
     * An icon defaults to the right and goes left only with the IconLeft option, while null means
     * addIconView is never called.
     */
    val iconPosition = when {
        hasIcon && tdField.params?.contains("TDFieldOptionIconLeft") == true -> {
            FormTextLabel.IconPosition.LEFT
        }

        hasIcon -> {
            FormTextLabel.IconPosition.RIGHT
        }

        else -> null
    }

    val isFooter: Boolean = tdField.isFooter()

    // Focusable when it has an action type or a link (other than bold markers) found in the title
    val isFocusable: Boolean = tdField.action?.type?.isNotEmpty() == true ||
        (tdField.title != null &&
            tdField.links?.any { it.url != "http://bold" && tdField.containsLinkInTitle(it) } == true)
}
