package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.gardafen.members.sdk.utils.Misc;

/**
 * Checked text view that will automatically manage typefaces
 */
public final class TDCheckedTextView extends CheckedTextView {

    /**
     * Default constructor
     * <p>
     * For full definition, refer to android documentation
     * {@link <a href=https://developer.android.com/reference/android/widget/CheckedTextView >android.widget.CheckedTextView</a>}
     *
     * @param context The application context
     * @param attrs   Attribute set
     */
    public TDCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Manage the typefaces for the content of the text view
        Misc.manageTextViewTypeface(context, this, attrs);
    }
}
