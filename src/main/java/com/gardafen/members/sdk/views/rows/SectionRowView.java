package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;

/**
 * The GardafenView for SectionTableRowData data type.
 */
public final class SectionRowView extends TableRow {

    /**
     * The height of just the header.
     */
    private static int init_height = 0;
    private static final int ANIM_DURATION = 250;

    /**
     * Reference to the listViewController
     */
    private ListViewController listViewController;

    /**
     * Reference to the data object
     */
    private SectionTableRowData rowData;

    /**
     * References to the LinearLayouts that will hold this row's views
     */
    private RelativeLayout header;
    private LinearLayout optionsContainer;

    /**
     * The holder for view.
     */
    private LinearLayout showMoreViewsContainer;

    /**
     * The row numner for this row
     */
    private int counter;

    /**
     * The current height of the view
     */
    private int currentHeight;

    /**
     * The final height of the view when it's been fully expanded.
     */
    private int expandedHeight;

    /**
     * The height of the header.
     */
    private int headerHeight;

    /**
     * Reference to the scroll view we're in (if we're in one).
     */
    private ScreenScrollView screenScrollView;

    /**
     * Expansion boolean, starts false; set to true in the constructor when the data says expanded.
     */
    private boolean isExpanded = false;

    /**
     * Boolean denoting we're currently animating.  Don't do anythign else until false.
     */
    private boolean isAnimating = false;

    /**
     * The current density of the view.
     */
    private float density;
    private ImageView arrowImage;
    private Context context;

    /**
     * A reference to the width of the view.
     */
    private int width;


    /**
     * The label for the header.
     */
    public TextView headerLabel;

    public SectionRowView(Context context) {

        super(context);

    }

    /**
     * Instantiates a new Section row view.
     *  @param context            the context
     * @param object             the object
     * @param listViewController the list view controller
     * @param container          the container
     * @param counter            the counter
     */
    public SectionRowView(MainActivity context, SectionTableRowData object,
                          ListViewController listViewController,
                          LinearLayout container, int counter) {

        super(context);


        // Every pixel size in this class scales with density, so 55 dp becomes 110 px at a density
        // of 2.0.
        density = getResources().getDisplayMetrics().density;

        // init_height is static, so each new instance overwrites the value shared by all section
        // rows. The value depends only on density, so instances on the same display agree.
        init_height = Math.round(55 * density);
        currentHeight = init_height;
        expandedHeight = init_height;


        // Without data the row keeps its collapsed height but builds no header, sub rows or click
        // handling. context, rowData and arrowImage stay null.
        if (object == null || object.rawData == null) {
            return;
        }

        // This must be set before setSubRows, which builds optionsContainer from this field rather
        // than from the constructor argument.
        this.context = context;

        // The header is the label height plus one separator, e.g. 110 + 2 = 112 px. Sub rows and
        // the sticky header logic both offset by this value.
        headerHeight = init_height + context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        // Store a reference to the row data
        rowData = object;

        // Store a reference to the list view controller
        this.listViewController = listViewController;

        // Store a reference to the container view
        this.showMoreViewsContainer = container;

        // Store a reference to the counter
        this.counter = counter;

        // This view is its own row view
        rowView = this;

        // Create header view
        setHeaderView(context);

        // Create table row data
        setSubRows();

        // Add a layout as the content of the table view
        addView(header);

        // Set default processing
        performSetup();

        //expanded at start
        if (rowData.expanded) {
            // A row that starts expanded skips the animation and does not register the scroll
            // listener. Header pinning only starts after a later expand.
            isExpanded = true;
            currentHeight = expandedHeight;
            arrowImage.setRotation(0);
        }

    }

    /**
     * Walks up the parent chain and returns the nearest ScreenScrollView ancestor. It returns null
     * when the row is not inside one or is not attached yet.
     */
    private ScreenScrollView getScreenScrollView(ViewParent parent) {
        if (parent == null) {
            return null;
        } else if (parent instanceof ScreenScrollView) {
            return (ScreenScrollView) parent;
        } else {
            return getScreenScrollView(parent.getParent());
        }
    }

