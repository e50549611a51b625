/*
 * An EditText for a text form field that takes its IME action, cursor color, autofill setting,
 * font and accessibility delegate from the container's field. Each key event goes to the
 * controller before the IME sees it. If the controller does not consume it, a released back key
 * deactivates the field, notifies the deactivation listener and marks the activity's keyboard as
 * closed. The soft keyboard's next action is reported to the controller before the default editor
 * handling runs.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldEditTextAccessibilityDelegate;
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer;

public class FormTextFieldEditText extends EditText {
    private ActivityBase activity;
    private FormTextFieldContainer formTextFieldContainer;
    private IFieldControllerActions controller;
    /**
     * Null means nobody is told about deactivation. The field can also be set through
     * setOnDeactivatedListener.
     */
    public EditableTextFormContainer.DeactivationListener deactivationListener;

    /**
     * This extends the container's listener type, and the setter accepts that broader type, so a
     * listener of either kind can be registered.
     */
    public interface DeactivationListener extends EditableTextFormContainer.DeactivationListener {
        public void onDeactivate();
    }

    public FormTextFieldEditText(ActivityBase activity, IFieldControllerActions controller, FormTextFieldContainer formTextFieldContainer) {
        super(activity);

        this.activity = activity;
        this.controller = controller;
        this.formTextFieldContainer = formTextFieldContainer;

        // Locked fields get no IME action, so onEditorAction will not receive NEXT from the
        // keyboard for them.
        if (formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        if (formTextFieldContainer.getField() != null && formTextFieldContainer.getField().screen != null) {
            ColorUtils.setCursorColor(this, formTextFieldContainer.getField().screen.barColor);
        } else {
            // Null is passed when the field or its screen is missing.
            ColorUtils.setCursorColor(this, null);
        }

        // The autofill API exists from API level 26, so on older devices the setting is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (formTextFieldContainer.field.params.contains("TDFieldOptionNativeAutofill")) {
                this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
            } else {
                this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
            }
        }

        this.setTextColor(Color.BLACK);

        TDFont.setFont(this, TDFonts.fieldBodyFont());

        FormTextFieldEditTextAccessibilityDelegate accessibilityDelegate = new FormTextFieldEditTextAccessibilityDelegate(activity, formTextFieldContainer, this, formTextFieldContainer.field);
        ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The controller gets the first chance to consume the key event
        if (  controller != null && controller.onFieldKeyEvent(this.formTextFieldContainer, event)) {
            // When the controller consumes the event, the back-key handling and the default IME
            // processing are both skipped.
            return true;
        }

        // Only ACTION_UP is handled, so one back press deactivates once. The event still goes on
        // to super, so the default back handling also runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.setActivated(false);
            if (this.deactivationListener != null) {
                this.deactivationListener.onDeactivate();
            }
            activity.keyboardOpen = false;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Sets the listener notified when the field is deactivated with the back key.
     */
    public void setOnDeactivatedListener(EditableTextFormContainer.DeactivationListener deactivationListener) {
        this.deactivationListener = deactivationListener;
    }

    public EditableTextFormContainer.DeactivationListener getOnDeactivatedListener() {
        return deactivationListener;
    }

    /**
     * Notifies the controller when the soft keyboard's next action is triggered
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            controller.onFieldNextAction(formTextFieldContainer);
        }

        // The default editor action still runs after the controller has been told about NEXT.
        super.onEditorAction(actionCode);
    }
}
