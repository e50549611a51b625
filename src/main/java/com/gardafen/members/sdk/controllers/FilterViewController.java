/*
 * Runs a filter screen made of switch fields and option rows, keeping the choices in
 * selectedFilters. Switch fields map to a String such as "Y", and option rows map by filter_name
 * to a list of option titles. setupScreenWithData seeds that map from screen_data.selected_filters
 * and applies it to the switches, and setDataRows passes saved lists to each row. Save rebuilds
 * the map from field values and row selections and hands it to the modal delegate, while Reset
 * asks for confirmation and hands the delegate null; both then go back. addParamsToUrlRequest
 * sends the selected option values with the request.
 */
package com.gardafen.members.sdk.controllers;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ModalDelegateAction;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterViewController extends ListViewController
{
    public static final String NAME = "FilterViewController";
    public static final String SELECTED_FILTERS_KEY = "selected_filters";
    public static final String PRESELECTED_FILTERS_KEY = "preselected_filters_dict";
    /**
     * Lets the anonymous listeners pass this controller, since this inside them refers to the
     * listener object.
     */
    private final FilterViewController filterViewController = this;

    private HashMap<String, Object> selectedFilters = new HashMap<>();
    /**
     * Set while checkDuplicateOptions is mirroring a choice, so a nested call returns at once.
     */
    private boolean duplicateLockout = false;

    @Override
    public void setupScreenWithData(Screen screenData)
    {
        Object obj = screenData.data.get("screen_data");

        if (obj != null && obj instanceof JSONObject)
        {
            JSONObject screenDataJson = (JSONObject) obj;

            JSONObject selectedFilters = screenDataJson.optJSONObject(SELECTED_FILTERS_KEY);

            if (selectedFilters != null)
            {
                try
                {
                    // If conversion throws, the map keeps its previous contents. Either way the
                    // key is then removed from the shared screen JSON, so a later setup of the
                    // same Screen does not restore it again.
                    this.selectedFilters = JSON.toMap(selectedFilters);
                }
                catch (Exception ignored) { }

                screenDataJson.remove(SELECTED_FILTERS_KEY);
            }
        }

        for (int i = 0; i < screenData.fields.size(); i++)
        {
            Field field = screenData.fields.get(i);

            if (field == null)
            {
                continue;
            }

            // Padding is changed on the Field objects before the superclass setup runs over them.
            if (field.name.equals("featuresHeading"))
            {
                field.padding.top = 10f;
            }
            else if(field.name.equals("filterByHeading"))
            {
                field.padding.top = 11f;
                field.padding.bottom = -16f;
            }
        }

        super.setupScreenWithData(screenData);

        // Only switch fields are affected: a saved String "Y" checks them, and any other value or
        // no entry unchecks them.
        for (String fieldName : this.fields.keySet())
        {
        	View fieldView = this.fields.get(fieldName);
        	if (fieldView instanceof FormCellWithSwitch)
        	{
        		FormCellWithSwitch theSwitch = (FormCellWithSwitch) fieldView;
        		Object savedValue = this.selectedFilters.get(fieldName);
        		if (savedValue != null && savedValue instanceof String)
        		{
        			boolean value = savedValue.equals("Y");
        			theSwitch.setChecked(value);
        		}
        		else
        		{
        			theSwitch.setChecked(false);
        		}
        	}
        }

        View saveButton = this.fields.get("saveButton");

        if (saveButton != null && saveButton instanceof FieldValueHandler)
        {
            FieldValueHandler fieldHandler = (FieldValueHandler) saveButton;
            Field field = fieldHandler.getField();
            // Replaces the button's click action so that saving goes through saveButtonTapped.
            field.clickActionListener = new ClickActionListener()
            {
                @Override
                public void onFieldClicked(Field field)
                {
                    saveButtonTapped();
                }
            };

            ViewGroup.LayoutParams params = saveButton.getLayoutParams();

            if (params != null && params instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) params);
                // Offsets are in dp scaled by density; at density 2 the top margin shrinks by 65
                // px and the bottom margin grows by 7 px.
                marginParams.topMargin -= Math.round(ApiInstance.density * 32.5f);
                marginParams.bottomMargin += Math.round(ApiInstance.density * 3.5f);
            }
        }

        View resetButton = this.fields.get("resetButton");

        if (resetButton != null && resetButton instanceof FieldValueHandler)
        {
            FieldValueHandler fieldHandler = (FieldValueHandler) resetButton;
            Field field = fieldHandler.getField();
            field.clickActionListener = new ClickActionListener()
            {
                @Override
                public void onFieldClicked(Field field)
                {
                    resetButtonTapped();
                }
            };
        }
    }

    /**
     * Shows an "Are you sure?" alert with Cancel and a single Reset button. Reset dismisses the
     * alert and, once it is dismissed, merges row selections and calls the modal delegate with a
     * null result before going back. If no ModalDelegateAction delegate is set, it only goes back.
     */
    private void resetButtonTapped()
    {
        ArrayList<Field> buttons = new ArrayList<>();
        Field resetButton = new Field();
        resetButton.title = ApiInstance.activityHelper.getLocalizedString("Reset");
        resetButton.color = this.navigationController.getTopController().screenData.barColor;
        // The button takes the top screen's bar colour, falling back to purple when that colour is
        // empty or white.
        if (resetButton.color.isEmpty() || resetButton.color.equals("white")){
            resetButton.color = "purple";
        }
        
        resetButton.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onFieldClicked(Field field)
            {
                mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction()
                {
                    @Override
                    public void onAlertViewDismissed()
                    {
                        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction)
                        {
                            updateSelectedFilter();

                            ((ModalDelegateAction) screenData.modalDelegate).onModalDismissed(filterViewController, null);
                        }

                        mainAct.onBackPressed();
                    }
                });
            }
        };

        buttons.add(resetButton);

        this.mainAct.showAlertView(
        		ApiInstance.activityHelper.getLocalizedString("Are you sure?"),
                null,
                null,
                activity.getResources().getString(android.R.string.cancel),
                buttons,
                false,
                null);
    }

    /**
     * Merges the options currently selected in each filter row, by title, into selectedFilters
     * under the row's filter_name. A row without raw data, a filter_name or filter_options, or
     * with nothing selected, leaves the map unchanged. A new name gets the selected list itself,
     * and an existing list is extended with the titles.
     */
    private void updateSelectedFilter()
    {
        for (TableRowData row : this.tableRows)
        {
            if (row.rawData == null)
            {
                continue;
            }

            String filterName = row.rawData.optString("filter_name");

            if (filterName.isEmpty())
            {
                continue;
            }

            JSONArray filterOptions = row.rawData.optJSONArray("filter_options");

            if (filterOptions == null)
            {
                continue;
            }

            Pair<ArrayList<String>,Integer> ps = FilterRowView.getSelectedOptions(filterOptions, "title");
            ArrayList<String> selectedOptionKeys = ps.first;

            if (selectedOptionKeys.size() > 0)
            {
                if (this.selectedFilters.containsKey(filterName))
                {
                    Object saved = this.selectedFilters.get(filterName);

                    if (saved instanceof String)
                    {
                        ArrayList<String> userSelected = new ArrayList<>();
                        userSelected.add((String) saved);
                        this.selectedFilters.put(filterName, userSelected);
                    }
                    else if (saved instanceof ArrayList)
                    {
                        ArrayList<Object> userSelected = (ArrayList<Object>) saved;

                        for (String key : selectedOptionKeys)
                        {
                            userSelected.add(key);
                        }

                        this.selectedFilters.put(filterName, userSelected);
                    }
                }
                else
                {
                    this.selectedFilters.put(filterName, selectedOptionKeys);
                }
            }
        }
    }


    private void saveButtonTapped()
    {
        // The map is rebuilt from scratch, keeping only String field values other than "N", so
        // fields reporting "N" drop out.
        this.selectedFilters.clear();

        for(String fieldName : this.fields.keySet()){
        	if(this.fields.get(fieldName) instanceof FieldValueHandler){
        		Object fieldValue = ((FieldValueHandler) this.fields.get(fieldName)).getFieldValue();
        		if((fieldValue != null) 
        				&& (fieldValue instanceof String) 
        				&& !((String)fieldValue).equals("N")){
        			this.selectedFilters.put(fieldName, fieldValue);
        		}
        	}
        }

        // Row selections are merged in only when a ModalDelegateAction delegate exists to receive
        // the map.
        if (this.screenData.modalDelegate != null && this.screenData.modalDelegate instanceof ModalDelegateAction)
        {
            updateSelectedFilter();

            ((ModalDelegateAction) this.screenData.modalDelegate).onModalDismissed(this, this.selectedFilters);
        }

        this.mainAct.onBackPressed();
    }

	@Override
	public JSONArray getListData() {
		JSONArray returnVal = null;
        Object obj = this.screenData.data.get("screen_data");
        if(obj != null && obj instanceof JSONObject)
        {
        	JSONObject json = (JSONObject)obj;
        	returnVal = json.optJSONArray("filter_data");
        }

        return returnVal;
	}

	@Override
	public void setDataRows() {
		// After the superclass pass this returns when there is no data. Otherwise the rows are
		// rebuilt here, one per JSON object, with filter_header as the section title.
		super.setDataRows();
		if(this.recentDataArray == null) return;
        this.tableRows.clear();
		for(int i = 0; i < this.recentDataArray.length(); i++)
		{
			JSONObject rowData = this.recentDataArray.optJSONObject(i);
			if(rowData==null) continue;

			FilterTableRowData ftrd = new FilterTableRowData("test","test", rowData, this);
			ftrd.headerTitle = rowData.optString("filter_header");

            String filterName = rowData.optString("filter_name");
            if (!filterName.isEmpty())
            {
                // Only list values are passed on as the row's preselection; a String saved under
                // the same name is ignored here.
                if (this.selectedFilters.get(filterName) instanceof ArrayList)
                {
                    ftrd.selectedFilter = (ArrayList) this.selectedFilters.get(filterName);
                }
            }

            this.tableRows.add(ftrd);
		}
	}

    @Override
    public void addParamsToUrlRequest(URLRequest request)
    {  	
    	super.addParamsToUrlRequest(request);

        // Unlike updateSelectedFilter, this collects each selected option's "value", flattened
        // across all rows into one list. For example, rows with [a] and [b, c] give filter_options
        // [a, b, c]; the key is always set, to an empty list when nothing is chosen.
        ArrayList<String> selectedOptions = new ArrayList<String>();
        for(TableRowData trd : tableRows)
        {
            if(trd.rawData == null) continue;

            JSONArray filterOptions = trd.rawData.optJSONArray("filter_options");

            if(filterOptions == null) continue;

        	Pair<ArrayList<String>,Integer> ps = FilterRowView.getSelectedOptions(filterOptions,"value");
            ArrayList<String> selectedOptionKeys = ps.first;
            selectedOptions.addAll(selectedOptionKeys);
        }

        request.params.put("filter_options", selectedOptions);
    }
	
	/**
	 * Mirrors a choice onto every other row that offers the same option key by clicking that
	 * option in each row whose header text differs from currentView's. It returns at once when
	 * there are no filter rows, the key is empty, currentView is null, or a pass is already
	 * running. If a simulated click leads back here, the lockout stops it from starting another
	 * pass.
	 */
	public void checkDuplicateOptions(String key, TextView currentView)
    {
        if (this.filterRows.size() <= 0 || this.duplicateLockout || key.isEmpty() || currentView == null)
        {
            return;
        }
        
        this.duplicateLockout = true;

        for (FilterTableRowData row : this.filterRows)
        {
            if (row.filterRowView == null || !(row.filterRowView.optionsMap.containsKey(key)) || row.filterRowView.headerLabel == null)
            {
                continue;
            }
            
            String headerText = row.filterRowView.headerLabel.getText().toString();

            if (!headerText.equals(currentView.getText().toString()))
            {
                row.filterRowView.optionsMap.get(key).callOnClick();
            }
        }

        this.duplicateLockout = false;
    }
}
