/*
 * Adds a Google Maps view as a form field, but only when the device has Google Maps and a geo API
 * key; otherwise create returns false and builds nothing. The view fills its parent and links
 * itself back to the field through field.view. Its value is the field's text, or null when that
 * text is null or empty. Setting a value, the conditional action and configuration changes do
 * nothing here.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.MapView;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

public final class MapViewField extends MapView implements FieldValueHandler {

    public static String TYPE = "mapViewField";

    ////////////////////////////////////////////////////////////////////////////////

    public static boolean create(Context context, ViewGroup rootView, Field field,
                                 int fieldNumber) {

        //do not create a map without Google Maps or a geo key
        if (!Misc.doesHaveGoogleMaps() || !Misc.doesHaveGeoApiKey(context)) {
            // A false result means no view exists for this field, so field.view is not set by this
            // call.
            return false;
        }

        final MapViewField mapView = new MapViewField(context, field);

        UIFactory.Helpers.addToRootView(mapView, rootView, fieldNumber);
        // Runs after addToRootView, so the map is already a child of rootView when the field's
        // layout params are applied.
        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////

    private Field field;

    ///////////////////////////////////////////////////////////////////////////////

    public MapViewField(Context context, Field field_) {
        super(context);

        this.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        ));

        field = field_;
        // Links the field to this view, so code that holds only the Field can reach the map.
        field.view = this;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // FOR FIELD VALUE HANDLER
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Object getFieldValue() {
        // Example: text "" gives null and text "abc" gives "abc"; nothing from the map itself
        // feeds into the value.
        return (field.text != null && !field.text.isEmpty()) ? this.field.text : null;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public int getBottomMargin() {
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION CHANGED
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConfigurationChanged() {
    }
}
