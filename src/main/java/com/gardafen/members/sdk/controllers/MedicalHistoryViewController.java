/*
 * Drives a medical history form that holds a list of medications and a list of allergies, with an
 * "add" link under each list. setupScreenWithData counts the existing medication and allergy rows
 * and derives each list's name prefix. It also wires the add links and records a snapshot of field
 * values. The screens pushed from those links report back through medicationDelegate or
 * allergyDelegate, which build a new row, put its details into urlRequest.params and park the row
 * in fieldToAdd. onStart inserts that row once this screen is visible again. Back navigation
 * compares a fresh snapshot with the original and asks for confirmation when they differ.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabel;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MedicalHistoryViewController extends BaseViewController
{
	public static final String NAME = "MedicalHistoryViewController";
	// Medication list
	private int numberOfMedications;
	/**
	 * First two dot-separated parts of a medication field name, e.g. "a.b.0.x" gives "a.b";
	 * becomes "medication" when the name has fewer than two parts.
	 */
	private String medicationNameString = "";
	private Field addMedicineLink;	
	/**
	 * Row built by a delegate while another screen is on top; it is inserted in onStart after
	 * fieldToAddAfter, which is the matching add link.
	 */
	private Field fieldToAdd;
	private Field fieldToAddAfter;
	
	// Allergies list
	private int numberOfAllergies;
	/**
	 * Same role as medicationNameString for allergy rows, with "allergy" as the fallback.
	 */
	private String allergyNameString = "";
	private Field addAllergyLink;
	
	// field values as they were when the screen was set up
	private HashMap<String, Object> originalSnapshot = new HashMap<String, Object>();
	
	@Override
	public void setupScreenWithData(Screen data)
	{
		super.setupScreenWithData(data);
		
		// Only views that implement FieldValueHandler expose a Field, so other views are skipped
		// when counting rows.
		for (Map.Entry<String, View> entry : fields.entrySet())
		{
			if (!(entry.getValue() instanceof FieldValueHandler))
			{
				continue;
			}
			
			Field field = ((FieldValueHandler) entry.getValue()).getField();
			
			if (field.params.contains("TDFieldOptionIsMedicine"))
			{
				numberOfMedications += 1;

                // The dot is escaped because split takes a regex; when several rows match, the
                // prefix comes from the last one visited.
                String[] str = field.name.split("\\.");
				if (str.length >= 2)
				{
					medicationNameString = str[0] + "." + str[1];
				}
				else
				{
					medicationNameString = "medication";
				}	
			}
			else if (field.params.contains("TDFieldOptionIsAllergy"))
			{
				numberOfAllergies += 1;

                String[] str = field.name.split("\\.");
				if (str.length >= 2)
				{
					allergyNameString = str[0] + "." + str[1];
				}
				else
				{
					allergyNameString = "allergy";
				}	
			}
		}
		
		// A second pass over the screen's own field list finds the add links and the download link
		// by name.
		for (final Field field : data.fields)
		{
			if (field.name.equals("addMedicineLink"))
			{
				addMedicineLink = field;
				
				// The link's click is tracked and then opens medication search; its view is passed
				// on so accessibility focus can return to it.
				if (field.view != null && field.view instanceof FieldValueHandler) {

                    field.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Add new medication");

                    adjustIconInLabel(field);

					((FieldValueHandler)field.view).getField().clickActionListener = new ClickActionListener()
					{
						@Override
						public void onFieldClicked(Field clickedField)
						{
							if (ApiInstance.activityHelper != null)
							{
								ApiInstance.activityHelper.trackEvent("Add Medicine", screenData.name, "");
							}
                            addMedicationTapped(field.view);
						}
					};
				}
			}
			else if (field.name.equals("addAllergyLink"))
			{
				addAllergyLink = field;
				if (field.view != null) {

                    // Same wiring as the medication link, but the click opens the Drug or
                    // Food/Other choice dialog.
                    field.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Add new allergy");

                    adjustIconInLabel(field);

					((FieldValueHandler)field.view).getField().clickActionListener = new ClickActionListener()
					{
						@Override
						public void onFieldClicked(Field field)
						{
							if (ApiInstance.activityHelper != null)
							{
								ApiInstance.activityHelper.trackEvent("Add Allergy", screenData.name, "");
							}
							
							addAllergyTapped();
						}
					};
				}	
			}
			else if (field.name.equals("downloadCCR"))
			{
				// The download field gets the accessibility delegate only when FieldUtils reports
				// it as really linkable.
				if (!FieldUtils.isRealLinkable(field))
					continue;
				
				if (field.view instanceof FormTextLabelTextView) {

                    ViewCompat.setAccessibilityDelegate(field.view,
                            new FormTextLabelAccessibilityDelegate((FormTextLabelTextView)field.view, field, () -> true));
                }
			}
		}
		
		// Taken after all setup so the baseline matches what the user first sees.
		makeSnapshot(originalSnapshot);
	}
	
	/**
	 * Records every non-null field value by field name, so a field whose value is null has no key
	 * at all and a change from null to a value shows up as an extra entry.
	 */
	private void makeSnapshot(HashMap<String, Object> snapshot)
	{
		for (String fieldName : fields.keySet())
		{
			View view = fields.get(fieldName);
				
			if (view instanceof FieldValueHandler)
			{
				FieldValueHandler fieldValueHandler = (FieldValueHandler) view;
				
				if (fieldValueHandler.getFieldValue() != null) snapshot.put(fieldName, fieldValueHandler.getFieldValue());
			}
		}
	}
	
	/**
	 * Receives the result of AddAllergyOther or SearchAllergyModal. It adds an allergy row at
	 * index numberOfAllergies with "Still allergic" (Y) and "No longer allergic" (N) options.
	 */
	private AllergyDelegate allergyDelegate = new AllergyDelegate()
	{
		@Override
		public void allergyModalDidFinishReactant(String valueDisplay, String valueToDisplay, String valueToSend, String allergyReaction, boolean isDrugAllergy, boolean isStillAllergic)
		{
			ArrayList<String> params = new ArrayList<String>();
			
			// A reactant that is no longer allergic gets its row marked inactive.
			if (!isStillAllergic)
			{
				params.add("TDFieldOptionIsInactive");
			}
			
			// When a field is registered under the bare prefix name, that field is removed and the
			// new row is flagged as last.
			if (!allergyNameString.isEmpty() && fields.containsKey(allergyNameString))
			{
				removeField(allergyNameString);
				params.add("TDFieldOptionIsLast");
			}
			
			params.add("TDFieldOptionIsAllergy");
			
			// For prefix "a.b" with two allergies already present, the row is
			// "a.b.2.current_allergy_flg" and the request keys below are "a.b.2.reactant",
			// "a.b.2.reaction" and so on.
			String fieldName = allergyNameString + "." + numberOfAllergies + ".current_allergy_flg";
			
			final Field field = new Field();
			
			field.params = params;
			field.name = fieldName;
			field.title = valueToDisplay;
			field.text = allergyReaction;
			field.type = "cellWithSubtitle";
			
			// Add still allergic option
			
			FieldOption option = new FieldOption();
			option.text = ApiInstance.activityHelper.getLocalizedString("Still allergic");
			option.name = "Y";
			option.value = "Y";
			option.selected = isStillAllergic;
			
			field.options.add(option);
			
			// Add not allergic option
			
			option = new FieldOption();
			option.text = ApiInstance.activityHelper.getLocalizedString("No longer allergic");
			option.name = "N";
			option.value = "N";
			option.selected = !isStillAllergic;
			
			field.options.add(option);
			
			
			// Only drug allergies send a type code and the code from valueToSend; food or other
			// allergies send just reactant, reaction and type.
			if (isDrugAllergy)
			{
				String allergyTypeCdString = allergyNameString + "." + numberOfAllergies + ".allergy_type_cd";
				String allergyCdString = allergyNameString + "." + numberOfAllergies + ".allergy_cd";
				
				urlRequest.params.put(allergyTypeCdString, "ALLERGY_REMEDY");
				urlRequest.params.put(allergyCdString, valueToSend);
			}
			
			String reactantStr = allergyNameString + "." + numberOfAllergies + ".reactant";
			String reaction = allergyNameString + "." + numberOfAllergies + ".reaction";
			String allergyType = allergyNameString + "." + numberOfAllergies + ".allergy_type";
			
			urlRequest.params.put(reactantStr, valueDisplay);
			urlRequest.params.put(reaction, allergyReaction);
			urlRequest.params.put(allergyType, isDrugAllergy ? "Drug" : "Food");			
			
			// Raised after all keys are built so that the next allergy uses the next index.
			numberOfAllergies += 1;
			
			// The row is not inserted here; onStart inserts it after the allergy link when this
			// screen starts again.
			fieldToAdd = field;
			fieldToAddAfter = addAllergyLink;
		}
	};
	
	/**
	 * Receives the result of SearchMedicationModal and mirrors allergyDelegate. It adds an indexed
	 * medication row with "Currently taking" (Y) and "Not currently taking" (N) options, plus its
	 * drug_* request params.
	 */
	private MedicationDelegate medicationDelegate = new MedicationDelegate()
	{
		@Override
		public void medicationModalDidFinishMedication(String valueDisplay, String valueToSend, String drugTypeCode2, String dosage, String dosageFrequency, String reasonForMedication, boolean isCurrentlyTaking)
		{
			ArrayList<String> params = new ArrayList<String>();
				
			if (!isCurrentlyTaking)
			{
				params.add("TDFieldOptionIsInactive");
			}
			
			if (!medicationNameString.isEmpty() && fields.containsKey(medicationNameString))
			{
				removeField(medicationNameString);
				params.add("TDFieldOptionIsLast");
			}
			
			params.add("TDFieldOptionIsMedicine");
			
			String fieldName = medicationNameString + "." + numberOfMedications + ".actively_taking_flg";
			
			final Field field = new Field();
			
			field.params = params;
			field.name = fieldName;
			field.title = valueDisplay;
			// Subtitle joins dosage and reason, e.g. "10 mg, pain"; the reason appears only here
			// and is not put into the request params.
			field.text = dosage + ", " + reasonForMedication;
			field.type = "cellWithSubtitle";
			
			// Add still taking option
			
			FieldOption option = new FieldOption();
			option.text = ApiInstance.activityHelper.getLocalizedString("Currently taking");
			option.name = "Y";
			option.value = "Y";
			option.selected = isCurrentlyTaking;
			
			field.options.add(option);
			
			// Add not still taking option
			
			option = new FieldOption();
			option.text = ApiInstance.activityHelper.getLocalizedString("Not currently taking");
			option.name = "N";
			option.value = "N";
			option.selected = !isCurrentlyTaking;
			
			field.options.add(option);
			
			String drugNmString = medicationNameString + "." 	+ numberOfMedications + ".drug_nm";
			String dosageString = medicationNameString + "." 	+ numberOfMedications + ".drug_quantity";
			String dosageFrequencyString = medicationNameString + "." 	+ numberOfMedications + ".drug_frequency";
			String drugTypeString = medicationNameString + "." 	+ numberOfMedications + ".drug_type";
			String drugCdString = medicationNameString + "." 	+ numberOfMedications + ".drug_cd";
			String drugTypeCdString = medicationNameString + "." 	+ numberOfMedications + ".drug_type_cd";
			
			urlRequest.params.put(drugNmString, valueDisplay);
			urlRequest.params.put(drugCdString, valueToSend);
			urlRequest.params.put(drugTypeCdString, drugTypeCode2);
			urlRequest.params.put(dosageString, dosage);
			urlRequest.params.put(dosageFrequencyString, dosageFrequency);
			urlRequest.params.put(drugTypeString, "medication");
			
			// Incremented after the six keys are built so that the next medication gets a fresh
			// index.
			numberOfMedications += 1;
			
			fieldToAdd = field;
			fieldToAddAfter = addMedicineLink;
		}
	};

    /**
     * Shows the options dialog with Drug and Food/Other radio buttons. With TalkBack on, a choice
     * takes effect only through the OK button; otherwise tapping a button acts at once.
     */
    private void addAllergyTapped() {

        Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView dialog_title = (TextView)dialog.findViewById(R.id.dialog_title);
        dialog_title.setText(ApiInstance.activityHelper.getLocalizedString("Add new allergy"));

        // Announces the title as a heading to screen readers.
        ViewCompat.setAccessibilityDelegate(dialog_title, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        TextView dialog_cancel = (TextView)dialog.findViewById(R.id.dialog_cancel);
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup dialog_radio_group = (RadioGroup)dialog.findViewById(R.id.dialog_radio_group);

        final RadioButton drugButton = Misc.createRadioButton(mainAct);
        drugButton.setText(ApiInstance.activityHelper.getLocalizedString("Drug"));
        dialog_radio_group.addView(drugButton);

        final RadioButton foodOtherButton = Misc.createRadioButton(mainAct);
        foodOtherButton.setText(ApiInstance.activityHelper.getLocalizedString("Food/Other"));
        dialog_radio_group.addView(foodOtherButton);

        if (ApiInstance.isTalkbackEnabled()) {
            final TextView dialog_ok = (TextView) dialog.findViewById(R.id.dialog_ok);
            dialog_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A checkedId of -1 means the selection was cleared, so OK is hidden until a
                    // button is checked again.
                    if (checkedId != -1)
                        dialog_ok.setVisibility(View.VISIBLE);
                    else
                        dialog_ok.setVisibility(View.GONE);
                }
            });
            dialog_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK is visible only while something is checked, so any choice other than Drug
                    // means Food/Other.
                    if (drugButton.isChecked())
                        onDrugButtonClicked();
                    else
                        onFoodOtherButtonClicked();
                    activity.dismissOptionsDialog();
                }
            });
        } else {
            drugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDrugButtonClicked();
                }
            });
            foodOtherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFoodOtherButtonClicked();
                }
            });
        }
    }

	/**
	 * Opens AddAllergyOther with allergyDelegate as its callback; when the screen cannot be loaded
	 * it returns early and the dialog stays open.
	 */
	private void onFoodOtherButtonClicked() {

		// try to load AddAllergyOther screen
		BaseViewController controller = Screen.loadScreenByName(activity, "AddAllergyOther");
		if (controller == null)
		    return;

		// The delegate is set before the push so the pushed screen can report the new allergy
		// back.
		controller.screenData.delegate = allergyDelegate;
		navigationController.pushViewController(controller, true);
        mainAct.dismissOptionsDialog();
	}

	/**
	 * Same as the Food/Other path but opens SearchAllergyModal.
	 */
	private void onDrugButtonClicked() {

		// try to load SearchAllergyModal screen
		BaseViewController controller = Screen.loadScreenByName(activity, "SearchAllergyModal");
		if (controller == null)
		    return;

		controller.screenData.delegate = allergyDelegate;
		navigationController.pushViewController(controller, true);
        mainAct.dismissOptionsDialog();
	}

    /**
     * Opens SearchMedicationModal, cast to its controller type, and stores the tapped view so
     * focus can be restored when this screen returns.
     */
    private void addMedicationTapped(View view) {

		// try to load SearchMedicationModal screen
		SearchMedicationViewController controller =
				(SearchMedicationViewController) Screen.loadScreenByName(activity, "SearchMedicationModal");
		if (controller == null)
			return;

        setSavedAccessibilityFocusedView(view);

		controller.screenData.delegate = medicationDelegate;
		navigationController.pushViewController(controller, true);
	}
	
	/**
	 * Deletes the saved copy of this screen before the parent handling runs. When a modal is
	 * showing, it hands selectedData to the top controller, forwards the response only to
	 * ConsultationMembers or MyGardafen, and hides the modal. Otherwise it pops the screen only
	 * for responses from a URL ending in "screens/ehr/update".
	 */
	@Override
    public void actionSuccessCompletion(URLResponse response)
	{
		// delete the saved screen from the database
		ApiInstance.data.deleteScreenFromDb(screenData);
		
		// call the super method
		super.actionSuccessCompletion(response);
		
		if (mainAct.navigationController.showingModalScreen())
		{
			BaseViewController topViewController = mainAct.navigationController.getTopController();
			if (topViewController != null)
			{
				// set the selected data
				topViewController.selectedData = selectedData;
				
				if (topViewController.screenData.name.equals("ConsultationMembers") ||
					topViewController.screenData.name.equals("MyGardafen"))
				{
					topViewController.actionSuccessCompletion(response);
				}
			}
			
			mainAct.navigationController.hideModalScreen();
		}
		else
		{
			if (response.url != null && response.url.endsWith("screens/ehr/update"))
			{
				mainAct.navigationController.popScreen(true, false, null);
			}
		}
	}
	
	/**
	 * Callback that the allergy screens use to return one new allergy.
	 */
	public interface AllergyDelegate
	{
		public void allergyModalDidFinishReactant(String valueDisplay, String valueToDisplay, String valueToSend, String allergyReaction, boolean isDrugAllergy, boolean isStillAllergic);
	}
	
	/**
	 * Callback that the medication search screen uses to return one new medication.
	 */
	public interface MedicationDelegate
	{
		public void medicationModalDidFinishMedication(String valueDisplay, String valueToSend, String drugTypeCode2, String dosage, String dosageFrequency, String reasonForMedication, boolean isCurrentlyTaking);
	}

    /**
     * Only a FormTextLabel that has an image gets its icon's left and top margins set from
     * dimension resources.
     */
    private void adjustIconInLabel(Field field){

        if (field.view instanceof FormTextLabel){
            FormTextLabel label = (FormTextLabel)field.view;
            if (label.image != null){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)label.image.getLayoutParams();
                lp.leftMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding);
                lp.topMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_top_padding);
                label.image.setLayoutParams(lp);
            }
        }

    }

	@Override
	public void onStart() {
		super.onStart();
		
		// fieldToAdd is cleared after insertion so that a later onStart does not insert the same
		// row twice.
		if (fieldToAdd != null && fieldToAddAfter != null)
		{
			insertField(fieldToAdd, fieldToAddAfter);
			fieldToAdd = null;
		}
	}

	// Closing prompt
	
	@Override
	public boolean backNavigationAllowed()
	{
        // Returning false blocks navigation while the confirmation alert is up; leaving then
        // happens only through the alert's OK button.
        if (userDidMakeChanges()) {
            showCloseAlert();
            return false;
        }
        return true;
	}
	
	@Override
	public void onActivityPaused()
	{
		// Closes any open alert when the activity pauses.
		mainAct.dismissAlertView(false);
	}

	/**
	 * The alert has a system Cancel label and one green OK option, which dismisses the alert and
	 * pops this screen without saving.
	 */
	public void showCloseAlert() {

        ArrayList<Field> options = new ArrayList<Field> ();

        Field button = new Field();
        button.title = activity.getString(android.R.string.ok);
        button.color = "green";

        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                navigationController.popScreen(true, false, null);
            }
        };

        options.add(button);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure you want to leave?"), null,
                ApiInstance.activityHelper.getLocalizedString("All your changes will be discarded if you don't save"),
                mainAct.getResources().getString(android.R.string.cancel), options, false, null);
    }

	private boolean userDidMakeChanges() {

		// A fresh snapshot differs when a key was added or removed or when any value fails equals;
		// e.g. a flag going from "Y" to "N" counts as a change.
		HashMap <String, Object> tmp = new HashMap<> ();

		makeSnapshot(tmp);

		return tmp.size() != originalSnapshot.size() ||
				!tmp.entrySet().equals(originalSnapshot.entrySet());
	}
}
