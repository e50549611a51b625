/*
 * Callback to be notified when a field is clicked; CustomButton calls it with its field.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.Field;

public interface ClickActionListener {
    public void onFieldClicked(Field field);
}
