/*
 * Adds an inline autocomplete results list to a form screen. The first field whose params contain
 * the search option becomes the active search field, and a list view is appended to the screen's
 * item container. Typing in or activating that field shows the list. Once the scroll view's height
 * changes, the list is sized from the field's bottom to the root view's bottom, the items after
 * the field are hidden and scrolling is locked. reloadData and getTextForIndex are hooks whose
 * base versions only detach the layout listener and return empty text, so subclasses fill
 * filteredArray and supply the row text. Choosing a row writes its text into the field without
 * triggering the watcher, stores the row's JSON as selectionParams for the next URL request, and
 * animates the list away.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextFieldEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchViewController extends BaseViewController {

    /**
     * Renders each filtered item as a single title row, taking the text from the controller's
     * getTextForIndex rather than from the JSON itself, and recycles rows through a Holder stored
     * in the view tag.
     */
    private class SearchResultsAdapter extends ArrayAdapter<JSONObject> {
        int layoutResourceId;
        Context context;
        ArrayList<JSONObject> data = null;

        public SearchResultsAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder = null;

            // A row is inflated only when no recycled view is supplied; the row and its title are
            // made non-focusable, which leaves key navigation to the ListView's own item
            // selection.
            if (row == null) {
                // The context must be an Activity or this cast throws; setupScreenWithData builds
                // the adapter with mainAct.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                row.setFocusable(false);

                holder = new Holder();
                holder.title = (TextView) row.findViewById(R.id.row_title);
                holder.title.setFocusable(false);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            final String title = getTextForIndex(position);
            holder.title.setText(title);
            // The localized string is passed to String.matches, so it acts as a regular expression
            // that must match the whole title. Both colour branches are needed because a recycled
            // row keeps whatever colour it was last given.
            if (title != null && title.matches(ApiInstance.activityHelper.getLocalizedString("Current Location"))){
                holder.title.setTextColor(mainAct.getResources().getColor(R.color.brandPurpleColor));
            } else {
                holder.title.setTextColor(mainAct.getResources().getColor(R.color.spinner_rows_text_color));
            }

            // A fresh listener is set on every bind and captures the current position, so a
            // recycled row never reports the item it showed before.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Misc.hideSoftKeyboard(mainAct);
                    onRowSelected(position);
                }
            });

            return row;
        }

        class Holder {
            TextView title;
        }
    }

    /**
     * Backed directly by filteredArray, so the list shows whatever subclasses put in that array.
     */
    public ArrayAdapter searchResultsAdapter;
    protected FormTextFieldContainer searchField;
    /**
     * JSON of the last chosen row; merged into URL requests and cleared on every text edit.
     */
    protected JSONObject selectionParams;

    protected ArrayList<JSONObject> filteredArray = new ArrayList<>();

    /**
     * True while the hide animation runs; hideResultsView and showResultsView both return early
     * while it is set.
     */
    private boolean resultsViewAnimating;

    private ListView resultsListView;
    private LinearLayout screenItemsContainer;

    /**
     * Set when stopEditing forces focus back onto the field, so the activation that follows does
     * not reopen the list; the activation callback resets it either way.
     */
    private boolean shouldSkipShowingResultView = false;

    /**
     * Last scroll-view height seen by the layout listener; hideResultsView resets it to 0, so the
     * first layout after the list is shown again always does the listener's work.
     */
    private int svListenerMonitoredHeight;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        searchResultsAdapter = new SearchResultsAdapter(mainAct, R.layout.gardafen_row_search_results, filteredArray);

        // Only the first matching field is taken, and the localized suffix is appended to its
        // title, e.g. "City" with suffix "Autocomplete" becomes "City Autocomplete".
        for (Field f : screen.fields) {
            if (f.params.contains("TDFieldOptionSearch") && f.view instanceof FormTextFieldContainer) {
                String autoCompleteMessage = ApiInstance.activityHelper.getLocalizedString("Autocomplete");
                f.title = String.format("%s %s", f.title, autoCompleteMessage);
                searchField = (FormTextFieldContainer) f.view;
                break;
            }
        }

        // Screens without a search field stop here, leaving screenItemsContainer and
        // resultsListView null unless drop-down fields add a search field later.
        if (searchField == null) {
            return;
        }

        screenItemsContainer = (LinearLayout) rootScrollView.findViewById(R.id.gardafen_screen_items_container);

        addSearchFunctionality(searchField);

        setResultsListView();

    }

    private void setResultsListView() {
        resultsListView = new AccessibleListView(mainAct);
        // The height starts at 0 and is set by the layout listener; the negative top margin pulls
        // the list up by one field's vertical margin so it sits against the field.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        int sideMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        lp.topMargin = -mainAct.pixDimen(R.dimen.gardafen_form_text_field_vertical_margin);
        lp.leftMargin = sideMargin;
        lp.rightMargin = sideMargin;
        resultsListView.setLayoutParams(lp);
        // Starts transparent and GONE; showResultsView makes it VISIBLE and the layout listener
        // raises its alpha to 1.
        resultsListView.setAlpha(0);
        resultsListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        resultsListView.setDividerHeight(0);
        resultsListView.setVisibility(View.GONE);
        resultsListView.setBackgroundColor(Color.WHITE);

        screenItemsContainer.addView(resultsListView);

        resultsListView.setAdapter(searchResultsAdapter);

        resultsListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Space or Enter without modifiers is consumed on both key down and key up, but a
                // row is selected only on key up with a valid selected position, so one press
                // selects once.
                if (event.hasNoModifiers() && (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    int selectedPosition = resultsListView.getSelectedItemPosition();
                    if (event.getAction() == KeyEvent.ACTION_UP && selectedPosition != ListView.INVALID_POSITION) {
                        Misc.hideSoftKeyboard(mainAct);
                        onRowSelected(selectedPosition);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void addSearchFunctionality(final FormTextFieldContainer searchField) {

        //bind observers
        searchField.editTextView.addTextChangedListener(searchFieldWatcher);
        searchField.setEditTextActionListener(new FormTextFieldContainer.EditTextActionListener() {
            @Override
            public void onEditTextActivated() {
                // Activation opens the list unless it was caused by stopEditing's forced focus.
                if (!shouldSkipShowingResultView){
                    showResultsView(searchField);
                }
                shouldSkipShowingResultView = false;
            }
        });
        searchField.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
            @Override
            public void onDeactivate() {
                onKeyboardHidden();
            }
        });
    }

    @Override
    public void onKeyboardHidden() {
        // The listener is detached before hiding, so a later height change does not run it again
        // and re-hide the items or lock scrolling.
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
        hideResultsView();
    }

    protected void setSearchFieldTextValue(SpannableStringBuilder textValue) {

        if (searchField != null && searchField.editTextView != null) {
            // The watcher is detached around the programmatic write, so placing the chosen text
            // neither clears selectionParams nor reloads results.
            searchField.editTextView.removeTextChangedListener(searchFieldWatcher);
            searchField.setDecoratedText(textValue);
            searchField.editTextView.addTextChangedListener(searchFieldWatcher);
        }
    }

    protected void setSearchFieldTextValue(String textValue) {
        if (searchField != null && searchField.editTextView != null) {
            searchField.editTextView.removeTextChangedListener(searchFieldWatcher);
            searchField.setTextValue(textValue);
            searchField.editTextView.addTextChangedListener(searchFieldWatcher);
        }
    }

    protected TextWatcher searchFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

                // Any edit opens the list if it is hidden, drops the previous selection and
                // reloads with the full current text.
                if(!isResultViewShown()){
                    showResultsView(searchField);
                }

                selectionParams = null;
                reloadData(s.toString());

        }
    };

    @Override
    public void addParamsToUrlRequest(URLRequest request) {
        super.addParamsToUrlRequest(request);
        // Only a row chosen since the last edit adds its values to the request.
        if (selectionParams != null) {
            request.populateParams(selectionParams);
        }
    }

    /**
     * The base version only detaches the layout listener; showResultsView calls this first and
     * then re-attaches the listener in a posted runnable.
     */
    public void reloadData(String searchedValue) {
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
    }

    /**
     * The base version returns empty text for every index, which onRowSelected then writes into
     * the field.
     */
    public String getTextForIndex(int index) {
        return "";
    }

    /**
     * Gives the on-screen distance from the search field's bottom edge to the root view's bottom
     * edge, e.g. a field at y 300 with height 120 inside a root at y 0 with height 1500 gives 1500
     * − 420 = 1080.
     */
    private int getResultsViewHeight() {
        int[] pos = new int[2];
        int searchFieldY, rootBottomY, height;
        searchField.getLocationOnScreen(pos);
        searchFieldY = pos[1] + searchField.getHeight();
        rootView.getLocationOnScreen(pos);
        rootBottomY = pos[1] + rootView.getHeight();
        height = rootBottomY - searchFieldY;

        return height;
    }

    /**
     * Adds the measured height and vertical margins of each child before the search field, plus
     * only the field's own top margin, skipping the results list. For example, two items of height
     * 100 with margins 10/10 and a field top margin of 8 give 240 + 8 = 248, which scrolls the
     * field to the top.
     */
    private int calcScrollAmount() {
        int scrollAmount = 0;

        int indexOfSf = screenItemsContainer.indexOfChild(searchField);
        if(indexOfSf == -1){
            return 0;
        }

        for(int i = indexOfSf; i >= 0; i--){
            View curItem = screenItemsContainer.getChildAt(i);
            if (curItem != null && curItem.getLayoutParams() instanceof ViewGroup.MarginLayoutParams && !(curItem instanceof AccessibleListView)) {
                ViewGroup.MarginLayoutParams curParams = (ViewGroup.MarginLayoutParams) curItem.getLayoutParams();
                if (i != indexOfSf) {
                    scrollAmount += curItem.getMeasuredHeight() + curParams.bottomMargin + curParams.topMargin;
                } else {
                    scrollAmount += curParams.topMargin;
                }
            }
        }

        return scrollAmount;
    }

    private View.OnLayoutChangeListener svLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int left1, int top1, int right1, int bottom1) {
            // Work runs only when the scroll view's height actually changes; repeated layouts at
            // the same height return here.
            if (svListenerMonitoredHeight != v.getHeight()) {
                svListenerMonitoredHeight = v.getHeight();
            } else {
                return;
            }
            int indexOfSearchField = screenItemsContainer.indexOfChild(searchField);

            // hide the items under the search field.
            for (int index = indexOfSearchField + 1; index < screenItemsContainer.getChildCount(); index++) {
                View child = screenItemsContainer.getChildAt(index);
                if (!(child instanceof AccessibleListView)) {
                    child.setVisibility(View.GONE);
                }
            }

            // The field is scrolled to the top first; the list height is set in a posted runnable
            // so the field's screen position is read after this scroll and the hidden items have
            // taken effect.
            rootScrollView.scrollTo(0, calcScrollAmount());
            mainAct.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = resultsListView.getLayoutParams();
                    lp.height = getResultsViewHeight();
                    resultsListView.setLayoutParams(lp);
                }
            });

            // Scrolling stays disabled until hideResultsView re-enables it.
            rootScrollView.disableScroll();
            resultsListView.setAlpha(1);
        }
    };

    protected void hideResultsView() {
        // Reset before the early return, so the next show always re-runs the layout listener.
        svListenerMonitoredHeight = 0;
        if (resultsViewAnimating) {
            return;
        }
        stopEditing();
        rootScrollView.enableScroll();
        int scrollAmount = 0;

        // get scroll amount to top of the scroll view
        for (int index = 0; index < screenItemsContainer.indexOfChild(searchField); index++) {
            // Uses plain view heights without margins, unlike calcScrollAmount.
            scrollAmount += screenItemsContainer.getChildAt(index).getHeight();
        }
        // show the items under the search field.
        for (int index = screenItemsContainer.indexOfChild(searchField) + 1; index < screenItemsContainer.getChildCount(); index++) {
            View child = screenItemsContainer.getChildAt(index);
            if (child != null && !(child instanceof AccessibleListView)) {
                child.setVisibility(View.VISIBLE);
            }
        }

        // The field's activated top padding is taken off the target scroll.
        scrollAmount -= mainAct.pixDimen(R.dimen.gardafen_form_text_field_activated_top_padding);
        // Animates from 100 to 0 over 250 ms. Each frame scrolls to that fraction of scrollAmount,
        // fades the list out and fades the views after the list in; e.g. with scrollAmount 500 the
        // step is 5, so at 40 the scroll is 200 and the list alpha is 0.4.
        final float scvIncrement = (float) scrollAmount / 100;
        ValueAnimator animator = ValueAnimator.ofFloat(100f, 0f);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animVal = (Float) animation.getAnimatedValue();
                rootScrollView.scrollTo(0, Math.round(scvIncrement * animVal));
                resultsListView.setAlpha(animVal / 100);
                int indexOfList = screenItemsContainer.indexOfChild(resultsListView);
                for (int index = indexOfList + 1; index < screenItemsContainer.getChildCount(); index++) {
                    screenItemsContainer.getChildAt(index).setAlpha(1 - (animVal / 100));
                }

            }
        });
        animator.start();
        // The flag is raised after start; onAnimationEnd clears it and sets the list to GONE.
        resultsViewAnimating = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resultsViewAnimating = false;
                resultsListView.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    @Override
    public void onDropDownFieldsInserted(List<Field> dropDownFields) {
        super.onDropDownFieldsInserted(dropDownFields);
        for (Field dropField : dropDownFields) {
            // Search fields inside inserted drop-down rows are wired in a posted runnable, which
            // first looks up the container and creates the results list when setup found no search
            // field.
            if (dropField.params.contains("TDFieldOptionSearch") && dropField.view instanceof FormTextFieldContainer) {
                // post row search fields.
                mainAct.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultsListView == null) {
                            screenItemsContainer = (LinearLayout) rootScrollView.findViewById(R.id.gardafen_screen_items_container);
                            setResultsListView();
                        }
                        addSearchFunctionality((FormTextFieldContainer) dropField.view);
                    }
                });

            }
        }
    }

    private void showResultsView(FormTextFieldContainer tappedField) {
        // The tapped field becomes the current searchField, so later sizing, scrolling and
        // selection apply to it.
        searchField = tappedField;

        reloadData("");

        if (resultsViewAnimating) {
            return;
        }
        // Showing is posted: the list becomes visible, the layout listener is attached to size and
        // place it, and the list announces itself for accessibility.
        mainAct.getHandler().post(new Runnable() {
            @Override
            public void run() {
                resultsListView.setVisibility(View.VISIBLE);
                rootScrollView.addOnLayoutChangeListener(svLayoutChangeListener);
                resultsListView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Results shown. Type to filter by text. Swipe right to select option."));
            }
        });
    }

    private boolean isResultViewShown() {
        return resultsListView.getVisibility() == View.VISIBLE;
    }

    protected void stopEditing() {
        // In touch mode the field just stops editing. Otherwise, if the field lacks focus, focus
        // is forced back to it and the resulting activation is flagged so it does not reopen the
        // list.
        if (resultsListView.isInTouchMode()) {
            searchField.stopEditing();
        } else if(!searchField.hasFocus()){
            shouldSkipShowingResultView = true;
            searchField.forceFocus();
        }
    }

    /**
     * Order matters: the text is written without the watcher, editing stops, the row's JSON is
     * stored, and the list hides. The index must lie within filteredArray.
     */
    public void onRowSelected(int index) {
        setSearchFieldTextValue(getTextForIndex(index));
        stopEditing();
        selectionParams = filteredArray.get(index);
        hideResultsView();
    }
}
