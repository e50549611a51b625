package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * A {@link BaseViewController} subclass that allows the user to change the active server.
 *
 */
public final class SwitchServerViewController extends BaseViewController {
    /**
     * The name of this view controller.
     */
    public static final String NAME = "SwitchServerViewController";

    /**
     * Perform the minimum configuration necessary to get the screen hooked up and ready
     * to present with data, even if the data hasn't come down yet.
     * @param screen The screen data
     */
    @Override
    public void setupScreenWithData(Screen screen) {
        // fix up title
        Field cs = Field.getFieldByName(screen.fields, "currentServer");
        if (cs != null) {
            // The title shows the active base URL so the user can see what they are switching away
            // from.
            cs.title = "Current Server:\n"+GardafenAPI.tasBaseUrl;
        }

        super.setupScreenWithData(screen);
    }

    /**
     * Invoke a named selector on the receiver. Helpful for indirectly invoking other selectors.
     *
     * @param selector The selector to invoke
     */
    @Override
    public void invokeSelector(String selector) {
        // Any selector other than "switchServer" is passed on to the base class.
        if (selector.equals("switchServer")) {
            switchServer();
        } else {
            super.invokeSelector(selector);
        }
    }

    /**
     * Grab the server URL from the edit fields and use it
     */
    private void switchServer() {
        View v = fields.get("environment");
        if (!(v instanceof FieldValueHandler)) {
            // something went very wrong
            return;
        }

        // The environment value is either a full URL or a keyword naming which extra input fields
        // build the URL.
        String url = ((FieldValueHandler)v).getFieldValue().toString();

        if (url.equals("Other")) {
            v = fields.get("other_server");
            if (v instanceof FormTextFieldContainer) {
                url = ((FormTextFieldContainer)v).getFieldValue();
            }
        } else if (url.equals("Other-Cervalis")) {
            v = fields.get("other_cervalis_server");
            if (v instanceof FormTextFieldContainer) {
                url = "https://mobile-api-" + ((FormTextFieldContainer) v).getFieldValue() + ".medapp.example/";
            }
        } else if (url.equals("Other-Cervalis-VPN")) {
            v = fields.get("other_cervalis_vpn_server");
            if (v instanceof FormTextFieldContainer) {
                url = "https://" + ((FormTextFieldContainer) v).getFieldValue() + "-mobile-api.dev.us3.medapp.example/";
            }
        } else if (url.equals("AWS")) {
            View awsServerWidget = fields.get("aws_server_name");
            View awsClusterWidget = fields.get("aws_server_cluster");
            if ((awsServerWidget instanceof FormTextFieldContainer) &&
                    (awsClusterWidget instanceof FormTextFieldContainer)) {
                String server = ((FormTextFieldContainer) awsServerWidget).getFieldValue();
                String cluster = ((FormTextFieldContainer) awsClusterWidget).getFieldValue();
                // If the server or cluster is empty, the current base URL is kept.
                if ((server != null) && (!server.isEmpty()) && (cluster != null) && (!cluster.isEmpty())) {
                    // The cluster "other" takes its value from a free-text field instead.
                    if (cluster.equals("other")) {
                        View customWidget = fields.get("other_aws_server_cluster");
                        if (customWidget instanceof FormTextFieldContainer) {
                            cluster = ((FormTextFieldContainer)customWidget).getFieldValue();
                        }
                    }
                    url = "https://mobile-api." + server + "." + cluster + ".medapp-cloud.example/";
                } else {
                    url = GardafenAPI.tasBaseUrl;
                }
            }
        }

        // Nothing is reset when the URL is unchanged; the modal still closes.
        if (!url.equals(GardafenAPI.tasBaseUrl)) {
            // force a base load if the URL has changed

            GardafenAPI.tasBaseUrl = url;

            ApiInstance.setPref("pref_server", url);

            // force a reload when we switch servers
            ApiInstance.piwikTracker = null;
            // Setting the retrieval timestamps to -1 forces screen definitions to be fetched again
            // for both logged-out and logged-in states.
            ApiInstance.setPref("pref_last_screens_retrieval", -1L);
            ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);
            // The startup status is reset so the app waits for the new server's data before it is
            // used.
            ApiInstance.backgroundDownloader.setAppStartupStatus(BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_NOT_READY);

            // trigger a background download
            mainAct.showBlockingScreen();
            mainAct.backgroundDownloadTasks();
        }

        // The modal is always dismissed, even when the switch did nothing.
        navigationController.getParentNavController().hideModalScreen();
    }

}
