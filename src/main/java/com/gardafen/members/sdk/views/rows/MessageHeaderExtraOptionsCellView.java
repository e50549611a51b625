/*
 * Builds an "extra option" row for a message header. The constructor inflates the layout, tags the
 * row with its data and runs performSetup, which applies the inherited thumbnail, link, label,
 * background and ellipsize handlers. The touch highlight color is derived by shifting the row
 * color's HSL lightness. When TalkBack is on and automated testing is off, every accessibility
 * event becomes an announcement of the name label, with an activation hint when the row has a cell
 * action.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

public final class MessageHeaderExtraOptionsCellView extends TableRow {

    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    /**
     * Set from the constructor and public, but not read anywhere in this class.
     */
    public boolean isNextCellAlsoExtraOption;

    /**
     *
     * Constructor for the MessageHeaderExtraOptionsCellView
     *
     */
    public MessageHeaderExtraOptionsCellView(MainActivity activity, TableRowData data, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter, boolean isNextCellAlsoExtraOption) {
        super(activity);
        this.rowData = data;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.isNextCellAlsoExtraOption = isNextCellAlsoExtraOption;

        this.initView();

        this.setTag(R.id.table_row_key, this.rowData);
        this.performSetup();
    }

    /**
     * Inflate the row view layout
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header_extra_option, null);
        rowView.setDuplicateParentStateEnabled(true);
        this.addView(rowView);
    }

    /**
     * Set up the row's click listener, labels, links and styling
     */
    @Override
    protected void performSetup() {
        this.setRowClickListener(this.listViewController, this.rowData, this);

        // *** Let's check for carrot in title
        this.handleCarrot(this.rowData);

        this.handleThumbnailGlide(listViewController,rowData);
        this.handleRightLabel(this.rowData);
        this.handleLinks(this.listViewController, this.rowData);

        this.handleNameLabel(this.rowData);
        this.handleSublabel(this.rowData);
        this.handleLowerSublabel(this.rowData, this.listViewController);
        this.handleBackgroundColor(this.listViewController, this.rowData, this.counter);
        this.handleThumbnails(this.listViewController, this.rowData);
        this.handleEllipsize(this.rowData);
        this.handleViewFinalizingTasks(this.listViewController, this.rowData, this.counter, this.showMoreViewsContainer);
    }

    /**
     * MessageHeaderExtraOptionsCellView
     *
     * getHighlightColor - overriden from superclass
     * returns the cell highlight color upon touch event
     *
     * @param startingColor the cell's color
     * @return the highlight color
     */
    @Override
    protected int getHighlightColor(int startingColor) {
        // Light colors are darkened by 20% and darker ones lightened, so the highlight always
        // contrasts with the row. Lightness 0.7 becomes 0.56, 0.4 becomes 0.75, and 0.1 becomes
        // 0.75. Results stay at or below 0.9.
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(startingColor,hsl);
        float l = hsl[2];
        if (l > 0.5f) {
            hsl[2] *= 0.8F;
        } else if (l > 0.25f) {
            hsl[2] += 0.35F;
        } else {
            hsl[2] += 0.65F;
        }

        return ColorUtils.HSLToColor(hsl);
    }

    /***
     * MessageHeaderExtraOptionsCellView - sendAccessibilityEvent override
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {

        // The replacement covers every event type, not only focus. In this branch super is not
        // called, so no event is dispatched.
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (this.rowData.cellAction != null) {
                // With a cell action set, the tap hint is appended; for example, a name label of
                // "Archive" is announced as "Archive. Double tap to activate."
                announceForAccessibility(this.rowData.nameLabel + ". " + "Double tap to activate.");
            }
            else {
                announceForAccessibility(this.rowData.nameLabel);
            }
        }

        else {
            super.sendAccessibilityEvent(eventType);
        }
    }

}
