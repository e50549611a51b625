/*
 * Builds an autocomplete text field for a form inside a host container. The init block creates the
 * input view, a left icon and a status container. That container holds an optional clear button,
 * the validation icons and the lock icon. It then applies the view-only state, starts the first
 * async validation and sets up automation helpers. Focus enters edit mode, which recolors the host
 * title, hides errors and shows the clear button when there is text. Deactivation resets the
 * status and may re-validate, and every write to text notifies the item listener and runs the
 * async check.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.extensions.toStringOrEmpty
import com.gardafen.members.sdk.views.FormAutoCompleteEditTextView
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers

class AutoCompleteFormContainerView(
  mainAct: ActivityBase,
  private val host: FormTextFieldContainer,
  controller: BaseViewController?,
  tdField: Field
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), AutoCompleteFormContainer {

  override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
  override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
  override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

  override val statusContainer: ViewGroup
  override val closeButton: ImageView?
  override val textInputView: FormAutoCompleteEditTextView
  override val leftIcon: ImageView

  /**
   * Order matters here: textInputView must exist before it is added, and the clear button goes
   * into statusContainer ahead of the validation and lock icons. The view-only check and first
   * validation run only after every child is attached.
   */
  init {
    statusContainer = FormContainerViewsFactory.createStatusContainer(mainAct, resources)
    // The clear button exists only when the field params include this option; otherwise it is null
    // and every closeButton?. call does nothing.
    closeButton = if (tdField.params?.contains("TDFieldOptionIconClearInput") == true)
      createCloseButton()
    else
      null
    textInputView = createAutoCompleteView()
    leftIcon = FormContainerViewsFactory.createLeftIcon(context)
    addView(textInputView)
    addView(leftIcon)
    closeButton?.let {
      statusContainer.addView(it)
    }
    addValidationIconsToContainer(statusContainer)
    statusContainer.addView(lockedIcon)
    addView(statusContainer)
    checkAndSetViewOnlyState()
    makeInitialAsyncValidation()
    setUpAutomationHelpers(tdField)
  }

  override fun applyFieldValue(value: String?) {
    // A null value leaves the current text untouched. A non-null value goes through the text
    // setter, so it is applied only when it matches a drop-down item.
    val v = value ?: return

    text = v
  }

  override fun onFocusedState() {
    setInEditMode()
    textInputView.requestFocus()
    // Places the cursor after the last character, e.g. at index 6 for "Boston".
    textInputView.setSelection(text.length)
    if (text.isNotEmpty())
      closeButton?.visibility = VISIBLE
  }

  override fun onDefaultState() {
    closeButton?.visibility = GONE
  }

  override fun setContainerFocusableInTouchMode(inTouchMode: Boolean) {
    textInputView.isFocusableInTouchMode = inTouchMode
  }

  override fun setContainerFocusable(focusable: Boolean) {
    textInputView.isFocusable = focusable
  }

  override fun setContainerEnabled(enabled: Boolean) {
    super.setContainerEnabled(enabled)
    textInputView.isEnabled = enabled
  }

  /**
   * Called only from onFocusedState. It also marks the activity keyboard as open and clears the
   * activity-level error.
   */
  private fun setInEditMode() {
    host.titleView?.setTextColor(-0xa9a8a9)
    host.beginDelayedTransitionForParent()
    host.hideErrorView()
    textInputView.isCursorVisible = true
    if (textInputView.text.toStringOrEmpty().isNotEmpty()) {
      setCloseButtonVisible()
    }
    editTextActionListener?.onEditTextActivated()
    mainAct.keyboardOpen = true
    mainAct.hideError()
  }

  private fun createAutoCompleteView(): FormAutoCompleteEditTextView {
    val view = FormAutoCompleteEditTextView(mainAct, controller, tdField, host)
    view.setTextColor(-0xe7e6e7)
    view.setHintTextColor(-0x6e6c6d)
    view.setTypography(Typography.Input.DEFAULT)

    host.titleView?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true || tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
      view.setHintTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"))
    }

    view.isCursorVisible = false
    view.setSingleLine(true)
    view.setBackgroundColor(Color.TRANSPARENT)
    if (tdField?.params?.contains("TDFieldOptionAutoCorrectNone") == true) {
      view.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
    params.weight = 1f
    view.layoutParams = params
    val paddingPixels = resources.getDimensionPixelSize(R.dimen.gardafen_text_field_padding)
    view.setPadding(paddingPixels, 0, paddingPixels, 0)
    // Locked and view-only fields get no input listeners or deactivation handler, so deactivation
    // never resets their status or triggers validation.
    if (tdField?.params?.contains("TDFieldOptionLocked") == true) {
      view.isActivated = false
      view.isEnabled = false
    } else if (tdField?.params?.contains("TDFieldOptionViewOnly") == true) {
      view.isActivated = false
      view.isEnabled = false
    } else {
      setUpTextInputListeners(view)
      // When the input is deactivated, the status returns to DEFAULT, async-validated fields are
      // checked again, and then the external listener is told.
      view.setOnDeactivatedListener {
        status = FormContainer.Status.DEFAULT
        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
          validateFieldIfNeeded()
        }
        onDeactivatedListener?.onDeactivate()
      }
    }
    // A non-empty placeholder becomes real text rather than a hint. It is set before textWatcher
    // is attached, so the watcher does not see it.
    if (tdField!!.placeholder?.isNotEmpty() == true) {
      view.setText(tdField!!.placeholder)
    }
    view.addTextChangedListener(textWatcher)
    setLabelFor(view.id)
    return view
  }

  override var text: String
    get() {
      var formText = textInputView.text.toString()
      // For search fields, a space plus the localized current-location label is removed, so the
      // label appended after "Austin" reads back as "Austin".
      if (tdField?.params?.contains("TDFieldOptionSearch") == true
        && formText.isNotEmpty()
      ) {
        formText = formText.replace(" " + "current_location".localized(), "")
      }

      return formText

    }
    set(t) {
      // Text is written when it is empty or dropDownItems contains the value. A null list or an
      // unmatched value leaves the input unchanged, but the listener and async check below still
      // run.
      if (t.isEmpty() || host.dropDownItems?.contains(t) == true) {
        textInputView.setText(t)
      }
      // Empty text hides the clear button, while non-empty text leaves its visibility as it was.
      if (t.isEmpty() && closeButton != null) {
        closeButton.visibility = GONE
      }
      itemChangedListener?.onItemChanged()
      handleAsyncCheck()
    }

}
