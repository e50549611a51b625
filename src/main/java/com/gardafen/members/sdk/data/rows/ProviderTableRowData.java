/*
 * Row data that adds public display fields for a provider row: image, subtitles, flags and labels.
 * The constructor sets none of them and only passes its arguments to the base class, so a caller
 * must fill them after construction.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.json.JSONObject;

public final class ProviderTableRowData extends TableRowData {

    public String profileImage;
    public String locationSubtitle;
    public String graySubtitle;
    public boolean bhIsPsychiatrist;
    public boolean bhCanPrescribe;
    public boolean bhAcceptsVideo;
    public boolean bhNotAcceptingNewPatients;
    public String availableNow;
    public String vpcpLabel;
    public String vpcpTooltip;

    public ProviderTableRowData(String leftLabel, String rightLabel, JSONObject rawData, BaseViewController parentController) {
        super(leftLabel, rightLabel, rawData, parentController);
    }

}
