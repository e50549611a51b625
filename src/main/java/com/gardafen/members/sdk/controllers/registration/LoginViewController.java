/*
 * Controls the login screen. Setup fills in a remembered username from the screen's saved data. It
 * then finds the username or email, password, login button, logo and remember-me views by field
 * name and wires their listeners. A one-shot text watcher replaces the remembered username on the
 * first edit. After a successful login with a current user, it sets the logged-in preference,
 * registers for push, and saves the username if remember-me is checked. Outside the SDK, the login
 * request carries the two-factor token from the last stored HTTP credential.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.List;

public final class LoginViewController extends HaveCodeViewController
{
    public static final String NAME = "LoginViewController";
    private final String LOGIN_USERNAME = "login_username";
    private LoginViewController loginViewController;
    private FormTextFieldContainer usernameField;
    private FormTextFieldContainer passwordField;
    private CallToActionButton loginButton;
    private FormCheckboxContainer rememberUserIDCheckBox;
    private ImageView logoFieldImageView;

    @Override
    public void setupScreenWithData(Screen screenData)
    {
        // screenData is set before super because the prefill loop below changes its fields. super
        // then builds the views from those changed fields.
        this.screenData = screenData;
        loginViewController = this;

        // actionSuccessCompletion writes the remembered username into the screen's data map under
        // this key.
        if (this.screenData.data.containsKey(LOGIN_USERNAME))
        {
            for (Field field : this.screenData.fields)
            {
                if (field.name.equals("username") || field.name.equals("email"))
                {
                    field.text = (String) this.screenData.data.get(LOGIN_USERNAME);
                    // The prefilled field gets the TDFieldOptionPassword option. The text watcher
                    // sets a plain text input type again on the first edit.
                    field.params.add("TDFieldOptionPassword");
                }
            }
        }

        super.setupScreenWithData(screenData);

        View usernameView = fields.get("username");
        final View emailView = fields.get("email");

        // A username field is used first, and the email field only when there is no username view.
        if (usernameView instanceof FormTextFieldContainer)
            usernameField = (FormTextFieldContainer) usernameView;
        else if (emailView instanceof FormTextFieldContainer)
            usernameField = (FormTextFieldContainer) emailView;

        View passwordView = fields.get("password");
        if (passwordView != null && passwordView instanceof FormTextFieldContainer)
            passwordField = (FormTextFieldContainer) passwordView;

        View loginButtonView = fields.get("nextButton");
        if (loginButtonView instanceof CallToActionButton)
        {
            loginButton = (CallToActionButton) loginButtonView;
            setRippleButtonWorkaround();
        }

        View logoField = fields.get("gardafenLogo");
        if (logoField != null && logoField instanceof ImageView)
        {
            logoFieldImageView = (ImageView) logoField;

            // Production builds and packages ending in .inhouse.wcag never get the logo touch
            // handler.
            boolean isWCAG = activity.getPackageName().endsWith(".inhouse.wcag");

            if (!activity.getResources().getBoolean(com.gardafen.members.sdk.R.bool.isProduction) && !isWCAG)
            {
//hidden setting on landing screen to switch servers
                logoFieldImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        serverSwitcherControlTouchEvent(motionEvent);
                        // Returning true uses up every touch on the logo.
                        return true;
                    }
                });
            }
        }

        View rememberUserIDField = fields.get("remember_user");
        if (rememberUserIDField != null && rememberUserIDField instanceof FormCheckboxContainer)
        {
            rememberUserIDCheckBox = (FormCheckboxContainer) rememberUserIDField;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                rememberUserIDCheckBox.getCheckbox().setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        // Unchecking forgets the username at once. It removes the entry, clears
                        // dbData and saves the screen, so the next setup shows an empty field.
                        if (!isChecked && LoginViewController.this.screenData.data.containsKey(LOGIN_USERNAME))
                        {
                            LoginViewController.this.screenData.data.remove(LOGIN_USERNAME);
                            LoginViewController.this.screenData.dbData = null;
                            ApiInstance.data.saveScreen(LoginViewController.this.screenData);
                        }
                    }
                });
            }
        }

        // This must run after usernameField is found. It returns early when the field is missing
        // or empty, which means no username was remembered.
        updateUsernameTextWatcher();

        // Below API 18 the checkbox is hidden, and actionSuccessCompletion never saves the
        // username there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && rememberUserIDCheckBox != null)
            rememberUserIDCheckBox.setVisibility(View.GONE);
        else
        {
            // The checkbox starts checked when a username is already saved.
            if (this.screenData.data.containsKey(LOGIN_USERNAME))
                rememberUserIDCheckBox.getCheckbox().setChecked(true);
        }
    }

    private void setRippleButtonWorkaround()
    {
        if(loginButton==null)
            return;
        // The button gets a software layer. onStart and onActivityResumed apply it again, and it
        // does nothing before the button is found.
        loginButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onStart()
    {
        setRippleButtonWorkaround();
        showFAB();
    }
    @Override
    public void onActivityResumed()
    {
        setRippleButtonWorkaround();
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error)
    {
        super.actionFailureCompletion(error);
        // The failure is still handled by the base class first and then logged as an exception
        // that includes the error text.
        ApiInstance.activityHelper.logException(new Exception("Login Error: " + error.toString()));
    }

    @Override
    public void actionSuccessCompletion(URLResponse response)
    {
        super.actionSuccessCompletion(response);

        // The post-login steps run only when the base success handling produced a current user.
        final User user = ApiInstance.data.currentUser();
        if (user != null)
        {
            ApiInstance.setPref("pref_did_log_in", true);
            ApiInstance.activityHelper.registerDeviceInfoForPush();
            // Resets the static kinsaData cache on KinsaViewController.
            KinsaViewController.kinsaData = null;

            final boolean shouldSave = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && rememberUserIDCheckBox != null &&
                    rememberUserIDCheckBox.getCheckbox().isChecked());
            if (shouldSave)
            {
                // The saved name comes from the user object, not from the typed text. dbData is
                // serialized before saveScreen so the stored record includes it.
                screenData.data.put(LOGIN_USERNAME, user.getUsername());
                screenData.dbData = ApiInstance.data.serializeData(screenData.data);
                ApiInstance.data.saveScreen(screenData);
            }
        }
    }

    // When the username field is prefilled, the first edit replaces the whole
    // remembered value with the typed character (or clears it on deletion)
    // and restores the normal input type
    private void updateUsernameTextWatcher()
    {
        if (usernameField == null || usernameField.getFieldValue().isEmpty())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            final EditText editTextView = usernameField.editTextView;

            if (editTextView != null && editTextView.getText().length() > 0)
            {
                editTextView.addTextChangedListener(new TextWatcher() {
                    // Holds the field's content as it was just before each change, for the length
                    // comparison below.
                    String oldText = "";

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        oldText = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Example with the remembered name "jsmith". Typing "x" gives "jsmithx" (7
                        // > 6), so the text becomes "x". Deleting a character gives "jsmit" (5 <
                        // 6), so the text is cleared. A change of the same length keeps the text.
                        // The listener is removed first so these setText calls do not fire it
                        // again, which makes it a one-shot watcher.
                        if (s.length() > 1)
                        {
                            editTextView.removeTextChangedListener(this);
                            if (s.length() > oldText.length())
                                editTextView.setText(s.toString().substring(s.length()-1));
                            else if (s.length() != oldText.length())
                                editTextView.setText("");

                            editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                            if (usernameField.getField().params.contains("TDFieldOptionAutoCorrectNone"))
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            else
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT);

                            try
                            {
                                // This moves the cursor to the end of the new text. An
                                // out-of-range selection is ignored.
                                Selection.setSelection(editTextView.getText(), editTextView.length());
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                return;
                            }
                        }
                        else
                        {
                            // At one character or fewer, the remembered text is left as it is.
                            // Only the listener is removed and the input type reset.
                            editTextView.removeTextChangedListener(this);

                            if (usernameField.getField().params.contains("TDFieldOptionAutoCorrectNone"))
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            else
                                editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {

                    }
                });
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h)
    {
        // Resizing and centering apply only on the app's default screen.
        if (!screenData.name.equals(mainAct.getDefaultScreenName()))
            return;
//center fields
        int textFieldWidthPixels = Math.round(ApiInstance.density * 300);
        applyForceSizeParams(usernameField, textFieldWidthPixels);
        applyForceSizeParams(passwordField, textFieldWidthPixels);
        applyForceSizeParams(rememberUserIDCheckBox, textFieldWidthPixels);
        applyForceSizeParams(loginButton, textFieldWidthPixels);

        centerContentVertically();
    }

    private void setAllFieldsVisibility(final int visibility)
    {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++)
        {
            View child = screenItemsContainer.getChildAt(i);
            child.setVisibility(visibility);
        }

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++)
        {
            View child = screenItemsContainer.getChildAt(i);
            child.setVisibility(visibility);
        }
    }

    private void applyForceSizeParams(View view, int textFieldWidthPixels)
    {
        if (view == null)
            return;

        LinearLayout.LayoutParams params;

        // The view's layout params must be LinearLayout.LayoutParams for this cast.
        params = ((LinearLayout.LayoutParams)view.getLayoutParams());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.width = textFieldWidthPixels;
        view.setLayoutParams(params);
    }

    @Override
    public URLRequest buildURLRequest()
    {
        URLRequest result = super.buildURLRequest();

        // SDK builds skip the token step and send the base request unchanged.
        if (!Misc.isSdk())
        {
//add two factor token for login only.
            List<HTTPCredential> httpCredentialList = new Select().from(HTTPCredential.class).execute();
            // The last row returned by the query is used. A token that is null or empty is not
            // added.
            if (httpCredentialList != null && httpCredentialList.size() > 0
                    && httpCredentialList.get(httpCredentialList.size() - 1) != null)
            {
                HTTPCredential httpCredential = httpCredentialList.get(httpCredentialList.size() - 1);
                if (httpCredential != null && httpCredential.twoFactorToken != null && !httpCredential.twoFactorToken.isEmpty())
                    result.params.put("two_factor_token", httpCredential.twoFactorToken);
            }
        }
        return result;
    }
}
