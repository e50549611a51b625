/*
 * Screen controller for the registration and login screens that handles two selectors and passes
 * every other selector to the base class. One selector switches between the ActivationCallType and
 * AuthorizationLogin screens by pushing the other one. The other opens the health-card scan
 * screen. On devices below API 17, the scan button field is removed from the screen definition
 * before the base class builds its views.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.Build;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

public class HaveCodeViewController extends BaseViewController
{
    public static final String NAME = "HaveCodeViewController";

    @Override
    public void setupScreenWithData(Screen screenData)
    {
        // The removal has to happen before super.setupScreenWithData, so the button view is never
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            final Field scanButtonField = Field.getFieldByName(screenData.fields, "scanHealthCardButton");
            if (scanButtonField != null)
                screenData.fields.remove(scanButtonField);
        }
        super.setupScreenWithData(screenData);
    }

    @Override
    public void invokeSelector(String action)
    {
        switch (action)
        {
            case "didPressScanHealthIDCardButton":
                didPressScanHealthIDCardButton();
                break;

            case "toggleLoginActivate":
                toggleLoginActivate();
                break;

            default:
                super.invokeSelector(action);
        }
    }

    private void toggleLoginActivate() 
    {
        // On any other screen name this selector does nothing.
        if (screenData.name.equals("ActivationCallType"))
        {
            BaseViewController nextController = Screen.loadScreenByName(activity, "AuthorizationLogin");
            navigationController.pushViewController(nextController, true);
        }
        else if (screenData.name.equals("AuthorizationLogin"))
        {
            BaseViewController nextController = Screen.loadScreenByName(activity, "ActivationCallType");
            navigationController.pushViewController(nextController, true);
        }
    }

    private void didPressScanHealthIDCardButton() 
    {
        final BaseViewController nextController = Screen.loadScreenByName(activity, "ActivationScanHealthCard");
        // A screen definition that cannot be loaded comes back as null, and then no navigation
        // happens.
        if (nextController != null)
            navigationController.pushViewController(nextController, true);
    }
}
