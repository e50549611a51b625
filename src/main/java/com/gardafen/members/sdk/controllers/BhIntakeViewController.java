/*
 * Before the base setup runs, it rewrites the title of the last_completed_field field when that
 * field's field_data holds a completed_at_date. The date is formatted in short style and placed
 * into the localized "Last Completed Date: %s" text. Without a field, a JSON object or a non-empty
 * date, the title stays as delivered.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;

import org.json.JSONObject;

public final class BhIntakeViewController extends BaseViewController {

    public final static String NAME = "BhIntakeViewController";

    @Override
    public void setupScreenWithData(Screen screen) {
        Field lastCompletedField = Field.getFieldByName(screen.fields, "last_completed_field");

        if(lastCompletedField != null){
            Object fieldData = lastCompletedField.data.get("field_data");
            if(fieldData != null && fieldData instanceof JSONObject){
                String completedDate = ((JSONObject) fieldData).optString("completed_at_date");

                if(completedDate != null && !completedDate.isEmpty()){
                    lastCompletedField.title = ApiInstance.activityHelper
                            .getLocalizedString("Last Completed Date: %s", Misc.shortStyleDateFormatWithTimeZone(null,
                                    completedDate));
                }
            }
        }

        // Runs after the title change so the base setup builds the field with the new title.
        super.setupScreenWithData(screen);
    }
}
