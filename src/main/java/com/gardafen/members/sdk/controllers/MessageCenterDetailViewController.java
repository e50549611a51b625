/*
 * Shows one message-center thread in detail. It puts a header view from the screen's
 * "messageHeaderView" field above the list. The list holds tappable action rows from that field's
 * data, followed by one display-only row per message. Pull-to-refresh sends a url action, and a
 * response that arrives while refreshing replaces screenData with the screen named
 * "MessageCenterDetail". selectedRow is set on a tap, and the completion, pause and start
 * callbacks stop its activity indicator. The "printData" selector draws the item container onto a
 * one-page PDF and opens it.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageHeaderView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * We extend {@link MessageCenterListViewController} to get some of the functionality that it has
 */
public final class MessageCenterDetailViewController extends MessageCenterListViewController
{
    /** The name. */
    public static final String        NAME                             = "MessageCenterDetailViewController";
    /**
     * Input pattern for message timestamps; Z matches a numeric zone offset, and the formatter
     * built from it is set to UTC, so parsed values are held in UTC.
     */
    private static final String       messageCenterDateInputFormat     = "YYYY-MM-dd'T'HH:mm:ssZ";
    /**
     * The header view's consultNameTV, set in setupHeaderView; it stays null when the screen has
     * no "messageHeaderView" field, and onStart then skips the TalkBack focus.
     */
    private TDTextView subjectHeader;

