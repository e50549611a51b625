package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Logger;

public final class ConsultationSuccessViewController extends BaseViewController {

    public static final String NAME = "ConsultationSuccessViewController";

    @Override
    public void handleAction(Action action, Field field) {
        // Runs the base action first, then launches video only when a consult id is present.
        super.handleAction(action, field);
        // optString returns "" rather than null for a missing key, so both a null and an empty
        // id stop the launch.
        String cid = this.screenData.action != null && this.screenData.action.data != null
                ? this.screenData.action.data.optString("start_onDemand_consult_id")
                : null;

        Logger.TDLogI(this, "handleAction, cid: " + cid);
        if (cid == null || cid.isEmpty()) return;

        this.mainAct.findAndLaunchVideoConsult(cid);

    }
}
