/*
 * Turns the "doctors" array in the screen's JSON into Doctor objects and table rows. setDataRows
 * parses recentDataArray through the static getDoctorFromJson, which builds each doctor's name,
 * specialties, phone and fax fields and a styled multi-line sub-label, then makes one row per
 * doctor. removeDoctor drops a doctor by relation id and rebuilds the rows from the same list, so
 * doctorsList and tableRows stay in the same order. The footer offers adding a doctor only when a
 * DoctorNew screen is configured, and opens it modally with this controller as its delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.DoctorSpecialty;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsListViewController extends ListViewController
{

	public static final String NAME = "DoctorsListViewController";

	
	/**
	 * Parsed doctors in the same order as tableRows; rebuilt by setDataRows and trimmed in place
	 * by removeDoctor.
	 */
	ArrayList<Doctor> doctorsList = new ArrayList<Doctor>();
	
	@Override
	public void setDataRows() {
		setDoctorsList(this.recentDataArray);
		tableRows.clear();
		for(Doctor d : doctorsList)
		{
			TableRowData trd = new TableRowData(d.fullName, d.subLabel, d.rawData, this);
			tableRows.add(trd);
		}
		
		
	}
	
	private void setDoctorsList(JSONArray doctors)
	{
		doctorsList.clear();
		// A null array leaves the list empty, and entries that are not JSON objects are skipped.
		if(doctors == null) return;
		
		for(int i = 0; i < doctors.length(); i++)
		{
			JSONObject d = doctors.optJSONObject(i);
			if(d==null) continue;
			
			Doctor doc = getDoctorFromJson(mainAct, d);
			
			doctorsList.add(doc);
		}
	}
	
	/**
	 * Being static, this reads no controller state; the context only supplies the label wording
	 * check and the highlight colour. Values the JSON lacks fall back to optString's "" and
	 * optInt's 0, so a provider with no names gets a full name of one space.
	 */
	final public static Doctor getDoctorFromJson(Context context, JSONObject _json)
	{
		Doctor doc = new Doctor();

		doc.rawData = _json;
		String formatted_phone_number = "";
		String extension_phone_number = "";
		String formatted_fax_number = "";
		String extension_fax_number = "";

        JSONObject provider = _json.optJSONObject("provider");
        if(provider != null)
        {
        	doc.firstName = provider.optString("first_nm");
        	doc.lastName = provider.optString("last_nm");
        	doc.fullName = doc.firstName + " " + doc.lastName;

        	
        	StringBuilder specialities = new StringBuilder();
			JSONArray provSpeccs = provider.optJSONArray("provider_specialties");
			
			// Each specialty name is followed by a space, e.g. two specialties give "Cardiology
			// Oncology " with a trailing space. The first specialty seen while primarySpecialityID
			// is -1 becomes the primary one, and later ones do not overwrite it.
			if(provSpeccs != null && provSpeccs.length() > 0)
			{
				for(int j = 0; j < provSpeccs.length(); j++)
				{
					JSONObject provSpec = provSpeccs.optJSONObject(j);
					if(provSpec == null) continue;
					
					DoctorSpecialty ds = new DoctorSpecialty(provSpec);
					specialities.append(ds.getSpecialtyName()).append(" ");
					doc.specialities.add(ds);

					if (doc.primarySpecialityID == -1)
					{
						doc.primarySpecialityID = ds.getProviderSpecialtyId();
					}
				}
				doc.speciality = specialities.toString();
			}
			//UPDATE DOCTOR LABEL TO INCLUDE SPECIALITIES
        	doc.subLabel.append(doc.speciality);

            //LETS DEAL WITH DOCTORS NUMBERS TOO
			JSONArray phones = provider.optJSONArray("party_phone_faxes");
			if(phones != null && phones.length() > 0)
			{
				// Every WORK entry overwrites the phone fields and adds its number as a new label
				// line. With two work numbers, the last one is stored while both appear on the
				// label. WORKFAX entries set the fax fields but never touch the label.
				for(int i = 0; i<phones.length(); i++)
				{
					JSONObject p = phones.optJSONObject(i);
					if(p.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK"))
					{
						formatted_phone_number = p.optString("formatted_phone_number");
						extension_phone_number = p.optString("extension");
						String partyPhoneFaxId = p.optString("party_phone_fax_id");
						doc.formattedPhoneNumber = formatted_phone_number;
						doc.extensionPhoneNumber = extension_phone_number;
						doc.phoneNumberID = partyPhoneFaxId;
						
						if(!doc.subLabel.toString().isEmpty()) doc.subLabel.append("\n");
                        doc.subLabel.append(formatted_phone_number);
					}
					else if(p.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX"))
					{
						formatted_fax_number = p.optString("formatted_phone_number");
						extension_fax_number = p.optString("extension");
						String partyPhoneFaxId = p.optString("party_phone_fax_id");
						doc.formattedFaxNumber = formatted_fax_number;
						doc.extensionFaxNumber = extension_fax_number;
						doc.faxNumberID = partyPhoneFaxId;
					}
				}
			}
			doc.providerId =  provider.optInt("provider_id");
        }
        
        if(_json.optString("pcp_flg").equals("Y"))
    	{
        	doc.isPrimary = true;
        	
            // index marks where the appended text starts, before its newline, and both spans run
            // from there to the end. Only the primary-care line turns green and bold; e.g. a
            // 25-character label gets spans from position 25 to its new end.
            int index = doc.subLabel.length();

            String primaryCare;

            if (Misc.isCVS(context))
            {
                primaryCare = ApiInstance.activityHelper.getLocalizedString("Primary Care Provider");
            }
            else
            {
                primaryCare = ApiInstance.activityHelper.getLocalizedString("Primary Care Physician");
            }

            doc.subLabel.append("\n" + primaryCare);
            doc.subLabel.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.lightGreenColor)), index, doc.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            doc.subLabel.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), index, doc.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}

        // Read from the top-level entry, not from provider; a missing id gives 0. removeDoctor
        // matches doctors by this value.
        doc.memberProviderRelationId = _json.optInt("member_provider_relation_id");

		return doc;
	}
	
	public void removeDoctor(JSONObject doctor_json)
	{

		// Refreshes recentDataArray from the screen data, while doctorsList itself is edited in
		// place below.
		recentDataArray = getListData();

		int member_provider_rel_id = doctor_json.optInt("member_provider_relation_id");

		for(int i = 0; i < doctorsList.size(); i++)
		{
			// Only the first doctor with a matching relation id is removed. The rows are then
			// rebuilt from the trimmed list and, once the table has reloaded, the screen with this
			// controller's name is popped. With no match, nothing changes.
			if(member_provider_rel_id == doctorsList.get(i).memberProviderRelationId)
			{
				doctorsList.remove(i);
				tableRows.clear();
				for(Doctor d : doctorsList)
				{
					TableRowData trd = new TableRowData(d.fullName, d.subLabel, d.rawData, this);
					tableRows.add(trd);
				}
				reloadTable(new Runnable() {
					@Override
					public void run() {
						mainAct.navigationController.popScreen(true, false, screenData.name);
					}
				});
				break;
			}
		}
		if(doctorsList.size() == 0) header.setText(listTitle(true));
	}

	@Override
	public boolean hasMoreResults() {
		// True when more doctors were parsed than numberOfRows shows.
		return (doctorsList.size() > numberOfRows) ? true : false;
	}

	@Override
	public String listTitle(boolean empty)
	{
		// The "DoctorsList" screen shows its configured title whether the list is empty or not.
		if (this.screenData.name.equals("DoctorsList"))
        {
            return this.screenData.title;
        }
		return super.listTitle(empty);
	}

	@Override
	public JSONArray getListData()
	{
		JSONArray returnVal = null;
		
		if(this.screenData.data.containsKey("screen_data"))
		{
			Object obj = this.screenData.data.get("screen_data");
			if(obj instanceof JSONObject)
			{
				// Null when screen_data is missing, is not a JSONObject, or has no "doctors"
				// array.
				returnVal = ((JSONObject)obj).optJSONArray("doctors");
			}
		}
		
		return returnVal;
	}

    @Override
    public String footerAddText()
    {
        String returnVal = "";

        // Without a DoctorNew screen the text stays empty; otherwise a String footer_text from the
        // screen data is used ahead of the localized default.
        if (ApiInstance.data.getScreenByName("DoctorNew") != null)
        {
            Object obj = Misc.screenDataObject(this.screenData, "footer_text");

            if ((obj instanceof String))
            {
                returnVal = (String) obj;
            }
            else
            {
                returnVal = ApiInstance.activityHelper.getLocalizedString("Add a Doctor");
            }
        }

        return returnVal;
    }

    @Override
    public void onFooterButtonTapped()
    {
        Screen newDoctorScreen = ApiInstance.data.getScreenByName("DoctorNew");
        // Registering this controller as the DoctorNew screen's delegate lets that screen call
        // back into it; the new controller also shares this list's urlRequest.
        newDoctorScreen.delegate = this;

        DoctorNewViewController viewController = new DoctorNewViewController();
    	viewController.screenData = newDoctorScreen;
    	viewController.urlRequest = this.urlRequest;
    	this.navigationController.showModalScreen(viewController, null);
    }
}
