/*
 * A tappable row that pairs a tinted checkbox or radio button with a text label for one field
 * option, keeping checked state, error state, links and accessibility text in step. The
 * constructor builds both child views, preselects the option, and sets up click routing. The route
 * depends on whether the option text carries links. Every state change funnels through one
 * internal checked-change listener. That listener runs the single listener and then the registered
 * list, clears any shown error, and reports selections to the owning container. The enabled flag
 * is shared by the click paths, the touch handler and the read-required agreement listener.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import java.util.ArrayList;
import java.util.List;

final public class CheckBoxFieldButton extends LinearLayout {

    /**
     * Chooses which button the constructor builds: MODE_CHECKBOX gives a TintableCheckBox, any
     * other mode a TintableRadioButton.
     */
    public enum Mode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }

    private FieldOption fieldOption;
    private TintableCheckBox checkBox;
    private TextView label;
    private Mode mode;
    /**
     * Besides mirroring setEnabled, this flag is cleared by the constructor for read-required
     * agreements, so the listener there blocks checking and runs the field action instead.
     */
    private boolean enabled = true;
    private int labelColor = Color.BLACK;

    private IFieldControllerActions vc;
    private MainActivity mainActivity;
    private FormCheckboxContainer formCheckboxContainer;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Called in insertion order after checkedChangeListener; a listener that changes the checked
     * state stops the rest of the chain.
     */
    private List<CompoundButton.OnCheckedChangeListener> checkedChangeListeners = new ArrayList<>();

    /** The disable checked change listener. */
    boolean disableCheckedChangeListener;

    /**
     * Instantiates a new check box field button.
     *
     * @param formCheckboxContainer the form checkbox container
     * @param mainAct the main act
     * @param vc the vc
     * @param fieldOption the field option
     * @param mode the mode
     */
    public CheckBoxFieldButton(final FormCheckboxContainer formCheckboxContainer, final MainActivity mainAct, IFieldControllerActions vc, final FieldOption fieldOption, Mode mode) {

        super(mainAct);

        this.fieldOption = fieldOption;
        this.formCheckboxContainer = formCheckboxContainer;
        this.mainActivity = mainAct;
        this.vc = vc;
        this.mode = mode;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The bottom margin depends on whether the field asks for dividers between items; see
        // getBottomMargin.
        params.bottomMargin = getBottomMargin(fieldOption);
        setLayoutParams(params);
        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);

        // The field color string is handed to the tintable button to colour it.
        String tintColor = fieldOption.field.color;
        if (mode == Mode.MODE_CHECKBOX) {
            checkBox = new TintableCheckBox(mainAct, tintColor);
        } else {
            checkBox = new TintableRadioButton(mainAct, tintColor);
        }


        setLabelFor(checkBox.getId());
        addView(checkBox);

        if (ApiInstance.isAutomatedTesting) {
            checkBox.setContentDescription("_CheckBoxFieldButton_FieldOption|" + fieldOption.text);
        }


        // Preselect
        if (fieldOption.selected) {
            // Preselection happens before the internal checked-change listener is attached further
            // down, so it does not reach listeners or the container.
            checkBox.setChecked(true);
        }


        // Label
        label = new TextView(mainAct);
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label.setTextColor(labelColor);
        label.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        setTextSize();
        addView(label);

        // Runs after addView, when label's id becomes the labelFor target in place of the checkbox
        // id set earlier.
        setLabelFor(label.getId());

        // With links, only the link spans and the checkbox react to taps; without links, a tap
        // anywhere on the row toggles the button.
        if (fieldOption.links.size() > 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(fieldOption.text);
            for (final Link link : fieldOption.links) {
                // Empty link strings are skipped, since they would match at index 0 and yield a
                // zero-length span.
                if (link.string.isEmpty()) continue;
                if (fieldOption.text.contains(link.string)) {
                    int indexOfLink = fieldOption.text.indexOf(link.string);

                    BoldClickableSpan boldClickableSpan = new BoldClickableSpan(labelColor) {
                        @Override
                        public void onClick(View widget) {
                            // contextMenuOpen is set by onCreateContextMenu, so span taps are
                            // ignored while the TalkBack links menu is open.
                            if (mainAct.contextMenuOpen == false) {
                                // Under TalkBack with several links, direct taps do nothing and
                                // links are reached through the context menu instead.
                                if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size() > 1) {
                                     return;
                                }
                                // Agreement options run the field action instead of opening the
                                // link URL.
                                if (fieldOption.field != null && fieldOption.field.action != null && fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
                                    vc.handleAction(fieldOption.field.action, fieldOption.field);
                                } else {
                                    vc.openUrl(link.url);
                                }
                            }
                        }

                    };
                    if (fieldOption.field.params.contains("TDFieldOptionIsAgreement") && fieldOption.field.params.contains("TDFieldOptionReadRequired")) {
                        if (fieldOption.field != null && fieldOption.field.action != null && enabled) {
                            // Clearing enabled here makes both click listeners below skip their
                            // work and routes checking attempts into the listener added next.
                            enabled = false;
                            setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Because enabled stays false, every attempt to check is
                                    // undone by setChecked(false) and triggers the field action
                                    // when one is set. That nested uncheck causes the internal
                                    // listener to stop at its state check.
                                    if (enabled && isChecked) {
                                        buttonView.setChecked(true);
                                    } else {
                                        buttonView.setChecked(false);

                                        if (enabled == false && isChecked) {
                                            if (fieldOption.field != null && fieldOption.field.action != null && fieldOption.field.action.type != null) {
                                                vc.handleAction(fieldOption.field.action, fieldOption.field);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                    ssb.setSpan(boldClickableSpan, indexOfLink, indexOfLink + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            label.setText(ssb);
            // LinkTouchMovementMethod lets the spans in the label receive taps.
            label.setMovementMethod(new LinkTouchMovementMethod());
            setLabelFor(label.getId());
            setLabelFor(checkBox.getId());
            // The checkbox toggles itself and then forwards the click to this row's own click
            // listener, only while enabled. In radio mode it forwards only if isChecked() is
            // false.
            checkBox.setOnClickListener(view -> {
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked()) {
                            callOnClick();
                        }
                    } else {
                        callOnClick();
                    }
                }
            });
        } else {
            label.setText(fieldOption.text);
            // In radio mode a tap on an already checked row does nothing, so a selected radio
            // button is not toggled off by the row.
            this.setOnClickListener(view -> {
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked()) {
                            checkBox.performClick();
                        }
                    } else {
                        checkBox.performClick();
                    }
                }
            });
        }


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set by setChecked(boolean), so changes made from code reach no listener, clear
                // no error and do not notify the container.
                if (disableCheckedChangeListener) {
                    return;
                }

                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }

                for(int i=0; i<checkedChangeListeners.size(); i++)
                {
                    CompoundButton.OnCheckedChangeListener listener = checkedChangeListeners.get(i);
                    if(listener == null)
                        continue;
                    listener.onCheckedChanged(buttonView, isChecked);
                    // A listener that flipped the state, such as the read-required agreement
                    // listener, ends processing here. Error clearing and didSelectCheckbox then do
                    // not run for a change that was undone.
                    if (buttonView.isChecked() != isChecked) {
                        return;
                    }
                }

                // Any user change of state removes an error shown on this option and hides the
                // activity-wide error.
                if (checkBox.getErrorStatus()) {
                    checkBox.setErrorStatus(false);
                    mainAct.hideError();
                }

                // Only checking is reported to the container; unchecking is not.
                if (isChecked) {
                    didSelectCheckbox();
                }
            }
        });

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);


    }

    /**
     * Returns pixel sizes from dimension resources: the divider margin when
     * TDFieldOptionShowDividerBetweenItems is present, otherwise the normal field padding.
     */
    protected int getBottomMargin(FieldOption fieldOption) {
        if(fieldOption.field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin);
        } else {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_field_padding);
        }
    }

    /**
     * Starts from the field body font and overrides typeface and size from the field layout when
     * set. The size is scaled by scaledDensity, so fontSize 16 at density 2.0 gives 32.
     */
    private void setTextSize(){
        TDFont textFont = TDFonts.fieldBodyFont();
        Layout layout = fieldOption.field.layout;
        if(layout != null) {
            if (layout.font != null) {
                textFont.setTypeface(layout.font.toTypeface());
            }
            if (layout.fontSize != null) {
                textFont.setSize(layout.fontSize * ApiInstance.scaledDensity);
            }
        }

        TDFont.setFont(label,textFont);
    }

    /**
     * Only agreement options get custom descriptions, and none while automated testing is on. The
     * label text gets a hint appended, and the checkbox is described as an agreement with a
     * double-tap hint.
     */
    public void setLabels() {
        if (!ApiInstance.isAutomatedTesting) {
            if (fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
                label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                checkBox.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

                String labelDescription = fieldOption.text;
                if (fieldOption.text != null && fieldOption.links != null) {
                    if (fieldOption.links.size() > 0) { // if there are links...
                        // A single link spanning the whole text makes the label one action, so the
                        // plain activate hint fits. Otherwise the user is pointed to the links
                        // menu.
                        if (fieldOption.links.size() == 1 && fieldOption.links.get(0).string.equalsIgnoreCase(fieldOption.text)) {
                            labelDescription = labelDescription + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                        } else {
                            labelDescription = labelDescription + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap and hold for links menu.");
                        }
                    }
                }
                label.setContentDescription(labelDescription);

                String string = ApiInstance.activityHelper.getLocalizedString("%s Agreement.", label.getText()) + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                checkBox.setContentDescription(string);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled or when links exist, the press highlight is skipped and the default
        // handling runs; a click is still issued on ACTION_UP.
        if (enabled == false || fieldOption.links.size() > 0) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.callOnClick();
            }
            return super.onTouchEvent(event);

        }
        // The label is highlighted while pressed or dragged and gets its normal colour back on any
        // other action.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            label.setTextColor(ColorUtils.getHighlightColor(labelColor));
        } else {
            label.setTextColor(labelColor);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.callOnClick();
        }

        // Returning true consumes the gesture so the later MOVE and UP events also arrive here.
        return true;
    }

    /**
     * Sets the checked change listener.
     *
     * @param checkedChangeListener the new checked change listener
     */
    public void setCheckedChangeListenerSingle(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Duplicates, judged by equals, are ignored; unlike setCheckedChangeListenerSingle, earlier
     * listeners are kept.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        if(!this.checkedChangeListeners.contains(checkedChangeListener)) {
            this.checkedChangeListeners.add(checkedChangeListener);
        }
    }

    /**
     * Sets the enabled.
     *
     * @param enabled the new enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
        // Losing focusability keeps a disabled row out of keyboard focus; the enabled flag also
        // blocks the click paths.
        this.setFocusable(enabled);
        this.enabled = enabled;
    }

    /**
     * Sets the checked.
     *
     * @param checked the new checked
     */
    public void setChecked(boolean checked) {
        // The flag brackets the call so the internal listener returns at once for this
        // programmatic change.
        disableCheckedChangeListener = true;
        checkBox.setChecked(checked);
        disableCheckedChangeListener = false;
    }

    /**
     * Checks if is checked.
     *
     * @return true, if is checked
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Sets the error status.
     */
    public void setErrorStatus() {
        checkBox.setErrorStatus(true);
    }


    /**
     * Checks if is valid.
     *
     * @return true, if is valid
     */
    public boolean isValid() {
        // An option counts as valid only when checked.
        return this.isChecked();
    }

    /**
     * On configuration changed.
     */
    public void onConfigurationChanged() {
        // Reapplies the font from the current scaledDensity and rebuilds the accessibility
        // descriptions.
        setTextSize();
        setLabels();
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Under TalkBack and outside automated testing, the focus event is replaced by a spoken
        // summary of label, checked state and whether the row is active. All other events pass
        // through.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            StringBuilder sb = new StringBuilder();

            sb.append(label.getText()).append(localize(", checkbox."));

            if (this.isChecked()) {
                sb.append(localize("Checked."));
            } else {
                sb.append(localize("Not checked."));
            }

            sb.append("\n");

            if (enabled == true) {
                sb.append(localize("Double tap to activate."));
            } else {
                sb.append(localize("Not active."));
            }

            announceForAccessibility(sb.toString());
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    /**
     * On create context menu.
     *
     * @param menu the menu
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // The links submenu is built only under TalkBack when links exist, and the activity is
        // flagged so span taps are ignored meanwhile.
        if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size() > 0) {
            mainActivity.contextMenuOpen = true;
            mainActivity.saveAccessibilityFocusView();
            menu.clear();
            SubMenu subMenu = menu.addSubMenu("Links");
            for (final Link link : fieldOption.links) {
                // Links whose URL is exactly this literal are left out of the menu.
                if (link.url.equals("http://bold")) {
                    continue;
                }
                MenuItem menuItem = subMenu.add(link.string);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"));
                        vc.openUrl(link.url);

                        // Returning false lets the menu handle the item normally after the URL has
                        // been opened.
                        return false;
                    }
                });

            }
        }
        super.onCreateContextMenu(menu);
        // The open announcement is made even when no links submenu was added.
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Menu Open"));
    }

    /**
     * Did select checkbox.
     */
    public void didSelectCheckbox() {
        // Lets the owning container react to this option being checked.
        formCheckboxContainer.didSelectCheckbox(this);
    }

    /**
     * Checks if is error showing.
     *
     * @return true, if is error showing
     */
    public boolean isErrorShowing() {
        return checkBox.getErrorStatus();
    }

    /**
     * Dismiss error status.
     */
    public void dismissErrorStatus() {
        checkBox.setErrorStatus(false);
    }

    /**
     * Delegates to StringUtils.localized.
     */
    private String localize(String string) {

        return StringUtils.localized(string);
    }
}
