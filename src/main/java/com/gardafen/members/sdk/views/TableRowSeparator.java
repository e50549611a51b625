/*
 * A blank View used as a row separator. Its three standard constructors let it be created in code
 * or inflated from XML, where its size and colour come from the layout.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class TableRowSeparator extends View {
    public TableRowSeparator(Context context) {
        super(context);
    }

    public TableRowSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRowSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
