/*
 * Builds the single-line input view for a form field and configures it once, in init, from the
 * field's option strings in params. Picker options make the field read-only. The initial text is
 * formatted and the caret is placed at its end. The input type comes from the first matching
 * option in a fixed chain. The view also gets a fill weight, padding and a lock state, plus a
 * content description when automated testing is on.
 */
package com.gardafen.members.sdk.views.form.text

import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.utils.screenName
import java.util.Locale

class FormTextFieldContainerEditText(
    mainAct: ActivityBase,
    controller: BaseViewController?,
    container: FormTextFieldContainer,
    isLocked: Boolean,
    tdField: Field,
) : FormTextFieldEditText(mainAct, controller, container) {

    private val tdField: Field = tdField

    init {
        setTypography(Typography.Input.DEFAULT)
        this.setTextColor(-15197927)
        this.setHintTextColor(-7236717)

        // Calendar and time pickers get TYPE_NULL, no movement method and no focus, so the field
        // cannot be typed into.
        if (tdField.params?.contains("TDFieldOptionCalendarPicker") == true) {
            this!!.setInputType(InputType.TYPE_NULL)
            this!!.setMovementMethod(null);
            super.setFocusable(false)
        } else if (tdField.params?.contains("TDFieldOptionTimePicker") == true) {
            this!!.setInputType(InputType.TYPE_NULL)
            this!!.setMovementMethod(null);
            super.setFocusable(false)
        }
        // The cursor is hidden for every field, not only for pickers.
        this!!.setCursorVisible(false)
        this!!.setSingleLine(true)
        this!!.setHintTextColor(-7236717)
        // The capitalize option is checked first and wins if zip code is also set. A 9-character
        // zip such as "123456789" becomes "12345-6789".
        val stringValue: String = if (tdField.params?.contains("TDFieldOptionCapitalizeCharacters") == true) {
            tdField.text.toUpperCase(Locale.getDefault())
        } else if (tdField.params?.contains("TDFieldOptionZipCode") == true && tdField.text.length == 9) {
            tdField.text.substring(0, 5) + "-" + tdField.text.substring(5)
        } else {
            tdField.text
        }
        // Empty text is not set, so the hint stays visible.
        if (stringValue.isNotEmpty()) {
            this!!.setText(stringValue)
        }

        // Places the caret after the last character, for example at 10 for "12345-6789".
        setSelection(if (!TextUtils.isEmpty(stringValue)) stringValue.length else 0)

        // This sets the text class with the no-suggestions flag, and any option matched in the
        // chain below replaces it.
        if (tdField.params?.contains("TDFieldOptionAutoCorrectNone") == true) {
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        }
        // Width 0 with weight 1 makes the view take the remaining horizontal space in a
        // LinearLayout parent.
        val l = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        l.weight = 1f
        this!!.setLayoutParams(l)
        val padding = this!!.getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding)
        this!!.setPadding(padding, 0, padding, 0)

        // Only the first matching option applies, in this order; a field with both Password and
        // Email gets the password type. Because this runs after the picker block, a match here
        // replaces TYPE_NULL.
        if (tdField.params?.contains("TDFieldOptionDateOfBirth") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionPassword") == true) {
            this!!.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        } else if (tdField.params?.contains("TDFieldOptionEmail") == true) {
            this!!.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT)
        } else if (tdField.params?.contains("TDFieldOptionPhoneNumber") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionZipCode") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionMonth") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionYear") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionCreditCard") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionCreditCardExpDate") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionDecimalNumber") == true) {
            this!!.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionNumber") == true) {
            this!!.setInputType(InputType.TYPE_CLASS_NUMBER)
        } else if (tdField.params?.contains("TDFieldOptionCapitalizeWords") == true) {
            this!!.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_CLASS_TEXT)
        }
        // Locking runs after the input type is set, so a locked field keeps its type but cannot be
        // clicked or focused.
        if (isLocked) {
            this!!.setClickable(false)
            this!!.setFocusable(false)
        }

        this!!.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        // The description "_EditTextInput_<name>|<screen>" is set only during automated testing,
        // so test tools can find the field.
        if (ApiInstance.isAutomatedTesting) {
            this!!.setContentDescription(
                "_EditTextInput_${tdField.name}|${tdField.screenName()}"
            )
        }

    }
}
