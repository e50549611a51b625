/*
 * Runs the add or edit treatment modal for ConsultationDermIntakeViewController. Setup gives every
 * switch field a "Y" option and then builds the views. It hooks the footer add button and, when
 * populateDict has entries, prefills the fields and retitles the button "Save Treatment". Tapping
 * add validates the form and gathers each field's non-null value into a map keyed by field name.
 * The map goes to the modal delegate, then the modal is hidden and populateDict is cleared.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashMap;

public final class AddTreatmentViewController extends BaseViewController {
    public static final String NAME = "AddTreatmentViewController";

    private Field addButtonField;
    /**
     * When set before setupScreenWithData, this holds field values keyed by field name and puts
     * the screen in edit mode.
     */
    public HashMap<String, String> populateDict;
    public HashMap<String, Object> medicationDict;

    @Override
    public void setupScreenWithData(final Screen inScreenData) {
        // Default switches to "Y"
        for(Field aField : inScreenData.fields) {
            // This runs before base setup, so the switch views are built with text "Y" and a "Y"
            // option already attached.
            if (aField.type.equals("cellWithSwitch")) {
                aField.text = "Y";
                FieldOption anOption = new FieldOption();
                anOption.field = aField;
                anOption.name = "Y";
                anOption.value = "Y";
                anOption.text = "Y";
                aField.options.add(anOption);
            }
        }
       
        super.setupScreenWithData(inScreenData);

        // The add button is searched among the footer fields, not the body fields.
        this.addButtonField = Field.getFieldByName(inScreenData.footerFields, "addButton");

        if (this.addButtonField != null){
            this.addButtonField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field inField) {
                    addButtonTapped();
                }
            });
        }

        if(this.populateDict != null && this.populateDict.size()>0){
            for(Field aField : inScreenData.fields) {
                if(this.populateDict.containsKey(aField.name)){
                    // Text fields get the stored string. Switches are checked only for "YES" or
                    // "Y", and any other value such as "N" unchecks them.
                    if (aField.view instanceof FormTextFieldContainer) {                   
                        ((FormTextFieldContainer)aField.view).setTextValue(this.populateDict.get(aField.name));
                    }else if(aField.view instanceof FormCellWithSwitch){
                        if (this.populateDict.get(aField.name).equals("YES") || this.populateDict.get(aField.name).equals("Y")) {
                            ((FormCellWithSwitch)aField.view).setChecked(true);
                        }else{
                        ((FormCellWithSwitch)aField.view).setChecked(false);
                        }
                    }
                }
            }

            if (this.addButtonField != null) {
                this.addButtonField.title = ApiInstance.activityHelper.getLocalizedString("Save Treatment");
            }
        }

    }

    public void addButtonTapped(){
        if (this.addButtonField != null) {
            // Validation runs against the add button field. When that field is absent, validation
            // is skipped and the save goes ahead.
            String errMsg = this.validateFieldCompletion(this.addButtonField);
            if (errMsg != null) {
                mainAct.showError(errMsg);
                return;
            }
        }

        // Do save action


        HashMap<String, String> aNewTreatment = new HashMap<String,String>();

        for (Field aField : this.screenData.fields) {
            if (aField.view instanceof FieldValueHandler) {
                FieldValueHandler aHandler = (FieldValueHandler) aField.view;
                if (aHandler.getFieldValue() != null) {
                    // Fields whose value is null are left out of the map. Each value is cast to
                    // String, so a handler returning another type would throw here.
                    aNewTreatment.put(aField.name, (String)aHandler.getFieldValue());
                }
            }
        }

        // Only a ConsultationDermIntakeViewController delegate receives the map; otherwise the
        // data is dropped and the modal still closes.
        if(this.screenData.modalDelegate != null && this.screenData.modalDelegate instanceof ConsultationDermIntakeViewController) {
            ((ConsultationDermIntakeViewController)this.screenData.modalDelegate).updateScreenWithTreatmentData(aNewTreatment);
        }

        mainAct.navigationController.hideModalScreen(true);
        // An emptied dictionary fails the size check in setup, so a later setup of this controller
        // does not prefill again.
        if(this.populateDict!=null)
            this.populateDict.clear();
    }
}
