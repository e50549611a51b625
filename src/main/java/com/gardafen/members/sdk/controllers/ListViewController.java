/*
 * Turns the JSON array at "screen_data" → "list_data" into TableRowData models and renders them as
 * cell views inside screenItemsContainer, above a footer that is built once and cached.
 * setupScreenWithData or setResponseData rebuilds the models, and reloadTable then renders them,
 * capped at maxRows. "Show more results" raises the cap and reloads in append mode, sliding the
 * new rows in from a temporary container. A row tap copies the row's raw JSON into selectedData
 * and runs the row's own "runAction" or else the screen action. Subclasses change titles, footer
 * content, data source and separators through the overridable hooks near the end.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FileTableRowData;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.TableRowSeparator;
import com.gardafen.members.sdk.views.rows.BHProviderCellView;
import com.gardafen.members.sdk.views.rows.CareTeamProfileCellView;
import com.gardafen.members.sdk.views.rows.CommonCellView;
import com.gardafen.members.sdk.views.rows.FileCellView;
import com.gardafen.members.sdk.views.rows.FilterHeaderCellView;
import com.gardafen.members.sdk.views.rows.FilterRowView;
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView;
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView;
import com.gardafen.members.sdk.views.rows.MessageHeaderExtraOptionsCellView;
import com.gardafen.members.sdk.views.rows.MessageInboxCellView;
import com.gardafen.members.sdk.views.rows.SectionRowView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows, separators and the show-more button are inserted at getChildCount()-1, so the footer added
 * in setupScreenWithData must stay the last child of screenItemsContainer for new content to land
 * above it.
 */
public class ListViewController extends BaseViewController implements ListViewAction {
  // Constants
  public static final String NAME = "ListViewController";
  /**
   * Starting row cap. Once the show-more button raises maxRows, nothing in this class resets it,
   * so later full reloads keep the larger cap.
   */
  public static final int DEFAULT_MAX_ROWS = 20;
  /**
   * Amount added to maxRows per "Show more results" tap, e.g. 20 → 40 → 60.
   */
  public static final int SHOW_MORE_INCREMENT = 20;

  // Data
  JSONArray recentDataArray;
  /**
   * Alternate source that totalCount and hasMoreResults read only when isRecentData() returns
   * false. clearTable resets it to null.
   */
  JSONArray dataArray;
  /**
   * The last tapped row, kept so that onStartPopTransition can stop its spinner.
   */
  TableRow selectedRow;

  // Table Layout Objects
  View tableHeaderView;
  /**
   * Cached result of tableFooterView(), so repeated setups reuse one footer instead of building a
   * new one.
   */
  View tableFooterView;

  // State
  int numberOfRows;
  /**
   * numberOfRows (above) holds how many rows the last reload rendered after capping, e.g. 45
   * models with maxRows 20 gives 20.
   */
  int maxRows = DEFAULT_MAX_ROWS;

  /**
   * Parsed row models in display order. setDataRows rebuilds them, and reloadTable indexes into
   * them by row number.
   */
  ArrayList<TableRowData> tableRows = new ArrayList<>();

  // Filter rows created during the last reload of the table.
  public ArrayList<FilterTableRowData> filterRows = new ArrayList<>();

  /**
   * Yields null when "screen_data" is missing or is not a JSONObject, and optJSONArray also yields
   * null when "list_data" is absent or not an array.
   */
  public JSONArray getListData() {
    Object dataValue = screenData.data.get("screen_data");

    if (dataValue != null && dataValue instanceof JSONObject) {
      return ((JSONObject) dataValue).optJSONArray("list_data");
    }

    return null;
  }

  @Override
  public void setupScreenWithData(Screen data) {
    // screenData and recentDataArray are set before the header title is chosen below, because
    // totalCount() reads recentDataArray.
    this.screenData = data;

    this.recentDataArray = getListData();

    super.setupScreenWithData(data);

    // Zero items selects the empty-state title through listTitle(true).
    if (this.header != null) {
      if (totalCount() == 0) {
        this.header.setText(listTitle(true));
      } else {
        this.header.setText(listTitle(false));
      }
    }

    // An optional table header is pinned at index 0 with its separator at index 1, so both come
    // before every row.
    if (this.tableHeaderView != null) {
      this.screenItemsContainer.addView(this.tableHeaderView, 0);
      this.screenItemsContainer.addView(getSeparatorView(false, false), 1);
    }

    // The footer is appended last. Every later insert at getChildCount()-1 relies on this.
    this.screenItemsContainer.addView(tableFooterView());

    setDataRows();
    reloadTable();
  }

