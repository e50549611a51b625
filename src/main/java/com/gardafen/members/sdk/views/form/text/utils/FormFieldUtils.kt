/*
 * Produces the hint strings that form text inputs show, and switches password inputs between
 * masked and plain text. Placeholders and helper text come from a Field: text the field supplies
 * explicitly always wins, and otherwise its params option flags pick a fixed format pattern. The
 * two password methods are meant as a pair: each swaps the EditText transformation, the toggle
 * icon and the toggle's spoken description together, so the three stay consistent.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.fieldData

object FormFieldUtils {

    //region Constants

    const val HINT_PHONE_FORMAT_INTERNATIONAL = "00 00 00 00"
    const val HINT_PHONE_FORMAT_US = "(000) 000-0000"

    //endregion

    /**
     * Returns the placeholder for the field
     * @param field : TDField
     * @return placeholder for the field
     */
    fun createPlaceholder(field: Field): String? {
        // Checks run in a fixed order: a non-blank placeholder, then the expiry-date option, then
        // the phone option. A field carrying both options therefore gets "MM/YY".
        return if (!field.placeholder.isNullOrBlank()) {
            field.placeholder
        } else if (field.params?.contains("TDFieldOptionCreditCardExpDate") == true
            && field.placeholder.isNullOrEmpty()
        ) {
            "MM/YY"
        } else if (field.params?.contains("TDFieldOptionPhoneNumber") == true
            && field.placeholder.isNullOrEmpty()
        ) {
            "(         )           -            "
        } else {
            // A whitespace-only placeholder fails both the first check and the isNullOrEmpty
            // guards, so it ends up here as null.
            null
        }
    }

    /**
     * Show the password in the text field
     */
    fun showPassword(textInputView: EditText, closeButton: ImageView) {
        // The selection is captured before the transformation changes and restored afterwards, so
        // the cursor or highlighted range stays where the user left it.
        val start = textInputView.selectionStart
        val end = textInputView.selectionEnd
        val label = "Show/Hide password.".localizedOrEmpty()
        // With no transformation method the raw characters are drawn, which reveals the password.
        textInputView.transformationMethod = null
        val status = " Text currently hidden.".localizedOrEmpty()
        closeButton.setImageResource(R.drawable.ic_show_password_pulse)
        textInputView.setSelection(start, end)
        // The description joins label, status and the activation hint; status begins with a space,
        // so "label status hint" reads as separate sentences.
        closeButton.contentDescription = "${label}${status} ${
            "Double tap to activate.".localizedOrEmpty()}"
    }

    /**
     * Hide the password in the text field
     */
    fun hidePassword(textInputView: EditText, closeButton: ImageView) {
        val start = textInputView.selectionStart
        val end = textInputView.selectionEnd
        val label = "Hide/Show password.".localizedOrEmpty()
        // A fresh PasswordTransformationMethod masks every character again.
        textInputView.transformationMethod = PasswordTransformationMethod()
        val status = " Text currently visible.".localizedOrEmpty()
        closeButton.setImageResource(R.drawable.ic_hide_password_pulse)
        textInputView.setSelection(start, end)
        closeButton.contentDescription = "${label}${status} ${
            "Double tap to activate.".localizedOrEmpty()}"
    }

    /**
     * Builds the helper text
     * @param tdField : TDField
     * @param context : Context
     * @return String (Helper text based on the params)
     */
    fun buildHelperText(tdField: Field, context: Context): String? {
        // Under the design revision the colour is fully transparent, so the spans below hide the
        // zeros rather than dimming them.
        val lightGray =
            if (ApiInstance.useDesignPulseRev1()) Color.TRANSPARENT
            else ContextCompat.getColor(context, R.color.text_field_background)
        // Helper text supplied in the field's data takes precedence over every option-based
        // format.
        val helperText = tdField.fieldData?.optString("helperText")
        return when {
            helperText?.isNotEmpty() == true -> {
                helperText
            }
            tdField.params?.contains("TDFieldOptionDateOfBirth") == true -> {
                // The international flag only changes the day/month order; both patterns go
                // through localization.
                if (tdField.params?.contains("TDFieldOptionInternationalFormat") == true)
                    "DD / MM / YYYY".localized()
                else
                    "MM / DD / YYYY".localized()
            }
            // The international phone flag skips this branch, and unless a month or year option
            // matches, the result is null.
            tdField.params?.contains("TDFieldOptionPhoneNumber") == true &&
                    tdField.params?.contains("TDFieldOptionPhoneInternationalFormat") != true -> {
                val spannableString = SpannableStringBuilder(HINT_PHONE_FORMAT_US)
                // Span indices follow the pattern "(000) 000-0000": 1..4 covers the area-code
                // digits, 6..9 the next three and 10..14 the last four, with ends exclusive.
                spannableString.setSpan(
                    ForegroundColorSpan(lightGray),
                    1, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(lightGray),
                    6, 9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(lightGray),
                    10, 14,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Returning toString() gives back the plain pattern characters.
                return spannableString.toString()
            }
            tdField.params?.contains("TDFieldOptionMonth") == true -> {
                "MM".localized()
            }
            tdField.params?.contains("TDFieldOptionYear") == true -> {
                "YYYY".localized()
            }
            else -> null
        }
    }
}
