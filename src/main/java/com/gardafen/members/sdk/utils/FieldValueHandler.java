/*
 * Contract for an object bound to one Field: it returns that Field, gets and sets its value as an
 * untyped Object, reports a bottom margin, and exposes two no-argument hooks whose effects each
 * implementer defines.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Field;

public interface FieldValueHandler {

    Field getField();
    Object getFieldValue();
    public void setFieldValue(Object value);
    public int getBottomMargin();
    public void conditionalFieldAction();
    public void onConfigurationChanged();

}
