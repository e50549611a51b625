/*
 * A collapsible filter section row: a header shows the filter's name and a summary of what is
 * picked, and below it sits a list of checkable options built from the "filter_options" array in
 * rowData.rawData. The constructor builds the header, then the options, and only then adds the
 * header, so the header is the later child and is drawn over the options when it is shifted.
 * Toggling an option writes "selected" back into that option's "cell_data" JSON, and
 * headerSecondaryTextForSection reads the JSON again to rebuild the header summary. Tapping the
 * header animates currentHeight, which onMeasure enforces, between the collapsed and expanded
 * heights. While expanded, a ScreenScrollView listener keeps the header pinned at the scroll
 * view's top edge.
 */
package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.FilterViewController;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TintableCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterRowView extends TableRow {

    private Context context;
    private RelativeLayout header;
    public boolean hasSuperHeader = false;
    private LinearLayout optionsContainer;

    // need to keep track of these for animation
    private static int init_height;
    /**
     * Static, so all instances share them; each constructor recomputes them from its own density,
     * giving the same pixel values for the same display.
     */
    private static int option_row_height, option_row_v_padding;
    /**
     * currentHeight is the exact height onMeasure reports; expandedHeight starts at init_height
     * and setFilterOptions grows it by the padding and by one option_row_height per option row it
     * adds.
     */
    private int currentHeight, expandedHeight;

    private static final int ANIM_DURATION = 250; // milliseconds

    /**
     * Set only when an animation ends, so it stays false while expanding and true while
     * contracting.
     */
    private boolean isExpanded;
    private boolean isAnimating;
    private float density;
    /**
     * Titles that start out checked even when their cell_data does not say "selected".
     */
    private ArrayList<String> selectedFilter;
    private ImageView arrowImage;
    public TextView headerLabel;
    /**
     * Label height plus the separator height; it is both the header's height and the options
     * container's top margin.
     */
    private int headerHeight;

    private ListViewController listViewController;
    private FilterTableRowData rowData;
    private LinearLayout showMoreViewsContainer;
    /**
     * Maps each option title to its row view; a duplicate title keeps only the last row, and
     * options without a title share the "" key.
     */
    public HashMap<String, View> optionsMap = new HashMap<>();

    public FilterRowView(MainActivity context,
                         FilterTableRowData rowData,
                         ListViewController callerForReconfiguration,
                         LinearLayout showMoreViewsContainer,
                         int index) {
        super(context);

        // Dp values become pixels here; at density 2 the collapsed height is 110 px, each option
        // row 90 px and each vertical padding 26 px.
        density = getResources().getDisplayMetrics().density;
        init_height = Math.round(55 * density);
        option_row_height = Math.round(45 * density);
        option_row_v_padding = Math.round(13 * density);
        currentHeight = init_height;
        expandedHeight = init_height;

        // With no data the row keeps only its collapsed height and builds nothing, so header stays
        // null, which onLayout checks before using it.
        if (rowData == null || rowData.rawData == null)
            return;

        this.context = context;
        selectedFilter = rowData.selectedFilter;
        headerHeight = init_height + context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        this.rowData = rowData;
        this.listViewController = callerForReconfiguration;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = index;
        rowView = this;

        // setHeaderView must run first because setFilterOptions updates headerLabel when an option
        // is preselected.
        setHeaderView(context);
        setFilterOptions();
        addView(header);
        performSetup();

        if (this.rowData.rawData.has("filter_super_header"))
            hasSuperHeader = true;
    }

    /**
     * Walks up the parent chain until it finds the nearest ScreenScrollView ancestor, returning
     * null if the chain ends without one.
     */
    private ScreenScrollView getScreenScrollView(ViewParent parent) {

        if (parent == null) {
            return null;
        }

        if (parent instanceof ScreenScrollView) {
            return (ScreenScrollView) parent;
        } else {
            return getScreenScrollView(parent.getParent());
        }
    }

    /**
     * The title TextView is the first child of each option FrameLayout, so index 0 is the view
     * that gets the font. On the first call from setHeaderView the options container does not
     * exist yet, so only the header label is styled; onConfigurationChanged later restyles both.
     */
    private void setTextSize() {
        if (headerLabel != null) {
            TDFont.setFont(headerLabel, TDFonts.fieldBodyFont());
        }
        if (optionsContainer != null) {
            for (int i = 0; i < optionsContainer.getChildCount(); i++) {
                if (optionsContainer.getChildAt(i) instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) optionsContainer.getChildAt(i);
                    View view = frameLayout.getChildAt(0);
                    if (view instanceof TextView) {
                        TDFont.setFont((TextView) view, TDFonts.fieldBodyFont());
                    }
                }
            }
        }
    }

    private void setHeaderView(Context context) {
        header = new RelativeLayout(context);
        header.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams headerParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        headerHeight);
        header.setLayoutParams(headerParams);

        Resources r = context.getResources();
        int margin = r.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Padding goes on the whole row, not on the header, so the header and the options share
        // the same horizontal inset.
        setPadding(margin, 0, margin, 0);

        headerLabel = new TextView(context);
        setTextSize();
        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The wide right padding keeps the label text clear of the arrow, which is aligned to the
        // right edge.
        headerLabel.setPadding(Math.round(10 * density), 0, Math.round(70 * density), 0);
        RelativeLayout.LayoutParams headerTitleParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        init_height);
        headerLabel.setLayoutParams(headerTitleParams);
        headerLabel.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(headerLabel);

        // An empty summary shows just the filter name and gives the header its first content
        // description, which the click handler later edits.
        setSecondaryText("", headerLabel);

        arrowImage = new ImageView(context);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        RelativeLayout.LayoutParams arrowParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.rightMargin = Math.round(20 * density);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.topMargin = Math.round(22 * density);
        arrowImage.setLayoutParams(arrowParams);
        // 180 degrees marks the collapsed state; the animators turn it toward 0 while expanding
        // and back to 180 while contracting.
        arrowImage.setRotation(180);
        arrowImage.setColorFilter(0xFFBBBBBB);
        header.addView(arrowImage);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // collapse or expand the filter options
                // depending on whether they are shown now
                if (!isExpanded) {
                    expand();

                    // The description was built by setSecondaryText to end with "Double tap to
                    // expand." or "Double tap to collapse.", so swapping the word keeps it in step
                    // with the new state.
                    if (!ApiInstance.isAutomatedTesting) {
                        String contentDescription = header.getContentDescription().toString();
                        contentDescription = contentDescription.replace("expand", "collapse");
                        header.setContentDescription(contentDescription);
                    }
                } else {
                    contract();

                    if (!ApiInstance.isAutomatedTesting) {
                        String contentDescription = header.getContentDescription().toString();
                        contentDescription = contentDescription.replace("collapse", "expand");
                        header.setContentDescription(contentDescription);
                    }
                }
            }
        });

        // add separator to filter header
        View separator = new View(context);
        separator.setBackgroundColor(context.getResources().getColor(R.color.menu_separator));
        int separatorHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.gardafen_general_separator);
        RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        // The top margin places the one-separator-high line right under the label, at the bottom
        // of the header.
        separatorLayoutParams.topMargin = init_height;
        separator.setLayoutParams(separatorLayoutParams);
        header.addView(separator);
    }

    /**
     * Builds the header text as the filter name in black, followed by thisHeader (the summary,
     * such as "(2)") in the brand colour, and builds a matching spoken description. For a filter
     * named "Size" with two options picked, the label reads "Size (2)" with "(2)" coloured.
     */
    public void setSecondaryText(String thisHeader, TextView header_label) {

        SpannableStringBuilder ssbSubHeader = new SpannableStringBuilder();
        String filter_header = rowData.rawData.optString("filter_header");
        ssbSubHeader.append(filter_header);
        ssbSubHeader.setSpan(
                new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()),
                0,
                filter_header.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssbSubHeader.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                0,
                ssbSubHeader.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String contentDescription = ApiInstance.activityHelper
                .getLocalizedString("%s filter header.", filter_header) + " ";

        // A null or empty summary, meaning no options are picked, leaves the filter name alone and
        // is spoken as "Nothing selected".
        if (thisHeader != null && !thisHeader.isEmpty()) {
            String currentlySelectedString = " " + thisHeader;
            ssbSubHeader.append(currentlySelectedString);
            ssbSubHeader.setSpan(
                    new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()),
                    ssbSubHeader.length() - currentlySelectedString.length(),
                    ssbSubHeader.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssbSubHeader.setSpan(
                    new ForegroundColorSpan(detailColor()),
                    ssbSubHeader.length() - currentlySelectedString.length(),
                    ssbSubHeader.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentDescription += ApiInstance.activityHelper
                    .getLocalizedString("Currently selected: %s", currentlySelectedString);
        } else {
            contentDescription += ApiInstance.activityHelper.getLocalizedString("Nothing selected");
        }

        // This reads isExpanded at call time, and isExpanded only changes when an animation ends.
        if (isExpanded) {
            contentDescription += ". " +
                    ApiInstance.activityHelper.getLocalizedString("Double tap to collapse.");
        } else {
            contentDescription += ". " +
                    ApiInstance.activityHelper.getLocalizedString("Double tap to expand.");
        }

        if (!ApiInstance.isAutomatedTesting) {
            header.setContentDescription(contentDescription);
        }

        header_label.setText(ssbSubHeader);
    }

    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    /**
     * Creates the options container under the header, then adds one FrameLayout per option object
     * between two padding views. It also builds expandedHeight: for three options at density 2,
     * that is 110 + 2 × 26 + 3 × 90 = 432 px. When there is no options array, the container stays
     * empty and the height stays collapsed.
     */
    private void setFilterOptions() {
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams optionsContainerParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Starting below the full header height keeps the options hidden under the clip until the
        // row grows taller.
        optionsContainerParams.topMargin = headerHeight;
        optionsContainer.setLayoutParams(optionsContainerParams);
        optionsContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        addView(optionsContainer);

        JSONArray options = rowData.rawData.optJSONArray("filter_options");
        if (options == null)
            return;

        expandedHeight += option_row_v_padding * 2;

        // just want a small bit of padding between the top of the
        // filter menu and first option, and between the bottom of
        // the last option and the end of filter menu
        View optionsPadding = new View(context);
        optionsPadding.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        option_row_v_padding));
        optionsContainer.addView(optionsPadding);

        for (int i = 0; i < options.length(); i++) {

            JSONObject option = options.optJSONObject(i);
            if (option == null)
                continue;

            final FrameLayout row = new FrameLayout(context);
            ViewGroup.MarginLayoutParams rowParams =
                    new ViewGroup.MarginLayoutParams(
                            ViewGroup.MarginLayoutParams.MATCH_PARENT,
                            option_row_height);
            row.setLayoutParams(rowParams);
            row.setPadding(Math.round(25 * density), 0, 0, 0);
            row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            final JSONObject cellDataJ = option.optJSONObject("cell_data");
            final String title = cellDataJ == null ? "" : cellDataJ.optString("title");
            String checkBoxColor = cellDataJ == null ? "" : cellDataJ.optString("checkbox_color");
            // An option counts as picked when its cell_data says so, or when its title is in
            // selectedFilter. A non-empty title implies cell_data exists, so the JSON write below
            // always has an object.
            boolean isSelected = cellDataJ != null && cellDataJ.optBoolean("selected");

            if (!title.isEmpty() && selectedFilter != null && selectedFilter.contains(title)) {
                isSelected = true;
            }

            final TextView filterTitle = new TextView(context);
            FrameLayout.LayoutParams filterTitleParams =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            filterTitleParams.gravity = Gravity.CENTER_VERTICAL;
            filterTitle.setLayoutParams(filterTitleParams);
            filterTitle.setPadding(
                    Math.round(47.5f * density),
                    0,
                    Math.round(8 * density),
                    0);
            filterTitle.setText(title);
            filterTitle.setGravity(Gravity.CENTER_VERTICAL);
            filterTitle.setTextColor(Color.BLACK);
            filterTitle.setLines(2);
            TDFont.setFont(filterTitle, TDFonts.fieldBodyFont());
            filterTitle.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(filterTitle);

            // Taps are handled only by the whole row, which forwards them to this checkbox through
            // performClick.
            final TintableCheckBox filterCheckView = new TintableCheckBox(context, checkBoxColor);
            filterCheckView.setClickable(false);
            row.addView(filterCheckView);
            // Read after addView, which gives the child FrameLayout params when it has none, so
            // setting gravity here changes the params the checkbox is laid out with.
            FrameLayout.LayoutParams filterCheckViewParams =
                    ((FrameLayout.LayoutParams) filterCheckView.getLayoutParams());
            filterCheckViewParams.gravity = Gravity.CENTER_VERTICAL;

            if (isSelected) {
                filterCheckView.setChecked(true);
                filterTitle.setTextColor(detailColor());
                // Writing the preselected state into the JSON lets headerSecondaryTextForSection
                // count it; the summary is rebuilt after each preselected option.
                updateCellData(cellDataJ, true);
                setSecondaryText(headerSecondaryTextForSection(), headerLabel);

                if (!ApiInstance.isAutomatedTesting) {
                    String contentDescription = ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) +
                        " " + ApiInstance.activityHelper.getLocalizedString("Checked.") +
                        " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                        row.setContentDescription(contentDescription);
                }
            }

            // Runs whenever the checkbox ended up unchecked, so every row gets a spoken
            // description, whether it starts checked or not.
            if (!ApiInstance.isAutomatedTesting && !filterCheckView.isChecked()) {
                String contentDescription = ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) +
                        " " + ApiInstance.activityHelper.getLocalizedString("Not checked.") +
                        " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                row.setContentDescription(contentDescription);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is read back from the checkbox after performClick, so the
                    // checkbox decides what the option becomes.
                    filterCheckView.performClick();
                    boolean isSelected;

                    if (filterCheckView.isChecked()) {
                        isSelected = true;
                        filterTitle.setTextColor(detailColor());

                        if (!ApiInstance.isAutomatedTesting) {
                            String contentDescription = ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) +
                                    " " + ApiInstance.activityHelper.getLocalizedString("Checked.") +
                                    " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                            row.setContentDescription(contentDescription);
                        }

                    } else {
                        isSelected = false;
                        filterTitle.setTextColor(Color.BLACK);

                        if (!ApiInstance.isAutomatedTesting) {
                            String contentDescription = ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) +
                                    " " + ApiInstance.activityHelper.getLocalizedString("Not checked.") +
                                    " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate.");
                            row.setContentDescription(contentDescription);
                        }
                    }

                    // For an option without cell_data, cellDataJ is null and the write fails
                    // inside updateCellData's try block, where the exception is caught and
                    // printed.
                    updateCellData(cellDataJ, isSelected);
                    setSecondaryText(headerSecondaryTextForSection(), headerLabel);

                    // Only a FilterViewController controller receives the toggled title and this
                    // header's label.
                    if (listViewController instanceof FilterViewController) {
                        FilterViewController filterViewController = (FilterViewController) listViewController;
                        filterViewController.checkDuplicateOptions(title, headerLabel);
                    }
                }
            });

            optionsContainer.addView(row);
            expandedHeight += option_row_height;

            optionsMap.put(title, row);
        }

        View optionsPadding2 = new View(context);
        optionsPadding2.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        option_row_v_padding));
        optionsContainer.addView(optionsPadding2);
    }

    /**
     * Replaces the "selected" flag in the option's JSON in place; this object stays inside
     * rowData.rawData, so later reads of the raw data see the change.
     */
    private static void updateCellData(JSONObject cellDataJ, boolean isSelected) {
        try {
            cellDataJ.remove("selected");
            cellDataJ.put("selected", isSelected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the picked options into the header summary. With four valid options: all four picked
     * gives "(All)", only "Red" picked gives "(Red)", two picked gives "(2)", and none picked
     * gives "". An array with no valid options also gives "(All)", because 0 equals 0.
     */
    private String headerSecondaryTextForSection() {
        String result = "";
        if (rowData.rawData == null)
            return result;

        JSONArray filterOptions = rowData.rawData.optJSONArray("filter_options");
        if (filterOptions == null)
            return result;

        Pair<ArrayList<String>, Integer> selectedOptions = getSelectedOptions(filterOptions, "title");

        // Selected options with an empty title are not added to the list, so when such an option
        // is picked the list is shorter than the count, and the result falls through to the
        // single-title or count form.
        if (selectedOptions.first.size() == selectedOptions.second) {
            result = "(" + ApiInstance.activityHelper.getLocalizedString("All") + ")";
        } else if (selectedOptions.first.size() == 1) {
            result = "(" + selectedOptions.first.get(0) + ")";
        } else if (selectedOptions.first.size() > 1) {
            int selectedOptionsCount = selectedOptions.first.size();
            result = "(" + selectedOptionsCount + ")";
        }

        return result;
    }

    /**
     * Returns the non-empty keyForString values of the selected options, together with the number
     * of options that have a cell_data object. Entries that are not objects, or that lack
     * cell_data, are left out of both.
     */
    public static Pair<ArrayList<String>, Integer> getSelectedOptions(JSONArray filterOptions, String keyForString) {
        ArrayList<String> resultSelectedTitles = new ArrayList<>();
        int validOptionsCount = 0;
        for (int i = 0; i < filterOptions.length(); i++) {

            JSONObject option = filterOptions.optJSONObject(i);
            if (option == null)
                continue;

            JSONObject cellDataJ = option.optJSONObject("cell_data");
            if (cellDataJ == null) {
                continue;
            }

            validOptionsCount++;
            if (cellDataJ.optBoolean("selected")) {
                String value = cellDataJ.optString(keyForString);
                if (!value.isEmpty()) {
                    resultSelectedTitles.add(value);
                }
            }
        }

        return new Pair<>(resultSelectedTitles, validOptionsCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height is ignored and the row is always exactly currentHeight tall, which
        // lets the animators resize it by changing that field and requesting a layout.
        int measureSpec = MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, measureSpec);
    }

    /**
     * Does nothing when already expanded or while any animation is running, so repeated taps
     * cannot stack animators.
     */
    private void expand() {
        if (isExpanded || isAnimating)
            return;

        // The ancestor is looked up on first expansion and then kept, since the row may not be
        // attached yet when it is built.
        if (screenScrollView == null) {
            screenScrollView = getScreenScrollView(getParent());
        }
        if (screenScrollView != null) {
            screenScrollView.addOnScrollChangeListener(scrollChangeListener);
        }
        ValueAnimator anim = ValueAnimator.ofFloat(init_height, expandedHeight);
        anim.setDuration(ANIM_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction goes from 0 to 1, turning the arrow from 180 down to 0 while the
                // height goes from init_height to expandedHeight.
                arrowImage.setRotation(180 - 180 * animation.getAnimatedFraction());
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            }
        });
        isAnimating = true;
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                isExpanded = true;
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    private ScreenScrollView screenScrollView;
    /**
     * Shifts the header so it stays visible while the row is cut off by the top of the scroll
     * view. It does nothing beyond resetting the header while collapsed or when there is no scroll
     * view.
     */
    private ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        @Override
        public void onScroll() {
            if (!isExpanded || screenScrollView == null) {
                header.setTranslationY(0f);
                return;
            }
            int[] location = {0, 0};
            getLocationOnScreen(location);
            int[] scrollViewLocation = {0, 0};
            screenScrollView.getLocationOnScreen(scrollViewLocation);

            // This branch applies when the row's top is at or above the scroll view's top and its
            // bottom is at or below it, meaning the row crosses the top edge.
            if (location[1] <= scrollViewLocation[1] && location[1] + currentHeight >= scrollViewLocation[1]) {
                // If a full header still fits below the top edge, the header moves by the overlap.
                // With the row top at 100, the scroll top at 300, a height of 432 and a
                // headerHeight of 112: 100 + 432 − 112 = 420 ≥ 300, so the shift is 200. With the
                // row top at −200, the sum is 120 < 300, so the header stops at 432 − 110 = 322,
                // the bottom of the row.
                if (location[1] + currentHeight - headerHeight >= scrollViewLocation[1]) {
                    header.setTranslationY(scrollViewLocation[1] - location[1]);
                } else {
                    header.setTranslationY(currentHeight - init_height);
                }
            } else {
                header.setTranslationY(0f);
            }
        }
    };

    private void contract() {
        if (!isExpanded || isAnimating)
            return;

        // Runs the expansion in reverse; isExpanded stays true until the end, so the scroll
        // listener keeps pinning the header while the row shrinks.
        ValueAnimator anim = ValueAnimator.ofFloat(expandedHeight, init_height);
        anim.setDuration(ANIM_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arrowImage.setRotation(180 * animation.getAnimatedFraction());
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            }
        });
        isAnimating = true;
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                isExpanded = false;
                isAnimating = false;
                // After collapsing, the header goes back to its normal place, and the scroll
                // listener is dropped until the next expansion.
                header.setTranslationY(0f);
                if (screenScrollView != null) {
                    screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a width change triggers this. Skipping the first layout (width 0) means the header
        // is repositioned only after a real resize, such as a rotation.
        int newWidth = getWidth();
        if (newWidth != width) {
            if (width != 0 && header != null) // not the first layout, and the row has a header
                scrollChangeListener.onScroll();
            width = newWidth;
        }
    }

    /**
     * The last measured width; it starts at 0, meaning no layout has happened yet.
     */
    private int width;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is removed on detach, so it is added again here if the row is open or
        // opening. A row that was never expanded has no cached scroll view and skips this.
        if (screenScrollView != null && (isExpanded || isAnimating)) {
            screenScrollView.addOnScrollChangeListener(scrollChangeListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (screenScrollView != null) {
            screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * The index the row was created with, passed on to the inherited background and finalizing
     * handlers.
     */
    private int counter;
    @Override
    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSenderNameLabel(rowData);
        handleSublabel(rowData);
        handleMessageThreadBadge(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Reapplies the body font to the header and to every option title after the base class
        // handles the configuration change.
        setTextSize();
    }
}
