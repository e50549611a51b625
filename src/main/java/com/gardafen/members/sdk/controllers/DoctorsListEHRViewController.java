/*
 * Doctor list variant whose row taps, footer and request depend on whether a "DoctorNew" screen is
 * configured. When that screen exists, row taps fall back to the parent's handling. When it does
 * not, a tapped row's data goes to a delegate that implements DoctorsSearchListActions and the
 * modal is closed. The footer pushes DoctorNew onto the stack, and buildURLRequest merges the
 * selected row's raw JSON into the request parameters.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class DoctorsListEHRViewController extends DoctorsListViewController
{
    public static final String NAME = "DoctorsListEHRViewController";

    /**
     * Callback a screen delegate implements to receive the tapped row's data when no DoctorNew
     * screen exists.
     */
    public interface DoctorsSearchListActions
    {
        void didSelectDoctorWithData(TableRowData data);
    }

    @Override
    public void onListRowClicked(TableRow row)
    {
        if (ApiInstance.data.getScreenByName("DoctorNew") != null)
        {
            super.onListRowClicked(row);
        }
        else if (this.screenData.delegate != null
                && this.screenData.delegate instanceof DoctorsSearchListActions)
        {
            ((DoctorsSearchListActions)this.screenData.delegate).didSelectDoctorWithData(
                    (TableRowData) row.getTag(R.id.table_row_key));
            this.mainAct.navigationController.hideModalScreen();
        }
    }

    @Override
    public void onFooterButtonTapped()
    {
        // Unlike the parent, which shows DoctorNew as a modal, this loads it by name and pushes it
        // onto the stack; if loading returns null, nothing happens.
        DoctorNewViewController viewController = (DoctorNewViewController) Screen.loadScreenByName
                (this.activity, "DoctorNew");

    	if (viewController != null)
    	{
            viewController.urlRequest = this.urlRequest;
            this.navigationController.pushViewController(viewController, true);
    	}
    }

	@Override
	public URLRequest buildURLRequest()
	{
		URLRequest returnVal = super.buildURLRequest();

        if (this.selectedRow != null)
        {
            // Any failure while reading the row tag or converting its rawData is swallowed, so the
            // request is still returned, just without the row's fields.
            try
            {
                TableRowData data = (TableRowData) this.selectedRow.getTag(R.id.table_row_key);
                returnVal.params.putAll(JSON.toMap(data.rawData));
            }
            catch(Exception ignored) { }
        }

		return returnVal;
	}
}
