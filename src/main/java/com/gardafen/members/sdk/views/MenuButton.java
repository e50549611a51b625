/*
 * Builds a menu row as a RelativeLayout with an optional colored left bar that marks the active
 * item, an optional tinted icon, a text label, an optional circular new-message badge, and thin
 * separators at the top and, for the last item, the bottom. The constructor creates the children
 * in a fixed order because the label's placement depends on the icon's generated id. Clicks are
 * forwarded to the field's clickActionListener, and the button carries no value of its own. With
 * TalkBack on, focus events are replaced by a spoken announcement built from the title, the
 * selected state and the badge's unread count.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

public final class MenuButton extends RelativeLayout implements FieldValueHandler {

    public static String TYPE = "menuButton";

    public static boolean create(Context context, ViewGroup rootView, final Field field, int fieldNumber) {

        final MenuButton menuButton = new MenuButton(context, field);
        UIFactory.Helpers.addToRootView(menuButton, rootView, fieldNumber);

        // Layout params from the field are applied only for a ConstraintLayout root; other roots
        // keep the LinearLayout params set in the constructor. The method returns true in every
        // case.
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        return true;
    }

    private Context context;
    private int fieldColor;
    private Field field;
    /**
     * Stays View.NO_ID unless setIcon finds an image resource; setLabel checks it to choose what
     * the label is placed against.
     */
    private int iconViewId = View.NO_ID;

    private FormTextLabelTextView newMessageIndicator;
    /**
     * Kept as a field so applyLayoutParams can recompute height and margins on the same object at
     * each configuration change.
     */
    protected LinearLayout.LayoutParams layoutParams;

    private ImageView icon;
    private View leftBar;
    private TextView label;

    public MenuButton(Context context, final Field field) {
        super(context);

        this.context = context;
        this.field = field;
        field.view = this;
        // Computed before any child is built, because setLeftBar and setIcon both paint with it.
        fieldColor = ColorUtils.colorForColorString(context, field.color);
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        applyLayoutParams();
        setBackgroundResource(R.drawable.gardafen_menu_button);

        // The left bar is added first, so children added later are drawn over it.
        setLeftBar();
        // setIcon must run before setLabel, because the label anchors to iconViewId, which stays
        // View.NO_ID when there is no icon.
        setIcon();
        setLabel();
        setNewMessageIndicator();

        // Every button gets a top separator, but only the item flagged TDFieldOptionIsLast gets a
        // bottom one, so a stack of buttons shows one line between rows.
        addView(getSeparatorView(RelativeLayout.ALIGN_PARENT_TOP));
        if (field.params.contains("TDFieldOptionIsLast"))
            addView(getSeparatorView(RelativeLayout.ALIGN_PARENT_BOTTOM));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is set on the field.
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            }
        });

        AccessibilityUtils.defineAsButtonForAccessibility(this);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // new messages indicator
    ///////////////////////////////////////////////////////////////////////////////

    private void setNewMessageIndicator() {
        // Without TDFieldOptionNewMessageIndicator the badge is never created, and
        // getNewMessageIndicator returns null.
        if (!field.params.contains("TDFieldOptionNewMessageIndicator"))
            return;

        //the message itself
        newMessageIndicator = new FormTextLabelTextView(context);

        int size = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_new_message_indicator_size);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);

        //position it to the right
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        //and add a little margin
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_text_view_bottom_padding);

        newMessageIndicator.setLayoutParams(layoutParams);

        newMessageIndicator.setBackgroundResource(R.drawable.gardafen_textview_circle_design);
        // Starts hidden, and nothing in this class makes it visible; its text and content
        // description are read back in sendAccessibilityEvent.
        newMessageIndicator.setVisibility(View.GONE);
        newMessageIndicator.setGravity(Gravity.CENTER);

        addView(newMessageIndicator);
    }

    public FormTextLabelTextView getNewMessageIndicator() {
        return newMessageIndicator;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ICON
    ///////////////////////////////////////////////////////////////////////////////

    private void setIcon() {
        // A result of 0 leaves the button without an icon, so iconViewId stays View.NO_ID and the
        // label falls back to the padding margin.
        int iconResourceId = Misc.getImageResourceId(context, field.image);
        if (iconResourceId == 0)
            return;

        icon = new ImageView(context);
        icon.setImageResource(iconResourceId);
        // The icon is tinted with the field color, the same color the left bar uses.
        icon.setColorFilter(fieldColor);

        // 25 dp converted to pixels; at density 2.0 the icon is 50 by 50 px.
        int iconSize = Math.round(getResources().getDisplayMetrics().density * 25);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        icon.setLayoutParams(params);
        // A generated id is needed because the label's RIGHT_OF rule refers to the icon by id.
        iconViewId = View.generateViewId();
        icon.setId(iconViewId);

        addView(icon);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // SEPARATOR
    ///////////////////////////////////////////////////////////////////////////////

    private View getSeparatorView(int alignRule) {
        final View separator = new View(context);
        separator.setBackgroundColor(getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // Both ends are inset by the menu padding, and alignRule is either ALIGN_PARENT_TOP or
        // ALIGN_PARENT_BOTTOM, as passed by the constructor.
        separatorLayoutParams.leftMargin = separatorLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
        separatorLayoutParams.addRule(alignRule);
        separator.setLayoutParams(separatorLayoutParams);

        return separator;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // LABEL
    ///////////////////////////////////////////////////////////////////////////////

    private void setLabel() {
        label = new TextView(context);
        // With TDFieldOptionCapitalizeCharacters the title is upper-cased using the default
        // locale.
        if (field.params.contains("TDFieldOptionCapitalizeCharacters"))
            label.setText(field.title.toUpperCase());
        else
            label.setText(field.title);

        setTextSize();

        label.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL);
        // With an icon, the label sits 12 dp right of it (24 px at density 2.0); without one, it
        // starts at the menu padding from the left edge.
        if (iconViewId != View.NO_ID) {
            labelLayoutParams.leftMargin = Math.round(getResources().getDisplayMetrics().density * 12);
            labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconViewId);
        }
        else {
            labelLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
        }
        label.setLayoutParams(labelLayoutParams);

        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        }

        addView(label);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // SET TEXT SIZE
    ////////////////////////////////////////////////////////////////////////////////

    private void setTextSize() {
        // Applies the call-to-action font to the label; it runs again on each configuration
        // change.
        TDFont.setFont(label, TDFonts.callToActionButtonFont());
    }

    ///////////////////////////////////////////////////////////////////////////////
    // LEFT BAR
    ///////////////////////////////////////////////////////////////////////////////

    private void setLeftBar() {
        leftBar = new View(context);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_bar_width), LayoutParams.MATCH_PARENT);
        barParams.bottomMargin = barParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftBar.setLayoutParams(barParams);
        leftBar.setBackgroundColor(fieldColor);
        // Hidden until setActive(true); its visibility is also what sendAccessibilityEvent uses to
        // decide whether to say "Selected".
        leftBar.setVisibility(View.INVISIBLE);
        addView(leftBar);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public Object getFieldValue() {
        // Menu buttons hold no value, so the result is always null.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // BOTTOM MARGIN
    // ///////////////////////////////////////////////////////////////////////////////

    @Override
    public int getBottomMargin() {
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // CONDITIONAL FIELD
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void conditionalFieldAction() {
    }

    ///////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION CHANGED
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConfigurationChanged() {
        // Reapplies the font and layout params so dimension resources are read again for the new
        // configuration.
        setTextSize();
        applyLayoutParams();
    }

    private void applyLayoutParams( ) {

        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_height);

        // Example: padding.left 8 at density 2.0 gives a 16 px left margin; the top margin also
        // adds field.topMargin without scaling it.
        layoutParams.setMargins(
                Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
                Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );

        setLayoutParams(layoutParams);
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void setActive(boolean active) {
        leftBar.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public void sendAccessibilityEvent(int eventType) {
        // Only accessibility-focus events while TalkBack is on and automated testing is off are
        // turned into an announcement; every other event goes to the default handling.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (ApiInstance.isAutomatedTesting || !ApiInstance.isTalkbackEnabled())
                return;

            String label = field.title.toUpperCase();
            String messenger = "";

            // The badge counts only when its content description contains "unread"; its text is
            // then parsed as the count.
            if (newMessageIndicator != null && newMessageIndicator.getContentDescription() != null && newMessageIndicator.getContentDescription().toString().contains("unread")) {
                int numberOfUnreadMessage = -1;
                try {
                    numberOfUnreadMessage = Integer.parseInt(newMessageIndicator.getText().toString());
                } catch (NumberFormatException nfe) { }
                // Example: text "3" uses the "%s unread messages." phrase with 3; any count below
                // 2 uses the singular phrase; text that does not parse, such as "9+", leaves -1
                // and gives the generic "New messages." phrase.
                if (numberOfUnreadMessage != -1) {
                    if (numberOfUnreadMessage < 2)
                        messenger = "\n" + ApiInstance.activityHelper.getLocalizedString("1 unread message.") + " ";
                    else
                        messenger = "\n" + ApiInstance.activityHelper.getLocalizedString("%s unread messages.", numberOfUnreadMessage) + " ";
                } else {
                    messenger = "\n" + ApiInstance.activityHelper.getLocalizedString("New messages.") + " ";
                }
            }

            // A visible left bar means this item is the active one, so the announcement adds
            // "Selected." and offers to return instead of to activate.
            if (leftBar.getVisibility() == View.VISIBLE)
                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s button.", label) + " " + ApiInstance.activityHelper.getLocalizedString("Selected.") + " " + messenger + ApiInstance.activityHelper.getLocalizedString("Double tap to return."));
            else
                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s button.", label) + " " + messenger + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
        } else
            super.sendAccessibilityEvent(eventType);
    }
}
