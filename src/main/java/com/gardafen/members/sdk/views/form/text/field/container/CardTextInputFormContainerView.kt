/*
 * A credit card number field for the members SDK form builder: it reformats the number as the user
 * types and shows an icon for the detected card type in the status area. Each edit goes from the
 * TextWatcher through formatText, which detects the card type, swaps the icon and returns the
 * formatted string. That string is written back through the text setter, which detaches the
 * watcher while it writes. The status container is resized whenever the icon is shown or hidden.
 * Locked fields get no watcher and no touch or focus listeners, and view-only fields skip touch
 * handling.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.extensions.formatCreditCardNum
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils

import kotlin.math.roundToInt

/**
 * Implementation used by the members sdk form builder. This class represents a credit card number
 * input view that formats the entered number and shows an icon for the detected card type.
 */
class CardTextInputFormContainerView : BaseFormFieldContainerView,
	TextInputFormContainer {

	// region Member Variables
	override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
	override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
	override var text: String
		get() = textInputView.text.toString()
		set(newText) {
			// The watcher is detached while the field is written, so storing formatted text here
			// does not start onTextChanged again. After that the action and item listeners are
			// told the value changed.
			setEditTextWithoutTextWatcher(newText)
			editTextActionListener?.onEditTextActivated()
			itemChangedListener?.onItemChanged()
		}

	private val host: FormTextFieldContainer

	private val textWatcher: TextWatcher

	override val closeButton: View? = null

	override val spinner: ProgressSpinner

	private val creditCardIcon :ImageView

	override val statusContainer: ViewGroup
	override val textInputView : FormTextFieldEditText
	override val leftIcon: View? = null
	// endregion Member Variables

	override var isLoading: Boolean
		get() = spinner.visibility == View.VISIBLE
		set(value) {
			// A hidden spinner is GONE, not INVISIBLE, so the spinner's slot in the status
			// container collapses.
			spinner.visibility = if (value) View.VISIBLE else View.GONE
			spinner.handleAnimation(value)
		}

	override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
		get() = this.textInputView.onDeactivatedListener
		set(value) {
			this.textInputView.onDeactivatedListener = value
		}

	override fun onErrorState() {
		super.onErrorState()
		// An error state takes the card icon's place, and clearing it also puts the status
		// container back to its normal width.
		if(this.creditCardIcon.visibility == View.VISIBLE)
			clearCCImage()
	}

	// region Construction
	/**
	 * Default constructor
	 */
	constructor(mainAct: ActivityBase, host: FormTextFieldContainer,
		controller: BaseViewController?, tdField: Field) : super(tdField, mainAct, controller) {
		this.host = host

		textWatcher = createTextWatcher()

		statusContainer = FormContainerViewsFactory.createStatusContainer(mainAct, resources)
		spinner = FormContainerViewsFactory.createSpinner(context)
		creditCardIcon = FormContainerViewsFactory.createCreditCardIcon(context)
		textInputView  = createEditText()

		val params = tdField.params

		// Locked fields get no formatting watcher, so input to them is never reformatted or
		// matched to a card type.
		if (params == null || !params.contains("TDFieldOptionLocked")) {
			textInputView.addTextChangedListener(textWatcher)
		}
		addView(textInputView)
		statusContainer.addView(creditCardIcon)
		statusContainer.addView(spinner)
		statusContainer.addView(lockedIcon)
		addValidationIconsToContainer(statusContainer)
		addView(statusContainer)

		// Update field initial state
		checkAndSetViewOnlyState()
		// Runs after the views are in place, since the validation state is shown in the status
		// container built above.
		makeInitialAsyncValidation()

		// Sets automation helpers
		setUpAutomationHelpers(tdField)

		if (tdField.text != null && tdField.text.isNotBlank()) {
			// Prefilled text goes through the same formatting as typed text, so the icon matches
			// it. Using the text setter also fires the change listeners once during construction.
			text = formatText(tdField.text)
		}

		// Add content descriptions to input views if we are running UI automation
		if (ApiInstance.isAutomatedTesting) {
			textInputView.setContentDescription( "CardTextInput" + " " + tdField.title)
		}
	}

	// endregion Construction

	// region Overriden Functions

	override fun applyFieldValue(value: String?) {
		if (value == null)
			return
		tdField?.let {
			// Only fields with the credit card option accept a value here; for any other field the
			// value is ignored.
			if(it.params != null && it.params.contains("TDFieldOptionCreditCard"))
			{
				val numberType = CreditCardUtil.getCardType(value)
				setCreditCardIcon(numberType)
				text = value.formatCreditCardNum(numberType)
			}
		}
	}
	override fun setContainerFocusableInTouchMode(focusable: Boolean) {
		textInputView.isFocusableInTouchMode = focusable
	}

	override fun setContainerFocusable(focusable: Boolean) {
		textInputView.isFocusable = focusable
	}

	override fun setContainerEnabled(enabled: Boolean) {
		super.setContainerEnabled(enabled)
		textInputView.isEnabled = enabled
	}

	override fun basicFieldValue(): String {
		tdField?.let {
			if(it.params != null && it.params.contains("TDFieldOptionCreditCard"))
			{
				// Removes every space the formatting added, so the stored value is the bare
				// digits, for example "4111 1111 1111 1111" becomes "4111111111111111".
				return text.replace(" ","")
			}
		}
		return text
	}

	fun setCreditCardIcon(cardType: CreditCardUtil.CardType)
	{
		// Clearing first means a card type without a case below leaves the icon hidden and the
		// status box at its normal width.
		clearCCImage()
		when (cardType) {
			// Each padding is a left inset in dp, converted to pixels in setCCImage, so each card
			// logo sits at its own offset in the box.
			CreditCardUtil.CardType.VISA -> setCCImage(CreditCardUtil.VISA_RES, 9.5f)
			CreditCardUtil.CardType.MASTERCARD -> setCCImage(CreditCardUtil.MASTERCARD_RES, 11.0f)
			CreditCardUtil.CardType.AMEX -> setCCImage(CreditCardUtil.AMEX_RES, 11.0f)
			CreditCardUtil.CardType.DISCOVER -> setCCImage(CreditCardUtil.DISCOVER_RES, 8.0f)
			else -> {}
		}
	}

	fun setCCImage(img: Int, padding: Float) {
		val status = status
		// Don't show status when disabled or view only
		if (status == FormContainer.Status.DISABLED || status == FormContainer.Status.VIEW_ONLY) {
			return
		}

		(statusContainer.layoutParams as LinearLayout.LayoutParams).width =
			resources.getDimensionPixelSize(R.dimen.gardafen_text_field_credit_card_box_width)
		creditCardIcon.visibility = View.VISIBLE
		creditCardIcon.setPadding(NumberUtils.dpToPx(padding).roundToInt(), 0, 0,0)
		creditCardIcon.setImageResource(img)
	}
	fun clearCCImage() {
		creditCardIcon.visibility = View.GONE
		(statusContainer.layoutParams as LinearLayout.LayoutParams).width =
			resources.getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width)
	}
	// endregion Overriden Functions

	// region Private Functions

	private fun createEditText(): FormTextFieldEditText {
		// The locked flag is given to the edit text as well, so it can act on the locked state
		// itself.
		val et = FormTextFieldContainerEditText(
			mainAct,
			controller,
			this.host,
			tdField?.params != null && tdField?.params!!.contains("TDFieldOptionLocked"),
			tdField
		)
		host.titleView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)

		// Locked fields get no touch, focus or deactivation handling, so their status never moves
		// to FOCUSED and no async validation runs from them.
		if (!(tdField != null && tdField?.params != null && tdField!!.params.contains("TDFieldOptionLocked"))) {
			setUpTextInputListeners(et)

			et.onDeactivatedListener = object: EditableTextFormContainer.DeactivationListener {
				override fun onDeactivate() {
					status = FormContainer.Status.DEFAULT
					if (tdField != null && tdField?.params != null && tdField!!.params.contains(
							"TDFieldOptionAsyncValidation")
					) {
						validateFieldIfNeeded()
					}
				}
			}
		}

		return et
	}

	private fun setUpTextInputListeners(editTextView: EditText) {
		editTextView.setOnTouchListener { _, motionEvent ->
			if (tdField != null && tdField?.params != null && tdField!!.params.contains("TDFieldOptionLocked") ||
				tdField != null && tdField?.params != null && tdField!!.params.contains("TDFieldOptionViewOnly") ) {
				// Form field is locked or view only. Return false as we don't need to handle touch event.
				false
			} else {
				// Passes the event to the container's own touch handling and returns its result to
				// the edit text.
				val value = super@CardTextInputFormContainerView.onTouchEvent(motionEvent)
				if (motionEvent.action == MotionEvent.ACTION_UP) {
					// The status changes to FOCUSED only once the touch is released and focus is
					// really held.
					if (hasFocus()) {
						status = FormContainer.Status.FOCUSED
					}
				}
				value
			}
		}

		editTextView.setOnFocusChangeListener { _, hasFocus ->
			if (!hasFocus) {
				status = FormContainer.Status.DEFAULT
				// When focus is lost, async validation runs only for fields that opt in with the
				// async validation option.
				if (tdField != null && tdField?.params != null && tdField!!.params.contains("TDFieldOptionAsyncValidation")) {
					validateFieldIfNeeded()
				}
			} else {
				status = FormContainer.Status.FOCUSED
			}
		}
	}

	private fun setEditTextWithoutTextWatcher(text: String) {
		textInputView.let {
			it.removeTextChangedListener(textWatcher)
			it.setText(text)
			// Moves the caret to the end, because formatting can add spaces and would otherwise
			// leave it in the wrong place.
			it.setSelection(it.text!!.length)
			if (!(tdField != null && tdField?.params != null && tdField!!.params.contains("TDFieldOptionLocked"))) {
				it.addTextChangedListener(textWatcher)
			}
		}
	}


	private fun createTextWatcher(): TextWatcher {
		return object: TextWatcher {
			private var temp = ""

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

				// If the user isn't interacting with ui, don't loop textwatcher
				if (!ApiInstance.userInteractionEnabled) return

				val newText = s.toString()
				// Assigning the property goes through its setter, which removes this watcher
				// before setText and adds it back afterward, so the formatting does not recurse.
				this@CardTextInputFormContainerView.text = formatText(newText)
			}

			override fun beforeTextChanged(c: CharSequence, start: Int, count: Int, after: Int) {
				temp = c.toString()
			}

			override fun afterTextChanged(s: Editable) {
			}
		}
	}

	private fun formatText(newText: String) :String{
		// This step also updates the card icon as a side effect, so every formatting call keeps
		// the icon in step with the digits.
		val numberType = CreditCardUtil.getCardType(newText)
		setCreditCardIcon(numberType)
		return newText.formatCreditCardNum(numberType)
	}

}
