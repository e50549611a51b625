/*
 * Adds a report-a-problem action to the help center settings screen. After the base setup, the
 * reportAProblemButton field gets a click listener that reads screen_data.report_a_problem at tap
 * time. When that object has an email_options array, the listener shows an options dialog with its
 * title, a cancel link and one radio button per option. Choosing an option opens the platform's
 * email chooser with that option's recipient, subject and body, and closes the dialog.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelpCenterSettingsViewController extends BaseViewController
{
	public static final String NAME = "HelpCenterSettingsViewController";

    @Override
    public void setupScreenWithData(final Screen screenData)
    {
        super.setupScreenWithData(screenData);

        // Looked up after super.setupScreenWithData; if the field is absent, the screen gets no
        // extra behaviour.
        Field reportProblemField = Field.getFieldByName(screenData.fields, "reportAProblemButton");

        if (reportProblemField != null)
        {
            reportProblemField.setOnActionListener(new ClickActionListener()
            {
                @Override
                public void onFieldClicked(Field field)
                {
                    // Reads the controller's screenData field when the button is tapped, so the
                    // JSON held at that moment is used.
                    Object obj = HelpCenterSettingsViewController.this.screenData.data.get("screen_data");

                    if (obj != null && obj instanceof JSONObject)
                    {
                        JSONObject screenDataJson = (JSONObject) obj;
                        
                        JSONObject reportAProblemJson = screenDataJson.optJSONObject("report_a_problem");
                        
                        if (reportAProblemJson != null)
                        {
                        	String title = reportAProblemJson.optString("title");
                        	
                        	JSONArray emailOptions = reportAProblemJson.optJSONArray("email_options");
                        	
                        	// Without email_options no dialog appears; a missing title shows as
                        	// empty text because optString returns "".
                        	if (emailOptions != null)
                        	{
                        		final Dialog dialog = mainAct.createOptionsDialog();
                                dialog.show();

                                TextView titleField = (TextView) dialog.findViewById(R.id.dialog_title);
                                titleField.setText(title);
                                
                                TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
                                cancel.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // Cancel closes through the activity's
                                        // dismissOptionsDialog rather than through the local
                                        // dialog reference.
                                        mainAct.dismissOptionsDialog();
                                    }
                                });
                                
                        		RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);
                        		
                        		// Entries that are not JSON objects get no button, so the buttons
                        		// follow the array order minus those entries.
                        		for (int i = 0; i < emailOptions.length(); i++)
                        		{
                        			JSONObject option = emailOptions.optJSONObject(i);
                        			
                        			if (option != null)
                        			{
                                        RadioButton radioButton = Misc.createRadioButton(activity);
                                        radioButton.setText(option.optString("title"));
                                        radioButton.setTextColor(mainAct.getResources().getColor(R.color.dialog_button_text));

                                        radioButton.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Values are read when the button is clicked. An
                                                // empty recipient falls back to the display email
                                                // and an empty subject to the localized "Report a
                                                // Problem", while an empty body is sent as is.
                                                String recipient = option.optString("recipient");
                                                
                                                if (recipient.isEmpty())
                                                {
                                                	recipient = ApiInstance.activityHelper.getDisplayEmail();
                                                }
                                                
                                                String subject = option.optString("subject");
                                                
                                                if (subject.isEmpty())
                                                {
                                                	subject = ApiInstance.activityHelper.getLocalizedString("Report a Problem");
                                                }

                                                String body = option.optString("body");

                                                // ACTION_SENDTO with a mailto URI limits the chooser
                                                // to apps that handle mailto links; the chooser
                                                // title is a fixed, non-localized string.
                                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                                                    Uri.fromParts("mailto", recipient, null));
    	                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	                                        sendIntent.putExtra(Intent.EXTRA_TEXT, body);

    	                                        mainAct.startActivity(Intent.createChooser(sendIntent, "Send email..."));

    	                                        // The dialog is closed right after the chooser is
    	                                        // started.
    	                                        mainAct.dismissOptionsDialog();
                                            }
                                        });
                                        radioGroup.addView(radioButton);
                        			}
                        		}
                        	}
                        }
                    }
                }
            });
        }
    }
}
