package com.gardafen.members.sdk.controllers.shared;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.ViewFocusUtils;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormAutoCompleteEditTextView;
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormSlider;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextViewContainer;
import com.gardafen.members.sdk.views.calendar.CalendarPickerBase;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BaseViewController class is the base class for view controllers. It contains properties and
 * methods used commonly in sub classes.
 */
public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions {
    /** ActivityBase - The current Activity that represents the view controller */
    public ActivityBase activity;

    /** MainActivity - The main activity hosting the view controller */
    public MainActivity mainAct;

    /** Screen - The screen object shown by the view controller */
    public Screen screenData;

    // region Form Values and Handling

    /**
     * fields - LinkedHashMap<String, View> that maps field names to the form views of the screen
     */
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();

    /** The view containing all items/fields present on the current view */
    public DrawableLinearLayout screenItemsContainer;

    /** The request whose params are consulted during validation and document actions */
    public URLRequest urlRequest = new URLRequest();

    // endregion

    /** the saved accessibility focused view */
    private View savedAccessibilityFocusedView;

    /**
     * validateFieldCompletion - Iterate through all fields in the screen and validate them individually,
     * collecting the distinct errors. With TalkBack enabled, activity.talkbackError receives a numbered list
     * of up to five errors.
     * @param fldResponds - A Field instance (not used by the validation itself)
     * @return String - The first error message to show, or null if everything is valid
     */
    public String validateFieldCompletion(Field fldResponds) {
        // Distinct messages in field order; the first one becomes the return value, so the order
        // of the fields map decides which error is shown.
        ArrayList<String> errors = new ArrayList<>();   // errors (one or multiple) to report

        for (Map.Entry<String, View> it : fields.entrySet()) {
            String error = null;

            View vw = it.getValue();
            if (vw == null) {
                continue;
            }

            if (vw instanceof FormTextFieldContainer) {
                FormTextFieldContainer ftfc = (FormTextFieldContainer) vw;

                if (!ftfc.isValid()) {
                    // A non-empty value that fails validation reads as "invalid"; an empty one
                    // reads as "missing", using the field's error_missing text when it is a
                    // String.
                    if (ftfc.getFieldValue() != null && ftfc.getFieldValue().length() != 0) {
                        error = ApiInstance.activityHelper.getLocalizedString("%s field is invalid", ftfc.getField().title);
                    }
                    else {
                        Object sMessage = Misc.fieldDataObject(ftfc.field, "error_missing");
                        if (sMessage instanceof String) {
                            error = ApiInstance.activityHelper.getLocalizedString((String) sMessage, ftfc.getField().title);
                        } else {
                            error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", ftfc.getField().title);
                        }
                    }

                    if (ftfc.errorExplanation() != null) {
                        // With regex validation, the explanation replaces the generic message
                        // instead of being appended after a colon.
                        if (ftfc.field.params.contains("TDFieldOptionRegexValidation")) {
                            error = ftfc.errorExplanation();
                        } else {
                            error += ": " + ftfc.errorExplanation();
                        }
                    }

                    ftfc.setErrorStatus();
                }
            }
            else if (vw instanceof FormTextViewContainer) {
                FormTextViewContainer ftvc = ((FormTextViewContainer) vw);

                if (!ftvc.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", ftvc.getField().title);

                    String err_expl = ftvc.errorExplanation();
                    if (err_expl != null) {
                        if (!ftvc.getField().params.contains("TDFieldOptionRegexValidation")) {
                            error += ": " + err_expl;
                        }
                        else {
                            error = err_expl;
                        }
                    }

                    ftvc.setErrorStatus();
                }

            }
            else if (vw instanceof FormDateTimePickerContainer) {
                FormDateTimePickerContainer fdtpc = ((FormDateTimePickerContainer) vw);

                if (!fdtpc.isValid()) {
                    // The title comes from getErrorFieldTitle rather than the field title, unlike
                    // the other containers.
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fdtpc.getErrorFieldTitle());

                    fdtpc.setErrorStatus();
                }

            }
            else if (vw instanceof CalendarPickerBase) {
                CalendarPickerBase calendarPickerBase = (CalendarPickerBase) vw;
                // Calendar pickers supply their own message code and are not put into error status
                // here.
                if (!calendarPickerBase.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString(calendarPickerBase.getErrorMessageCode());
                }

            }
            else if (vw instanceof FormCellWithCheckMultiple) {
                FormCellWithCheckMultiple fcwcm = ((FormCellWithCheckMultiple) vw);

                if (!fcwcm.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fcwcm.getField().title);
                }

            }
            else if (vw instanceof FormSlider) {
                FormSlider fslider = (FormSlider) vw;

                if (!fslider.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fslider.getField().title);
                    fslider.setErrorStatus();
                }
            }
            else if (vw instanceof FormCheckboxContainer) {
                FormCheckboxContainer checkboxContainer = (FormCheckboxContainer)vw;
                // A required agreement must have every box checked, while an ordinary required
                // checkbox group only needs to pass isValid.
                if (checkboxContainer.getField().params.contains("TDFieldOptionIsAgreement") &&
                        !checkboxContainer.getField().params.contains("TDFieldOptionIsOptional"))
                {
                    if (!checkboxContainer.allSelected()) {
                        // A validation_error_string set on the field is used as it stands, without
                        // localization.
                        Object sError = Misc.fieldDataObject(checkboxContainer.getField(), "validation_error_string");

                        if (sError instanceof String) {
                            error = (String) sError;
                        }
                        else {
                            String fldName = checkboxContainer.getField().name;

                            switch (fldName) {
                                case "terms_of_service":
                                case "termsAndConditions":
                                    error = ApiInstance.activityHelper.getLocalizedString(
                                            "Please confirm that you agree to the Terms and Conditions and Privacy Policy in order to continue."
                                    );
                                    break;

                                case "sharing_phi_disclosure":
                                    error = ApiInstance.activityHelper.getLocalizedString(
                                            "Please confirm that you agree to Gardafen's health information release policy in order to continue.");
                                    break;

                                default:
                                    error = ApiInstance.activityHelper.getLocalizedString("Please accept the required agreements in order to continue.");
                            }
                        }

                        checkboxContainer.setErrorStatus();
                    }
                }
                else if (!checkboxContainer.getField().params.contains("TDFieldOptionIsOptional") && !checkboxContainer.isValid()) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s must have at least one selected item.", checkboxContainer.getField().title);

                    checkboxContainer.setErrorStatus();
                }
            }
            else if (vw instanceof FormAutoCompleteEditTextView) {
                FormAutoCompleteEditTextView ftfc = (FormAutoCompleteEditTextView) vw;

                if (ftfc.getFieldValue().toString().isEmpty() && !ftfc.getField().params.contains("TDFieldOptionIsOptional")) {
                    error = ApiInstance.activityHelper.getLocalizedString("%s field is missing", ftfc.getField().title);
                    ftfc.setErrorStatus();
                }

                // Validate that the autocomplete field contains a valid option value
                if (error == null) {
                    if (ftfc.getField().params.contains("TDFieldOptionValidateOptions") && !ftfc.isValidOption()) {
                        error = ApiInstance.activityHelper.getLocalizedString("Insurance plan not recognized. Please enter a recognized plan.");
                        ftfc.setErrorStatus();
                    }
                }

            }

            // The same text raised by several fields is reported once.
            if (error != null) {
                if (!errors.contains(error)) {
                    errors.add(error);
                }
            }

        }

        // This holds at most one cross-field error. A later check overwrites an earlier one:
        // expiry overwrites the password error, and photo count overwrites both.
        String error = null;

        /*
         * Password and password confirmation field validation.
         * When both fields bypass validation, the whole screen counts as valid.
         */
        Field fldPass = Field.getFieldByName(screenData.fields, "password");
        Field fldPC = Field.getFieldByName(screenData.fields, "password_confirmation");
        if (fldPass != null && fldPC != null && !fldPass.params.contains("TDFieldOptionIsOptional") &&
            !fldPC.params.contains("TDFieldOptionIsOptional") && fldPass.view != null && fldPC.view != null &&
            fldPass.view instanceof FormTextFieldContainer && fldPC.view instanceof FormTextFieldContainer) {
            FormTextFieldContainer ftfcPass = (FormTextFieldContainer)fldPass.view;
            FormTextFieldContainer ftfsPC = (FormTextFieldContainer)fldPC.view;

            if (ftfcPass.getBypassIsValid() && ftfsPC.getBypassIsValid()) {
                // Returns straight away and drops every per-field error collected above, so
                // talkbackError is not updated either.
                return null;
            }
            else {
                String sPass = ftfcPass.text;
                String sPC = ftfsPC.text;

                // check if the username field is on the screen or if the username is passed via UrlParams and check if the password contains it
                String sUser = "";
                // A username field on the screen takes precedence over a username passed in the
                // request params. A non-String param leaves sUser empty.
                if (fields.containsKey("username")) {
                    View vw = fields.get("username");
                    if (vw instanceof FormTextFieldContainer) {
                        sUser = ((FormTextFieldContainer)vw).text;
                    }
                }
                else if(urlRequest.params.containsKey("username")) {
                    try {
                        sUser = (String) urlRequest.params.get("username");
                    }
                    catch (Exception e) {
                        // suppress
                    }
                }

                // The username check runs before the match check, so only one password error is
                // reported, even when both conditions apply.
                if (!sUser.isEmpty() && !sPass.isEmpty() && sPass.contains(sUser)) {
                    error = ApiInstance.activityHelper.getLocalizedString("Password cannot contain the word your username");
                }
                else if (!sPass.equals(sPC)) {
                    error = ApiInstance.activityHelper.getLocalizedString("Password Confirmation does not match Password.");
                }
            }
        }

        /*
         * Credit Card expiration date validation.
         */
        Field fldExpYear = Field.getFieldByName(screenData.fields, "exp_year");
        Field fldExpYearBo = Field.getFieldByName(screenData.fields, "cc_info.exp_year");
        Field fldExpYearCn = Field.getFieldByName(screenData.fields, "billing.exp_year");
        FormTextFieldContainer ftfcExpMonth = null;
        FormTextFieldContainer ftfcExpYear = null;
        // Only one card layout is checked. Plain exp_year wins, then cc_info.*, then billing.*.
        // The year and month must both be FormTextFieldContainer, or the check is skipped.
        if (fldExpYear != null || fldExpYearBo != null || fldExpYearCn != null) {
            if (fldExpYear == null) {
                if (fldExpYearBo != null) {
                    Field fldExpMonth = Field.getFieldByName(screenData.fields, "cc_info.exp_month");
                    if (fldExpYearBo.view == null || !(fldExpYearBo.view instanceof FormTextFieldContainer) ||
                        fldExpMonth == null || fldExpMonth.view == null || !(fldExpMonth.view instanceof FormTextFieldContainer)) {
                        ftfcExpYear = null;
                    }
                    else {
                        ftfcExpYear = (FormTextFieldContainer)fldExpYearBo.view;
                        ftfcExpMonth = (FormTextFieldContainer)fldExpMonth.view;
                    }
                }
                else {
                    Field fldExpMonth = Field.getFieldByName(screenData.fields, "billing.exp_month");
                    if (fldExpYearCn.view == null || !(fldExpYearCn.view instanceof FormTextFieldContainer) ||
                        fldExpMonth == null || fldExpMonth.view == null || !(fldExpMonth.view instanceof FormTextFieldContainer)) {
                        ftfcExpYear = null;
                    }
                    else {
                        ftfcExpYear = (FormTextFieldContainer)fldExpYearCn.view;
                        ftfcExpMonth = (FormTextFieldContainer)fldExpMonth.view;
                    }
                }
            }
            else {
                Field fldExpMonth = Field.getFieldByName(screenData.fields, "exp_month");
                if (fldExpYear.view == null || !(fldExpYear.view instanceof FormTextFieldContainer) ||
                    fldExpMonth == null || fldExpMonth.view == null || !(fldExpMonth.view instanceof FormTextFieldContainer)) {
                    ftfcExpYear = null;
                }
                else {
                    ftfcExpYear = (FormTextFieldContainer) fldExpYear.view;
                    ftfcExpMonth = (FormTextFieldContainer)fldExpMonth.view;
                }
            }

            if (ftfcExpYear != null) {
                int nCalMonth = Calendar.getInstance().get(Calendar.MONTH);
                // Calendar.MONTH is zero-based, so 1 is added to compare with the 1–12 value the
                // user enters. For example, March gives 2 + 1 = 3.
                nCalMonth += 1;
                int nCalYear = Calendar.getInstance().get(Calendar.YEAR);
                int nMonth = Misc.parseInt(ftfcExpMonth.getFieldValue());
                int nYear = Misc.parseInt(ftfcExpYear.getFieldValue());
                boolean valid = true;
                String err = null;

                // A card is expired only when its month is before the current month. A card
                // expiring this month is still valid: in March of 2025, 03/2025 passes and 02/2025
                // fails.
                if (nYear < nCalYear) {
                    valid = false;
                }
                else if (nYear == nCalYear && nMonth < nCalMonth) {
                    valid = false;
                }
                else {
                    // In 2025, any year above 2035 is rejected with the "year is invalid" message
                    // instead of "expired".
                    if (nYear > nCalYear + 10) { // Credit card expiration max 10 years from now
                        valid = false;
                        err = ApiInstance.activityHelper.getLocalizedString("Expiration year is invalid.");
                    }
                }

                if (!valid) {
                    error = err != null ?
                            err :
                            ApiInstance.activityHelper.getLocalizedString("Your credit card is expired.");
                }
            }
        }

        /*
         * Minimum image count check
         */
        Field fldAttachedImages = Field.getFieldByName(screenData.fields, "attached_images");
        if (fldAttachedImages != null && screenData.name != null) {
            FormPhotoPicker fpp = (FormPhotoPicker)fldAttachedImages.view;

            // The minimum photo count is not enforced during automated testing.
            if (fpp != null && !ApiInstance.isAutomatedTesting) {
                Field hiddenPhotoMinLimit = Field.getFieldByName(screenData.hiddenFields, "photo_minimum_limit");
                if (hiddenPhotoMinLimit != null) {
                    int nImageMinLimit = Misc.parseInt(hiddenPhotoMinLimit.text);
                    if (nImageMinLimit != -1) { // -1 disables the minimum check
                        // A null photo array counts as zero photos. For example, with a limit of
                        // 3, two photos fail the check.
                        if (fpp.getPhotosArray() == null || fpp.getPhotosArray().size() < nImageMinLimit) {
                            Field hiddenPhotoLimitError = Field.getFieldByName(screenData.hiddenFields, "photo_minimum_error");
                            if (hiddenPhotoLimitError != null && !hiddenPhotoLimitError.text.isEmpty()) {
                                error = hiddenPhotoLimitError.text;
                            }
                            else {
                                error = ApiInstance.activityHelper.getLocalizedString(
                                        "In order to request dermatology visit, you are required to upload " +
                                                "a minimum of %s images that shows the area of concern. If you have " +
                                                "no images to upload please request a General Medical visit.",
                                        hiddenPhotoMinLimit.text);
                            }
                        }
                    }
                }

            }
        }

        if (error != null) {
            if (!errors.contains(error)) {
                errors.add(error);
            }
        }

        String sReturn = null;
        // Only the first error is returned. With TalkBack on, it is prefixed with "1 of N: ".
        if (errors.size() > 0) {
            StringBuilder sb = new StringBuilder();
            if(ApiInstance.isTalkbackEnabled()) {
                sb.append("1 of ");
                sb.append(errors.size());
                sb.append(": ");
            }

            sb.append(errors.get(0));
            sReturn = sb.toString();

            if (ApiInstance.isTalkbackEnabled()) {
                // TalkBack hears up to five numbered errors. For 7 errors, it reads "1 of 7"
                // through "5 of 7", followed by "2 additional errors".
                int upperLimit = (errors.size() < 5) ? errors.size() : 5;
                for (int i = 1; i < upperLimit; i++) {
                    sb.append( "\n");
                    sb.append(i+1);
                    sb.append(" of ");
                    sb.append(errors.size());
                    sb.append(": ");
                    sb.append(errors.get(i));
                }
                if (errors.size() > 5) {
                    sb.append("\n");
                    sb.append(errors.size()-5);
                    sb.append(" additional errors");
                }
            }
            activity.talkbackError = sb.toString();
        }

        return sReturn;
    }

    // region Interface and Navigation

    /**
     * Opens the given URL without an originating field.
     * @param url - The URL to open
     */
    @Override
    public void openUrl(String url) {
        openUrl(url, null);
    }


    /**
     * openUrl - Handle open URL from actions and other SDK behavior.
     * URLs of the form http://gardafen/action/<type>/<value>?<optional query params> become actions of that type;
     * other http URLs are opened in a webview.
     *
     * @param url - The URL to open
     * @param field - The field from which the URL was opened (may be null)
     */
    @Override
    public void openUrl(String url, Field field) {
        // Null or empty URLs are ignored without any logging.
        if (url == null || url.isEmpty()) {
            return;
        }

        URL parsedUrl = null;
        String query = null;
        String[] pathComponents = null;
        int pathComCount = 0;
        // When no "action" component exists, offset stays 0 and the type/value lookup below reads
        // the first path components instead.
        int offset = 0;

        /* Parse the URL and split into points for parsing. */
        try {
            parsedUrl = new URL( url );
            String path = parsedUrl.getPath();
            // A path that starts with "/" gives an empty first component. For /action/url/a/b, the
            // components are ["", "action", "url", "a", "b"] and offset becomes 1.
            pathComponents = path.split("\\/");
            pathComCount = pathComponents.length;

            // Locate the "action" path component
            for (int i = 0; i < pathComponents.length; i++) {
                if (pathComponents[i].equals("action")) {
                    offset = i;
                    break;
                }
            }

        }
        catch (Exception e) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + e.getMessage());
        }

        String type = null;
        String value = null;

        // Short paths throw an index exception here, which leaves type and/or value null. The null
        // checks below then skip the action.
        try {
            type = pathComponents[offset + 1];
            value = pathComponents[offset + 2];
            query = parsedUrl.getQuery();
        }
        catch (Exception e) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + e.getMessage());
        }

        if (pathComponents != null
                && Arrays.asList(pathComponents).contains("action")
                && url.contains("http://gardafen/action/"))
        {
            /*
             * The first component after "action" is the action type, the second its value.
             * For url-like types the value is the rest of the path.
             */
            if (pathComCount > offset + 2 && type != null && value != null) {
                // URL-like types keep the rest of the path, including slashes. For
                // /action/url/a/b, the value is "/a/b", with a leading slash.
                if (type.equals("url") || type.equals("alert_url") || type.equals("openUrl")) {
                    String sType = "";
                    try {
                        for (int i = offset + 2; i < pathComCount; i++) {
                            sType += "/" + pathComponents[i];
                        }
                    }
                    catch (Exception e) {
                        Logger.TDLogE(this, "openUrl: Error formatting \"url\" action type value: " + e.getMessage());
                    }
                    value = sType;
                }


                // Update different variables
                Action action = new Action();
                action.type = type;
                action.value = value;

                if (query != null) {
                    try {
                        action.data = new JSONObject();

                        String[] params = query.split("&");
                        for (String param : params) {
                            // A pair without "=" is skipped. When a value contains "=", only its
                            // last segment is kept, so "k=a=b" gives "b".
                            String[] splits = param.split("=");
                            if (splits.length >= 2) {
                                String key = URLDecoder.decode(splits[0], "UTF-8");
                                String valObj = URLDecoder.decode(splits[splits.length-1], "UTF-8");

                                // needsValidation is only honored as exactly "true" or "false".
                                // Any other value is stored in data as a plain string.
                                if (key.equals("needsValidation") && (valObj.equals("true") || valObj.equals("false"))) {
                                        action.needsValidation = Boolean.parseBoolean(valObj);

                                } else {
                                    // putOpt skips null keys or values instead of throwing
                                    action.data.putOpt(key, valObj);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.TDLogE(this, "openUrl: Error setting action data: " + e.getMessage());
                    }
                }

                // Any visible error is cleared before the action runs, both here and in the
                // webview branch.
                mainAct.hideError();
                handleAction(action, field);
            }

        } else if (url.contains("http") && !url.equals("http://bold")) {

            Action action = new Action();
            action.type = "webview";
            action.value = url;

            mainAct.hideError();
            handleAction(action, field);
        }
    }


    /**
     * onFieldNextAction - For use by the FormTextFieldContainer. Moves focus to the next text field container
     * after the given one.
     * @param textFieldContainer - The source form text field container
     */
    @Override
    public void onFieldNextAction(FormTextFieldContainer textFieldContainer) {
        // Delegate to util method to handle next view focus request
        ViewFocusUtils.requestNextFormTextFieldContainer(this.screenItemsContainer, textFieldContainer);
    }

    /**
     * onFieldKeyEvent - For use by the FormTextFieldContainer. Moves focus forward on TAB and backward on Shift+TAB.
     * @param textFieldContainer - The source form text field container
     * @param event - The key event
     */
    @Override
    public boolean onFieldKeyEvent(FormTextFieldContainer textFieldContainer, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_TAB:
                final int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (event.hasNoModifiers()) {
                        // ^I or TAB
                        // Show Next Views
                        return ViewFocusUtils.requestNextFocusableView(this.screenItemsContainer, textFieldContainer, true);
                    }
                    else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        // Shift + ^I or Shift + TAB
                        // Show Previous Views
                        return ViewFocusUtils.requestNextFocusableView(this.screenItemsContainer, textFieldContainer, false);
                    }
                    return false; // other key modifiers
                }
                // A TAB key-up is consumed so that it does not also trigger the default focus
                // handling.
                return true; // Catch all except ACTION_DOWN
        }
        return false; // not handled
    }
    // endregion

    // region UI

    /**
     * chatButtonAlpha - The opacity of the chat button
     */
    public float chatButtonAlpha() {
        // The chat button is fully opaque only on screens whose nav bar overlays the content;
        // otherwise it is fully transparent.
        return this.screenData.params.contains("TDScreenOptionNavBarOverlay") ? 1.0f : 0.0f;
    }

    /**
     * Getter and setter for savedAccessibilityFocusedView
     */
    public void setSavedAccessibilityFocusedView(View view) {
        this.savedAccessibilityFocusedView = view;
    }

    public View getSavedAccessibilityFocusedView() {
        return savedAccessibilityFocusedView;
    }

    // endregion UI

    /**
     * handleDocumentAction - Utility method to immediately start the activity indicator and attempt to
     * download the document at a url and open it in a viewer.
     * @param action - The Action to be handled
     * @param field - The field from which the action was initiated.
     * @param errorAction - An (optional) runnable to execute on error.
     */
    public void handleDocumentAction(final Action action, final Field field, final Runnable errorAction) {
        final String url = action.value;

        //Start activity indicator view
        if (field != null && field.view instanceof IndicatorViewActions) {
            ((IndicatorViewActions) field.view).startActivityIndicatorView();
        }

        // Create & execute call
        final HashMap<String, Object> params = new HashMap<>();

        // Called before currentUser is read, so the member id reflects the latest user data.
        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            params.put("member_id", ApiInstance.currentUser.getMemberID());
        }
        Object obj = screenData.data.get("screen_data");
        if (obj instanceof JSONObject) {
            JSONObject scrData = ( (JSONObject) obj).optJSONObject("selectedData");
            if (scrData != null) {
                int consultID = scrData.optInt("consultation_id");
                // optInt returns 0 when the key is absent, so 0 means no consultation.
                if (consultID != 0) {
                    params.put("consult_id", consultID);
                }
            }
        }
        // A consultation_id in the request params overrides the one from the screen data.
        if (urlRequest.params.containsKey("consultation_id")) {
            params.put("consult_id", urlRequest.params.get("consultation_id"));
        }

        if (action.data != null) {
            try {
                Map<String, Object> m = JSON.toMap(action.data);
                if (m != null && m.keySet().size() > 0) {
                    // Keys in action.data are added last, so they override member_id and
                    // consult_id.
                    for (String key : m.keySet()) {
                        Object value = m.get(key);
                        params.put(key, value);
                    }
                }
            }
            catch (JSONException e) {
                Logger.TDLogE(this, "handleDocumentAction: Error setting action.data params: " + e.getMessage());
            }
        }

        final BaseViewController self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // User interaction is disabled only while the blocking call runs on this
                // background thread.
                ApiInstance.userInteractionEnabled = false;
                Pair<Boolean, Object> pair = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);
                ApiInstance.userInteractionEnabled = true;
                // UI updates are posted back to the main handler because views must be touched on
                // the UI thread.
                mainAct.getHandler().post(() -> {
                    // Stop activity indicator view
                    if (field != null && field.view instanceof IndicatorViewActions) {
                        ((IndicatorViewActions) field.view).stopActivityIndicatorView();
                    }
                    if (self instanceof ListViewController) {
                        ((ListViewController) self).stopActivityIndicatorViewForAllRows();
                    }

                    // Open the view
                    if ( (boolean) pair.first ) {
                        // Handle success
                        ResponseFile responseFile = ( (ResponseFile) pair.second);
                        // On success, the second value is assumed to be a ResponseFile.
                        // errorAction is handed to the viewer intent for its own failure case.
                        Misc.actionViewIntent(mainAct, responseFile.file, responseFile.type, errorAction);
                    }
                    else {
                        // Handle failure
                        activity.showError( ( (com.gardafen.members.sdk.api.Error) pair.second ).errorString );
                        if (errorAction != null) {
                            // The error action is posted after the error is shown instead of
                            // running inline.
                            mainAct.getHandler().post(errorAction);
                        }
                    }
                });
            }

        }, "td__" + screenData.osController + "_handleDocumentAction_" + url).start();
    }
}
