package com.gardafen.members.sdk.views.rows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONException;

/**
 * General table row; adds branding, the 24-hour tag and spoken pharmacy addresses on top of the
 * shared row handling.
 */
public final class CommonCellView extends TableRow {
    private TableRowData rowData;
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    public CommonCellView(MainActivity context, TableRowData row, ListViewController lvc, LinearLayout showMoreViewsContainer, int counter) {
        super(context);

        rowData = row;
        mainActivity = context;
        listViewController = lvc;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        initView();
        setTag(R.id.table_row_key, rowData);
        performSetup();
    }

    private void initView() {
        LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rowView = mInflater.inflate(R.layout.gardafen_row_list_view_common, null);

        // Essential for the background color and divider color
        rowView.setDuplicateParentStateEnabled(true);

        addView(rowView);
    }

    @Override
    protected void performSetup() {
        // Selectable status is set before the click listener and the rest of the row is built.
        setSelectableStatus(rowData);
        setRowClickListener(listViewController, rowData, this);

        handleCarrot(rowData);
        handleBranding(rowData);
        tagLabel = handle24hr(this, rowData.is24hr, rowData.brandColor, rowData.isMailOrder);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);

        // Name Label
        handleNameLabel(rowData);

        // Sub Label
        handleSublabel(rowData);

        // Set background
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);

        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // A non-empty accessibility label from the row data wins over every other spoken text;
        // skipped during automated testing.
        if ((eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting &&
                rowData != null && rowData.getAccessibilityLabel() != null && !rowData.getAccessibilityLabel().isEmpty()) {
            // Talkback will read aloud the per location accessibility label
            announceForAccessibility(rowData.accessibilityLabel);
        }
        // it will not run if talkback is off or has a custom message
        else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && rowData != null) {
            // Pharmacy rows have their name and address read out in place of the content
            // description.
            if (rowData.rawData != null && rowData.rawData.has("pharmacy_id")) {
                // activate for accessibility
                String activate = "\n" + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                // 24 hour label
                if (rowData.is24hr) {
                    activate = ". " + ApiInstance.activityHelper.getLocalizedString("24 hour location.") + activate;
                }
                StringBuilder contentCopy = new StringBuilder();
                // pull out address parts to add together
                try {
                    // getString throws when StoreName is missing; the catch then falls back to the
                    // default event.
                    String storeName = rowData.rawData.getString("StoreName");
                    String addressLine1 = rowData.rawData.optString("Address|AddressLine1", "");
                    String addressLine2 = rowData.rawData.optString( "Address|AddressLine2", "");

                    String city = rowData.rawData.optString("Address|City");
                    String state = rowData.rawData.optString("Address|State");
                    String zip = rowData.rawData.optString("Address|ZipCode");

                    // build up the parts of the string in the order defined before
                    // store name first
                    contentCopy.append(storeName);
                    contentCopy.append("\n");

                    // address line 1 and 2
                    if (!addressLine1.isEmpty()) {
                        contentCopy.append(addressLine1);
                        contentCopy.append(" ");
                        contentCopy.append(addressLine2);
                    }

                    // city with comma
                    if (!city.isEmpty()) {
                        contentCopy.append(city);
                        contentCopy.append(", ");
                    }

                    // state with space
                    if (!state.isEmpty()) {
                        contentCopy.append(state);
                        contentCopy.append(" ");
                    }

                    // zip
                    if (!zip.isEmpty()) {
                        contentCopy.append(zip);
                    }

                    contentCopy.append(activate);

                    // Talkback will read aloud the store name and address
                    announceForAccessibility(contentCopy.toString());
                } catch (JSONException ignored) {
                    // default behavior
                    super.sendAccessibilityEvent(eventType);
                }
            } else if (getContentDescription() != null) {
                // If talk back is on, read the content description followed by the statement to double tap to activate
                String message = getContentDescription().toString() + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                announceForAccessibility(message);
            } else {
                // default behavior
                super.sendAccessibilityEvent(eventType);
            }
        } else {
            // default behavior
            super.sendAccessibilityEvent(eventType);
        }
    }
}
