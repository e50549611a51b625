/*
 * Checks the current screen's fields and returns those that fail, marking their views with an
 * error message and status along the way. It flattens the screen's field tree and keeps one
 * representative per group name, or per field name when a field has no group. Each representative
 * whose view is an IErrorHandler then either keeps the error status its action state already set,
 * or has its own validity combined with cross-field checks for password, confirmation and card
 * expiry. The fields map, screen and URL request are read from the IVCDataProvider on every call,
 * so they must be filled before validation runs.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.view.View
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.allFields
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.isValidationHandledByActionState
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.FormTextFieldContainer
import java.util.Calendar
import org.json.JSONObject

class ScreenFieldsValidator(private val vcDataProvider: IVCDataProvider) {

    private fun getFields(): LinkedHashMap<String, View> {
        return vcDataProvider.fields
    }

    private fun getScreenData(): Screen {
        return vcDataProvider.screen
    }

    private fun getUrlRequest(): URLRequest? {
        return vcDataProvider.urlRequest
    }

    /**
     * Returns the invalid fields in grouping order and, as a side effect, sets isErrorStatus and
     * errorMessage on every validated view.
     */
    fun validateScreenFields(): List<Field> {
        val invalidFields: MutableList<Field> = mutableListOf()

        // Keyed by group name or field name; a LinkedHashMap keeps the first insertion order, and
        // replacing a key's value keeps its position.
        val checkedG = LinkedHashMap<String, Field>()


        val mainData = getScreenData().fields
        val screenFields = ArrayList<Field?>()
        for (item in mainData) {
            screenFields.addAll(item.allFields())
        }

        for (f in screenFields) {
            val fv = f!!.view
            val groupNameData = Misc.fieldDataObject(f, FIELD_GROUP_NAME_KEY)
            // group name may come as a JSON object that has to be deserialized to a String
            val fieldGroupName: String? = (groupNameData as? JSONObject)?.let { json ->
                val container = JsonDeserializableContainer
                // If the registry has no String deserializer, or has one of another type, the
                // error is logged and the group name becomes null; a plain String value skips this
                // path and is used as is.
                runCatching {
                    val deserializable = container.jsonDeserializableMap[String::class]
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializable::class.simpleName}] found for class ${String::class}. " +
                                "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                        )
                    @Suppress("UNCHECKED_CAST")
                    val stringDeserializable = deserializable as? JsonDeserializable<String>
                    stringDeserializable
                        ?: throw IllegalStateException(
                            "Deserializable [${deserializable::class}] can not be cast to [${String::class}]"
                        )
                }.onFailure { Logger.TDLogE(container, it.message) }
                    .getOrNull()
                    ?.fromJsonOrNull(json)
            } ?: groupNameData as? String
            val isNameSet = !fieldGroupName.isNullOrEmpty()
            if (isNameSet) {
                val prevInGroup = checkedG[fieldGroupName]

                // Example: in group "phone", A (not in error) is stored first and B (in error)
                // comes next, so B replaces A and the group reports the failing field; if A is
                // already in error, later members never replace it.
                val currentReplacesPrevious = if ((prevInGroup?.view as? IErrorHandler)?.isErrorStatus == false
                    && (fv as? IErrorHandler)?.isErrorStatus == true) {
                    true
                } else {
                    false
                }

                if (prevInGroup == null || currentReplacesPrevious ) {
                    checkedG.put(fieldGroupName!!, f)
                }
            } else {
                // Ungrouped fields are keyed by name, so a later field with the same name replaces
                // an earlier one.
                checkedG.put(f.name, f)
            }
        }

        // Only views that implement IErrorHandler can be checked and marked, so the others are
        // dropped here.
        val map2 = LinkedHashMap<String, Field>()
        for ((key, value) in checkedG) {
            if (value.view is IErrorHandler)
                map2[key] = value
        }

        for ((_, field) in map2) {
            val sf = field.view as IErrorHandler

            // These views are only reported by their current status; their message and status are
            // left unchanged.
            if (field.view?.isValidationHandledByActionState() == true) {
                if (sf.isErrorStatus) {
                    invalidFields.add(field)
                }
                continue
            }
            // Fields whose view cannot validate itself are skipped entirely, even when already in
            // error.
            if (sf !is IFieldValidationHandler) {
                continue
            }

            val fieldName = field.name
            // Each expiry month is paired with the year view that has the same prefix in the
            // provider's fields map.
            var errorMessage: String? = when (fieldName) {
                "password" -> {
                    validatePasswordField(field)
                }
                "password_confirmation" -> {
                    validateConfirmPasswordField(field)
                }

                "cc_info.exp_month" -> {
                    validateCardMonth(field, getFields().get("cc_info.exp_year"))
                }
                "billing.exp_month" -> {
                    validateCardMonth(field, getFields().get("billing.exp_year"))
                }
                "exp_month" -> {
                    validateCardMonth(field, getFields().get("exp_year"))
                }
                "cc_info.exp_year", "billing.exp_year", "exp_year" -> {
                    validateCardYear(field)
                }
                else -> null
            }

            // A valid view with no cross-field message is cleared; otherwise the cross-field
            // message wins, falling back to the view's own fieldErrorMessage. Example: a valid
            // year field dated before the current year still gets "Your credit card is expired."
            if (sf.isValid) {
                if (errorMessage.isNullOrEmpty()) {
                    sf.isErrorStatus = false
                    continue
                }
            } else {
                if (errorMessage.isNullOrEmpty())
                    errorMessage = sf.fieldErrorMessage
            }

            sf.setErrorMessage(errorMessage)
            sf.isErrorStatus = true
            invalidFields.add(field)
        }

        return invalidFields
    }

    private fun validatePasswordField(passwordField: Field): String? {
        // The username rule applies only on screens that also ask for a password confirmation.
        if (!getFields().containsKey("password_confirmation")) {
            return null
        }

        val fv = passwordField.view as? FormTextFieldContainer
        val password = fv?.text

        // The username comes from the screen's own field first, then from the stored request
        // params; a value that isn't a String becomes null.
        val username = if (getFields().containsKey("username")) {
            (getFields().get("username") as? FormTextFieldContainer)?.text
        } else if (getUrlRequest() != null && getUrlRequest()!!.params != null && getUrlRequest()!!.params.containsKey("username")) {
            try {
                getUrlRequest()?.params?.get("username") as String?
            } catch (ex: Exception) {
                null
            }
        } else {
            null
        }

        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            // The substring match is case-sensitive: username "ann" rejects password "Joanne1",
            // but username "Ann" would not.
            if (password.contains(username)) {
                return "Password cannot contain the word your username".localized()
            }
        }
        return null
    }

    private fun validateConfirmPasswordField(confirmPasswordField: Field): String? {
        // The password is looked up in the screen's field tree rather than the fields map; the
        // texts must match exactly, and two null texts count as a match.
        val password = Field.getFieldByName(getScreenData().fields, "password")
        val fv = password?.view as? FormTextFieldContainer
        val passwordText = fv?.text

        val confirmPassword = confirmPasswordField.view as? FormTextFieldContainer
        val confirmPasswordText = confirmPassword?.text

        if (passwordText != confirmPasswordText) {
            return "Password Confirmation does not match Password.".localized()
        }
        return null
    }

    private fun validateCardYear(yearField: Field?): String? {
        val yF = yearField?.view as? FormTextFieldContainer ?: return null

        // If the current year is Y, years Y through Y+10 pass, Y-1 is expired and Y+11 is invalid.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val year = Misc.parseInt(yF.getFieldValue())

        return if (year < currentYear) {
            "Your credit card is expired.".localized()
        } else if (year > currentYear + 10) {
            "Expiration year is invalid.".localized()
        } else null
    }

    private fun validateCardMonth(monthField: Field?, yearView: View?): String? {
        val mF = monthField?.view as? FormTextFieldContainer ?: return null
        val yF = yearView as? FormTextFieldContainer ?: return null

        // Calendar.MONTH counts from zero, so one is added to get 1–12. The month is compared only
        // when the year is the current one, so in month 6 an entry of 5 is expired and 6 passes.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val month = Misc.parseInt(mF.getFieldValue())
        val year = Misc.parseInt(yF.getFieldValue())

        return if (year == currentYear && month < currentMonth) {
            "Your credit card is expired.".localized()
        } else null
    }

    companion object {
        /**
         * Used for grouping of fields if field has [IErrorHandler] [isErrorStatus] = true
         * will be added to invalid fields
         */
        const val FIELD_GROUP_NAME_KEY = "groupName"
    }

}
