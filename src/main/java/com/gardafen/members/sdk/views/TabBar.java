/*
 * Builds a horizontal row of tappable tabs from a field's field_data JSON. The constructor reads
 * the tab width, the spacing and the label offset, then adds one vertical icon-over-label view per
 * tab, with fixed-width spacers between tabs. Tapping a tab hands its url to the controller. As a
 * field it carries no value, so the value and configuration callbacks do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TabBar extends LinearLayout implements FieldValueHandler {

    private IFieldControllerActions controller;
    private Context context;
    public static String TYPE = "tabBar";
    private int spacing = -1;
    private int labelTopSpacing = -1;
    private int tabWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    private Field field;

    /**
     * Adds a new tab bar at layoutIndex in rootView and always reports success.
     */
    public static boolean create(final Context context, final ViewGroup rootView, final Field field, int layoutIndex, final IFieldControllerActions controller) {
        TabBar tabBar = new TabBar(context, field, controller);
        UIFactory.Helpers.addToRootView(tabBar, rootView, layoutIndex);
        // if we use constraint layouts lets set up the appropriate layout params.
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return true;
    }

    public TabBar(Context context, Field field, IFieldControllerActions controller) {
        super(context);
        this.field = field;
        this.context = context;
        this.controller = controller;
        float density = getResources().getDisplayMetrics().density;

        LayoutParams linearParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The field's padding values become outer margins in dp, while field.topMargin is added as
        // raw pixels without scaling.
        linearParams.setMargins(Math.round(field.padding.left * density), Math.round(field.padding.top * density) + field.topMargin, Math.round(field.padding.right * density), Math.round(field.padding.bottom * density));

        setLayoutParams(linearParams);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Without a field_data object, the bar is left with no tabs.
        Object data = field.data.get("field_data");
        if (data != null && data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            // optInt returns 0 for a missing key, so tab_spacing and label_top_spacing replace
            // their -1 defaults whenever field_data is present. A missing tab_spacing then means
            // no spacers are added.
            tabWidth = object.optInt("tab_width", tabWidth);
            spacing = object.optInt("tab_spacing");
            labelTopSpacing = object.optInt("label_top_spacing");

            JSONArray tabsArray = object.optJSONArray("tabs");

            if (tabsArray != null) {
                for (int i = 0; i < tabsArray.length(); i++) {
                    // optJSONObject gives null for a non-object entry. addTabView ignores it, but
                    // a spacer is still added after it.
                    final JSONObject tab = tabsArray.optJSONObject(i);
                    addTabView(tab);

                    boolean lastObject = i == tabsArray.length() - 1;
                    // Spacers go only between tabs, never after the last one.
                    if (spacing != 0 && !lastObject) {
                        addSpacerView();
                    }
                }
            }
        }
    }

    private void addSpacerView() {
        View view = new View(context);
        // The spacer is tab_spacing dp wide and fills the bar's height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(context.getResources().getDisplayMetrics().density * spacing), ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        addView(view);
    }

    private void addTabView(final JSONObject tab) {
        if (tab == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout tabView = new LinearLayout(context);
        tabView.setOrientation(LinearLayout.VERTICAL);
        tabView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // WRAP_CONTENT is negative, so it is passed on unchanged; a real width is converted from
        // dp to pixels.
        tabView.setLayoutParams(new LinearLayout.LayoutParams(tabWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? tabWidth : Math.round(tabWidth * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        tabView.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);

        addView(tabView);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // After field_data is parsed, a missing label_top_spacing is 0, so this margin is set to 0
        // rather than skipped.
        if (labelTopSpacing != -1) {
            textViewLayoutParams.topMargin = (Math.round(density * labelTopSpacing));
        }
        textView.setLayoutParams(textViewLayoutParams);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        TDFont font = TDFonts.tagLabelFont();
        if (this.field.params.contains("TDFieldOptionBold")) {
            TDFont.setFont(textView, font.inBold());
        } else {
            TDFont.setFont(textView, font);
        }
        textView.setText(tab.optString("title"));
        // The label colour is fixed and does not depend on the field's colour.
        textView.setTextColor(0xFF21213B);

        // Line breaks in the title are replaced by spaces for the spoken description.
        textView.setContentDescription(textView.getText().toString().replace("\n", " "));
        AccessibilityUtils.defineAsButtonForAccessibility(textView);

        tabView.addView(textView);

        ImageView imageView = new ImageView(context);
        setTabIconImage(imageView, tab.optString("icon"));
        setTabIconSize(imageView, tab.optInt("icon_width"), tab.optInt("icon_height"));
        setTabIconTint(imageView, tab.optString("icon_tint"));
        // Inserted at index 0 so the icon sits above the label added before it.
        tabView.addView(imageView, 0);

        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.openUrl(tab.optString("url"));
            }
        });
    }

    private void setTabIconTint(ImageView imageView, String icon_tint) {
        if (icon_tint.isEmpty()) {
            return;
        }

        imageView.setColorFilter(ColorUtils.colorForColorString(context, icon_tint));
    }

    private void setTabIconSize(ImageView imageView, int width, int height) {
        // The icon is resized only when both dimensions are given and nonzero; otherwise it keeps
        // its default size.
        if (width == 0 || height == 0) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        imageView.setLayoutParams(new LayoutParams(Math.round(width * density), Math.round(height * density)));
    }


    private void setTabIconImage(ImageView imageView, String iconName) {
        int resourceId = Misc.getImageResourceId(context, iconName);
        // A resource id of 0 means no drawable has that name, so the image is left blank.
        if (resourceId != 0) {
            imageView.setImageResource(resourceId);
        }
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {

    }
}
