/*
 * Parses one API response JSON object in the constructor into typed lists and fields, with side
 * effects on shared SDK state. The order is fields, screens, actions, hidden fields, errors, then
 * response data; screens are saved into ApiInstance.data and, for a MainActivity, menu handling is
 * posted to its handler. Authentication data inside response_data leads either to an error shown
 * on the UI thread or to a saved credential and a logged-in preference. The has methods then let
 * callers branch on what the response held.
 */
package com.gardafen.members.sdk.api;

import android.util.Pair;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which describes entire response model after the API call.
 * It keeps all relevant information (fields, errors, data, actions, etc.)
 */
public final class URLResponse
{
	/**
	 * Not set by the constructor; setUrl is the only shown method that assigns it.
	 */
	public String url;

	public JSONObject responseJSON;    // the raw API response
	public JSONObject responseMember;      // member
	public JSONObject responseData;        // data JSON
	public ArrayList<Screen> responseScreens      = new ArrayList<>();
	public ArrayList<Field> responseFields       = new ArrayList<>();
	public ArrayList<Error> responseErrors     = new ArrayList<>();
	public ArrayList<Action> responseActions    = new ArrayList<>();
	public JSONArray responseTableData; // array of JSONObjects of data
	public JSONObject responseAuthentication;
	public Pharmacy selectedPharmacy;
	public JSONObject responseHiddenFields;

	public boolean showScreens; // show Screens or not
	public SoftReference sender           = new SoftReference(null);
	private ActivityBase activity;
	private int responseCode;
	
	public URLResponse(ActivityBase activity, final JSONObject jo)
	{
		// With a null object nothing is parsed, activity stays null and every list stays empty.
		if (jo == null)
			return;
		// activity must be assigned before handleScreens runs, because it reads activity for the
		// build version code.
		this.activity = activity;
		// Set before the handle calls because handleFields, handleScreens and handleActions read
		// responseJSON rather than taking the object as an argument.
		responseJSON = jo;
		handleFields();
		handleScreens();
		handleActions();
		
		responseHiddenFields = jo.optJSONObject("hidden_fields");
		
		handleErrors(jo);
		handleData(activity, jo);

		if (responseData != null)
		{
			// The unread count reaches the indicators only when the activity is a MainActivity; a
			// value that cannot be read as an int gives 0.
			if (responseData.has("unviewed_messages") && activity instanceof MainActivity) {
				int unviewed = responseData.optInt("unviewed_messages", 0);
				((MainActivity) activity).mcIndicatorsHelper.updateUnreadMessages(unviewed);
			}
		}
		// A missing key gives false.
		showScreens = jo.optBoolean("show_screens");
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("URLResponse{").append("responseJSON=").append(responseJSON).append('}');
		
		return sb.toString();
	}

	private void handleActions()
	{
		final JSONArray array = responseJSON.optJSONArray("actions");
		if (array == null)
		{
			return;
		}
		JSONObject jo;
		for (int i = 0; i < array.length(); i++)
		{
			jo = array.optJSONObject(i);
			if (jo != null)
			{
				final Action action = ScreenParser.parseAction(jo);
				responseActions.add(action);
			}
		}
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}
	
	private void handleData(final ActivityBase activity, final JSONObject jo)
	{
		responseData = jo.optJSONObject("response_data");
		if (responseData == null) // just to make sure - we do not want to crash
			return;
		
		// get authentication info if available
		final JSONObject authObject = responseData.optJSONObject("authentication");
		// Must run before the check below, since it is what sets responseAuthentication.
		handleAuthErrors(activity, authObject);

		// if we got the authentication object then this is a login
		if (responseAuthentication != null)
		{
			ApiInstance.setPref("pref_did_log_in", true);
			ApiInstance.gardafenAPI.saveCredential(responseAuthentication);
		}
		responseMember = responseData.optJSONObject("member");
		// primary_member wins whenever the key exists; if its value is not an object,
		// responseMember becomes null even when member was present.
		if(responseData.has("primary_member"))
		    responseMember = responseData.optJSONObject("primary_member");
		responseTableData = responseData.optJSONArray("pharmacies");
	}
	
