/*
 * One row of a list field. A right-aligned marker (a bullet by default, which the owner may
 * replace with a number) sits in a fixed-width column, and the item text is placed to its right.
 * The text is a FormTextLabelTextView built from a temporary Field carrying the option's text and
 * links. Both children overlap inside a FrameLayout; updateLayout positions them using iconWidth
 * and listItemPadding. updateLayout must run again after the marker text or font changes.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;

/**
 * ListItemView is the view for a list field item
 */
public final class ListItemView extends FrameLayout {

    /**
     * Package-private so ListView can restyle the marker and text directly.
     */
    FormTextLabelTextView listItemIcon;
    FormTextLabelTextView listItemText;

    public ListItemView (ActivityBase act, FieldOption item, IFieldControllerActions controllerActionListener) {
        super(act);

        Context context = getContext();

        listItemIcon = new FormTextLabelTextView(context);
        listItemIcon.setText("•");
        // Keep the bullet/number out of the accessibility tree
        listItemIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(listItemIcon);

        // This Field exists only to pass the option's text and links into the label constructor
        // together with the controller listener.
        Field itemText = new Field();
        itemText.title = item.text;
        itemText.links = item.links;

        listItemText = new FormTextLabelTextView(act, itemText, controllerActionListener);
        addView(listItemText);

        updateLayout();
    }

    public void updateLayout(){
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Example: at density 2 the text starts (30 + 10) * 2 = 80 px from the left.
        layoutParams.leftMargin = Math.round((iconWidth() + listItemPadding()) * getResources().getDisplayMetrics().density);

        listItemText.setLayoutParams(layoutParams);

        // adjust symbol icon width to fit label
        layoutParams = new LayoutParams(
                Math.round(iconWidth() * getResources().getDisplayMetrics().density),
                LayoutParams.WRAP_CONTENT);

        listItemIcon.setLayoutParams(layoutParams);
        // Right gravity keeps markers flush against the text column, so "9." and "10." end at the
        // same x.
        listItemIcon.setGravity(Gravity.RIGHT);

        // Only a bullet is adjusted: the column narrows by 3 units (60 to 54 px at density 2),
        // moving the bullet further from the text than a number sits.
        if(listItemIcon.getText().equals("•")) {
            // Bullet symbol adjustment
            listItemIcon.getLayoutParams().width = listItemIcon.getLayoutParams().width -
                    Math.round(3 * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * In density-independent units; updateLayout scales it by display density.
     */
    public float iconWidth(){
        return 30f;
    }

    public float listItemPadding(){
        return 10f;
    }

}
