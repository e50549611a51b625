/*
 * Builds a filter section header row whose label text is taken from the row's raw JSON under
 * "filter_super_header". The constructor stores its collaborators, inflates the header layout with
 * a fixed height, and then calls performSetup, which sets the text and inserts the row. Insertion
 * goes into showMoreViewsContainer when one is given; otherwise it goes into the controller's
 * screenItemsContainer ahead of its last three children, followed by an optional divider. Unlike
 * the other row views, it does not tag itself and runs none of the shared row handlers.
 */
package com.gardafen.members.sdk.views.rows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.TDTextView;

public final class FilterHeaderCellView extends TableRow {
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    private TDTextView superHeader;

    public FilterHeaderCellView(
            MainActivity context,
            FilterTableRowData row,
            ListViewController lvc,
            LinearLayout showMoreViewsContainer,
            int counter) {

        super(context);

        rowData = row;
        mainActivity = context;
        listViewController = lvc;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        initView();
        // No setTag call here, so this row carries no row data under table_row_key.
        performSetup();
    }

    private void initView() {
        LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rowView = mInflater.inflate(R.layout.gardafen_row_list_filter_header, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(ApiInstance.density * 55));
        // Fixes the row height at 55 dp; for example, at density 3.0 it is 165 px.
        setLayoutParams(param);
        addView(rowView);
    }

    @Override
    protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData rowData, int counter, LinearLayout showMoreViewsContainer) {
        if (showMoreViewsContainer != null) {
            showMoreViewsContainer.addView(this);
        } else {
            // Inserts before the last three children; with 5 children the index is 2, so those
            // three trailing views stay at the end.
            listViewController.screenItemsContainer.addView(this, listViewController.screenItemsContainer.getChildCount() - 3);
        }

        // The divider is placed right after the header in the same container.
        handleBottomDivider(listViewController, rowData, showMoreViewsContainer);
    }

    @Override
    protected void handleBottomDivider(ListViewController listViewController, TableRowData rowData, LinearLayout showMoreViewsContainer) {
        if ((rowData != null) && !rowData.hideBottomDivider) {
            // The second argument is true only when the controller is a
            // MessageCenterDetailViewController.
            View divider = listViewController.getSeparatorView(
                    false, (listViewController instanceof MessageCenterDetailViewController));
            if (showMoreViewsContainer != null) {
                showMoreViewsContainer.addView(divider);
            } else {
                listViewController.screenItemsContainer.addView(divider, listViewController.screenItemsContainer.getChildCount() - 3);
            }
        }
    }

    @Override
    protected void performSetup() {
        // find the super header view
        superHeader = findViewById(R.id.filter_header_label_textview);

        // show the super header if it exists
        if (superHeader != null) {
            // set the text
            superHeader.setText(rowData.rawData.optString("filter_super_header"));

            // full size layout params aligned to the parent bottom
            RelativeLayout.LayoutParams options = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            options.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // Runs after the label text is set, so the header is complete when it is added to the
        // container.
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        if (superHeader != null) {
            // Reapplies the light font after a configuration change, only when the header label
            // was found.
            TDFont.setFont(superHeader, TDFonts.lightFont());
        }
    }
}
