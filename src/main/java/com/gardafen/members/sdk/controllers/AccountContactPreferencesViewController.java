/*
 * Runs the contact preferences screen. When the app may post notifications, it hides the hint that
 * points to the phone settings. After a successful save it pops itself. The "gotoPhoneSettings"
 * action opens the system details page for this app, where the user can change notification
 * permission.
 */
package com.gardafen.members.sdk.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;

public final class AccountContactPreferencesViewController extends BaseViewController {
    public static final String NAME = "AccountContactPreferencesViewController";

    @Override
    public void setupScreenWithData(final Screen inScreenData) {
        super.setupScreenWithData(inScreenData);
        final View aGotoSettingsView = this.fields.get("gotoSettingsLabel");
        final View aNotificationsView = this.fields.get("notificationsLabel");
        final View aDescriptionView = this.fields.get("descriptionText");

        // The settings hint views are hidden when notifications are enabled for this app, after the
        // base setup has built them. A missing view is skipped.
        final boolean aNotificationsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || ((NotificationManager) mainAct.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        // Below Android N the check short-circuits to true, so the hints are always hidden there.
        // areNotificationsEnabled is only queried on N and later.
        if (aNotificationsEnabled) {
            if (aGotoSettingsView != null)
                aGotoSettingsView.setVisibility(View.GONE);
            if (aNotificationsView != null)
                aNotificationsView.setVisibility(View.GONE);
            if (aDescriptionView != null)
                aDescriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void actionSuccessCompletion(final URLResponse inURLResponse) {
        super.actionSuccessCompletion(inURLResponse);
        mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public void invokeSelector(final String inAction) {
        // Only the exact action string "gotoPhoneSettings" is handled here, and every other action
        // falls through to the base class.
        if(inAction.equals("gotoPhoneSettings")) {
            startGardafenAppDetailsActivity();
        } else {
            super.invokeSelector(inAction);
        }
    }

    /**
     * Builds an intent for the system application details settings page. Its data URI is
     * "package:" followed by this app's package name, so the page opens for this app.
     * FLAG_ACTIVITY_NEW_TASK launches it in its own task.
     */
    public void startGardafenAppDetailsActivity() {
        final Intent aSettingsIntent = new Intent();

        aSettingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        aSettingsIntent.addCategory("android.intent.category.DEFAULT");
        aSettingsIntent.setData(Uri.parse("package:" + mainAct.getPackageName()));
        aSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 is not read anywhere in this class. Any exception from the launch, such
        // as no activity able to handle the intent, is swallowed, so the tap then does nothing.
        try {
            mainAct.startActivityForResult(aSettingsIntent, 0);
        } catch(final Exception inException) {}
    }
}