  /**
   * A null source array returns early and leaves the previous tableRows untouched. Otherwise
   * entries that are not objects or have no "cell_data" object are skipped, and a missing title or
   * subtitle becomes "" through optString.
   */
  public void setDataRows() {
    if (recentDataArray == null) {
      return;
    }

    tableRows.clear();

    for (int i = 0; i < recentDataArray.length(); i++) {
      JSONObject jsonRow = recentDataArray.optJSONObject(i);

      if (jsonRow != null) {
        JSONObject cellData = jsonRow.optJSONObject("cell_data");

        if (cellData != null) {
          TableRowData row =
              new TableRowData(
                  cellData.optString("title"),
                  cellData.optString("subtitle"),
                  jsonRow,
                  this);
          tableRows.add(row);
        }
      }
    }
  }

  /**
   * Compares the source array length with the rows actually rendered. For example, 45 items with
   * 20 shown gives true, and 45 items with 60 allowed gives false.
   */
  public boolean hasMoreResults() {
    int dataCount = 0;

    if (isRecentData() && recentDataArray != null) dataCount = recentDataArray.length();
    else if (dataArray != null) dataCount = dataArray.length();

    return dataCount > this.numberOfRows;
  }

  /**
   * Hides the chevron and shows the progress bar with a spoken "Loading" announcement. Each view
   * is null-checked, so rows without these ids are left unchanged.
   */
  public static void startRowActivityIndicatorView(TableRow row) {
    View carrotView = row.findViewById(R.id.common_row_carrot);
    if (carrotView != null) carrotView.setVisibility(View.INVISIBLE);

    View progressBar = row.findViewById(R.id.common_row_progress_bar);
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
      progressBar.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"));
    }
  }

  /**
   * Reverses startRowActivityIndicatorView by restoring the chevron and hiding the progress bar.
   */
  public static void stopRowActivityIndicatorView(TableRow row) {
    View carrotView = row.findViewById(R.id.common_row_carrot);
    if (carrotView != null) carrotView.setVisibility(View.VISIBLE);

    View progressBar = row.findViewById(R.id.common_row_progress_bar);
    if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * The show-more button is recognised only by the tag that getMoreButtonView sets, not by its
   * class, which is TableRow like any real row.
   */
  private boolean isShowMoreButton(View view) {
    return view.getTag(R.id.more_results_button_key) != null;
  }

  public void reloadTable() {
    reloadTable(false, null);
  }

  /**
   * Used only by the show-more click, with true, so only rows beyond those already shown are
   * created.
   */
  private void reloadTable(boolean keepLastState) {
    reloadTable(keepLastState, null);
  }

  public void reloadTable(Runnable completion) {
    reloadTable(false, completion);
  }

  // Clears out the table and rebuilds all the rows from 'tableRows'
  // If `keepLastState` is true, will append new rows without clearing the old
  // table.
  private void reloadTable(boolean keepLastState, final Runnable completion) {

    // A GONE root means the screen is not yet displayed. It is made visible so the rows can be
    // built, then hidden again by the post near the end of this method.
    boolean isInitialLoad = rootView.getVisibility() == View.GONE;

    rootView.setVisibility(View.VISIBLE);

    int currentRow = 0;

    LinearLayout fShowMoreViewsContainer = null;

    if (!keepLastState) {
      clearTable();
    } else {

      // count the rows already shown and remove the 'show more' button

      for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
        // currentRow counts the rendered TableRow children, excluding the show-more button, and
        // becomes fromRow so rows already on screen are not created twice.
        if (screenItemsContainer.getChildAt(i) instanceof TableRow) {
          View childView = screenItemsContainer.getChildAt(i);
          if (!isShowMoreButton(childView)) {
            currentRow++;
          }
        }
      }

      // New rows are first collected in this invisible container so that displayMoreRows can slide
      // them in and then move them into screenItemsContainer.
      fShowMoreViewsContainer = new LinearLayout(this.activity);
      fShowMoreViewsContainer.setOrientation(LinearLayout.VERTICAL);
      fShowMoreViewsContainer.setVisibility(View.INVISIBLE);

      for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
        View childView = screenItemsContainer.getChildAt(i);
        // Removes the previous show-more button so that a new one can be placed after the appended
        // rows.
        if (childView.getTag(R.id.more_results_button_key) != null) {
          screenItemsContainer.removeView(childView);
        }
      }
    }

    // return if there is no need to create
    if (screenItemsContainer.getChildCount() == 0) {
      // Completion is still posted on this early return, so callers waiting on it are always
      // notified.
      if (completion != null) {
        this.mainAct.getHandler().post(completion);
      }
      return;
    }

    updateTableFooter();

    setEmptyListMessageField();

    // Caps rendering at maxRows. For example, 45 models with maxRows 40 gives numberOfRows 40 and
    // hasMoreRows true.
    numberOfRows = tableRows.size();

    boolean hasMoreRows = numberOfRows > maxRows;

    if (hasMoreRows) {
      numberOfRows = maxRows;
    }

    // Add separator above list if we have items and the first row is not a message cell.
    if  (( numberOfRows > 0 )
      && !( tableRows.get(0).useMessageCell )
      && !( tableRows.get(0).useMessageHeaderExtraCell )
      && hasHeaderSeparator()
      && !( keepLastState ) ) {
      // Inserted just above the footer, and only on a full reload, because in append mode the
      // separator from the first build is still present.
      screenItemsContainer.addView(getSeparatorView(true, false), screenItemsContainer.getChildCount() - 1);
    }

    // Create table rows
    filterRows.clear();
    // Append mode starts after the rows already shown, e.g. rows 20 to 39 after the cap grows from
    // 20 to 40.
    int fromRow = keepLastState ? currentRow : 0;
    int toRow = numberOfRows;

    // With no rows, the show-more button and the layout listener below are skipped, but completion
    // is still posted.
    if (numberOfRows == 0) {
      if (completion != null) {
        this.mainAct.getHandler().post(completion);
      }
      return;
    }

    for (int i = fromRow; i < toRow; i++) {
      TableRowData rowData = tableRows.get(i);
      // fShowMoreViewsContainer is null on a full reload and the animation container in append
      // mode.
      createRowCellView(fShowMoreViewsContainer, i, rowData);
    }

    if (fShowMoreViewsContainer != null) {
      displayMoreRows(fShowMoreViewsContainer);
    }

    // Add "Show More" button if there are more results
    if (this.hasMoreResults() && hasMoreRows) {
      // Requires both conditions: the source array must be longer than what is shown, and
      // tableRows must have exceeded the cap.
      screenItemsContainer.addView(getMoreButtonView(), screenItemsContainer.getChildCount() - 1);
    }

    // One-shot listener: after the next layout it runs checkBrandedImpressions once and then
    // removes itself.
    rootScrollView.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View v, int left, int top, int right, int bottom,
              int oldLeft, int oldTop, int oldRight, int oldBottom
          ) {
            rootScrollView.checkBrandedImpressions();
            rootScrollView.removeOnLayoutChangeListener(this);
          }
        }
    );

    if (isInitialLoad) {
      // Restore the hidden state the screen had before the reload.
      mainAct
          .getHandler()
          .post(
              () -> {
                // Runs after the views built above have been queued for layout. Completion is
                // posted again from here, so it runs after the root is hidden.
                rootView.setVisibility(View.GONE);
                if (completion != null) {
                  mainAct.getHandler().post(completion);
                }
              });
    } else {
      if (completion != null) {
        mainAct.getHandler().post(completion);
      }
    }
  }

  // Creates a cell view of row and adds it to the table.
  protected void createRowCellView(LinearLayout fShowMoreViewsContainer,
                                   final int rowNumber, final TableRowData row) {

    // A null row still gets a CommonCellView built from the null data, and nothing is logged.
    if (row == null) {
      new CommonCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber);
      return;
    }

    TableRow view = null;

    // Branch order matters: the row subclasses are tested before the useMessageCell and
    // useMessageHeaderExtraCell flags, and the plain file and common cells come last.
    if (row instanceof SectionTableRowData) {

      view = new SectionRowView(mainAct, (SectionTableRowData)row, this, fShowMoreViewsContainer, rowNumber);
      checkExpandOrCollapseRow(view, row);

    } else if (row instanceof FilterTableRowData) {

      // The model is linked to its view and collected in filterRows. That list is cleared on every
      // reload, so after an append it holds only the filter rows created from fromRow onward.
      FilterTableRowData filterRow = (FilterTableRowData)row;
      view = new FilterRowView(mainAct, filterRow, this, fShowMoreViewsContainer, rowNumber);

      FilterRowView filterRowView = (FilterRowView)view;
      filterRow.filterRowView = filterRowView;
      filterRows.add(filterRow);

      if (filterRowView.hasSuperHeader) {
        new FilterHeaderCellView(mainAct, filterRow, this, fShowMoreViewsContainer, rowNumber);
      }

    } else if (row instanceof ProviderTableRowData) {

      // Provider rows use the profile cell only in CareTeamMembersListController and use
      // BHProviderCellView everywhere else.
      if (this instanceof CareTeamMembersListController) {
        view = new CareTeamProfileCellView(mainAct, (ProviderTableRowData)row, this, fShowMoreViewsContainer, rowNumber);
      } else {
        view = new BHProviderCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber);
      }

    } else if (row.useMessageCell) {

      // Message cells are created only in these two controllers. In any other controller, view
      // stays null and nothing is logged.
      if (this instanceof MessageCenterDetailViewController) {
        view = new MessageDetailGenericCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber);
        checkExpandOrCollapseRow(view, row);

      } else if (this instanceof MessageCenterListViewController) {

        if (row instanceof MessageInboxTableRowData) {

          // A full-width separator with a top margin goes above the first inbox row.
          if (rowNumber == 0) {
            screenItemsContainer.addView(getSeparatorView(true, true),
                screenItemsContainer.getChildCount()-1);
          }
          view = new MessageInboxCellView(mainAct, (MessageInboxTableRowData)row, this, fShowMoreViewsContainer, rowNumber);

        } else {
          // The first row is a placeholder when its messageID is the literal text "null". A real
          // first message gets the leading separator instead.
          boolean isPlaceholderCell = (rowNumber == 0) && ("null".equals(row.tdMessage.messageID));

          if ((rowNumber == 0) && (row.tdMessage.messageID != null) && (!row.tdMessage.messageID.equals("null"))) {
            screenItemsContainer.addView(getSeparatorView(true, true),
                screenItemsContainer.getChildCount()-1);
          }

          view = new MessageCenterInboxCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber, isPlaceholderCell);

        }
      }

    } else if (row.useMessageHeaderExtraCell || (row.subLabelLower != null) && !row.subLabelLower.toString().isEmpty()) {

      // For the last row, get() throws, the exception is swallowed and nextRow stays null, so
      // isExtraOptionsCell returns false.
      TableRowData nextRow;
      nextRow = null;

      try {
        nextRow = tableRows.get(rowNumber + 1);
      } catch (IndexOutOfBoundsException e) {
      }

      view = new MessageHeaderExtraOptionsCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber, isExtraOptionsCell(nextRow));
      checkExpandOrCollapseRow(view, row);

    } else {

      if (row instanceof FileTableRowData) {
        view = new FileCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber);
      } else {
        view = new CommonCellView(mainAct, row, this, fShowMoreViewsContainer, rowNumber);
        checkExpandOrCollapseRow(view, row);

      }
    }
    if (view != null) {
      // Logs only the concrete cell class of a created view.
      Logger.TDLogI(this, "Adding row of type: " + view.getClass().getSimpleName());
    }
  }

  /**
   * A null row or one whose expanded flag is false collapses the cell, so expansion is opt-in per
   * model.
   */
  public void checkExpandOrCollapseRow(TableRow view, TableRowData row) {
    if ((row != null) && (row.expanded)) {
      view.expandRow();
    } else {
      view.collapseRow();
    }
  }

  /**
   * Inserts the container above the footer. On layout it becomes visible and slides its children
   * into place, and when the animation ends the children are moved into screenItemsContainer at
   * the container's position.
   */
  private void displayMoreRows(LinearLayout fShowMoreViewsContainer) {

    screenItemsContainer.addView(fShowMoreViewsContainer, screenItemsContainer.getChildCount()-1);

    fShowMoreViewsContainer.addOnLayoutChangeListener(
      new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
            View v,
            int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {

          fShowMoreViewsContainer.setVisibility(View.VISIBLE);

          // The start offset scales with density, e.g. -175 × 2.0 = -350 px, and it eases to 0
          // over 150 ms.
          ValueAnimator animation = ValueAnimator.ofFloat( -175f * ApiInstance.density, 0 );
          animation.setDuration(150);
          animation.setInterpolator( new DecelerateInterpolator() );
          animation.start();

          animation.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {

              // At most the first three new children are animated. Any further children appear in
              // place with no translation.
              int maxAnimatingChildViews = 3;

              if (fShowMoreViewsContainer.getChildCount() < maxAnimatingChildViews) {
                maxAnimatingChildViews = fShowMoreViewsContainer.getChildCount();
              }

              for (int i = 0; i < maxAnimatingChildViews; i++) {
                View childView = fShowMoreViewsContainer.getChildAt(i);
                childView.setTranslationY( (float) animation.getAnimatedValue() );
              }
            }
          });

          animation.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {}
            public void onAnimationRepeat(Animator animation) {}
            public void onAnimationStart(Animator animation) {}

            public void onAnimationEnd(Animator animation) {

              // The index is read before the container is removed. Each child is re-added at an
              // increasing index, so the rows keep their order and stay above the show-more button
              // and footer.
              int index = screenItemsContainer.indexOfChild(fShowMoreViewsContainer);

              List<View> childViews = new ArrayList<>();

              for (int x = 0; x < fShowMoreViewsContainer.getChildCount(); x++) {
                childViews.add(fShowMoreViewsContainer.getChildAt(x));
              }

              fShowMoreViewsContainer.removeAllViews();
              screenItemsContainer.removeView(fShowMoreViewsContainer);

              for (View view1 : childViews) {
                screenItemsContainer.addView(view1, index);
                index++;
              }
            }

          });

          // The listener stays attached until a layout gives the container a nonzero height, and
          // each call before then also starts another animation.
          if (fShowMoreViewsContainer.getHeight() != 0)
            fShowMoreViewsContainer.removeOnLayoutChangeListener(this);
        }
      }
    );
  }

  public void onListRowClicked(TableRow rowView) {
    // Clears any spinner left from an earlier tap before tracking the new row.
    stopActivityIndicatorViewForAllRows();

    selectedRow = rowView;
    TableRowData row = (TableRowData)rowView.getTag(R.id.table_row_key);

    Logger.TDLogI(this, "row clicked: " + row.rawData);

    if (row.rawData != null) {
      try {
        // selectedData is replaced with every key of the row's raw JSON. A failure part-way leaves
        // only the keys copied so far.
        this.selectedData.clear();
        for (Iterator<String> dataKeys = row.rawData.keys(); dataKeys.hasNext(); ) {
          String key = dataKeys.next();
          this.selectedData.put(key, row.rawData.get(key));
        }
      } catch (Exception e) {}
    }

    Action action = screenData.action;

    // Use the row's own runAction instead of the screen action if it has one.
    Object runActionValue = selectedData.get("runAction");
    // A row whose data holds a "runAction" object replaces the screen's action for this tap.
    if (runActionValue instanceof JSONObject) {
      action = ScreenParser.parseAction((JSONObject) runActionValue);
    }

    // Add the rawData for this list row to the action data...
    if (0 < this.selectedData.size()) {
      try {
        // Overwrites the action's data with a new object holding the row JSON under
        // "selectedData". When no runAction exists, this object is the screen's shared action.
        action.data = new JSONObject();
        action.data.put("selectedData", row.rawData);

        // Only url and document actions show the row spinner. It is cleared on the next tap or on
        // onStartPopTransition.
        if (isAsyncRowAction(action)) {
          ListViewController.startRowActivityIndicatorView(rowView);
        }
      } catch (Exception e) {}

      this.handleAction(action, null);
    } else {
      // Reached when the row carried no usable data, so there is nothing to pass to the action.
      activity.showAlertView(
          ApiInstance.activityHelper.getLocalizedString("Error"),
          null,
          ApiInstance.activityHelper.getLocalizedString("Something went wrong, please try again or reload this screen."),
          activity.getString(android.R.string.ok),
          null,
          false,
          null);
    }
  }

  /**
   * Lists the action types treated as slow enough to show a row spinner.
   */
  static boolean isAsyncRowAction(Action action) {
    return action.type.equals("url") || action.type.equals("document");
  }

  @Override
  public void onStartPopTransition() {
    // Restores the chevron on the row that started an async action when navigation returns to this
    // screen.
    if (selectedRow != null) {
      stopRowActivityIndicatorView(selectedRow);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Misc Views
  ////////////////////////////////////////////////////////////////////////////

  private View getMoreButtonView() {
    // Builds the show-more row. The tag lets reloadTable find and remove it, and a tap widens the
    // cap and appends, e.g. maxRows 20 → 40 creates rows 20 to 39.
    int leftRightMargins;
    float smallMargin = 20.0f;
    Field field;

    TableRow view = new TableRow(this.mainAct);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    leftRightMargins = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    params.setMargins(leftRightMargins, 0, leftRightMargins, 0);
    view.setLayoutParams(params);
    view.setTag(R.id.more_results_button_key, 0);
    // 20 dp of top padding, e.g. 40 px at density 2.
    view.setPadding(0, Math.round(smallMargin * ApiInstance.density), 0, 0);

    field = new Field();
    field.title = ApiInstance.activityHelper.getLocalizedString("Show more results");
    field.color = this.screenData.barColor;
    field.image = "icn-show-more";
    field.clickActionListener = new ClickActionListener() {
      @Override
      public void onFieldClicked(Field field) {
        maxRows += SHOW_MORE_INCREMENT;
        reloadTable(true);
      }
    };

    CallToActionButton button = new CallToActionButton(this.mainAct, field);
    view.addView(button);

    return view;
  }

  /**
   * Colour depends on numberOfRows at creation time: transparent when the last reload rendered
   * nothing, secondary gray otherwise.
   */
  public View getSeparatorView(boolean extraMarginTop, boolean removeMarginLeftRight) {
    // 25 dp
    final float topMargin = 25f;

    View view = new TableRowSeparator(mainAct);
    if (numberOfRows == 0) {
      view.setBackgroundColor(Color.TRANSPARENT);
    } else {
      view.setBackgroundColor(mainAct.getResources().getColor(R.color.secondaryGrayColor));
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));

    int leftRightMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    // 25 dp becomes pixels through density, e.g. 50 px at 2.0.
    int topMarginSize = (extraMarginTop) ? Math.round(topMargin * ApiInstance.density) : 0;

    if (removeMarginLeftRight) {
      leftRightMargin = 0;
    }

    // Add top margin if requested
    params.setMargins(leftRightMargin, topMarginSize, leftRightMargin, 0);

    view.setLayoutParams(params);
    // Separators carry this tag, which marks them apart from other views for code that reads it.
    view.setTag(R.id.gardafen_separator_no_print, true);

    return view;
  }

  /**
   * Same geometry as the two-flag overload, with the background colour overridden after the
   * numberOfRows-based choice.
   */
  public View getSeparatorView(boolean extraMarginTop, int color, boolean removeMarginLeftRight) {
    View separatorView;

    separatorView = getSeparatorView(extraMarginTop, removeMarginLeftRight);
    separatorView.setBackgroundColor(color);

    return separatorView;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Misc helpers
  ////////////////////////////////////////////////////////////////////////////

  public void clearTable() {
    // Removes only TableRow and TableRowSeparator children. Decrementing i after each removal
    // makes the loop recheck the index the next child shifted into. The footer and other field
    // views stay.
    for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
      View curView = screenItemsContainer.getChildAt(i);

      if (curView instanceof TableRow || curView instanceof TableRowSeparator) {
        screenItemsContainer.removeView(curView);
        i--;
      }
    }

    dataArray = null;
  }

  // This method checks to see if there are any rows added to the table
  // If not the default field with name "empty_list_message" is added to the view
  private void setEmptyListMessageField() {
    // Does nothing unless the screen defines a field named "empty_list_message". Otherwise that
    // field's view is created once and shown only when tableRows is empty.
    boolean hasRows;
    int rowsCount;

    Field field = Field.getFieldByName(this.screenData.fields, "empty_list_message");

    if (field == null) {
      return;
    }

    rowsCount = tableRows.size();
    hasRows = (rowsCount > 0);

    // Set ignore option
    if (hasRows) {

      // The contains checks keep "TDFieldOptionIgnore" in params at most once and remove it when
      // the list is empty.
      if (!field.params.contains("TDFieldOptionIgnore")) {
        field.params.add("TDFieldOptionIgnore");
      }

    } else if (field.params.contains("TDFieldOptionIgnore")) {
        field.params.remove("TDFieldOptionIgnore");
    }

    // Create the field view if needed
    if (field.view == null) {
      createViewForField(screenItemsContainer, null, field);
    }

    // Show / hide the empty state title field
    if (hasRows) {
      field.view.setVisibility(View.GONE);
    } else {
      field.view.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The default empty strings leave the footer without header text or a button. Subclasses return
   * text to get them.
   */
  public String footerAddText() {
    return "";
  }

  public String footerHeaderText() { return "";}

  public void onFooterButtonTapped() {}

  /**
   * Counts source items, not rendered rows, using the array chosen by isRecentData(), and returns
   * 0 when that array is null.
   */
  public int totalCount() {
    if (this.isRecentData() && recentDataArray != null)
      return recentDataArray.length();
    else if (dataArray != null)
      return dataArray.length();
    else
      return 0;
  }

  /**
   * Uses the "emtpy_state_screen_title" value, key spelled as in the data, only when the list is
   * empty and the value is a String. Anything else falls back to the screen title.
   */
  public String listTitle(boolean empty) {
    Object value = this.screenData.data.get("emtpy_state_screen_title");

    if (empty && value instanceof String) {
      return (String)value;
    }

    return screenData.title;
  }

  /**
   * Hook: returning false suppresses the separator above the first row.
   */
  public boolean hasHeaderSeparator() { return true; }
  /**
   * Hook: selects recentDataArray (true) or dataArray (false) for counts.
   */
  public boolean isRecentData() { return true; }

  /**
   * Built on first use and then returned from cache. The "MessageCenterDetail" screen gets a 5 dp
   * top margin and no side padding, and other screens get 20 dp and the standard side margin.
   */
  private View tableFooterView() {
    float topMargin20 = 20f;
    float topMargin5 = 5f;
    if (this.tableFooterView != null)
      return this.tableFooterView;

    this.footerView = new LinearLayout(mainAct);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    if (this.getScreen() != null && this.getScreen().name != null && !this.getScreen().name.isEmpty()) {
      if (this.getScreen().name.equals("MessageCenterDetail")) {
        params.setMargins(0, Math.round(topMargin5 * ApiInstance.density), 0, 0);
      } else {
        params.setMargins(0, Math.round(topMargin20 * ApiInstance.density), 0, 0);
      }
    } else {
      params.setMargins(0, Math.round(topMargin20 * ApiInstance.density), 0, 0);
    }

    this.footerView.setLayoutParams(params);
    this.footerView.setOrientation(LinearLayout.VERTICAL);

    int leftRightMargins = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    // Like the check above, this line guards getScreen() and its name against null.
    if (this.getScreen() != null && "MessageCenterDetail".equals(this.getScreen().name)) {
      leftRightMargins = 0;
    }
    this.footerView.setPadding(leftRightMargins, 0, leftRightMargins, 0);

    // Add the header text view
    if (!footerHeaderText().isEmpty()) {
      FormTextLabelTextView textView = new FormTextLabelTextView(this.mainAct);
      textView.setText(footerHeaderText());
      TDFont.setFont(textView, TDFonts.fieldBodyFont());
      textView.setDefaultKerning();
      // The header text and the footer button both end up in onFooterButtonTapped.
      textView.setOnClickListener(footerClickListener);
      this.footerView.addView(textView);
    }

    // Add the footer button view depending on text
    if (!footerAddText().isEmpty()) {

      Field field = new Field();
      field.title = footerAddText();
      // The footer button uses fixed colour names and icon name rather than the screen's bar
      // colour.
      field.color = "purple";
      field.textColor = "black";
      field.image = "cta-add-manually";

      field.clickActionListener = new ClickActionListener() {
        @Override
        public void onFieldClicked(Field field) {
          onFooterButtonTapped();
        }
      };

      FooterIconButton footerIconButton = new FooterIconButton(this.mainAct, field);
      this.footerView.addView(footerIconButton);
    }

    this.tableFooterView = this.footerView;

    return this.tableFooterView;
  }

  /**
   * Replaces the data, recomputes the header title from the new count, then rebuilds the models
   * and runs a full reload.
   */
  public void setResponseData(JSONArray recentData) {
    this.recentDataArray = recentData;

    if (this.header != null) {
      if (totalCount() == 0) {
        this.header.setText(listTitle(true));
      } else {
        this.header.setText(listTitle(false));
      }
    }

    this.setDataRows();
    this.reloadTable();
  }

  /**
   * Stores the object under "screen_data" so that getListData reads its "list_data" array. Null
   * input changes nothing.
   */
  @Override
  public void reloadWithData(JSONObject data) {
    if (data == null)
      return;

    this.screenData.data.put("screen_data", data);

    setResponseData(getListData());
  }

  /**
   * Decides whether the next row also counts as an extra-options cell. Because && binds tighter
   * than ||, the last condition is useMessageHeaderExtraCell, or a non-null subLabelLower with
   * non-empty text.
   */
  public boolean isExtraOptionsCell(final TableRowData row) {
    return (row != null)
        && !(row instanceof FilterTableRowData)
        && !(row instanceof ProviderTableRowData)
        && !(row.useMessageCell)
        && (row.useMessageHeaderExtraCell || (row.subLabelLower != null) && !row.subLabelLower.toString().isEmpty());
  }

  /**
   * Checks only direct children of screenItemsContainer, so rows still inside an animation
   * container are not reached.
   */
  public void stopActivityIndicatorViewForAllRows() {
    for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
      View childView = screenItemsContainer.getChildAt(i);
      if (childView instanceof TableRow) {
        stopRowActivityIndicatorView((TableRow) childView);
      }
    }
  }

  @Override
  public void onConfigurationChanged() {
    // After the base handling, the change is forwarded to each TableRow and to footer children
    // that implement FieldValueHandler.
    super.onConfigurationChanged();

    for (int i=0; i<screenItemsContainer.getChildCount(); i++) {
      View view = screenItemsContainer.getChildAt(i);
      if (view instanceof TableRow) {
        ((TableRow)view).onConfigurationChanged();
      }
    }

    if (footerView != null) {
      for (int i=0; i<footerView.getChildCount(); i++) {
        View view = footerView.getChildAt(i);
        if (view instanceof FieldValueHandler) {
          ((FieldValueHandler)view).onConfigurationChanged();
        }
      }
    }
  }

  /* Screen Specific implementations */

  public void updateTableFooter() {}

  /**
   * Hook with no default behaviour.
   */
  public void openDetailView(JSONObject data) {}


  /**
   * Refers to the same view as tableFooterView once built. onConfigurationChanged iterates its
   * children.
   */
  private LinearLayout footerView;
  /**
   * Shared by the footer header text so that its tap behaves like the footer button.
   */
  private View.OnClickListener footerClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      onFooterButtonTapped();
    }
  };
}
