package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Thermometer readings screen. MainActivity keeps the readings that another app hands over in the
 * "temps.list" intent extra; login and the end of sign-up drop them.
 */
public class KinsaViewController extends BaseViewController {

    /**
     * The last readings received, as the raw extra text; null when there are none.
     */
    public static String kinsaData;
}