    /**
     * Create header view.
     *
     * @param context the context
     */
    private void setHeaderView(Context context) {
        // Create the header layout
        header = new RelativeLayout(context);
        // The header has its own opaque background. When it is translated down while pinned, it
        // covers the sub rows beneath it instead of showing through.
        header.setBackgroundColor(0xFFF8F8F8);

        // Create the header layout params
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(headerParams);
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The horizontal margin is applied as padding on the whole row, so both the header and the
        // options container are inset.
        setPadding(dimensionPixelSize, 0, dimensionPixelSize, 0);

        // Create the header text field
        headerLabel = new TextView(context);

        // Set the header title font
        TDFont.setFont(headerLabel, TDFonts.fieldTitleLabelFont());

        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The large right padding keeps up to three lines of text clear of the arrow, which is
        // anchored to the right edge.
        headerLabel.setPadding(Math.round(10 * density), 0, Math.round(70 * density), 0);


        // Create the header layout params
        RelativeLayout.LayoutParams headerLabelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                init_height);
        headerLabel.setLayoutParams(headerLabelParams);


        headerLabel.setEllipsize(TextUtils.TruncateAt.END);

        // Add the label to the layout
        headerLabel.setTextColor(Color.BLACK);
        headerLabel.setText(rowData.headerTitle);
        header.addView(headerLabel);

        arrowImage = new ImageView(context);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.rightMargin = Math.round(20 * density);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.topMargin = Math.round(22 * density);
        arrowImage.setLayoutParams(arrowParams);
        // 180 degrees means collapsed. expand() rotates toward 0 and contract() back toward 180,
        // in step with the height animation.
        arrowImage.setRotation(180.0f);
        arrowImage.setColorFilter(0xFFBBBBBB);
        header.addView(arrowImage);


        // expand() and contract() each ignore the click while an animation is running, so rapid
        // taps cannot start overlapping animators.
        header.setOnClickListener(view -> {
            //check if we're expanded or not
            if (!isExpanded) {
                expand();
            } else {
                contract();
            }
        });

        //draw a separator line at the forced bottom of the header
        View separator = new View(context);
        separator.setBackgroundColor(context.getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // The separator sits right below the label's init_height, which fills out the header to
        // headerHeight.
        lp.topMargin = init_height;
        separator.setLayoutParams(lp);

        header.addView(separator);
    }

