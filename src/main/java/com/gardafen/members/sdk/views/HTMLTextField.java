/*
 * Turns a field's HTML title into a styled, tappable label and places it in a form. create builds
 * the view, lets the UI factory helper add it at the index with the field's params, applies the
 * field layout params only under a ConstraintLayout parent, and returns the helper's result.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;

/**
 * A text field whose title is HTML: the markup is shown styled, and its links can be tapped.
 */
public final class HTMLTextField extends FormTextLabelTextView {

    public static String TYPE = "htmlTextField";

    public static boolean create(Context context, ViewGroup parent, Field field, int index) {
        HTMLTextField view = new HTMLTextField(context, field);
        boolean result = UIFactory.Helpers.addFieldWithParams(context, parent, index, view, field);
        if (parent instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return result;
    }

    public HTMLTextField(Context context, Field field) {
        super(context, field);
        // Legacy mode parses the markup into styled spans and separates block elements such as
        // paragraphs with blank lines.
        setText(Html.fromHtml(field.title, Html.FROM_HTML_MODE_LEGACY));
        // Link spans only react to taps when this movement method is set.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
