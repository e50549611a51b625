package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

/**
 * The GardafenView for TableRowData data type.
 */
public final class TemplateCellView extends TableRow {

    /** The main activity. */
    private MainActivity mainActivity;

    /** The list view controller. */
    private ListViewController listViewController;

    /** The holder for view. */
    private LinearLayout showMoreViewsContainer;

    /** The row counter. */
    private int counter;

    /**
     * Instantiates a new Template cell view.
     *
     * @param mainActivity       the main activity
     * @param object             the object
     * @param listViewController the list view controller
     * @param container          the container
     * @param counter            the counter
     */
    public TemplateCellView(MainActivity mainActivity, TableRowData object,
                            ListViewController listViewController,
                            LinearLayout container, int counter) {
        // rowData and rowView are fields of TableRow. They must be set before performSetup, which
        // reads them.
        super(mainActivity);

        // Store a reference to the data
        rowData = object;

        // Store a reference to mainactivity
        this.mainActivity = mainActivity;

        // Store a reference to the list view controller
        this.listViewController = listViewController;

        // Store a reference to the container view
        this.showMoreViewsContainer = container;

        //store a reference to the counter
        this.counter = counter;

        // Create custom view
        initView();

        // The unread marker is added only when the data is not yet viewed, and before performSetup
        // runs.
        if(!object.viewed) {
            addUnreadMarker(listViewController);
        }

        // The data is tagged on the view under table_row_key so it can be read back from the view
        // later.
        setTag(R.id.table_row_key, rowData);

        // Default item setup
        performSetup();
    }


    private void initView()
    {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) mainActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout resource with custom view
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_center_inbox, null);
        addView(rowView);// Holds a ref. to the rowView
    }


    /**
     * The handlers run in a fixed order. Background and finalizing tasks come last, after all
     * labels, links and thumbnails are filled.
     */
    @Override
    protected void performSetup() {

        // Configure the OnClickListener for the row
        setRowClickListener(listViewController, rowData, this);

        // Determine if there should be a chevron
        handleCarrot(rowData);

        handleBranding(rowData);

        // Set the thumbnail
        handleThumbnailGlide(listViewController, rowData);

        // Set the cell right label
        handleRightLabel(rowData);

        // Set the left and right links
        handleLinks(listViewController, rowData);

        // Set the cell label
        handleNameLabel(rowData);

        // Set the sender name label
        handleSenderNameLabel(rowData);

        // Set the cell sub label
        handleSublabel(rowData);

        // Set the message thread badge sub label
        handleMessageThreadBadge(rowData);

        // Set the cell lower sub label
        handleLowerSublabel(rowData, listViewController);

        // Set the background color of the row
        handleBackgroundColor(listViewController, rowData, counter);

        // Display any required overlaid thumbnails
        handleThumbnails(listViewController, rowData);

        // Instantiate or clear any required truncate objects
        handleEllipsize(rowData);

        // Do any finalizing tasks
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }
}