    /**
     * Builds "<filter_header> <text>" with the body font. The header part is black and the
     * appended part uses the brand detail colour. For example, "Sort" plus "Name" gives spans 0..4
     * and 4..9. When text is null or empty, only the header is shown.
     */
    public void setSecondaryText(final String text, TextView textView) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // optString returns an empty string when the key is absent, so the spans below never get a
        // negative length.
        String subheaderTitle = rowData.rawData.optString("filter_header");
        builder.append(subheaderTitle);
        builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, subheaderTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if ((text != null) && !text.isEmpty()) {
            String optionLabel = " " + text;
            builder.append(optionLabel);
            builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), builder.length() - optionLabel.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(detailColor()), builder.length() - optionLabel.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder);
    }

    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    /**
     * Returns the row view matching the type of the passed in row data,
     * or null if none applies.
     */
    private TableRow addNextCell(TableRowData itemData, TableRowData nextData, int counter) {

        // Holds the row to return
        TableRow tableRowView = null;

        // Check whether itemData is valid object
        if (itemData != null) {

            // Determine the layout type
            if (itemData instanceof FilterTableRowData) {

                FilterTableRowData rowData = (FilterTableRowData) itemData;

                // Create the filter row
                tableRowView = new FilterRowView(
                        MainActivity.mainActivity,
                        (FilterTableRowData) itemData,
                        listViewController,
                        showMoreViewsContainer,
                        counter);

                FilterRowView filterRowView = (FilterRowView) tableRowView;


                // The filter data and its view are linked both ways, and the data is registered on
                // the controller's filterRows list.
                rowData.filterRowView = filterRowView;
                listViewController.filterRows.add(rowData);

                // The header cell is built only for its side effects; no reference to it is kept
                // here.
                if (filterRowView.hasSuperHeader) {
                    // Create the filter header cell
                    new FilterHeaderCellView(
                            MainActivity.mainActivity,
                            rowData,
                            listViewController,
                            showMoreViewsContainer,
                            counter);
                }


            } else if (itemData instanceof ProviderTableRowData) {
                // Create the provider row
                tableRowView = new BHProviderCellView(
                        MainActivity.mainActivity,
                        itemData,
                        this.listViewController,
                        this.showMoreViewsContainer,
                        counter);


            } else if (itemData.useMessageCell) {

                if (listViewController.screenData.name.equals("MessageCenter")) {

                    // Create the message center inbox row
                    tableRowView = new MessageCenterInboxCellView(
                            MainActivity.mainActivity,
                            itemData,
                            listViewController,
                            showMoreViewsContainer,
                            counter,
                            false);

                } else if (listViewController.screenData.name.equals("MessageCenterDetail")) {

                    // Create the message detail row
                    tableRowView = new MessageDetailGenericCellView(
                            MainActivity.mainActivity,
                            itemData,
                            listViewController,
                            showMoreViewsContainer,
                            counter);

                    listViewController.checkExpandOrCollapseRow(tableRowView, itemData);


                } else {
                    tableRowView = null;
                }


            } else {
                // Rows with extra header options or a lower sub label get the extra options cell
                if (itemData.useMessageHeaderExtraCell || (itemData.subLabelLower != null && !itemData.subLabelLower.toString().isEmpty())) {

                    // nextData is null only for the last item, so a trailing extra-options row
                    // produces no view.
                    if (nextData != null) {
                        tableRowView = new MessageHeaderExtraOptionsCellView(
                                MainActivity.mainActivity,
                                itemData,
                                listViewController,
                                showMoreViewsContainer,
                                counter,
                                listViewController.isExtraOptionsCell(nextData));
                    } else {
                        tableRowView = null;
                    }

                    if (tableRowView != null) listViewController.checkExpandOrCollapseRow(tableRowView, itemData);

                } else {
                    tableRowView = new CommonCellView(
                            MainActivity.mainActivity,
                            itemData,
                            listViewController,
                            showMoreViewsContainer,
                            counter);

                    listViewController.checkExpandOrCollapseRow(tableRowView, itemData);
                }
            }

            if (tableRowView != null) {

                Logger.TDLogI(this, "Adding row of type: " + tableRowView.getClass().getSimpleName());
            }
        }

        // Return the TableRowView instance
        return tableRowView;
    }

    /**
     * Sets the rows, the sublayouts for the section to expand
     */
    private void setSubRows() {

        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);

        // Create the options layout params
        RelativeLayout.LayoutParams optionsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The options container is laid out under the header by this top margin.
        optionsParams.topMargin = headerHeight;
        optionsContainer.setLayoutParams(optionsParams);
        addView(optionsContainer);

        // Count from 0 to size of listData
        if (rowData.rowData.size() > 0) {

            for (int i = 0; i < rowData.rowData.size(); i++) {

                TableRow newRow;

                //if we're not the last row
                if (i + 1 != rowData.rowData.size()) {

                    // Get row data info from model
                    newRow = addNextCell(rowData.rowData.get(i), rowData.rowData.get(i + 1), i + counter);

                } else {

                    // Get row data info from model
                    newRow = addNextCell(rowData.rowData.get(i), null, i + counter);

                }


                if (newRow == null) {
                    continue;
                }

                //add to layout
                optionsContainer.addView(newRow);
                final View separator = listViewController.getSeparatorView(false, false);
                optionsContainer.addView(separator);

                // Each row adds one separator plus its measured height. For example, with
                // init_height 110, separators of 2 and two 80 px rows, expandedHeight is 110 + 2 +
                // 80 + 2 + 80 = 274.
                expandedHeight += getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

                // Rows are measured at the top controller's exact width so their wrapped heights
                // match the final layout. Height is unconstrained. If no controller is available,
                // the width is 0.
                newRow.measure(MeasureSpec.makeMeasureSpec(getRootVCWidth(),
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                expandedHeight += newRow.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row's height is always forced to currentHeight, whatever its children request. This
        // clipping is what hides the sub rows while collapsed and during animation.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Falls back to 0 when any link in the controller chain is missing.
     */
    private int getRootVCWidth() {
        if (listViewController != null && listViewController.navigationController != null && listViewController.navigationController.getTopController() != null) {
            return listViewController.navigationController.getTopController().width;
        }
        return 0;
    }

    /**
     * Expand.
     */
    private void expand() {
        //check if we're expanded
        if (!isExpanded && !isAnimating) {

            //get the scroll view
            if (screenScrollView == null) {
                // The scroll view is looked up lazily because the parent chain only exists after
                // attach. The result is cached for later expands.
                screenScrollView = getScreenScrollView(this.getParent());
            }
            if (screenScrollView != null) {
                // The listener is registered only while expanded, and contract() removes it when
                // its animation ends.
                screenScrollView.addOnScrollChangeListener(scrollChangeListener);
            }

            // Using the Property Animator
            ValueAnimator va = ValueAnimator.ofFloat(init_height, expandedHeight);
            va.setDuration(ANIM_DURATION);
            va.addUpdateListener(animation -> {
                // The arrow's rotation follows the animated fraction, moving from 180 to 0 over
                // ANIM_DURATION milliseconds.
                arrowImage.setRotation(180 - (180 * animation.getAnimatedFraction()));
                // requestLayout triggers onMeasure, which applies the new currentHeight on every
                // frame.
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            });

            // isAnimating must be set before start so that clicks during the animation are ignored
            // until onAnimationEnd clears it.
            isAnimating = true;
            va.start();

            // This listener is added after start(). It still receives the end callback, which
            // arrives later on the UI thread.
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    //nothing
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    isExpanded = true;
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }

    /**
     * Contract.
     */
    private void contract() {
        //check if we're expanded
        if (isExpanded && !isAnimating) {
            ValueAnimator va = ValueAnimator.ofFloat(expandedHeight, init_height);
            va.setDuration(ANIM_DURATION);
            va.addUpdateListener(animation -> {
                // The arrow turns back from 0 to 180 while the height shrinks to init_height.
                arrowImage.setRotation(180 * animation.getAnimatedFraction());
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            });

            isAnimating = true;
            va.start();

            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    //nothing
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    isExpanded = false;
                    isAnimating = false;

                    // The header is un-pinned so it sits at the top again once collapsed.
                    header.setTranslationY(0);

                    if (screenScrollView != null) {
                        screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                    }

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }

    /**
     * Keeps the header pinned to the top of the scroll viewport while the expanded row is partly
     * scrolled past. Once the row's bottom approaches, the header stops at the bottom instead.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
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

    private ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        /**
         * the callback for when it does scroll
         */
        @Override
        public void onScroll() {

            // onScroll can still fire while the contract animation runs. Here isExpanded is
            // already false, so the header snaps back.
            if (!isExpanded) {
                //reset the header position if we're not expanded
                header.setTranslationY(0);
            } else if (screenScrollView != null) {

                int[] loc1 = new int[]{0, 0};
                getLocationOnScreen(loc1);

                int[] loc2 = new int[]{0, 0};
                screenScrollView.getLocationOnScreen(loc2);


                //if the top of our row is at or above the viewport top and the row still reaches into it
                if (loc1[1] <= loc2[1] && loc1[1] + currentHeight >= loc2[1]) {

                    //check if the bottom of our row is above the viewport + headerHeight
                    if (loc1[1] + currentHeight - headerHeight >= loc2[1]) {
                        //we're in the viewport with some margin
                        header.setTranslationY(loc2[1] - loc1[1]);
                    } else {
                        // Once less than one header's height of the row remains visible, the
                        // header stays at the row's bottom and scrolls out with it.
                        header.setTranslationY(currentHeight - init_height);
                    }

                } else {
                    header.setTranslationY(0);
                }

            }

        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // check the width against the layout width - if it changes, we need to redo the scroll checking
        int w = getWidth();

        // The first non-zero width is only recorded. A later width change re-runs the pinning
        // math, because positions shift without a scroll event.
        if (w != width) {

            if (width != 0) {
                scrollChangeListener.onScroll();
            }

            // Store a reference to the width
            width = w;
        }


    }

    @Override
    protected void performSetup() {

        // Configure the OnClickListener for the row
        setRowClickListener(listViewController, rowData, this);

        // Set the background color of the row
        handleBackgroundColor(listViewController, rowData, counter);

        // Do any finalizing tasks
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);

    }

}
