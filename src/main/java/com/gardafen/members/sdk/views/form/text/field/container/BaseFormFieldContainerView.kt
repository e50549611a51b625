/*
 * Builds the shared horizontal container for a form field, whose background drawable and icons
 * follow the field's status and, for async-validated fields, the validation result. Assigning
 * `status` runs through its setter, which lets view-only and locked options override the request,
 * updates the shared `backgroundStateList`, and calls a per-state hook that subclasses override.
 * Reading `fieldValue` goes through `createFieldValue`, which maps search text back to an option
 * value; writing it is left to `applyFieldValue` in subclasses. The lazily built `AsyncValidator`
 * receives the current value, and its callbacks toggle the done and error icons, loading, the
 * listener and accessibility announcements.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.utils.extensions.augmentWithPulseBackgroundStates
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.views.DoneIcon
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.AsyncValidator
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.ui.NumberUtils
import org.json.JSONArray

abstract class BaseFormFieldContainerView(

    protected val tdField: Field,
    protected val mainAct: ActivityBase,
    protected val controller: BaseViewController?,
    componentStyle: PulseComponentStyle = PulseComponentStyle.createDefault()

) : LinearLayout(mainAct), FormContainer {

    override var asyncValidationListener: AsyncValidationListener? = null
    /**
     * Built on first use, so fields that never validate, or never read `asyncValidationError`,
     * never create a validator.
     */
    private val asyncValidator: AsyncValidator by lazy { createAsyncValidator() }
    /**
     * Reading this forces the lazy validator to be created.
     */
    val asyncValidationError: String?
        get() = asyncValidator.asyncValidationError

    /**
     * `lockedIcon` is always created in init, while `iconDone` and the error icon exist only for
     * fields with TDFieldOptionAsyncValidation and are null otherwise.
     */
    protected val lockedIcon: View
    protected val iconDone: DoneIcon?
    protected val iconAsyncValidationError: ImageView?

    protected val backgroundStateList: PulseStateListDrawable

    /**
     * The initializer writes the backing field directly without running the setter, so no drawable
     * state or hook is applied at construction; `checkAndSetViewOnlyState` re-assigns through the
     * setter to do that.
     */
    override var bypassIsValid = tdField?.params?.contains("TDFieldOptionIsOptional") == true
    override var status: FormContainer.Status =
        if (tdField?.params?.contains("TDFieldOptionViewOnly") == true) FormContainer.Status.VIEW_ONLY else FormContainer.Status.DEFAULT
        set(status) {

            // View-only and locked field options take precedence over the requested status
            field = when {

                // For example, a field with TDFieldOptionLocked that is asked for FOCUSED ends up
                // DISABLED.
                tdField.params?.contains("TDFieldOptionViewOnly") == true -> FormContainer.Status.VIEW_ONLY
                tdField.params?.contains("TDFieldOptionLocked") == true -> FormContainer.Status.DISABLED
                else -> status
            }

            // Every branch updates the drawable state; only DEFAULT and FOCUSED also change
            // `keyboardOpen` and reset the parent's form status, while WARNING and ERROR leave
            // both alone.
            when (field) {

                FormContainer.Status.DEFAULT -> {

                    backgroundStateList.setState(PulseStateListDrawable.DrawableStates.DEFAULT.value)
                    onDefaultState()
                    mainAct.keyboardOpen = false
                    formStatus = FormTextFieldContainer.FormStatus.Default

                }

                FormContainer.Status.WARNING -> {

                    backgroundStateList.setState(PulseStateListDrawable.DrawableStates.WARNING.value)
                    onWarningState()

                }

                FormContainer.Status.ERROR -> {

                    backgroundStateList.setState(PulseStateListDrawable.DrawableStates.ERROR.value)
                    onErrorState()

                }

                FormContainer.Status.FOCUSED -> {

                    backgroundStateList.setState(PulseStateListDrawable.DrawableStates.FOCUSED.value)
                    mainAct.keyboardOpen = true
                    onFocusedState()
                    formStatus = FormTextFieldContainer.FormStatus.Default

                }

                FormContainer.Status.VIEW_ONLY -> {

                    backgroundStateList.setState(PulseStateListDrawable.DrawableStates.LOCKED.value)

                    // Every status child is hidden so that only the lock icon shows for a
                    // view-only field.
                    statusContainer?.let { container ->

                        for (view in container.children) {

                            view.visibility = View.GONE

                        }
                    }
                    lockedIcon.visibility = View.VISIBLE
                    onViewOnly()

                }

                FormContainer.Status.DISABLED -> {

                    backgroundStateList.setState(PulseStateListDrawable.DrawableStates.DISABLED.value)

                    statusContainer?.let { container ->

                        for (view in container.children) {

                            view.visibility = View.GONE

                        }
                    }
                    // The lock icon appears only for a locked field; a plain `setEnabled(false)`
                    // disables the field without showing it.
                    lockedIcon.visibility = if (tdField.params?.contains("TDFieldOptionLocked") == true) {

                        View.VISIBLE

                    } else {

                        View.GONE
                    }
                    onDisabledState()

                }
            }
        }

    /**
     * Delegates to the parent when it is a `FormTextFieldContainer`; under any other parent, reads
     * return Default and writes are dropped.
     */
    protected var formStatus: FormTextFieldContainer.FormStatus
        get() = ((parent as? FormTextFieldContainer)?.formStatus) ?: FormTextFieldContainer.FormStatus.Default
        set(value) {

            (parent as? FormTextFieldContainer)?.formStatus = value

        }

    override var fieldValue: String?
        get() = createFieldValue()
        set(value) {

            applyFieldValue(value)

        }

    /**
     * Adds states derived from the current `status` to the base drawable states, so the background
     * can select its matching look.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {

        val state = super.onCreateDrawableState(extraSpace)
        return state.augmentWithPulseBackgroundStates(status)

    }

    override fun setContainerEnabled(enabled: Boolean) {

        this.isEnabled = enabled

    }

    /**
     * The requested status still passes through the setter's overrides, so `setEnabled(true)` on a
     * locked field leaves it DISABLED.
     */
    override fun setEnabled(enabled: Boolean) {

        super.setEnabled(enabled)
        status = if (!enabled) FormContainer.Status.DISABLED else FormContainer.Status.DEFAULT

    }

    init {

        // Layout params are set first; the icons are then created and the background is assigned
        // once, and the status setter later mutates this same drawable.
        setUpView()

        lockedIcon = FormContainerViewsFactory.createLockedView(context)

        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {

            iconDone = FormContainerViewsFactory.createIconDone(context)
            iconAsyncValidationError = createAsyncValidationErrorIcon()

        } else {

            iconDone = null
            iconAsyncValidationError = null

        }

        backgroundStateList = PulseStateListDrawable.createPulseComponentStyle(componentStyle)

        background = backgroundStateList

    }

    protected open fun handleAsyncCheck() {

        asyncValidator.handleAsyncCheck(fieldValue)

    }

    protected open fun validateFieldIfNeeded() {

        asyncValidator.validateFieldIfNeeded(fieldValue)

    }

    protected fun addValidationIconsToContainer(container: ViewGroup) {

        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {

            // The error icon is added before the done icon, and both are added only under the same
            // option that made them non-null in init.
            container.addView(iconAsyncValidationError)
            container.addView(iconDone)

        }
    }

    protected fun makeInitialAsyncValidation() {

        // Runs only for async-validated fields that are neither locked nor view-only and already
        // have text; the `== false` checks also fail when `params` is null.
        if ((tdField.params?.contains("TDFieldOptionAsyncValidation") == true &&
                tdField.params?.contains("TDFieldOptionLocked") == false) &&
            tdField.params?.contains("TDFieldOptionViewOnly") == false && tdField.text.isNotEmpty()) {

            asyncValidator.validateFieldIfNeededWithDelay(fieldValue)

        }
    }

    protected fun checkAndSetViewOnlyState() {

        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {

            status = FormContainer.Status.VIEW_ONLY

        }
    }

    protected open fun createFieldValue(): String? {

        val value = basicFieldValue()

        if (tdField.params?.contains("TDFieldOptionSearch") == true) {

            // Search fields map the displayed text back to the matching option's value
            val text = text.replace(" ${"current_location".localized()}", "")
            // Expects `search_data` to be a JSONArray of objects with "text" and "value"; any
            // other shape skips the mapping.
            val data = Misc.fieldDataObject(tdField, "search_data")

            if (data is JSONArray) {

                // The first entry whose non-empty text equals the displayed text, after the
                // localized current-location suffix has been stripped, supplies the returned
                // value.
                for (i in 0 until data.length()) {
                    val obj = data.optJSONObject(i)
                    val textValue = obj?.optString("text")

                    if (textValue != null && textValue.isNotEmpty() && text == textValue) {

                        return obj.optString("value")

                    }
                }
            }
        }
        // Fields that are not search fields, and search text that matches no entry, fall back to
        // the raw text.
        return value
    }

    protected open fun basicFieldValue(): String? {

        return text

    }

    protected abstract fun applyFieldValue(value: String?)

    /**
     * The first callback hides both icons and starts loading. The second and fourth show the error
     * icon, and the third reveals the done icon, each then finishing through
     * `processValidationResult` with its own accessibility message.
     */
    private fun createAsyncValidator(): AsyncValidator {

        return AsyncValidator(
            tdField, controller, { validationId, value ->

                asyncValidationListener?.onValidationStarted(validationId, value)
                iconDone?.let {

                    it.visibility = View.GONE

                }
                iconAsyncValidationError?.visibility = View.GONE
                (this as? ProgressFormContainer)?.isLoading = true

            }, { validationId, _ ->

                iconDone?.let {

                    it.visibility = View.GONE

                }
                iconAsyncValidationError?.visibility = View.VISIBLE
                processValidationResult(

                    "Validation Failed.".localizedOrEmpty(), validationId

                )

            }, { validationId, _ ->

                iconAsyncValidationError?.visibility = View.GONE
                iconDone?.reveal()
                processValidationResult(

                    "Validated Successfully.".localizedOrEmpty(), validationId

                )

            }, { validationId, _ ->

                iconDone?.let {

                    it.visibility = View.GONE

                }
                iconAsyncValidationError?.visibility = View.VISIBLE
                processValidationResult(

                    "Validation Failed".localizedOrEmpty(), validationId

                )

            }
        )

    }

    /**
     * Ends the loading state, hides the parent's error view, passes the validator's current error
     * (null when none) to the listener and announces the outcome.
     */
    private fun processValidationResult(accessibilityMessage: String?, validationId: Long) {

        (this as? ProgressFormContainer)?.isLoading = false
        (parent as? FormTextFieldContainer)?.hideErrorView()
        asyncValidationListener?.onValidationCompleted(validationId, asyncValidationError)

        announceForAccessibility(accessibilityMessage)

    }

    private fun setUpView() {

        // The container spans the parent's width, takes its height from a dimension resource and
        // sits 8dp below the view above it.
        val height = resources.getDimensionPixelSize(R.dimen.gardafen_new_text_field_height)

        id = R.id.gardafen_form_text_field_content_container
        orientation = HORIZONTAL

        layoutParams = LayoutParams(

            ViewGroup.LayoutParams.MATCH_PARENT, height
        ).apply {

            topMargin = NumberUtils.dpToPx(8)

        }
    }

    private fun createAsyncValidationErrorIcon(): ImageView {

        val imageView = FormContainerViewsFactory.createAsyncValidationErrorIcon(context)
        // Tapping the error icon shows the stored async error through the activity and does
        // nothing while it is null.
        imageView.setOnClickListener {

            asyncValidationError?.let {

                mainAct.showError(it)

            }
        }

        // Marks this container as the label for the error icon for accessibility.
        labelFor = imageView.id
        return imageView

    }

    /**
     * These hooks are empty by default and run after the status setter has updated the background
     * state.
     */
    protected open fun onDefaultState() {}

    protected open fun onDisabledState() {}

    protected open fun onErrorState() {}

    protected open fun onFocusedState() {}

    protected open fun onViewOnly() {}

    protected open fun onWarningState() {}

}