	private void handleAuthErrors(final ActivityBase activity, final JSONObject authObject)
	{
		if (authObject == null)
			return;
		
		// get again parsed & error handled JSONObject
		final Pair result = GardafenAPI.handleResponse(authObject);
		// error code of the internal authentication object is !=-1, which means there's
		// something wrong.
		if (((Integer) result.first).intValue() != -1)
		{
			// A code other than -1 shows the message on the UI thread and leaves
			// responseAuthentication null, so handleData saves no credential.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.showError((String) result.second);
				}
			});
		}
		else
		{
			// only save the object if there are no errors
			responseAuthentication = authObject;
		}
	}

	private void handleErrors(final JSONObject jo)
	{
		final JSONArray array = jo.optJSONArray("errors");
		if (array == null)
		{
			return;
		}
		
		for (int i = 0; i < array.length(); i++)
		{
			// Each entry becomes an Error with the fixed code 4000; a non-string entry is taken in
			// its string form.
			final String errString = array.optString(i);
			if (errString != null)
				responseErrors.add(new Error(4000, errString));
		}
	}
	
	private void handleFields()
	{
		final JSONArray array = responseJSON.optJSONArray("fields");
		// An empty array skips the parser and leaves responseFields empty.
		if (array == null || array.length() == 0)
		{
			return;
		}
		ScreenParser.parseFields(responseFields, array, false, null, null);
	}
	
	private void handleScreens()
	{
		// parse "screens" data
		final JSONArray screenArray = responseJSON.optJSONArray("screens");
		if (screenArray == null)
		{
			return;
		}
		
		for (int i = 0; i < screenArray.length(); i++)
		{
			final JSONObject jo = screenArray.optJSONObject(i);
			Screen screen = null;
			if (jo != null)
			{
				// Without an activity an empty string goes to Misc.parseInt in place of the build
				// version code.
				screen = ScreenParser.parseScreenJson(jo, null, Misc.parseInt(activity == null ? "" : activity.getBuildVersionCode()));
			}
			// if screen is null then we have an invalid screen
			if (screen != null)
			{
				String actionDetails = "[no screen action]";
				if (screen.action != null)
					actionDetails = " action: " + screen.action.type +" : " + screen.action.value;
				Logger.TDLogI(this," received screen: " + screen.name + " | " +
						screen.identifier + " | " + screen.osController + " | " +
						actionDetails + " | " +
						screen.hashCode);
				responseScreens.add(screen);
			}
		}

		// Runs even when no screen parsed, in which case saveScreens has nothing to replace.
		ApiInstance.data.saveScreens(responseScreens);
		if (activity instanceof MainActivity)
		{
			final MainActivity mainAct = (MainActivity) activity;
			// The menu update is queued on the activity's handler rather than run inside the
			// constructor, and it receives this whole response.
			mainAct.getHandler().post(() -> mainAct.handleMenuScreen(URLResponse.this));
		}
	}
	
	public boolean hasError()
	{
		return responseErrors.size() > 0;
	}
	
	public boolean hasScreens()
	{
		return responseScreens.size() > 0;
	}

	public boolean hasFields()
	{
		return responseFields.size() > 0;
	}

    public boolean hasData()
    {
        return false;
    }
    
    public boolean shouldShowScreens()
    {
    	// True only when the server asked for screens and at least one screen parsed.
    	return showScreens && hasScreens();
    }
    
    public boolean hasHiddenFields()
	{
		return responseHiddenFields != null;
	}
	
	public boolean hasAuthentication()
	{
		return responseAuthentication != null;
	}
	public boolean hasMember()
	{
		return responseMember != null;
	}

	public boolean hasActions()
	{
		return responseActions.size() > 0;
	}
}
