/*
 * Provides an autocomplete text input for one form field. The constructor reads the field's
 * options as text/value pairs from the controller's screen data and attaches a filtering adapter.
 * It also fetches the platform popup through reflection so the popup's focusability can be
 * switched. A hidden one-pixel helper view is added beside the field on attach and removed on
 * detach. While the dropdown is open the helper is visible, and accessibility actions on it are
 * passed to the first list row. getFieldValue maps the chosen option text back to its stored value
 * through optionValuesMap.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.activeandroid.util.ReflectionUtils;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("AppCompatCustomView")
public final class FormAutoCompleteEditTextView extends AutoCompleteTextView  implements FieldValueHandler {
    ActivityBase activity;
    BaseViewController vc;
    /**
     * A value of -1 means no focus target has been captured yet. filterField records the forward
     * focus id once, and dismissDropDown restores it after showDropDown has pointed focus into the
     * list.
     */
    int oldFocusId = -1;
    Field field;
    FormTextFieldContainer parentView;

    public DeactivationListener deactivationListener;
    public ActivationListener activationListener;

    public void setOnActivatedListener(ActivationListener listener)
    {
        this.activationListener = listener;
    }

    public void setOnDeactivatedListener(DeactivationListener listener)
    {
        this.deactivationListener = listener;
    }

    /**
     * Only NEXT does extra work, by asking the controller to move on from the container. Every
     * action, handled or not, still reaches the default handling below.
     */
    @Override
    public void onEditorAction(int editorAction)
    {
        //Handle the Done and Next buttons
        switch(editorAction)
        {
            //DONE
            case EditorInfo.IME_ACTION_DONE:
                break;

            //NEXT
            case EditorInfo.IME_ACTION_NEXT:
                vc.onFieldNextAction(parentView);
                break;

            case EditorInfo.IME_ACTION_GO:		case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:	case EditorInfo.IME_ACTION_NONE:
                break;

        }
        super.onEditorAction(editorAction);
    }
    /**
     * Reads screen_data[0][field.name] as an array of {text, value} objects. An exact-case
     * duplicate text keeps its first value. For example, Oak/1, oak/2, Oak/3 gives the list [Oak,
     * oak] and the map Oak→1, oak→2. If a JSONException occurs, the items collected so far are
     * still pushed to the container and returned.
     */
    public ArrayList<String> processAutocompleteData(boolean orderAscending){
        ArrayList<String> autocompleteData = new ArrayList<String>();
        try {
            JSONArray screenData = (JSONArray)vc.screenData.data.get("screen_data");
            JSONObject fieldData = (JSONObject)screenData.get(0);
            JSONArray textData = fieldData.getJSONArray(field.name);
            // The map is rebuilt on each call, so values left over from earlier screen data do not
            // survive a successful read.
            optionValuesMap = new HashMap<String, String>();
            for (int d = 0; d < textData.length(); d++){
                JSONObject textItem = textData.getJSONObject(d);
                String text = textItem.getString("text");
                if(!autocompleteData.contains(text)) {
                    autocompleteData.add(text);
                    optionValuesMap.put(text, textItem.getString("value"));
                }
            }
            if(orderAscending) {
                // The comparison ignores case, and Collections.sort is stable, so texts that
                // differ only in case keep their input order.
                Collections.sort(autocompleteData, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        parentView.setAutocompleteFieldData(autocompleteData);
        return autocompleteData;
    }
    /**
     * Maps an option's display text to the value that getFieldValue returns. It stays null until
     * processAutocompleteData has run.
     */
    HashMap<String, String> optionValuesMap;
    /**
     * Holds the row view built most recently for position 0. Tab focus, forwarded accessibility
     * actions and showDropDown's focus targets all use it.
     */
    private View firstPopupView;
    /**
     * Set only when the screen data holds options for this field, so filterField does nothing
     * otherwise.
     */
    Filter filter;
    private View mockAccessibilityView; // see onAttachedToWindow

    public FormAutoCompleteEditTextView(final ActivityBase activity, final BaseViewController vc, final Field field, final FormTextFieldContainer parentView){
        super(activity);
        this.activity = activity;
        this.vc = vc;
        this.field = field;
        this.parentView = parentView;

        // Registers this view as the field's view, which the delayed re-announcement below relies
        // on.
        field.view = this;
        // Locked fields get no IME action, and onTouchEvent also ignores their touches.
        if (field.params.contains("TDFieldOptionLocked"))
            this.setImeOptions(EditorInfo.IME_ACTION_NONE);
        else
            this.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if(field.screen != null) {
            ColorUtils.setCursorColor(this, field.screen.barColor);
        }else{
            ColorUtils.setCursorColor(this, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        this.setTextColor(Color.BLACK);
        TDFont.setFont(this, TDFonts.fieldBodyFont());

        // A "threshold" action sets how many typed characters start filtering. For example, "2"
        // gives 2, while "abc" or a missing action gives 3.
        if (field.action != null && field.action.type.equals("threshold") && !field.action.value.isEmpty()) {
            try {
                this.setThreshold(Integer.parseInt(field.action.value));
            } catch (NumberFormatException ex) {
                this.setThreshold(3);
            }
        }else{
            this.setThreshold(3);
        }

        try {
            JSONArray responseArray = (JSONArray) vc.screenData.data.get("screen_data");
            JSONObject data = (JSONObject) responseArray.get(0);
            // Without options for this field no adapter is attached, and the field behaves as
            // plain text.
            if (data.has(field.name)) {
                ArrayList<String> autocompleteData = processAutocompleteData(field.params.contains("TDFieldOptionSortAlphabetically"));
                this.parentView.setAutocompleteFieldData(autocompleteData);
                final SortedArrayAdapter adapter = new SortedArrayAdapter(activity, R.layout.gardafen_spinner_dropdown_item,autocompleteData);
                this.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                filter = adapter.getFilter();
                // Runs an initial filter pass on the current text, with this view as the listener
                // that receives the results.
                filter.filter(this.getText(),this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reselectField();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                reselectField();
            }

            void reselectField() {
                // With Talkback on, re-announce this field shortly after the selection changes
                if(ApiInstance.isTalkbackEnabled()) {
                    // After 500 ms a TYPE_VIEW_FOCUSED event goes through the
                    // sendAccessibilityEvent override below, which speaks the value and the
                    // editing hint.
                    FormAutoCompleteEditTextView.this.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        // Reflection reaches the private popup inside AutoCompleteTextView and then its inner
        // PopupWindow. Every later use of popupWindow checks it for null first.
        ListPopupWindow popup = (ListPopupWindow) ReflectionUtils.getPrivateField(AutoCompleteTextView.class, this, "mPopup");
        popupWindow = (PopupWindow) ReflectionUtils.getPrivateField(ListPopupWindow.class, popup, "mPopup");

        if (popupWindow != null) {
            // Each dismissal returns the popup to non-focusable. populatePopup turns focusability
            // back on when an accessibility action is forwarded.
            popupWindow.setOnDismissListener(() -> popupWindow.setFocusable(false));
        }
    }

    /**
     * Makes sure "Dropdown Open" is spoken once per opening, even though showDropDown can run
     * repeatedly while filtering. dismissDropDown resets it.
     */
    private boolean isPopupOpenAnnounced;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        configureAccessibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getParent() instanceof ViewGroup) {
            // The removal is posted so it does not change the parent's children while the parent
            // may be detaching them.
            final ViewGroup detachingParent = (ViewGroup) getParent();
            // The view is captured in a local variable because the field is cleared before the
            // posted removal runs.
            final View mockView = mockAccessibilityView;
            detachingParent.post(() -> detachingParent.removeView(mockView));
            mockAccessibilityView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Keep reporting window focus while the popup list is showing
        super.onWindowFocusChanged(hasWindowFocus || isPopupShowing());
    }

    /**
     * Runs on every attach. It adds a new helper view to the current parent and installs a
     * delegate on it; onDetachedFromWindow removes it again.
     */
    private void configureAccessibility() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) getParent();
            mockAccessibilityView = createAccessibilityView();

            parentView.addView(mockAccessibilityView);

            // Mock accessibility view that forwards actions to the first popup item
            ViewCompat.setAccessibilityDelegate(mockAccessibilityView, new AccessibilityDelegateCompat() {
                @Override
                public boolean performAccessibilityAction(View ourView, int action, Bundle args) {
                    // The popup is made focusable and updated first, so its rows can take the
                    // forwarded action.
                    if (popupWindow != null) {
                        populatePopup();
                    }

                    if (firstPopupView != null) {
                        // Forwards the action, such as a click, to row 0. If no row has been built
                        // yet, the default handling applies instead.
                        return firstPopupView.performAccessibilityAction(action, args);
                    }

                    return super.performAccessibilityAction(ourView, action, args);
                }

                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Places the helper right after this field in screen-reader traversal order.
                    info.setTraversalAfter(FormAutoCompleteEditTextView.this);
                }
            });

        }
    }

    private final PopupWindow popupWindow;

    private void populatePopup() {
        popupWindow.setFocusable(true);
        popupWindow.update();
    }

    @NonNull
    private View createAccessibilityView() {
        // Creates a focusable 1×1 transparent view. It starts GONE, and only showDropDown makes it
        // visible.
        View accessibilityView = new View(getContext());
        accessibilityView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        accessibilityView.setFocusable(true);
        accessibilityView.setVisibility(GONE);
        accessibilityView.setBackgroundColor(Color.TRANSPARENT);
        accessibilityView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return accessibilityView;
    }

    /**
     * Reruns the filter on the current text. The first call also captures the existing forward
     * focus target for dismissDropDown to restore.
     */
    public void filterField(){
        if(filter != null) {
            filter.filter(this.getText(), this);
        }
        if(oldFocusId == -1) {
            oldFocusId = getNextFocusForwardId();
        }
    }

    @Override
    public void setFieldValue(Object value){
    }

    @Override
    public Object getFieldValue() {
        // Matching is exact and case-sensitive. With Oak→1, the text "Oak" returns "1", while
        // "oak" or "Oa" returns the Editable text itself.
        if(optionValuesMap != null && optionValuesMap.size() > 0 && optionValuesMap.containsKey(getText().toString())){
            return(optionValuesMap.get(getText().toString()));
        }else{
            return(this.getText());
        }
    }

    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    @Override
    public Field getField() {
        return field;
    }


    public interface DeactivationListener {
        public void onDeactivate();
    }

    public interface ActivationListener {
        public void onActivate();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // Tab on key up moves focus into the open dropdown; the event then still takes the default
        // pre-IME handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && firstPopupView != null && isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstPopupView.requestFocus();
            }
        } else if(vc != null && vc.onFieldKeyEvent(parentView, event)) {
            // A key consumed by the controller skips the default pre-IME handling.
            return(true);
        //HANDLE BACK BUTTON PRESS IF KEYBOARD OPEN
        }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                this.setActivated(false);
                if(deactivationListener != null) deactivationListener.onDeactivate();
                this.activity.keyboardOpen = false;

        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // When the field loses accessibility focus while the popup is not focusable (no action has
        // been forwarded into it), the list is closed.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED && popupWindow != null && !popupWindow.isFocusable()) {
            dismissDropDown();
        }
        super.sendAccessibilityEventUnchecked(event);
    }

    @Override
    public void conditionalFieldAction(){

    }

    @Override
    public void onConfigurationChanged(){

    }

    //NOTIFY THE ACTIVATION LISTENER WHEN TOUCHED WHILE FOCUSED
    @Override
    public boolean onTouchEvent(MotionEvent event){

        //LOCKED FIELDS IGNORE TOUCHES
        if (field.params.contains("TDFieldOptionLocked"))
            return false;

        // isFocused is checked before the default handling, so the tap that first focuses the
        // field does not notify the listener.
        if (activationListener != null && this.isFocused()) activationListener.onActivate();
        return super.onTouchEvent(event);
    }

    /**
     * Returns true when no options are loaded. Otherwise the text must equal an option exactly:
     * with option "Oak", the text "oak" is invalid.
     */
    public boolean isValidOption(){
        if(optionValuesMap != null && optionValuesMap.keySet().size() >=1) {
            return optionValuesMap.containsKey(getText().toString());
        }else{
            return true;
        }
    }
    public void setErrorStatus(){
        parentView.setErrorStatus();
    }

    @Override
    public void dismissDropDown() {
        if(popupWindow != null) {
            // Announce that the popup window closed
            View contentView = popupWindow.getContentView();

            if (contentView != null) {
                contentView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Closed"));
            }
        }

        if(mockAccessibilityView != null) {
            mockAccessibilityView.setVisibility(GONE);
        }
        // After closing, the focus targets return to oldFocusId, which stays -1 if filterField has
        // never run.
        super.dismissDropDown();
        setNextFocus(oldFocusId);
        isPopupOpenAnnounced = false;
    }

    @Override
    public void showDropDown() {
        // The superclass opens the popup first, so its content view exists for the announcement.
        super.showDropDown();

        if(popupWindow != null) {
            View contentView = popupWindow.getContentView();

            if (contentView != null) {
                if (!isPopupOpenAnnounced) {
                    isPopupOpenAnnounced = true;
                    contentView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Open"));
                }
            }
        }

        if(firstPopupView != null) {
            // Down, right and forward focus point at row 0, so Tab or arrow keys move into the
            // list.
            setNextFocus(firstPopupView.getId());
        }

        // Make the mock accessibility view reachable while the dropdown is open
        if(mockAccessibilityView != null) {
            mockAccessibilityView.setVisibility(VISIBLE);
        }
    }

    /**
     * Applies one target id to every forward-style focus direction, including keyboard clusters on
     * API 26 and up.
     */
    private void setNextFocus(int id) {
        setNextFocusDownId(id);
        setNextFocusRightId(id);
        setNextFocusForwardId(id);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNextClusterForwardId(id);
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (ApiInstance.isTalkbackEnabled()) {
            String autoReadBack = "";

            autoReadBack = ApiInstance.activityHelper.getLocalizedString("Current value:") + " " + ApiInstance.activityHelper.getLocalizedString("Blank.") + " ";
            // Non-empty text replaces the blank phrase, for example "Current value: Oak. ".
            if (getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
                autoReadBack = ApiInstance.activityHelper.getLocalizedString("Current value:") + " " + getText().toString() + ". ";
            }

            // Focus announcements are suppressed during automated testing. Plain focus events
            // still speak the editing hint.
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                // On accessibility focus, read the title, element type, current value and interaction hint

                if(field != null && field.title != null ) {
                    announceForAccessibility(field.title + ". " + ApiInstance.activityHelper.getLocalizedString("Autocomplete.")
                            + " " + autoReadBack + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                }else{
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Autocomplete.") + " " + autoReadBack
                            + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                }
            } else if(eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED){
                // Read the element type, current value and interaction hint
                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Autocomplete.")
                        + " " + autoReadBack + ApiInstance.activityHelper.getLocalizedString("Editing. Type to filter by text."));
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class SortedArrayAdapter extends ArrayAdapter<String> {
        List<String> list;
        List<String> originalList;
        Context context;
        int layoutResourceId;

        public SortedArrayAdapter(Context context, int layoutResourceId, List<String> list) {
            super(context, layoutResourceId, list);
            this.list = new ArrayList<String>(list);
            this.originalList = list;

            this.context = context;
            this.layoutResourceId = layoutResourceId;

        }
        @NonNull
        @Override
        public Filter getFilter(){

            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint){
                    // Filtering uses the constraint argument, a copy of the text taken when the
                    // filter was requested, lowercased.
                    String l = constraint != null ? constraint.toString().toLowerCase() : "";
                    FilterResults result = new FilterResults();

                    List newList = new ArrayList<String>();
                    List containsText = new ArrayList<String>();
                    // Below the threshold the result is left empty, with count 0 and null values,
                    // so publishResults sets list to null and getCount returns 0. For example,
                    // with threshold 3, "oa" shows nothing.
                    if(l.length() >= getThreshold()) {
                        for (int index = 0; index < originalList.size(); index++) {
                            // Matching is a case-insensitive substring test, and entries are
                            // deduplicated by their lowercased, trimmed text. For [Red Oak, oak,
                            // Oak ] and the constraint "oak", the result is [Red Oak, oak].
                            if (originalList.get(index).toLowerCase().contains(l) && !containsText.contains(originalList.get(index).toLowerCase().trim())) {
                                newList.add(originalList.get(index));
                                containsText.add(originalList.get(index).toLowerCase().trim());
                            }
                        }
                        result.count = newList.size();
                        result.values = newList;
                    }
                    return result;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results){
                    list = (ArrayList<String>)results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Row 0 is cached again each time it is built, so the cache follows recycled views.
            if (position == 0) {
                firstPopupView = view;
            }
            return view;
        }

        @Override
        public int getCount() {
            if(list == null){
                return 0;
            }else{
                return list.size();
            }
        }

        @Override
        public String getItem(int position){
            return list.get(position);
        }
    }
}
