package com.gardafen.members.sdk.api;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * an object of this class represents a single URLRequest in the TD App SDK.
 */
public final class URLRequest
{
    /**
     Remote URL to talk to.
     */
    public String url                        = "";

    /**
     request parameters for this URL. this variable always exists so we can add parameters.
     */
    public HashMap<String, Object> params    = new HashMap<>();

    /**
     * The params map is a shallow copy: its keys are new, but mutable values such as lists are
     * shared with the original.
     */
    public URLRequest copy()
    {
        final URLRequest newObj = new URLRequest();
        newObj.url = new String(url);
        newObj.params = new HashMap<>(params);
        return newObj;
    }

    public void populateParams(JSONObject moreParams)
    {
        if (moreParams == null)
            return;
        try
        {
            // Values from moreParams overwrite existing keys with the same name; a conversion
            // failure is swallowed and leaves params unchanged.
            params.putAll(JSON.toMap(moreParams));
        }catch (Exception e)
        {

        }
    }

    /**
     populate this URLRequest body parameters with what was in the provided ViewController.
     */
    public void addParamsFromBaseViewController(BaseViewController vc)
    {
        // add all param values, move these from the screen to the URLRequest obj
    	Field f;
		// Only fields whose value implements FieldValueHandler and has a view are read, and null
		// values are skipped.
		for (final Map.Entry vcField: vc.fields.entrySet())
		{
		    if(!(vcField.getValue() instanceof FieldValueHandler))
                continue;
			f = ((FieldValueHandler) vcField.getValue()).getField();
			if(f == null || f.view == null)
			    continue;
			final Object fieldValue = ((FieldValueHandler)f.view).getFieldValue();
			
			if(fieldValue == null)
				continue;
			
			if(fieldValue instanceof HashMap)
			{
				// A map value is merged straight into params and can overwrite earlier keys.
				params.putAll((HashMap) fieldValue);
			}
			// treatments require a more complex parameter structure
			else if(fieldValue instanceof JSONObject && f.params.contains("TDFieldOptionIsTreatment"))
			{
				JSONObject json = (JSONObject)fieldValue;
				try {
					HashMap<String,Object> hash = JSON.toMap(json);
					for(String key : hash.keySet()){
						if(params.get(key) instanceof ArrayList){
							// Treatment values are collected into one list per key. An existing
							// ArrayList under the key is assumed to hold strings.
							final ArrayList<String> list = (ArrayList<String>)params.get(key);
							list.add((String) hash.get(key));
							params.put(key, list);
						}else{
							final ArrayList<String> list = new ArrayList<>();
							list.add((String)hash.get(key));
							params.put(key, list);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// requestKey takes priority over name and is assumed non-null.
				if(!f.requestKey.isEmpty())
				{
					params.put(f.requestKey, fieldValue);
				}
				else
				if(f.name != null)
				{
					params.put(f.name, fieldValue);
					
					// also handle confirmation fields if they exist
					if(f.name.equals("email_address"))
						params.put("email_address_confirmation", fieldValue);
				}
			}
		}
		
        // hidden fields
        if (vc.screenData.hiddenFields != null)
        {
            for (Field field : vc.screenData.hiddenFields) {
                Logger.TDLogI(this," addParamsFromBaseViewController: " +
                        "adding hidden field to params: " + field.name + " : " + field.text);

                // don't add hidden field if field name is null
                if (field.name != null && !params.containsKey(field.name))
                    params.put(field.name, field.text);    // value for hidden field should be saved into text param on Field object
            }
        }
    }
}
