/*
 * Builds one row of the message-center inbox list. The constructor inflates the row layout and
 * adds an unread marker when the message has not been viewed. It then tags the view with its data
 * and runs performSetup, which applies the inherited label, badge, background, thumbnail and
 * ellipsize handlers in a fixed order. When the list is empty, the name label is restyled as a
 * centered gray placeholder line. With TalkBack on, an accessibility-focus event is replaced by
 * one spoken summary built from the row data: unread state, sender and time or date, title, at
 * most about 150 characters of body, thread count and an open hint.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;

public class MessageCenterInboxCellView extends TableRow 
{
    protected MainActivity mainActivity;
    protected ListViewController listViewController;
    protected LinearLayout showMoreViewsContainer;
    /**
     * Not used by this class itself; it is only forwarded to handleBackgroundColor and
     * handleViewFinalizingTasks.
     */
    protected int counter;
    /**
     * Supplied by the caller; when true, handleNameLabel restyles the name label as the empty-list
     * placeholder whatever its text.
     */
    protected boolean noMessages;

    public MessageCenterInboxCellView(MainActivity activity, TableRowData data, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter, boolean noMessages)
    {
        super(activity);
        this.rowData = data;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.noMessages = noMessages;

        // Inflation runs first so rowView is created and attached before the unread marker and the
        // setup handlers run.
        initView();
        if (!data.viewed) {
            this.addUnreadMarker(listViewController);
        }

        // Stores the row data under table_row_key, so code that holds only the view can get its
        // data back.
        this.setTag(R.id.table_row_key, this.rowData);
        this.performSetup();
    }

    /**
     * Inflate the inbox row view layout
     */
    protected void initView(){
        LayoutInflater inflater = (LayoutInflater) this.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, layout attributes on the layout's root are not applied at inflation;
        // the view only joins the hierarchy through addView below.
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_center_inbox, null);
        // Lets pressed and selected states of the row reach the inflated content, so the whole row
        // highlights together.
        rowView.setDuplicateParentStateEnabled(true);

        this.addView(rowView);
    }

    /**
     * Set up the row's click listener, labels, badge and styling
     */
    @Override
    protected void performSetup() {
        this.setRowClickListener(this.listViewController, this.rowData, this);

        this.handleRightLabel(this.rowData);
        this.handleNameLabel(this.rowData);
        this.handleSenderNameLabel(this.rowData);
        this.handleSublabel(this.rowData);

        this.handleMessageThreadBadge(rowData);
        this.handleLowerSublabel(this.rowData, this.listViewController);
        this.handleBackgroundColor(this.listViewController, this.rowData, this.counter);
        this.handleThumbnails(this.listViewController, this.rowData);
        this.handleEllipsize(this.rowData);
        this.handleViewFinalizingTasks(this.listViewController, this.rowData, this.counter, this.showMoreViewsContainer);
    }

    @Override
    protected TextView handleNameLabel(TableRowData data) {
        // The base class does the standard label work first; this override only restyles its
        // result afterwards.
        TextView nameLabel = super.handleNameLabel(data);

        // When the list holds no messages, the name label fills the whole row, centered and gray,
        // as a placeholder line. A null data.nameLabel is not treated as the placeholder.
        if (this.noMessages || "YOU HAVE NO MESSAGES".equals(data.nameLabel)) {
            TDFont.setFont(nameLabel, TDFonts.regularFont());
            nameLabel.setTextColor(Color.GRAY);
            nameLabel.setGravity(Gravity.CENTER);
            nameLabel.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            nameLabel.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        return nameLabel;
    }

    @Override
    public void onConfigurationChanged(){
        // Each label is checked for null because it may not exist for this row; all four get the
        // same message-thread sub-label font.
        if(this.senderNameLabel != null)
            TDFont.setFont(this.senderNameLabel,TDFonts.messageThreadSubLabelFont());
        if(this.lowerSubLabelTV != null)
            TDFont.setFont(this.lowerSubLabelTV,TDFonts.messageThreadSubLabelFont());
        if(this.messageThreadNumTextView != null)
            TDFont.setFont(this.messageThreadNumTextView,TDFonts.messageThreadSubLabelFont());
        if(this.subLabelTextView != null)
            TDFont.setFont(this.subLabelTextView,TDFonts.messageThreadSubLabelFont());
    }


    @Override
    public void sendAccessibilityEvent(int eventType) {
        // The default dispatch is kept unless TalkBack is on, automated testing is off and the
        // event is accessibility focus. In that case super is not called, and the custom
        // announcement below is spoken instead.
        if (ApiInstance.isAutomatedTesting || !ApiInstance.isTalkbackEnabled() || eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            super.sendAccessibilityEvent(eventType);
        } else {
            StringBuilder sb = new StringBuilder();
            if (!this.rowData.viewed) {
                sb.append(ApiInstance.activityHelper.getLocalizedString("Unread message.") + " ");
            }

            // A sub-label shorter than 9 characters is read as a time and gets "at"; a longer one
            // gets "on". For example, "10:45 AM" has 8 characters and is read "at 10:45 AM".
            if (this.rowData.subLabel.length() < 9) {
                sb.append(ApiInstance.activityHelper.getLocalizedString("Message from %s at %s.", this.rowData.messageSenderLabel, this.rowData.subLabel));
            } else {
                sb.append(ApiInstance.activityHelper.getLocalizedString("Message from %s on %s.", this.rowData.messageSenderLabel, this.rowData.subLabel));
            }

            if (this.rowData.nameLabel != null) {
                sb.append(" ");
                sb.append(this.rowData.nameLabel);
                sb.append(". ");
            }

            Spannable contentSpan = this.rowData.subLabelLower;
            if (contentSpan != null) {
                // A body up to 151 characters long is spoken whole.
                int stopSpanSearch = contentSpan.length() - 1;
                if (stopSpanSearch > 150) {
                    // The search for a space starts at index 150, so the cut lands on a word
                    // boundary. For a 300-character body whose first space at or after 150 is at
                    // 157, the first 157 characters are spoken.
                    stopSpanSearch = contentSpan.toString().indexOf(' ', 150);
                    // With no space after 150, the whole text is kept and "Content truncated."
                    // is not added.
                    if (stopSpanSearch == -1) {
                        stopSpanSearch = contentSpan.length();
                    }
                } else {
                    stopSpanSearch = contentSpan.length();
                }

                sb.append(contentSpan.subSequence(0, stopSpanSearch));
                // A shorter cut means text was dropped, so the truncation notice is added;
                // otherwise the body just ends with a period.
                if (stopSpanSearch != contentSpan.length()) {
                    sb.append(". ");
                    sb.append(ApiInstance.activityHelper.getLocalizedString("Content truncated."));
                } else {
                    sb.append(".");
                }
            }

            if (this.rowData.tdMessage != null) {
                // Any count of 1 or less, including 0, is announced as "1 thread."
                if (this.rowData.tdMessage.numThreads > 1) {
                    sb.append(" ");
                    sb.append(ApiInstance.activityHelper.getLocalizedString("%s threads.", this.rowData.tdMessage.numThreads));
                } else {
                    sb.append(" ");
                    sb.append(ApiInstance.activityHelper.getLocalizedString("1 thread."));
                }
            }

            // The summary is announced directly, so the row's own focus event is never sent down
            // this path.
            this.announceForAccessibility(sb.append(" ").append(ApiInstance.activityHelper.getLocalizedString("Double tap to open message")).toString());
        }

    }
}
