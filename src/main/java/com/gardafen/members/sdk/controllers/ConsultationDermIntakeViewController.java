/*
 * Manages a dermatology intake screen whose treatment rows the user can add, edit and remove.
 * Treatment data arrives as a map whose keys end in a digit: '1' is the drug name, '2' the month,
 * '3' the year and '5' a YES/other flag. updateScreenWithTreatmentData turns such a map into a
 * cellWithSubtitle field and stages it in fieldToAdd together with the field it should follow. The
 * staged row is inserted either by setupScreenWithData, when saved values are restored, or by
 * onStart. Tapping a row opens a dialog to remove it or to edit it in a
 * SearchTreatmentViewController modal. A row counter and the "empty_treatment_history" placeholder
 * track whether any treatment remains.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSubtitle;
import com.gardafen.members.sdk.views.FormTextLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsultationDermIntakeViewController extends BaseViewController {

  public static final String NAME = "ConsultationDermIntakeViewController";

  /**
   * View of the add_treatment_link field. Its field is the default insertion point for new rows,
   * and its action value names the screen opened for editing. It must be set before
   * updateScreenWithTreatmentData, which dereferences it.
   */
  private FormTextLabel addTreatmentLink;
  /**
   * Staged insertion holding the new row under "add" and the field it goes after under "after";
   * every caller clears it once it has been inserted.
   */
  private HashMap<String, Field> fieldToAdd;
  /**
   * Row chosen through Edit. The next updateScreenWithTreatmentData replaces it in place, and
   * onStart clears it after inserting.
   */
  private Field fieldToEdit;
  /**
   * Incremented for each row built and decremented for each row removed; the remove handler checks
   * it before restoring the placeholder.
   */
  private int treatments = 0;
  /**
   * Placeholder field cached when the first treatment replaces it, so it can be put back after the
   * last treatment is removed.
   */
  private Field emptyTreatmentField;
  /**
   * Drug names; when non-null, removing a row also drops that row's drug name from this list.
   */
  private ArrayList<String> medsinDB;
  /**
   * Reference to this controller for use inside listeners, where plain this would refer to the
   * anonymous listener.
   */
  private ConsultationDermIntakeViewController thisVC;

  @Override
  public void setupScreenWithData(Screen screenData) {
    thisVC = this;
    super.setupScreenWithData(screenData);

    Field addTreatmentLinkField = Field.getFieldByName(screenData.fields, "add_treatment_link");
    if (addTreatmentLinkField != null) {
      if (addTreatmentLinkField.view instanceof FormTextLabel) {
        addTreatmentLink = (FormTextLabel) addTreatmentLinkField.view;
      }
    }

    // restoring treatments saved in navigationController.savedFieldValues for this screen
    HashMap<String, Object> savedScreenValues = navigationController.savedFieldValues.get(this.screenData.name);
    if (savedScreenValues != null) {
      Iterator<String> it = savedScreenValues.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        Object value = savedScreenValues.get(key);
        if (value instanceof JSONObject) {
          JSONObject jsonObject = (JSONObject) value;
          String jsonKey = jsonObject.keys().next();
          if (jsonKey != null && jsonKey.contains("_TREAT.")) {
            try {
              HashMap resultedMap = JSON.toMap(jsonObject);
              // creating new field and restoring the view state
              updateScreenWithTreatmentData(resultedMap);
              if (fieldToAdd != null && !fieldToAdd.isEmpty()) {
                // inserting new field into list of screen's fields
                insertFieldDict(fieldToAdd);
                // Cleared so that onStart does not insert the same restored row a second time.
                fieldToAdd.clear();
              }
            } catch (JSONException e) {
            }
          }
        }
      }
    }
    this.screenData.delegate = this;
  }

  private void insertFieldDict(HashMap<String, Field> insData) {
    // Both keys are required; if either is missing, or "add" is null, nothing is inserted.
    if (!insData.containsKey("add") || !insData.containsKey("after")) {
      return;
    }
    final Field fieldToInsert = insData.get("add");
    if (fieldToInsert == null) {
      return;
    }
    Field fieldAfter = insData.get("after");
    insertField(fieldToInsert, fieldAfter);
    // inserting onClick listener for new view created
    if (fields.get(fieldToInsert.name) instanceof FormCellWithSubtitle) {
      final FormCellWithSubtitle fieldAddedView = (FormCellWithSubtitle) fields.get(fieldToInsert.name);
      fieldAddedView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          didTapOnTreatment(fieldAddedView);
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Inserts a row staged while this screen was not started, then clears both the staging map and
    // the edit target so a later start does not insert the row again.
    if (fieldToAdd != null && !fieldToAdd.isEmpty()) {
      // insert new field into list of field on screen
      insertFieldDict(fieldToAdd);
      fieldToAdd.clear();
      if (fieldToEdit != null) {
        fieldToEdit = null;
      }
    }
  }

  public String removeString() {
    return ApiInstance.activityHelper.getLocalizedString("Remove Treatment");
  }

  public String cancelString() {
    return activity.getString(android.R.string.cancel);
  }

  public String editString() {
    return ApiInstance.activityHelper.getLocalizedString("Edit Treatment");
  }

  /**
   * Builds one treatment row from the map. Example: values "DrugA", "M", "Y" and "YES" under keys
   * ending in 1, 2, 3 and 5 give name "DrugA-M-Y-YES", title "DrugA", subtitle "M, y", and the Y
   * option selected.
   */
  public void updateScreenWithTreatmentData(HashMap data) {
    Misc.hideSoftKeyboard(mainAct);

    String treatmentNamePostfix = "";
    String drugName = "";
    String month = "";
    String year = "";

    Iterator<String> it = data.keySet().iterator();
    while (it.hasNext()) {
      String key = it.next();
      // Only the last character of each key matters. A later key with the same suffix overwrites
      // the earlier value, and any other suffix is ignored. Values are cast to String.
      char c = key.charAt(key.length() - 1);
      String value = (String) data.get(key);
      switch (c) {
        case '1':
          drugName = value;
          break;
        case '2':
          month = value;
          break;
        case '3':
          year = value;
          break;
        case '5':
          treatmentNamePostfix = value;
          break;
        default:
      }
    }

    // Only "YES" enables the row; any other value, including a missing one, marks it inactive and
    // selects the "N" option.
    boolean isEnabled = treatmentNamePostfix.equals("YES");
    ArrayList<String> treatmentParams = new ArrayList<String>();
    if (!isEnabled) {
      treatmentParams.add("TDFieldOptionIsInactive");
    }

    Field prevField = addTreatmentLink.getField();
    boolean shouldAddTreatmentHistoryIsEmpty = false;

    // First treatment: the placeholder is cached and removed, and the new row is marked as the
    // last item.
    if (fields.containsKey("empty_treatment_history")) {
      // user added first treatment
      if (emptyTreatmentField == null) {
        emptyTreatmentField = Field.getFieldByName(getScreen().fields, "empty_treatment_history");
      }
      removeField("empty_treatment_history");
      shouldAddTreatmentHistoryIsEmpty = true;
    } else if (fieldToEdit != null && fieldToEdit.view != null) {
      ViewParent parent = fieldToEdit.view.getParent();
      if (parent != null && parent instanceof LinearLayout) {
        LinearLayout layout = (LinearLayout) parent;
        int index = layout.indexOfChild(fieldToEdit.view);
        // take field placed before field to edit
        index -= 1;
        // Any valid index is accepted, so the edited treatment is always replaced in place.
        if (index >= 0) {
          View view = layout.getChildAt(index);
          // If the preceding view is not a FieldValueHandler, the row is inserted after the add
          // link instead.
          if (view instanceof FieldValueHandler) {
            FieldValueHandler handler = (FieldValueHandler) view;
            prevField = handler.getField();
          }

          // the edited treatment keeps its last-item marker
          shouldAddTreatmentHistoryIsEmpty = fieldToEdit.params.contains("TDFieldOptionIsLast");
          removeTreatmentField(fieldToEdit.name);
          fieldToEdit = null;
        }
      }
    }

    if (shouldAddTreatmentHistoryIsEmpty) {
      treatmentParams.add("TDFieldOptionIsLast");
    }

    treatmentParams.add("TDFieldOptionIsTreatment");

    String details = "";

    if (month != null && !month.isEmpty()) {
      details += month;
    }

    if (year != null && !year.isEmpty()) {
      if (!details.isEmpty()) {
        details += ", " + year.toLowerCase(Locale.ENGLISH);
      } else {
        details += year;
      }
    }

    // generate unique name for each treatment and save data into action
    Field treatmentField = new Field();
    treatmentField.params = treatmentParams;
    // The name is built from all four values, so two treatments with identical values get the same
    // name.
    treatmentField.name = drugName + "-" + month + "-" + year + "-" + treatmentNamePostfix;
    treatmentField.title = drugName;
    treatmentField.text = details;
    treatmentField.type = "cellWithSubtitle";

    // storing all data into action, it is used to restore the treatment on edit
    Action action = new Action();
    try {
      // The original map is kept as JSON so that Edit can pre-fill the modal and Remove can find
      // the drug name. If the conversion fails, action.data stays unset.
      action.data = (JSONObject) JSON.toJSON(data);
    } catch (JSONException e) {
    }
    treatmentField.action = action;

    List<FieldOption> options = new ArrayList<FieldOption>();
    // restoring data for radio items based on isEnabled value (was set before)
    String[] titles = new String[]{"Y", "N"};
    for (int i = 0; i < titles.length; i++) {

      String curType = titles[i];
      boolean selected = (isEnabled && curType.equals("Y")) || (!isEnabled && curType.equals("N"));

      FieldOption option = new FieldOption();
      option.name = curType;
      option.text = curType;
      option.value = curType;
      option.selected = selected;
      options.add(option);
    }
    treatmentField.options = options;

    // A fresh map replaces any row that was staged but not yet inserted.
    fieldToAdd = new HashMap<String, Field>();
    fieldToAdd.put("add", treatmentField);
    fieldToAdd.put("after", prevField);

    treatments += 1;
  }

  private void didTapOnTreatment(final FormCellWithSubtitle treatmentView) {
    if (treatmentView == null)
      return;

    // A non-empty title is shown below the dialog's first line because of the leading newline.
    Field field = treatmentView.getField();
    String title = field.title;
    if (!title.isEmpty()) {
      title = "\n" + title;
    } else {
      title = "";
    }

    Dialog dialog = mainAct.createOptionsDialog();
    dialog.show();

    TextView textView;
    textView = (TextView) dialog.findViewById(R.id.dialog_title);
    textView.setText(title);

    textView = (TextView) dialog.findViewById(R.id.dialog_cancel);
    textView.setText(cancelString());
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mainAct.dismissOptionsDialog();
      }
    });

    RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);
    RadioButton radioButton = Misc.createRadioButton(mainAct);
    radioButton.setText(removeString());
    radioButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Field field = treatmentView.getField();
        removeTreatmentField(field.name);

        // Scans the remaining views for any row still carrying the treatment marker.
        boolean isOtherTreatmentsAvailable = false;
        Iterator it = fields.entrySet().iterator();
        while (it.hasNext()) {
          Object object = ((Map.Entry) it.next()).getValue();
          if (object instanceof FieldValueHandler) {
            FieldValueHandler fieldHandler = (FieldValueHandler) object;
            Field fieldForRow = fieldHandler.getField();
            if (fieldForRow.params.contains("TDFieldOptionIsTreatment")) {
              isOtherTreatmentsAvailable = true;
              break;
            }
          }
        }

        // The placeholder returns only when no treatment row remains and the counter is below 1.
        // The screen's own placeholder field is preferred, and the cached copy is used otherwise.
        if (!isOtherTreatmentsAvailable && treatments < 1) {
          Field fieldAdded = null;
          for (Field curField : getScreen().fields) {
            if (curField.name.equals("empty_treatment_history")) {
              fieldAdded = curField;
              break;
            }
          }

          if (fieldAdded != null) {
            insertField(fieldAdded, addTreatmentLink.getField());
          } else { // Add empty title if it's not added yet
            if (emptyTreatmentField != null) {
              insertField(emptyTreatmentField, addTreatmentLink.getField());
            }
          }
        }
        if (medsinDB != null) {
          try {
            String key = "";
            // Finds the key ending in '1', which holds the drug name. If none is found, the key
            // stays empty, getString throws, the exception is caught, and the list is left
            // unchanged.
            Iterator keyIterator = treatmentView.getField().action.data.keys();
            while (keyIterator.hasNext() && key.isEmpty()) {
              String curKey = (String) keyIterator.next();
              if (!curKey.isEmpty()) {
                if (curKey.charAt(curKey.length() - 1) == '1') {
                  key = curKey;
                }
              }
            }
            String title = treatmentView.getField().action.data.getString(key);
            if (medsinDB.contains(title)) {
              medsinDB.remove(title);
            }
          } catch (JSONException e) {
          }
        }
        mainAct.dismissOptionsDialog();
      }
    });
    radioGroup.addView(radioButton);

    radioButton = Misc.createRadioButton(mainAct);
    radioButton.setText(editString());
    radioButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Set before the modal opens so that the next updateScreenWithTreatmentData replaces this
        // row instead of adding a new one.
        fieldToEdit = treatmentView.getField();
        try {
          if (fieldToEdit != null) {
            HashMap resultedMap = (HashMap) JSON.fromJson(treatmentView.getField().action.data);
            Screen screenToImport = ApiInstance.data.getScreenByIdentifier(addTreatmentLink.getField().action.value);
            if (screenToImport == null) {
              return;
            }

            screenToImport.progress = -1;
            // This controller is the modal's delegate, so results from the modal are delivered
            // back to this screen.
            screenToImport.modalDelegate = thisVC;
            SearchTreatmentViewController modalVC = new SearchTreatmentViewController();
            // The modal is pre-filled with the row's stored data.
            modalVC.populateDict = resultedMap;
            modalVC.screenData = screenToImport;
            navigationController.showModalScreen(modalVC, null);
          }
        } catch (JSONException e) {
        }
        mainAct.dismissOptionsDialog();
      }
    });
    radioGroup.addView(radioButton);
  }

  /**
   * Keeps the counter in step with each row built by updateScreenWithTreatmentData.
   */
  private void removeTreatmentField(String fieldToRemoveName) {
    treatments -= 1;
    removeField(fieldToRemoveName);
  }

  @Override
  public URLRequest buildURLRequest() {
    // Removes from this controller's current request any parameter named by a field of the
    // DermAddTreatment screen, before the base class builds the request.
    Screen screenAddTreatment = ApiInstance.data.getScreenByName("DermAddTreatment");
    if (screenAddTreatment != null) {
      if (screenAddTreatment.fields != null) {
        for (Field searchTreatmentField : screenAddTreatment.fields) {
          if (urlRequest.params.containsKey(searchTreatmentField.name)) {
            urlRequest.params.remove(searchTreatmentField.name);
          }
        }
      }
    }
    return super.buildURLRequest();
  }
}
