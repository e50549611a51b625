/*
 * An image view whose accessibility description adds checkbox state wording while TalkBack is on
 * and automated testing is off. Inside a FormCellWithCheckMultiple the wording is appended to the
 * existing description; elsewhere it replaces it. With no description or an empty one, the value
 * is returned unchanged.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.ImageView;

import com.gardafen.members.sdk.ApiInstance;

public final class CheckButtonImageView extends ImageView {
    public CheckButtonImageView(Context context) { super(context); }


    @Override
    public CharSequence getContentDescription() {
        if (super.getContentDescription() == null || super.getContentDescription().toString().isEmpty())
            return super.getContentDescription();

        String text = super.getContentDescription().toString();

        if (ApiInstance.isAutomatedTesting || !ApiInstance.isTalkbackEnabled()) {
            return text;
        } else {
            if (this.getParent() instanceof FormCellWithCheckMultiple) {
                if (isSelected()) {

                    // Selection is read from isSelected, so callers must keep the selected state
                    // in step with the check.
                    text = text + " checkbox, selected. Double tap to activate.";
                } else {


                    text = text + " checkbox, not selected. Double tap to activate.";
                }
            } else {
                if (this.isSelected()) {


                    // Outside a FormCellWithCheckMultiple the original description text is dropped
                    // and only the state phrase is spoken.
                    text = "checkbox, selected. Double tap to activate.";
                } else {

                    text = "checkbox, not selected. Double tap to activate.";
                }
            }
            return text;
        }
    }
}