    @Override
    public void setupScreenWithData(final Screen screenData)
    {
        // Raises the inherited row limit to 9999 before the superclass setup runs.
        maxRows = 9999;

        // remove the print button on < Android 4.4 - unsupported
        final Field printButton = Field.getFieldByName(screenData.footerFields, "emailPrintButton");
        // The button is removed before super.setupScreenWithData, so the footer is built without
        // it on API levels below 19; the lookup gives null when the screen has no such button.
        if (printButton != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            screenData.footerFields.remove(printButton);

        // The header is inserted only after the superclass setup has filled screenItemsContainer,
        // so it lands above that content.
        super.setupScreenWithData(screenData);
        setupHeaderView(screenData);

        if (swipeRefresh != null)
            swipeRefresh.setRefreshEnabled(true);
    }

    /**
     * Builds the header from the screen's "messageHeaderView" field and also runs again after each
     * refresh response; with no such field nothing is added.
     */
    private void setupHeaderView(final Screen screenData)
    {
        final Field messageHeaderView = Field.getFieldByName(screenData.fields, "messageHeaderView");
        if (messageHeaderView != null)
        {
            final MessageHeaderView headerView = new MessageHeaderView(mainAct, messageHeaderView, this);
            // Each insert at index 0 goes above the one before, so the final order is the
            // 4dp-margin separator, the header, this first separator, then the existing content.
            screenItemsContainer.addView(getSeparatorView(false, true), 0);
            screenItemsContainer.addView(headerView, 0);
            final View bottomSep = getSeparatorView(false, true);
            // The cast expects getSeparatorView to return a view already holding LinearLayout
            // parameters.
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bottomSep.getLayoutParams();
            // 4dp in pixels, e.g. density 2.0 gives a top margin of 8px.
            lp.topMargin = Math.round(ApiInstance.density * 4.0f);
            screenItemsContainer.addView(bottomSep, 0);

            subjectHeader = headerView.consultNameTV;
        }
    }

    @Override
    public void setDataRows()
    {
        // Rows are rebuilt from scratch on every call: the header action rows come first, then one
        // row per message in the order of the data array.
        tableRows.clear();
        final JSONArray dataArr = getListData();

        // add action buttons if provided
        handleHeaderActionButtons();

        for (int i = 0; i < dataArr.length(); i++)
        {
            final JSONObject messageDict = dataArr.optJSONObject(i);
            // The returned row is not needed here because decideMessageTypeV2 has already appended
            // it to tableRows.
            decideMessageTypeV2(messageDict);
        }
    }

    private TableRowData decideMessageTypeV2(final JSONObject messageDict)
    {
        TableRowData tRow;

        final String senderName = messageDict.optString("sender_name");
        String msgBody = messageDict.optString("body");
        // A JSON null body comes back from optString as the text "null", so both it and an empty
        // body are shown as a single space.
        if (msgBody.isEmpty() || msgBody.equals("null"))
            msgBody = " ";

        // The displayed time comes from "updated_at".
        final String updatedAt = messageDict.optString("updated_at", "");
        // The subtitle gets the long form (time, zone key, "on", date), while rightLabel below
        // gets the short date only; both return "" when updated_at is absent.
        final String updatedAtTimeStr = formatDateForMessageDetailHeader(updatedAt);

        tRow = new TableRowData(senderName, new SpannableString(updatedAtTimeStr),
                new SpannableString(msgBody), messageDict, true, this);
        // Message rows are display-only: there is no chevron, they are disabled, they are marked
        // viewed, and the full body is shown without ellipsizing.
        tRow.showCarrot = false;
        tRow.enabled = false;
        tRow.viewed = true;
        tRow.disableEllipsize = true;
        tRow.rightLabel = shortDateForMessageDetail(updatedAt);
        // The body is rendered as HTML only when the message's "html" flag is true; it defaults to
        // false.
        tRow.useHTMLBody = messageDict.optBoolean("html",false);

        tableRows.add(tRow);

        return tRow;
    }

    private void handleHeaderActionButtons()
    {
        final Field headerField = Field.getFieldByName(screenData.fields, "messageHeaderView");
        if (headerField != null)
        {
            final Object fieldDataObj = headerField.data.get("field_data");
            // The instanceof test also rejects null, so a missing or non-object "field_data" adds
            // no action rows.
            if (fieldDataObj != null && fieldDataObj instanceof JSONObject)
            {
                // create hybrid field obj
                final FieldData fd = new FieldData((JSONObject) fieldDataObj, headerField);

                if (fd.actions != null && fd.actions.size() > 0)
                {
                    for (final FieldData.ConsultationAction action : fd.actions)
                    {
                        final String title = action.getTitle();

                        // The action's JSON becomes the row's raw data, so onListRowClicked does
                        // not ignore these rows.
                        final TableRowData tRow = new TableRowData(title, "", action.getJsonObject(), this);
                        tRow.showCarrot = true;
                        tRow.enabled = true;
                        tRow.useMessageHeaderExtraCell = true;
                        // Action rows are tappable with a chevron, but they are marked to be left
                        // out of printing.
                        tRow.hideFromPrinting = true;

                        if (action.getLeftImage() != null && !action.getLeftImage().isEmpty())
                            tRow.storedImageID = activity.getResources().getIdentifier(action.getLeftImage().toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());

                        // onListRowClicked dispatches through cellAction instead of passing the
                        // tap to the superclass.
                        tRow.cellAction = action.getAction();

                        tableRows.add(tRow);
                    }
                }
            }
        }
    }

    @Override
    public void onListRowClicked(final TableRow clickedRow)
    {
        // Taps are ignored while interaction is locked, as happens below while an async row action
        // is running.
        if (!ApiInstance.userInteractionEnabled)
            return;

        // Every row's spinner is cleared before the new row is recorded as selectedRow.
        stopActivityIndicatorViewForAllRows();
        selectedRow = clickedRow;
        final TableRowData selectedData = (TableRowData)clickedRow.getTag(R.id.table_row_key);

        // only consider taps on rows that contain data
        if (selectedData.rawData == null)
        {
            // Rows without raw data are ignored.
            return;
        }

        // if the row has a cellAction property, handle the action
        if (selectedData.cellAction != null)
        {
            // For async actions, interaction is locked and this row's spinner starts; this method
            // does not unlock it, while the completion, pause and start callbacks below stop the
            // spinner.
            if (isAsyncRowAction(selectedData.cellAction))
            {
                ApiInstance.userInteractionEnabled = false;
                startRowActivityIndicatorView(clickedRow);
            }

            handleAction(selectedData.cellAction, null);

            return;
        }

        // Only rows without a cellAction reach the list controller's own tap handling.
        super.onListRowClicked(clickedRow);
    }

    @Override
    public void refreshWasPulled(final boolean startTimer)
    {

        // Each pull builds a fresh url action to the thread-details path, and
        // actionSuccessCompletion tells its response apart by the refresh control still spinning.
        final Action refreshAction = new Action();
        refreshAction.type = "url";
        refreshAction.value = "/screens/message_center/thread_details_for_consult";

        handleAction(refreshAction, null);

        if (startTimer)
            activateRefreshTimer();
    }

    @Override
    public void actionSuccessCompletion(final URLResponse response)
    {
        // Only a response that arrives during a pull-to-refresh is handled here; any other
        // response takes the superclass path.
        if (swipeRefresh != null && swipeRefresh.isRefreshing())
        {
            for (Screen s : response.responseScreens)
            {
                // If several screens carry this name the last one wins; if none does, the current
                // screenData is kept and is still redrawn.
                if (s.name.equals("MessageCenterDetail"))
                {
                    screenData = s;
                }
            }

            screenDataWasUpdated();
            // The header is re-added after the update, because the only other call to
            // setupHeaderView is in setupScreenWithData.
            setupHeaderView(screenData);
        }
        else
            super.actionSuccessCompletion(response);
    }

    @Override
    public void handleDocumentAction(final Action action, final Field documentField, final Runnable next)
    {
        // The superclass receives a callback that stops the selected row's spinner when the
        // document action completes.
        super.handleDocumentAction(action, documentField, new Runnable()
        {
            @Override
            public void run()
            {
                if (selectedRow != null)
                    ListViewController.stopRowActivityIndicatorView(selectedRow);
            }
        });
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error)
    {
        // A failed action clears the spinner of the tapped row before the superclass handles the
        // error.
        if (selectedRow != null)
            stopRowActivityIndicatorView(selectedRow);

        super.actionFailureCompletion(error);

    }

    @Override
    public void onActivityPaused()
    {
        // The chat option will turn back on its own when it gets focus again
        if (selectedRow != null)
        {
            stopRowActivityIndicatorView(selectedRow);
        }

        super.onActivityPaused();
    }

    @Override
    public void onPause()
    {
        // The chat option will turn back on its own when it gets focus again
        if (selectedRow != null)
        {
            stopRowActivityIndicatorView(selectedRow);
        }

        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (swipeRefresh != null)
            swipeRefresh.setRefreshEnabled(true);

        if (selectedRow != null)
        {
            // A row left spinning when the screen was hidden is cleared on return.
            stopRowActivityIndicatorView(selectedRow);
        }

        // When TalkBack is on, outside automated testing, focus is sent to the subject header so
        // it is announced first.
        if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled())
        {
            if (subjectHeader != null)
                subjectHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    private void printPage()
    {
        FileOutputStream fOut = null;
        PrintedPdfDocument pdfDocument = null;
        try
        {
            // A fixed file name in the shared documents directory; any earlier file is deleted, so
            // each print replaces the last one.
            final File outFile = new File(Misc.getSharedDocumentsDir(activity), "consult_details.pdf");
            if (outFile.exists())
            {
                outFile.delete();
            }

            fOut = new FileOutputStream(outFile);

            // these delimit the width/height of the page that will be created for rendering
            final PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(
                    PrintAttributes.MediaSize.NA_LETTER).setColorMode(PrintAttributes.COLOR_MODE_COLOR).setMinMargins(
                            new PrintAttributes.Margins(5, 5, 5, 5)).setResolution(
                                    new PrintAttributes.Resolution("blank", "blank", 600, 600)).build();

            final int childCount = screenItemsContainer.getChildCount();

            pdfDocument = new PrintedPdfDocument(mainAct, attributes);

            // We need to figure out which of these views should be ignored for printing
            final ArrayList<View> noPrintViews = new ArrayList<>();
            // Visible views tagged with gardafen_separator_no_print are collected into this list
            // and hidden while the page is drawn.
            for (int i = 0; i < childCount; i++)
            {
                final View view = screenItemsContainer.getChildAt(i);
                final Object ignorePrint = view.getTag(R.id.gardafen_separator_no_print);
                // The tag must be a Boolean when present; views with no tag are printed.
                boolean shouldIgnorePrint = ignorePrint != null && (Boolean) ignorePrint;

                if (shouldIgnorePrint && view.getVisibility() == View.VISIBLE)
                {
                    noPrintViews.add(view);
                }
            }

            // only a single page is rendered, scaled to fit
            for (int pageNo = 0; pageNo < 1; pageNo++)
            {
                final PdfDocument.Page page = pdfDocument.startPage(pageNo);
                // The canvas density is raised fourfold before drawing.
                page.getCanvas().setDensity(page.getCanvas().getDensity() * 4);

                final View viewToRender = screenItemsContainer;
                final int heightPx = viewToRender.getHeight();
                final int widthPx = viewToRender.getWidth();
                final int canvasHeightPx = page.getCanvas().getHeight();
                final int canvasWidthPx = page.getCanvas().getWidth();
                final float yScaleFactor = (float) canvasHeightPx / (float) heightPx;
                final float xScaleFactor = (float) canvasWidthPx / (float) widthPx;
                // The smaller factor is used so the whole container fits on one page with its
                // aspect ratio kept; e.g. a 1000 by 4000 container on a 600 by 800 canvas gives x
                // 0.6 and y 0.2, so 0.2 is used and the drawing is 200 by 800.
                final float scaleFactor = yScaleFactor <= xScaleFactor ? yScaleFactor : xScaleFactor;

                final Canvas canvas = page.getCanvas();
                canvas.scale(scaleFactor, scaleFactor);
                for (final View hiddenView : noPrintViews)
                {
                    // INVISIBLE keeps each view's space, so the layout does not shift while it is
                    // drawn.
                    hiddenView.setVisibility(View.INVISIBLE);
                }
                try
                {
                    viewToRender.draw(canvas);
                }
                finally
                {
                    // Visibility is restored in finally, so the screen keeps its views even if
                    // drawing throws.
                    for (final View hiddenView : noPrintViews)
                    {
                        hiddenView.setVisibility(View.VISIBLE);
                    }
                }

                pdfDocument.finishPage(page);
            }

            // write the PDF to the output file
            pdfDocument.writeTo(fOut);

            // Both are closed before the viewer is launched, so the file is complete when it is
            // opened.
            pdfDocument.close();
            fOut.close();

            // Opens the PDF with a view intent for the application/pdf type.
            Misc.actionViewIntent(mainAct, outFile, "application/pdf", null);
        }
        catch (final Exception e)
        {
            // On any exception the error is logged and no viewer is opened.
            Logger.TDLogE(this, "Error creating message PDF");
        }
        finally
        {
            // These closes cover an exception thrown before the explicit closes; their exceptions
            // are swallowed.
            if (pdfDocument != null)
            {
                try
                {
                    pdfDocument.close();
                }
                catch (final IllegalStateException ignored)
                {
                }
            }
            if (fOut != null)
            {
                try
                {
                    fOut.close();
                }
                catch (final IOException ignored)
                {
                }
            }
        }
    }

    @Override
    public void invokeSelector(String selectorName)
    {
        // "printData" builds and opens the PDF; every other selector goes to the superclass.
        if (selectorName.equals("printData"))
        {
            printPage();
        }
        else
        {
            super.invokeSelector(selectorName);
        }
    }

    // header date: short time, time zone name key and medium date
    private static String formatDateForMessageDetailHeader(final String dateTimeStr)
    {
        // Null or empty input returns "" without attempting a parse.
        if (dateTimeStr == null)
            return "";

        if (dateTimeStr.isEmpty())
            return "";

        return fullDateTimeFormatStringWithTimeZoneMCV2(dateTimeStr, false);
    }

    private static String shortDateForMessageDetail(final String dateTimeStr)
    {
        if (dateTimeStr == null)
            return "";

        if (dateTimeStr.isEmpty())
            return "";

        return fullDateTimeFormatStringWithTimeZoneMCV2(dateTimeStr, true);
    }

    private boolean canFindPharmacyOnMap(final String cityState)
    {
        if (cityState != null && !cityState.isEmpty())
        {
            if (Geocoder.isPresent())
            {
                final Geocoder geocoder = new Geocoder(activity, Locale.ENGLISH);

                try
                {
                    final List<Address> locations = geocoder.getFromLocationName(cityState, 1);

                    if (locations != null && locations.size() > 0)
                    {
                        final Address newAddr = locations.get(0);

                        if (newAddr.hasLatitude() && newAddr.hasLongitude())
                        {
                            return true;
                        }
                    }
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Parses the timestamp as UTC and returns either the short date or the long header form; on a
     * parse failure it returns the input string unchanged.
     */
    private static String fullDateTimeFormatStringWithTimeZoneMCV2(final String dateTimeStr, final boolean shortStyle)
    {
        try
        {
            final DateTimeFormatter dtFormatter = DateTimeFormat.forPattern(messageCenterDateInputFormat).withZoneUTC();
            final DateTime dateTimeGMT = dtFormatter.parseDateTime(dateTimeStr);

            if (shortStyle)
            {
                // The short style prints only the date, in UTC; the long style below prints the
                // time in the device default zone, which also supplies the zone name key.
                return DateTimeFormat.shortDate().print(dateTimeGMT);
            }
            else
            {
                // The long form uses the device default zone for both the time and the date;
                // getNameKey at that instant gives the key for the offset then in force, such as
                // EST or EDT.
                return DateTimeFormat.shortTime().print(dateTimeGMT.withZone(DateTimeZone.getDefault())) + " " +
                        DateTimeZone.getDefault().getNameKey(dateTimeGMT.getMillis()) + " " +
                        ApiInstance.activityHelper.getLocalizedString("on") + " " +
                        DateTimeFormat.mediumDate().print(dateTimeGMT.withZone(DateTimeZone.getDefault()));
            }
        }
        catch (final Exception e)
        {
            // A string that does not match the pattern makes the parse throw; the error is logged
            // and the method falls through to return the raw input.
            Logger.TDLogE(MessageCenterDetailViewController.class, "Failed to parse MCV2 date.");
        }

        return dateTimeStr;
    }
}
