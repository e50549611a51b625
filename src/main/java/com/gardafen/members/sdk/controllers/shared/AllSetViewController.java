package com.gardafen.members.sdk.controllers.shared;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.KinsaViewController;

/**
 * Final step prompt when signed up and ready to go.  This prompt performs an auto skip right
 * to proceed to the next screen.
 */
public final class AllSetViewController extends BaseViewController {

    public static final String NAME = "AllSetViewController";

    /**
     * Timer (1.5 seconds) to execute the action
     */
    private Runnable delayedAction = new Runnable() {
        public void run() {
            screenActionRequested();
        }
    };

    @Override
    public void onPause() {
        // Cancel the pending auto-advance so screenActionRequested never fires once the screen
        // leaves the foreground. Removing a callback that is not queued does nothing, so onPause
        // and onStop can both run it.
        mainAct.getHandler().removeCallbacks(delayedAction);
    }

    @Override
    public void onStop() {
        mainAct.getHandler().removeCallbacks(delayedAction);
    }

    @Override
    public void onStart() {
        // Posts the auto-advance 1500 ms after start. Coming back from a pause posts it again, so
        // the advance can still happen later.
        super.onStart();

        // register device to push notification service
        ApiInstance.activityHelper.registerDeviceInfoForPush();

        // Kinsa data is no longer valid.  Remove any cached data
        KinsaViewController.kinsaData = null;

        // start timer
        mainAct.getHandler().postDelayed(delayedAction, 1500);
    }
}
