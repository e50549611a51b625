package com.gardafen.members.sdk.controllers.shared;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormRadioButtons;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions {

    public Screen screenData;
    public URLResponse urlResponse;
    public URLRequest urlRequest = new URLRequest();

    public HashMap<String, Object> selectedData = new HashMap<>();

    public MainActivity mainAct;
    public ActivityBase activity;
    public View rootView;

    public ScreenBackgroundImageView backgroundImage;

    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;

    public NavigationController navigationController;
    private IUIFactory uiFactory;

    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();

    public int barColor;
    public int backgroundColor;

    private void cardSetupScreenWithData() {
        // setup bottom padding for button
        boolean hasButton = screenItemsContainer.getChildCount() != 0 && screenItemsContainer.getChildAt(screenItemsContainer.getChildCount() - 1) instanceof CallToActionButton;
        // The last child being a CallToActionButton decides which of the two bottom paddings the
        // card uses.
        screenItemsContainer.setPadding(0, 0, 0, hasButton ? mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) : mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding_no_button));

        // Only cards with a complete action (a non-empty type and value) become tappable.
        if (screenData.action == null || screenData.action.type.isEmpty() || screenData.action.value.isEmpty()) {
            return;
        }

        final ViewParent outerContainer = screenItemsContainer.getParent();
        ((View) outerContainer).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero height means the card is not measured yet; the listener stays attached
                // until a real layout arrives.
                if (v.getHeight() == 0) return;
                ((View) outerContainer).post(new Runnable() {
                    @Override
                    public void run() {
                        backgroundImage.setVisibility(View.VISIBLE);

                        RelativeLayout hitArea;
                        FrameLayout card;
                        card = (FrameLayout) rootView;
                        hitArea = new RelativeLayout(activity);
                        hitArea.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                screenActionRequested();
                            }
                        });

                        // Content descriptions for automated tests are set only when that flag is
                        // on and the screen name matches.
                        if(ApiInstance.isAutomatedTesting && screenData.name != null && screenData.name.contains("MyGardafen.EHRUpdate")) {
                            if(screenData.action.data != null) {
                                String memberName = screenData.action.data.optString("member_name", "");
                                hitArea.setContentDescription("_update_mhd|"+memberName.toUpperCase());
                            }
                        }

                        hitArea.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, card.getHeight()));
                        card.addView(hitArea);

                        ImageView arrow = new ImageView(activity);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        arrow.setLayoutParams(params);
                        arrow.setImageResource(R.drawable.corner_arrow_purple);
                        arrow.setColorFilter(ColorUtils.colorForColorString(activity, screenData.barColor));
                        hitArea.addView(arrow);

                        ImageView carrot = new ImageView(activity);
                        RelativeLayout.LayoutParams carrotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        carrotParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        carrotParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // Offsets are in dp scaled by density. Example: at density 2, the margins
                        // become 25px right and 32px bottom.
                        carrotParams.rightMargin = Math.round(ApiInstance.density * 12.5f);
                        carrotParams.bottomMargin = Math.round(ApiInstance.density * 16);
                        carrot.setLayoutParams(carrotParams);
                        carrot.setImageResource(R.drawable.icn_carrot_fwd_12);
                        carrot.setColorFilter(ColorUtils.colorForColorString(activity, screenData.backgroundColor));
                        hitArea.addView(carrot);
                    }
                });
                ((View) outerContainer).removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Runs on the initial field values and inserts conditional fields without animation. For
     * map-valued fields, every String entry is tested, so several entries can each trigger an
     * insert; insertField ignores names that are already present.
     */
    private void insertConditionalFields(final Screen screen) {
        for (Conditional conditional : screen.conditionals) {
            if (fields.containsKey(conditional.fieldName)) {
                View fv = fields.get(conditional.fieldName);
                if (fv instanceof FieldValueHandler) {
                    Object val = ((FieldValueHandler) fv).getFieldValue();
                    if (val instanceof HashMap) {
                        for (Object keyName : ((HashMap) val).keySet()) {
                            if (keyName instanceof String && ((HashMap) val).get(keyName) instanceof String) {
                                checkConditionalType(conditional, (String) ((HashMap) val).get(keyName));
                            }
                        }
                    } else if (val instanceof String) {
                        checkConditionalType(conditional, (String) val);
                    }
                }
            }
        }
    }

    /**
     * Conditional types that are not listed in this switch are ignored during initial setup.
     * "runFieldAction" is only handled in conditionalItemSelected.
     */
    private void checkConditionalType(final Conditional conditional, final String fieldValue) {
        switch (conditional.type) {
            case "equal":
                if (fieldValue.equals(conditional.value)) {
                    insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                }
                break;
            case "notEqual":
                //allow for splitting "notEqual" by the pipe "|" character
                if (conditional.value.contains("|")) {
                    //If value ends with the pipe character "|" and fieldvalue equals "" then hide conditional fields
                    boolean showFields = !conditional.value.endsWith("|") || !fieldValue.equals("");

                    //if fieldValue equals value split by pipe then hide conditional fields
                    if (showFields) {
                        // String.split drops trailing empty strings, so "x|" splits to ["x"]. That
                        // is why the empty-value case has to be checked separately above.
                        String[] values = conditional.value.split("\\|");
                        for (String value : values) {
                            if (fieldValue.equals(value)) {
                                showFields = false;
                                break;
                            }
                        }
                    }

                    //if showFields is true then insert conditional fields
                    if (showFields) {
                        insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                    }
                } else {
                    if (!fieldValue.equals(conditional.value)) {
                        insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                    }
                }
                break;
            case "updateFieldValue":
                if (conditional.value.equals(fieldValue)) {
                    for (Field fld : conditional.fields) {
                        ((FieldValueHandler) fields.get(fld.name)).setFieldValue(fld.text);
                    }
                }
                break;
        }
    }

    /**
     * Each kind of field view reports its changes through its own listener type. Views of any
     * other type, and names with no view, get no observer.
     */
    protected void observeFieldsWithConditionals(final Screen screen) {
        for (Conditional conditional : screen.conditionals) {
            View fv = fields.get(conditional.fieldName);

            if (fv instanceof FormTextFieldContainer) {
                final FormTextFieldContainer ftfc = (FormTextFieldContainer) fv;
                ftfc.setItemChangedListener(() -> conditionalItemSelected(ftfc.getField().name, ftfc.getFieldValue()));
            } else if (fv instanceof FormCellWithSwitch) {
                final FormCellWithSwitch fcws = (FormCellWithSwitch) fv;
                fcws.setOnCheckedChangeListener((buttonView, isChecked) -> conditionalSwitchItemSelected(fcws));
            } else if (fv instanceof FormRadioButtons) {
                final FormRadioButtons frb = (FormRadioButtons) fv;
                frb.setSelectionChangeListener(() -> conditionalItemSelected(frb.getField().name, frb.getFieldValue()));
            } else if (fv instanceof FormCheckboxContainer) {
                FormCheckboxContainer fcrc = (FormCheckboxContainer) fv;
                // For checkbox groups, the conditional's fieldName selects one option inside the
                // container, not the container itself.
                final CheckBoxFieldButton checkBox = fcrc.optionFields.get(conditional.fieldName);
                if (checkBox != null) {
                    checkBox.setCheckedChangeListenerSingle((buttonView, isChecked) -> conditionalCheckboxItemSelected(conditional, fcrc, isChecked));
                }
            }
        }

    }

    /**
     * The last editable text field in screen order, including one nested inside a tagged
     * container, gets the Go key. Without a screen action, it gets no IME action.
     */
    public void setLastFieldActionGo() {
        FormTextFieldContainer lastFormTextField = null;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View fcv = screenItemsContainer.getChildAt(i);
            // if the item is a container just loop over that so conditional fields will work too
            if (fcv.getTag(R.id.container_key) != null) {
                ViewGroup container = (ViewGroup) fcv;
                for (int c = 0; c < container.getChildCount(); c++) {
                    View cfcv = container.getChildAt(c);
                    if (cfcv instanceof FormTextFieldContainer) {

                        FormTextFieldContainer ftfc = (FormTextFieldContainer) cfcv;
                        // check that field is editable
                        if (ftfc.isEditable() && ftfc.editTextView != null) {
                            lastFormTextField = ftfc;
                        }
                    }
                }
            } else {

                if (fcv instanceof FormTextFieldContainer) {
                    FormTextFieldContainer ftfc = (FormTextFieldContainer) fcv;

                    // check that field is editable
                    if (ftfc.isEditable() && ftfc.editTextView != null) {
                        lastFormTextField = ftfc;
                    }
                }
            }
        }

        if (lastFormTextField != null && lastFormTextField.editTextView != null) {

            if (screenData.action == null) {
                lastFormTextField.editTextView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            } else {
                lastFormTextField.editTextView.setImeOptions(EditorInfo.IME_ACTION_GO);
            }

            final FormTextFieldContainer finalLastFormTextField = lastFormTextField;
            lastFormTextField.editTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-up of Enter is handled, so the action runs once per press and
                    // not on both key-down and key-up.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP) && (screenData.action != null)) {

                        // call overridable to see if there is text input to handle
                        if (!handleInput(finalLastFormTextField))
                            handleAction(screenData.action, null);

                        return true;
                    }
                    return false;
                }
            });

        }
    }

    /**
     * The default implementation hides the keyboard and reports the input as not handled.
     */
    public boolean handleInput(FormTextFieldContainer formTextFieldContainer) {

        Misc.hideSoftKeyboard(mainAct);
        return false;
    }

    public View getRootView() {
        return rootView;
    }

    public URLRequest buildURLRequest() {
        if (urlRequest == null)
            urlRequest = new URLRequest();

        // The request is copied so that parameters added per call do not build up on the shared
        // urlRequest.
        URLRequest tmpRequest = this.urlRequest.copy();
        addParamsToUrlRequest(tmpRequest);
        // This only logs when member_id is present but empty; the request is still returned
        // unchanged.
        if (this.screenData.name.equals("ConsultationMembers") && tmpRequest.params.get("member_id") != null && tmpRequest.params.get("member_id").toString().isEmpty())
            ApiInstance.activityHelper.logException(new Exception("ConsultationMembers, member_id empty"));

        return tmpRequest;
    }

    // override to add additional params to the url request
    public void addParamsToUrlRequest(URLRequest tmpRequest) {

        // if this screen has TDScreenOptionDontSendParams we don't send any parameters to the server
        if (screenData.params.contains("TDScreenOptionDontSendParams"))
            return;

        if (urlResponse != null && urlResponse.responseHiddenFields != null) {
            try {
                // A hidden-fields payload that fails to convert is skipped, and the remaining
                // parameters are still added.
                tmpRequest.params.putAll(JSON.toMap(urlResponse.responseHiddenFields));
            } catch (Exception e) {
                // do nothing
            }
        }

        tmpRequest.addParamsFromBaseViewController(this);

        if (ApiInstance.currentUser != null && !Misc.isBestDoctors(mainAct)) {
            tmpRequest.params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }

        // url_request_data given as a HashMap or JSONObject is spread into top-level params. Any
        // other selectedData is sent whole under "selectedData".
        if (this.selectedData.size() > 0) {
            if (selectedData.containsKey("url_request_data") && selectedData.get("url_request_data") instanceof HashMap) {
                HashMap<String, Object> urlRequestData = (HashMap<String, Object>) selectedData.get("url_request_data");
                for (Object key : urlRequestData.keySet()) {
                    if (key instanceof String) {
                        tmpRequest.params.put(key.toString(), urlRequestData.get(key));
                    }
                }
            } else if (selectedData.containsKey("url_request_data") && selectedData.get("url_request_data") instanceof JSONObject) {
                JSONObject urlRequestData = (JSONObject) selectedData.get("url_request_data");
                // JSON values that fail to read are skipped one key at a time.
                if (urlRequestData.keys().hasNext()) {
                    for (Iterator<String> iter = urlRequestData.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        Object value = null;
                        try {
                            value = urlRequestData.get(key);
                            tmpRequest.params.put(key, value);
                        } catch (JSONException e) {
                        }
                    }
                }
            } else {
                tmpRequest.params.put("selectedData", this.selectedData);
            }
        }

        if (screenData.params.contains("TDScreenOptionKinsaAvailability")) {
            if (Misc.isPackageInstalled(activity, activity.getResources().getString(R.string.kinsa_package_name)))
                tmpRequest.params.put("is_kinsa_app_available", true);
        }

        // Demo mode can only be reported from non-production builds.
        if (!mainAct.getResources().getBoolean(R.bool.isProduction) && ApiInstance.getPref("demo_mode_enabled", false))
            tmpRequest.params.put("demo_mode_enabled", "1");

        if (this.screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            // Add Bluetooth & Location service and permission status
            tmpRequest.params.put("service_status_bluetooth", Misc.isBluetoothEnabled());
            tmpRequest.params.put("service_status_location", Misc.isLocationEnabled(this.activity));
            tmpRequest.params.put("permission_status_location", Misc.isPermissionGranted(this.activity, Manifest.permission.ACCESS_FINE_LOCATION));

            // Runtime permissions exist only above Lollipop MR1; this parameter is sent only when
            // the fine location permission is not yet granted there.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && mainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                tmpRequest.params.put("can_ask_for_location_permission", true);
            }
        }
    }

    public String locationAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("Let us know where you are");
    }

    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Sharing your location can expedite your visit requests, help you find nearby pharmacies and enable helpful alerts.");
    }

    public void conditionalCheckboxItemSelected(Conditional conditional, FormCheckboxContainer fcrc, boolean isChecked) {

        if (navigationController.isActionDisallowed())
            return;

        if (conditional != null) {
            if (conditional.type.equals("equal") && isChecked) {
                insertDropdownFields(conditional.fields, fcrc, true);
            } else {
                removeDropdownFields(conditional.fields);
            }
        }
    }

    public void conditionalSwitchItemSelected(FormCellWithSwitch fcws) {
        if (navigationController.isActionDisallowed())
            return;

        if (fcws == null) return;

        for (Conditional conditional : this.screenData.conditionals) {
            // getField() is called before its null check, so a null field would fail on this first
            // comparison.
            if (conditional.fieldName.equals(fcws.getField().name) && fcws.getField() != null && fcws.getField().options.size() != 0) {
                if (conditional.type.equals("equal") && fcws.isChecked()) {
                    insertDropdownFields(conditional.fields, fcws, true);
                } else {
                    removeDropdownFields(conditional.fields);
                }
            }
        }
    }

    public void conditionalItemSelected(String fieldName, String value) {
        if (navigationController.isActionDisallowed())
            return;

        Logger.TDLogI(this, "conditionalItemSelected, fieldName: " + fieldName + ", value: " + value + ", conditionals count: " + this.screenData.conditionals.size());
        for (Conditional conditional : this.screenData.conditionals) {

            View vw = formTextFieldForConditional(conditional);
            // The cast assumes the view for a conditional implements FieldValueHandler; a null
            // view or a null field skips that conditional.
            if (!conditional.fieldName.equals(fieldName) || vw == null || ((FieldValueHandler) vw).getField() == null)
                continue;

            // A null value skips every conditional, so a cleared selection neither inserts nor
            // removes fields.
            if (value == null)
                continue;

            if (conditional.type.equals("equal")) {

                if (conditional.value.equals(value)) {
                    Logger.TDLogI(this, "conditionalItemSelected, equal INSERT " + value);
                    insertDropdownFields(conditional.fields, vw, true);
                } else {
                    Logger.TDLogI(this, "conditionalItemSelected, equal REMOVE " + value);
                    removeDropdownFields(conditional.fields);
                }

            } else if (conditional.type.equals("notEqual")) {
                Logger.TDLogI(this, "conditionalItemSelected, notEqual " + value);

                // For a pipe list, an exact match on the whole string such as "a|b" also counts as
                // a match and removes the fields.
                if (!conditional.value.equals(value)) {
                    //allow for splitting "notEqual" by the pipe "|" character
                    if (conditional.value.contains("|")) {
                        //If value ends with the pipe character "|" and fieldvalue equals "" then hide conditional fields
                        boolean showFields = !conditional.value.endsWith("|") || !value.equals("");

                        //if fieldValue equals value split by pipe then hide conditional fields
                        if (showFields) {
                            String[] values = conditional.value.split("\\|");
                            for (String checkValue : values) {
                                // Unlike checkConditionalType, this loop keeps going after a
                                // match; the result is the same because showFields only ever
                                // changes to false.
                                if (value.equals(checkValue)) {
                                    showFields = false;
                                }
                            }
                        }

                        //if showFields is true then insert conditional fields, otherwise remove them
                        if (showFields) {
                            insertDropdownFields(conditional.fields, vw, true);
                        } else {
                            removeDropdownFields(conditional.fields);
                        }
                    } else {
                        insertDropdownFields(conditional.fields, vw, true);
                    }
                } else
                    removeDropdownFields(conditional.fields);

            } else if (conditional.type.equals("runFieldAction")) {
                Logger.TDLogI(this, "conditionalItemSelected, runFieldAction " + value);
                // For runFieldAction, the conditional's value names the target field, not a value
                // to compare against.
                View labelView = fields.get(conditional.value);
                if (labelView instanceof FieldValueHandler)
                    ((FieldValueHandler) labelView).conditionalFieldAction();
            } else if (conditional.type.equals("updateFieldValue")) {
                Logger.TDLogI(this, "conditionalItemSelected, updateFieldValue " + value);
                if (conditional.value.equals(value)) {
                    for (Field fld : conditional.fields) {
                        ((FieldValueHandler) this.fields.get(fld.name)).setFieldValue(fld.text);
                    }
                }
            }
        }
    }

    private void removeDropdownFields(List<Field> fields) {
        // The fields leave the screen model first, so anything later built from screenData.fields
        // no longer includes the hidden conditional fields.
        this.screenData.fields.removeAll(fields);
        for (Field field : fields) {
            View fv = this.fields.remove(field.name);
            if (fv != null) {

                int index = this.screenItemsContainer.indexOfChild(fv);
                Logger.TDLogI(this, "removing conditional field with name: " + field.name + " and index: " + index);
                // Nested conditionals are removed recursively, so hiding a field also hides any
                // fields that depend on its value. This recursion only ends if no conditional
                // chain leads back to a field already being removed.
                this.removeConditionalFieldsForFieldName(field.name);
                ViewGroup toRemove = null;
                // When the field is not a direct child, the whole child group that holds it is
                // removed, which also removes any sibling views in that group.
                if (index == -1) {
                    // possibly in a linearlayout container
                    for (int i = 0; i < this.screenItemsContainer.getChildCount(); i++) {
                        View vw = this.screenItemsContainer.getChildAt(i);
                        if (vw instanceof ViewGroup) {
                            ViewGroup cnt = (ViewGroup) vw;
                            if (cnt.indexOfChild(fv) != -1) {
                                toRemove = cnt;
                            }
                        }
                    }

                    if (toRemove != null) {
                        // removeViewInLayout skips the per-view relayout; a single requestLayout
                        // after the loop updates the container once.
                        this.screenItemsContainer.removeViewInLayout(toRemove);
                    }
                } else {
                    this.screenItemsContainer.removeViewInLayout(fv);
                }

            }
        }

        // This runs even when nothing was removed; a layout request on an unchanged container is
        // harmless.
        screenItemsContainer.requestLayout();
    }

    private void removeConditionalFieldsForFieldName(String fieldName) {
        for (Conditional cnd : this.screenData.conditionals) {
            if (cnd.fieldName.equals(fieldName)) {
                removeDropdownFields(cnd.fields);
            }
        }
    }

    /**
     * Inserts a field after another field.
     *
     * @param field      the field to insert
     * @param afterField the field to use as an anchor
     */
    public void insertField(Field field, Field afterField) {
        // A field name that is already shown is never inserted twice, so repeated selection events
        // leave the screen unchanged.
        if (this.fields.containsKey(field.name))
            return;

        // Only fields that already have a view can anchor an insert; without a view there is no
        // position in the container to insert after.
        if (afterField.view == null)
            return;

        int afterFieldIndex;
        // When the anchor sits inside a tagged container, the insert position is taken from the
        // container, because only the container is a direct child of screenItemsContainer.
        // Example: a container at index 3 holding the anchor gives an insert index of 4.
        if (((View) afterField.view.getParent()).getTag(R.id.container_key) != null) { //has parent with container_key
            afterFieldIndex = this.screenItemsContainer.indexOfChild((View) afterField.view.getParent());
        } else {
            afterFieldIndex = this.screenItemsContainer.indexOfChild(afterField.view);
        }

        // When the anchor is not found at all, indexOfChild returns -1, so the new field goes in
        // at index 0, the top of the screen.
        int index = afterFieldIndex + 1;

        this.uiFactory.createFieldView(this.screenItemsContainer, index, field);
    }

    public void removeField(String fieldName) {

        // The field's model is read before the view is removed from the map, so it can also be
        // dropped from the matching field list.
        View fv = this.fields.get(fieldName);
        Field f = null;

        if (fv instanceof FieldValueHandler)
            f = ((FieldValueHandler) fv).getField();

        this.fields.remove(fieldName);

        if (fv == null)
            return;

        // A view is removed from the body or the footer, whichever holds it directly. A view
        // nested inside a container is left in place even though its map entry is already gone.
        if (this.screenItemsContainer.indexOfChild(fv) != -1) {
            this.screenItemsContainer.removeView(fv);
            if (f != null && screenData.fields.contains(f))
                screenData.fields.remove(f);
        } else if (this.footerItemsContainer.indexOfChild(fv) != -1) {
            this.footerItemsContainer.removeView(fv);
            if (f != null && screenData.footerFields.contains(f))
                screenData.footerFields.remove(f);
        }

    }
}
