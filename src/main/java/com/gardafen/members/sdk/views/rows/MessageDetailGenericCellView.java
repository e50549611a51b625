/*
 * Builds an expandable row in a message detail list. The constructor inflates the layout, tags the
 * row with its data and runs performSetup. That setup applies the inherited label, link and
 * thumbnail handlers, adds one call-to-action button per message action field, and installs the
 * accessibility delegates. Clicking the row toggles between expandRow and collapseRow. These show
 * or hide the second sub-label, the right label, the action buttons and every container child
 * tagged "collapsible", and swap the sub-label between its full text and a tag-stripped body
 * preview. Both methods block user interaction and, 250 ms later, unblock it and send a focus
 * event for screen readers.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.message.MessageDetailCellAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.message.MessageTextContentAccessibilityDelegate;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

public final class MessageDetailGenericCellView extends TableRow {

    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    /**
     * A reference to the row itself, used inside collapseRow's delayed Runnable to send the focus
     * event.
     */
    private View thisView;

    /**
     * Filled by handleMessageActionFields, then read by expandRow, collapseRow and
     * onConfigurationChanged to show, hide and restyle the buttons.
     */
    ArrayList<CallToActionButton> actionButtons = new ArrayList<CallToActionButton>();

    public MessageDetailGenericCellView(MainActivity activity, TableRowData data, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
        super(activity);
        this.rowData = data;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.thisView = this;

        this.initView();

        this.setTag(R.id.table_row_key, this.rowData);
        this.performSetup();
    }
    /**
     * Inflate the row view layout
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_detail_generic, null);

        this.rowView.setDuplicateParentStateEnabled(true);
        this.addView(this.rowView);
    }
    /**
     * Clicking anywhere on the row toggles between the expanded and collapsed state.
     */
    @Override
    protected void setRowClickListener(ListViewController listViewController, TableRowData data, TableRow rowView) {
        this.setOnClickListener(new View.OnClickListener() {
            /**
             * Expand a collapsed row, collapse an expanded one
             */
            @Override
            public void onClick(View view) {
                // The toggle reads the collapsed state each time, so repeated taps alternate
                // between expanding and collapsing.
                if (MessageDetailGenericCellView.this.isCollapsed()) {
                    MessageDetailGenericCellView.this.expandRow();
                } else {
                    MessageDetailGenericCellView.this.collapseRow();
                }
            }
        });
    }
    /**
     * Set up the row's click listener, labels, action buttons and accessibility
     */
    @Override
    protected void performSetup() {
        this.setRowClickListener(this.listViewController, this.rowData, this);

        // *** Let's check for carrot in title
        this.handleCarrot(this.rowData);

        this.handleRightLabel(this.rowData);
        // Unlike the other row types, this row uses handleLinksV2.
        this.handleLinksV2(this.listViewController, this.rowData);

        this.handleNameLabel(this.rowData);

        this.handleMessageSenderThumbnail(this.listViewController, rowData);

        this.handleSublabel(rowData);
        this.handleLowerSublabel(this.rowData, this.listViewController);
        this.handleBackgroundColor(this.listViewController, this.rowData, this.counter);
        this.handleEllipsize(rowData);
        // Runs after the label and sub-label handlers, so the buttons anchor below whichever child
        // is last in the container at that point.
        this.handleMessageActionFields(rowData);

        this.handleViewFinalizingTasks(this.listViewController, this.rowData, this.counter, this.showMoreViewsContainer);

        // *** ACCESSIBILITY
        this.configureAccessibilityDelegates(this.rowData);
    }


    /**
     *
     * COLLAPSE & EXPAND ROW
     *
     */
    /**
     * Expand the message row
     */
    @Override
    public void expandRow(){
        super.expandRow();
        // Interaction stays blocked while the row changes state; the delayed Runnable below
        // re-enables it after 250 ms.
        ApiInstance.userInteractionEnabled = false;


        TDTextView subLabelTwo = (TDTextView)this.findViewById(R.id.common_row_sub_label_two);
        if(subLabelTwo!= null){
            subLabelTwo.setVisibility(VISIBLE);
            // makes it not ellipsized any longer.
            subLabelTwo.setMaxLines(999);
            subLabelTwo.setEllipsize(null);
            subLabelTwo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        TDTextView subLabel = (TDTextView)this.findViewById(R.id.common_row_sub_label);
        if(subLabel!= null){
            // Restore the original sub-label text.
            subLabel.setText(this.rowData.subLabel);
            // aggregate the title and sub-label into the nameLabel's description.
            subLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The screen reader reads title and sub-label as one text; for example, "Balance
            // alert" and "Today" give "Balance alert. Today".
            this.nameLabel.setContentDescription(this.rowData.nameLabel  +  ". " + this.rowData.subLabel);
        }

        TDTextView rightLabel = (TDTextView)this.findViewById(R.id.common_row_right_label);
        if(rightLabel!= null){
            rightLabel.setVisibility(GONE);
            rightLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // The buttons become visible and reachable by accessibility only while the row is
        // expanded.
        if(actionButtons.size()>0){
            for(CallToActionButton ctaButton : this.actionButtons) {
                ctaButton.setVisibility(VISIBLE);
                ctaButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        TableRow internalLayout = (TableRow) this.findViewById(R.id.row_internal_container);
        // Only direct children of the internal container are checked. Tags are cast to String, and
        // any tag containing "collapsible" anywhere matches.
        for(int i=0; i<internalLayout.getChildCount(); i++)
        {
            View v = internalLayout.getChildAt(i);

            if(v.getTag()!=null)
            {
                String tag = (String) v.getTag();
                if(tag.contains("collapsible")){
                    v.setVisibility(VISIBLE);
                    v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);// enables accessibility on collapsed elements
                }
            }
        }

        this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);//The cell has been expanded - aggregate all the text into the nameLabel

        // The delay lets the layout change settle before the focus event; focusing nameLabel makes
        // the screen reader read the combined description set above.
        this.listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                MessageDetailGenericCellView.this.nameLabel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250L);
        return;
    }

    /**
     * called when a message row cell is clicked.
     * collapses a row:
     * hide all collapsible content
     */
    @Override
    public void collapseRow(){
        super.collapseRow();
        ApiInstance.userInteractionEnabled = false;


        TDTextView subLabelTwo = (TDTextView)this.findViewById(R.id.common_row_sub_label_two);
        if(subLabelTwo!= null){
            subLabelTwo.setVisibility(GONE);
            subLabelTwo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TDTextView subLabel = (TDTextView)this.findViewById(R.id.common_row_sub_label);
        if(subLabel!= null){
            // Put the lower sub-label text, stripped of tags, in the sub-label.
            String newText = this.rowData.subLabelLower == null ? "" : this.rowData.subLabelLower.toString().replaceAll("<.*?>", "");
            subLabel.setText(newText);
            subLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TDTextView rightLabel = (TDTextView)this.findViewById(R.id.common_row_right_label);
        if(rightLabel!= null){
            rightLabel.setVisibility(VISIBLE);
            rightLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if(actionButtons.size()>0){
            for(CallToActionButton ctaButton : this.actionButtons) {
                ctaButton.setVisibility(GONE);
                ctaButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        // Reverses the expand loop: every direct child whose tag contains "collapsible" is hidden
        // and removed from accessibility.
        TableRow internalLayout = (TableRow) this.findViewById(R.id.row_internal_container);

        for(int i=0; i<internalLayout.getChildCount(); i++)
        {
            View v = internalLayout.getChildAt(i);

            if(v.getTag()!=null)
            {
                String tag = (String) v.getTag();
                if(tag.contains("collapsible")){
                    v.setVisibility(GONE);
                    v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            }
        }

        // The row's own accessibility importance is restored only after the delay. The focus event
        // then goes to the whole row rather than the hidden text.
        this.listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                MessageDetailGenericCellView.this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                MessageDetailGenericCellView.this.thisView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250L);
        return;
    }

    /**
     *
     * Adds the action buttons
     *
     */
    private void handleMessageActionFields(TableRowData data) {
        // Clearing first keeps buttons from an earlier run out of the list when setup runs again.
        this.actionButtons.clear();
        if (data.messageActionFields.size() > 0) {
            // The container is cast to TableRow and held as a RelativeLayout, so the buttons'
            // layout params below are RelativeLayout params.
            RelativeLayout internalLayout = (TableRow) MessageDetailGenericCellView.this.findViewById(R.id.row_internal_container);

            // put it at the bottom of the last view
            View lastView = internalLayout.getChildAt(internalLayout.getChildCount()-1);

            // Each button is placed BELOW previousId, and previousId then moves to that button.
            // With two fields, the first sits under the container's last child and the second
            // under the first.
            int previousId = lastView.getId();
            for (Field f : data.messageActionFields) {
                // Each field gets a listener that passes the clicked field's action and the field
                // itself to the list controller.
                f.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        listViewController.handleAction(field.action, field);
                    }
                };

                CallToActionButton ctaButton = new CallToActionButton(listViewController.activity, f);
                internalLayout.addView(ctaButton);
                this.actionButtons.add(ctaButton);

                // The params exist because addView has just given the button default params from
                // the container. A top margin and a right margin are then applied.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ctaButton.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, previousId);
                params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin), getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin), 0);
                previousId = ctaButton.getId();
            }
        }
    }

    // *** Font setup
    @Override
    public void onConfigurationChanged(){
        // After the base fonts are set, the date, title and body fonts are overridden here, and
        // each action button refreshes its own.
        super.onConfigurationChanged();

        if(this.rightLabel != null)
            TDFont.setFont(this.rightLabel,TDFonts.messageThreadDateFont());

        if(this.nameLabel != null)
            TDFont.setFont(this.nameLabel,TDFonts.messageTitleFont());
        for(CallToActionButton ctaButton : actionButtons){
            ctaButton.onConfigurationChanged();
        }

        if(this.lowerSubLabelTV != null)
            TDFont.setFont(this.lowerSubLabelTV,TDFonts.messageBodyFont());
    }

    /**
     * Sets up the accessibility delegates for the cell and its text content
     * @param rowData the row's data
     */
    private void configureAccessibilityDelegates(TableRowData rowData) {
        // The row gets a cell-level delegate built from its data. The title and body each get a
        // text-content delegate that also holds a reference to this row.
        ViewCompat.setAccessibilityDelegate(this, new MessageDetailCellAccessibilityDelegate(this, rowData));

        //Give the title and body text their own delegates (if they exist)
        if(this.nameLabel!= null) {
            MessageTextContentAccessibilityDelegate messageTextContentAccessibilityDelegate = new MessageTextContentAccessibilityDelegate(this.nameLabel, this);
            ViewCompat.setAccessibilityDelegate(this.nameLabel, messageTextContentAccessibilityDelegate);
        }
        if(this.lowerSubLabelTV!= null) {
            MessageTextContentAccessibilityDelegate messageTextContentAccessibilityDelegate = new MessageTextContentAccessibilityDelegate(this.lowerSubLabelTV, this);
            ViewCompat.setAccessibilityDelegate(this.lowerSubLabelTV, messageTextContentAccessibilityDelegate);
        }
    }

}
