/*
 * Builds the Settings landing screen. Before the base class builds views, it retitles the PIN
 * field by fingerprint support and, on non-production builds, appends a demo-mode toggle field.
 * After views exist, it wires the demo button, the version label and the rate button. The toggle
 * state is held in isDemoMode and saved as the "demo_mode_enabled" preference; updateDemoButton
 * redraws the ON/OFF label after each change. Two option dialogs from mainAct either share the
 * server and username for demo use or turn rating answers into actions for handleAction. On resume
 * the screen is updated again from screenData.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.SettingsButton;

/**
 * A {@link BaseViewController} subclass that is the "master" controller for the Settings navigation
 *
 */
public final class SettingsLandingViewController extends BaseViewController {
    /**
     * The name of this view controller.
     */
    public static final String NAME = "SettingsLandingViewController";

    /**
     * The field named "pinTouchIdButton", if the screen has one; only its title is changed here,
     * before views are built.
     */
    private Field pinTid;

    /**
     * Whether the Demo mode button is in the ON state
     */
    private boolean isDemoMode;

    /**
     * The Demo Mode settings button
     */
    private SettingsButton demoModeButton;


    /**
     * Perform the minimum configuration necessary to get the screen hooked up and ready
     * to present with data, even if the data hasn't come down yet.
     * @param screen The screen data
     */
    @Override
    public void setupScreenWithData(Screen screen) {
        // screenData must be set before addDemoModeButton runs, because that method reads and
        // appends to screenData.fields rather than to the screen parameter.
        this.screenData = screen;
        // misc field title substitution
        pinTid = Field.getFieldByName(screen.fields, "pinTouchIdButton");
        if (pinTid != null) {
            // The title depends only on Misc.canUseFingerprintSI, so a device without fingerprint
            // support shows just "PIN".
            if (Misc.canUseFingerprintSI(activity)) {
                pinTid.title = "Fingerprint & PIN";
            } else {
                pinTid.title = "PIN";
            }
        }

        // The demo field is added only when the screen data has no field of that name, the build
        // is not production and Misc.isBestDoctors is false. The name check keeps a second setup
        // of the same Screen from appending a duplicate. This must come before
        // super.setupScreenWithData so that a view is built for the new field.
        if ((Field.getFieldByName(screen.fields, "demoModeButton") == null) &&
                (!mainAct.getResources().getBoolean(R.bool.isProduction)) &&
                (!Misc.isBestDoctors(mainAct))) {
            isDemoMode = ApiInstance.getPref("demo_mode_enabled", false);
            addDemoModeButton();

        }

        // The base class builds the views and fills the fields map, which every lookup below
        // depends on.
        super.setupScreenWithData(screen);

        // demoModeButton stays null when the field is absent or its view is not a SettingsButton;
        // updateDemoButton then returns at once.
        if (fields.containsKey("demoModeButton") && fields.get("demoModeButton") instanceof SettingsButton) {
            demoModeButton = (SettingsButton)fields.get("demoModeButton");
        }
        updateDemoButton();

        View v = fields.get("versionLabel");
        if ((v != null) && (v instanceof FormTextLabelTextView)) {
            String text = "";

            //If the version label is visible, display the version info
            //Non-production builds outside the SDK also show the build code and server
            if (!mainAct.getResources().getBoolean(R.bool.isProduction) && !Misc.isSdk()) {
                // On a non-production build outside the SDK the label reads "Version <name>
                // (<code>) - <server URL>"; otherwise it is just "Version <name>".
                text = " (" + activity.getBuildVersionCode() + ") - " + GardafenAPI.tasBaseUrl;
            }

            ((FormTextLabelTextView)v).setText(
                    ApiInstance.activityHelper.getLocalizedString("Version %s",
                            activity.getBuildVersionName(mainAct) + text));
        }

        Field rateButton = Field.getFieldByName(screen.fields,"rateButton");
        // The listener is attached only when the field has a SettingsButton view, so a rate field
        // of another type does nothing on click.
        if (rateButton != null && rateButton.view != null && rateButton.view instanceof SettingsButton) {
            rateButton.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    rateGardafenButtonPressed();
                }
            });
        }
    }

    /**
     * Update the appearance of the demo button depending on state
     */
    private void updateDemoButton() {
        if (demoModeButton == null) { return; }

        // The listener is assigned directly to the field and replaced on every call, so repeated
        // updates never stack handlers.
        demoModeButton.getField().clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                demoModeButtonPressed();
            }
        };

        // Both states use the same light gray; only the ON/OFF text differs.
        int color = ColorUtils.colorForColorString(mainAct, "lightGray");

        if (isDemoMode) {
            demoModeButton.updateRightLabel("ON", color, true);
        } else {
            demoModeButton.updateRightLabel("OFF", color, true);
        }
    }

    /**
     * Add the Demo Mode button.
     */
    private void addDemoModeButton() {
        //Remove the TDFieldOptionIsLast param from the last field and add it to the new demo mode field
        if (screenData.fields.size() > 0) {
            // The current last field gives up TDFieldOptionIsLast so that the demo field, appended
            // at the end, is the only one carrying it.
            Field lastField = screenData.fields.get(screenData.fields.size()-1);
            if (lastField != null && lastField.params.contains("TDFieldOptionIsLast")) {
                lastField.params.remove("TDFieldOptionIsLast");
            }
        }

        // The new field is a "settingsButton" with a back-reference to screenData; the base class
        // later builds its view, which setupScreenWithData then picks up as demoModeButton.
        Field f = new Field();
        f.params.add("TDFieldOptionIsLast");
        f.name = "demoModeButton";
        f.title = ApiInstance.activityHelper.getLocalizedString("Demo Mode");
        f.type = "settingsButton";
        f.screen = screenData;

        screenData.fields.add(f);
    }

    private void demoModeButtonPressed() {
        Dialog d = mainAct.createOptionsDialog();
        d.show();

        TextView tv = (TextView)d.findViewById(R.id.dialog_title);

        String msg1 = ApiInstance.activityHelper.getLocalizedString("Share the below params with someone using the Video Demo App.");
        String msg2 = ApiInstance.activityHelper.getLocalizedString("Server: %s", GardafenAPI.tasBaseUrl);
        String msg3 = "";
        // With no current user, msg3 stays empty, so both the dialog text and the shared link
        // carry an empty username.
        if (ApiInstance.data.currentUser() != null) {
            msg3 = ApiInstance.data.currentUser().getUsername();
        }

        String title = msg1 + "\n\n" +
                msg2 + "\n" +
                ApiInstance.activityHelper.getLocalizedString("Username: %s", msg3);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        // A final copy of the username is needed so the anonymous click listener below can read
        // it.
        final String fUserName = msg3;

        // The option names the opposite of the current state, for example "Turn OFF" while demo
        // mode is on.
        String onoffStr = ApiInstance.activityHelper.getLocalizedString(isDemoMode ? "Turn OFF" : "Turn ON");

        ((TextView)d.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup rg = (RadioGroup)d.findViewById(R.id.dialog_radio_group);

        RadioButton rb = Misc.createRadioButton(mainAct);
        rb.setText(onoffStr);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();

                // Flip the state, save it so it survives restarts, then redraw the button label to
                // match.
                isDemoMode = !isDemoMode;
                ApiInstance.setPref("demo_mode_enabled", isDemoMode);
                updateDemoButton();
            }
        });
        rg.addView(rb);

        rb = Misc.createRadioButton(mainAct);
        rb.setText(ApiInstance.activityHelper.getLocalizedString("Send Demo Credentials"));
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();

                // The server is read again at click time, so the link uses the base URL current at
                // the moment of sending.
                String server = GardafenAPI.tasBaseUrl;
                // The server and username are encoded as query values so that the receiver
                // parses them as stored.
                String urlStr = "medappdemo://demo/?server=" + Uri.encode(server) + "&username=" + Uri.encode(fUserName);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, urlStr);
                sendIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts the plain-text link built
                // above.
                mainAct.startActivity(Intent.createChooser(sendIntent, "Send Demo Credentials"));
            }
        });
        rg.addView(rb);
    }

    /**
     * Called when the activity to which this screen's navcontroller is attached is resumed
     */
    @Override
    public void onActivityResumed() {
        // The base resume handling runs first; update then refreshes the screen from the same
        // screenData.
        super.onActivityResumed();
        // refresh data on resume
        update(screenData);
    }

    /**
     * The user tapped the Rate the App button. Show the rate options dialog, where those options
     * should be localized.
     */
    private void rateGardafenButtonPressed() {
        Dialog d = mainAct.createOptionsDialog();
        d.show();

        TextView tv = (TextView)d.findViewById(R.id.dialog_title);

        // The question inserts the display brand name returned by activityHelper.
        String msg1 = ApiInstance.activityHelper.getLocalizedString("Are you loving %s", ApiInstance.activityHelper.getDisplayBrand());
        tv.setText(msg1);
        TDFont.setFont(tv, TDFonts.mediumFont().withMediumBodySize(mainAct));

        ((TextView)d.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup rg = (RadioGroup)d.findViewById(R.id.dialog_radio_group);
        RadioButton rb = Misc.createRadioButton(mainAct);
        rb.setText(ApiInstance.activityHelper.getLocalizedString("Love it!"));
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();

                Action appStoreAction = new Action();
                appStoreAction.type = "gardafenAppStore";
                appStoreAction.value = "";
                // An empty value is passed; the "gardafenAppStore" action type alone determines
                // what happens.
                handleAction(appStoreAction, null);
            }
        });
        rg.addView(rb);

        rb = Misc.createRadioButton(mainAct);
        rb.setText(ApiInstance.activityHelper.getLocalizedString("I have questions"));
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();

                Action questionsAction = new Action();
                questionsAction.type = "screen";
                // Like the last option, this one uses type "screen" with a screen identifier as
                // its value and passes no field to handleAction.
                questionsAction.value = "SettingsRateQuestions";
                handleAction(questionsAction, null);
            }
        });
        rg.addView(rb);

        rb = Misc.createRadioButton(mainAct);
        rb.setText(ApiInstance.activityHelper.getLocalizedString("Not really"));
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();

                Action notReallyAction = new Action();
                notReallyAction.type = "screen";
                notReallyAction.value = "SettingsRateNotReally";
                handleAction(notReallyAction, null);
            }
        });
        rg.addView(rb);

    }
}
