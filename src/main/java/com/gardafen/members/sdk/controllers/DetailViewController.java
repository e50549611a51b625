/*
 * Fills a read-only detail screen from the detail_data object in screen_data before the base setup
 * builds the views. Each field is hidden by default and shown only when detail_data has a
 * non-empty string under the field's name. That value is then placed in the text, image or title,
 * depending on the field type. When TalkBack is on, onStart moves accessibility focus to the field
 * named name.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public class DetailViewController extends BaseViewController {

    public static final String NAME = "DetailViewController";

    @Override
    public void setupScreenWithData(Screen screen) {
        Object object = screen.data.get("screen_data");

        if (object != null && object instanceof JSONObject) {
            JSONObject object1 = ((JSONObject) object).optJSONObject("detail_data");

            if (object1 != null) {
                // Fields of types other than the three handled still become visible when a value
                // exists, but nothing is copied into them.
                for (Field field : screen.fields) {
                    field.params.add("TDFieldOptionIgnore");
                    String string = object1.optString(field.name);

                    if (!string.isEmpty()) {
                        field.params.remove("TDFieldOptionIgnore");


                        if (field.type.equals("formTextLabel")) {
                            field.text = string;

                            // A link field gets a single link whose text and URL are both the
                            // value, replacing any earlier links.
                            if (field.params.contains("TDFieldOptionIsLink")) {
                                field.links.clear();
                                Link link = new Link();
                                link.string = string;
                                link.url = string;
                                link.field = field;
                                field.links.add(link);
                            }
                        } else if (field.type.equals("webImage")) {
                            field.image = string;
                            // available_now is copied alongside the image, or stored as null when
                            // detail_data lacks it.
                            field.data.put("available_now", object1.optString("available_now", null));
                        } else if (field.type.equals("text")) {
                            field.title = string;
                        }
                    }
                }
            }
        }

        // Runs after the field edits so the views are built from the updated fields.
        super.setupScreenWithData(screen);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (ApiInstance.isTalkbackEnabled()) {
            for (Field field : this.screenData.fields) {
                if (field.name.equals("name")) {
                    View view = field.view;
                    view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

                    break; // Note: Remove break statement if there are more fields that we want to work with
                }
            }
        }
    }
}
