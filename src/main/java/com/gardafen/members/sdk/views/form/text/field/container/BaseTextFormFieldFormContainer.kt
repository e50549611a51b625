/*
 * Builds the shared behaviour of text form fields: a clear or show-password button, touch and
 * focus handling that drives the field status, and a text watcher that reformats input as it is
 * typed. Behaviour is chosen by option strings in the field's params, so one class serves
 * date-of-birth, phone, zip, month, year and card-expiry inputs. The watcher's formatters either
 * return a replacement text or null, in which case the text from before the edit is put back.
 * Focus loss and text changes both feed async validation when that option is set, and the watcher
 * clears the done and error icons on each edit.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.creditCardExpDate
import com.gardafen.members.sdk.utils.extensions.dobTextField
import com.gardafen.members.sdk.utils.extensions.monthTextField
import com.gardafen.members.sdk.utils.extensions.phoneTextField
import com.gardafen.members.sdk.utils.extensions.yearTextField
import com.gardafen.members.sdk.utils.extensions.zipCodeTextField
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.FormFieldUtils

abstract class BaseTextFormFieldFormContainer(tdField: Field, mainAct: ActivityBase, controller: BaseViewController?) :
    BaseFormFieldContainerView(tdField, mainAct, controller),
    EditableTextFormContainer {

   /**
    * Built once per container, so one watcher instance keeps its saved pre-change text across
    * every callback.
    */
   protected val textWatcher: TextWatcher = createTextWatcher()

   protected fun setCloseButtonVisible() {
      // Fields with async validation never get the close button shown here; the area is left to
      // the validation icons.
      if(tdField?.params?.contains("TDFieldOptionAsyncValidation") != true)
         closeButton?.visibility = View.VISIBLE
   }

   protected fun createCloseButton(): ImageView {
      return FormContainerViewsFactory.createCloseButton(context, tdField).apply {
         setOnClickListener(object : View.OnClickListener {
            private var showingPass = false
            override fun onClick(v: View?) {
               // Password fields toggle visibility on each tap, and the flag above remembers which
               // state the last tap left them in.
               if(tdField?.params?.contains("TDFieldOptionShowHidePassword") == true ||
                  tdField?.params?.contains("TDFieldOptionShowPasswordButton") == true) {
                  showingPass = if(showingPass) {
                     FormFieldUtils.hidePassword(textInputView, this@apply)
                     false
                  } else {
                     FormFieldUtils.showPassword(textInputView, this@apply)
                     true
                  }
               }else if(tdField==null)
                  text = ""
               else if(tdField?.params?.contains("TDFieldOptionShowPasswordButton") != true)
                  text = ""
            }
         })
         // Points the container's accessibility label at the status container when one exists.
         statusContainer?.let {
            this@BaseTextFormFieldFormContainer.labelFor = it.id
         }
      }
   }

   @SuppressLint("ClickableViewAccessibility")
   protected fun setUpTextInputListeners(editTextView: EditText) {
      editTextView.apply {

         // Returning false for locked or view-only fields leaves the event unconsumed, so the edit
         // text's own handling runs and the status is not changed.
         setOnTouchListener { _: View, e: MotionEvent ->
            if(tdField?.params?.contains("TDFieldOptionLocked") == true) {
               return@setOnTouchListener false
            } else if (tdField?.params?.contains("TDFieldOptionViewOnly") == true) {
               return@setOnTouchListener false
            } else {
               // `super` here is the container's inherited onTouchEvent, not the edit text's,
               // because the lambda sits inside the container class.
               val handled = super.onTouchEvent(e)
               // A finished tap on a focused container also moves the status to FOCUSED.
               if (e.action == MotionEvent.ACTION_UP && this@BaseTextFormFieldFormContainer.hasFocus())
                  this@BaseTextFormFieldFormContainer.status = FormContainer.Status.FOCUSED
               handled
            }
         }

         onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) {
               status = FormContainer.Status.DEFAULT
               if(tdField?.params?.contains("TDFieldOptionAsyncValidation") == true)
                  validateFieldIfNeeded()
            } else {
               status = FormContainer.Status.FOCUSED
            }
         }
      }
   }

   private fun createTextWatcher() : TextWatcher {
      return object : TextWatcher {
         // text before the current change, restored when formatting rejects the input
         private var temp = ""
         override fun onTextChanged(watchedText: CharSequence, start: Int, before: Int, count: Int) {
            // Changes made while user interaction is disabled are ignored, so no formatting,
            // button or validation updates happen.
            if(!ApiInstance.userInteractionEnabled)
               return
            val watchedString: String = watchedText.toString()
            // Only the first matching option is applied, in the order listed; a field with both
            // the date-of-birth and phone options is formatted as a date of birth.
            when {
               tdField?.params?.contains("TDFieldOptionDateOfBirth") == true -> {
                  watchedString.dobTextField(start, count, tdField)
                     ?.let { text = it }
                     ?: let { text = temp }
               }
               tdField?.params?.contains("TDFieldOptionPhoneNumber") == true -> {
                  watchedString.phoneTextField(tdField)
                     ?.let { text = it }
                     ?: let { text = temp }
               }
               tdField?.params?.contains("TDFieldOptionZipCode") == true -> {
                  watchedString.zipCodeTextField()
                     ?.let { text = it }
                     ?: let { text = temp }
               }

               tdField?.params?.contains("TDFieldOptionMonth") == true -> {
                  watchedString.monthTextField()
                     ?.let { text = it }
                     ?: let { text = temp }
               }
               tdField?.params?.contains("TDFieldOptionYear") == true -> {
                  watchedString.yearTextField()
                     ?.let { text = it }
                     ?: let { text = temp }

               }
               tdField?.params?.contains("TDFieldOptionCreditCardExpDate") == true -> {
                  watchedString.creditCardExpDate()
                     ?.let { text = it }
                     ?: let { text = temp }

               }
            }
            // The close button is hidden on empty text and otherwise shown, subject to the
            // async-validation rule.
            if(text.isEmpty()) {
               closeButton?.visibility = View.GONE
            }
            else
               setCloseButtonVisible()

            handleAsyncCheck()
            // Any edit invalidates an earlier async result, so both result icons are hidden before
            // the listener is told about the change.
            if(tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
               iconDone?.visibility = View.GONE
               iconAsyncValidationError?.visibility = View.GONE
               asyncValidationListener?.onInputChanged()
            }
         }

         override fun beforeTextChanged(watchedText: CharSequence, start: Int, count: Int, after: Int) {
           // Saves the whole text before each change so that a rejected edit can be restored.
           temp = watchedText.toString()
         }

         override fun afterTextChanged(editable: Editable) { }
      }
   }
}
