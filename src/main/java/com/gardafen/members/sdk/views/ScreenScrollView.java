/*
 * A ScrollView whose touch scrolling can be locked, which passes each scroll change to listeners
 * and reports branded table rows as they come into view. When it is locked, both touch entry
 * points return false and clear scrollPosChanged, so the view neither scrolls nor intercepts
 * touches meant for its children. When it is unlocked, each finger lift starts a Choreographer
 * frame callback that samples getScrollY once per frame until the offset holds still. It then asks
 * MainActivity to update the menu background, but only when this view is the menu handler's
 * current scroll view. Each scroll change calls the single set listener, then the added listeners,
 * then the branded-row impression check.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

public final class ScreenScrollView extends ScrollView {


    /**
     * Cleared by disableScroll and set by enableScroll; touches reach ScrollView only while this
     * is true and scrollingBlockedByMenu is false.
     */
    private boolean scrollingAllowed = true;
    /**
     * Set to true by stopScroll, and nothing in this class clears it again, so the lock lasts
     * until outside code resets the field.
     */
    public boolean scrollingBlockedByMenu;

    /**
     * Records whether the most recent touch went through the unlocked path; stopScroll does
     * nothing while this is false.
     */
    private boolean scrollPosChanged;

    public interface TableRowImpressionsListener {
        void onRowDisplayed(TableRow row);
    }

    /**
     * Single slot that setOnScrollChangeListener replaces; onScrollChanged calls it before any
     * listener in the list.
     */
    private ScrollChangeListener scrollChangeListener;

    private List<ScrollChangeListener> scrollChangeListeners = new ArrayList<ScrollChangeListener>();

    private TableRowImpressionsListener tableRowImpressionsListener;

    /**
     * Branded rows that were visible at the previous check, kept so that a row is reported only
     * when it newly appears.
     */
    private ArrayList<TableRow> lastVisibleBrandedTableRows = new ArrayList<TableRow>();
    /**
     * Working list that each check clears and refills, then copies into
     * lastVisibleBrandedTableRows.
     */
    private ArrayList<TableRow> visibleBrandedTableRows = new ArrayList<TableRow>();
    /**
     * A single Rect that getGlobalVisibleRect writes into for every row, so no Rect is allocated
     * per row on each scroll.
     */
    private Rect scrollBounds = new Rect();

    public ScreenScrollView(Context context) {

        super(context);

    }

    public ScreenScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public ScreenScrollView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

    }

    @Override

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returning false here leaves child touches alone, and clearing the flag turns a later
        // stopScroll into a no-op.
        if (!scrollingAllowed || scrollingBlockedByMenu){

            scrollPosChanged = false;
            return false;

        } else {

            scrollPosChanged = true;

            return super.onInterceptTouchEvent(ev);

        }
    }

    public void setOnScrollChangeListener(ScrollChangeListener l){

        scrollChangeListener = l;

    }

    public void addOnScrollChangeListener(ScrollChangeListener l){

        try {

            // The contains check keeps duplicates out, so a listener added twice is still called
            // once per scroll.
            if (!scrollChangeListeners.contains(l)) {
                scrollChangeListeners.add(l);
            }

        } catch (Exception ignore) {

        }
    }

    public void removeOnScrollChangeListener(ScrollChangeListener l){

        try {

            if (scrollChangeListeners.contains(l)) {
                scrollChangeListeners.remove(l);
            }

        } catch (Exception ignore) {

        }
    }

    public void setTableRowImpressionsListener(TableRowImpressionsListener listener){

        tableRowImpressionsListener = listener;

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class handles the scroll first; then the single listener, the listener list and
        // the impression check run, in that order.
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollChangeListener != null){

            scrollChangeListener.onScroll();

        }

        for (ScrollChangeListener listener : scrollChangeListeners) {

            listener.onScroll();

        }

        checkBrandedImpressions();

    }

    /**
     * Reports only newly visible rows. For example, if branded rows A and B were visible at the
     * last check and B and C are visible now, only C is reported; if A later comes back into view,
     * it is reported again. With no impressions listener the method returns before touching either
     * list, so every branded row on screen is reported at the first check after a listener is set.
     * It can also be called directly, not only from onScrollChanged.
     */
    public void checkBrandedImpressions() {

        if (tableRowImpressionsListener == null) {
            return;
        }

        ArrayList<TableRow> allRows = getAllRows(this);
        visibleBrandedTableRows.clear();

        for (int i =0; i < allRows.size(); i++) {
            TableRow row = allRows.get(i);

            // A row counts as visible when any part of it is on screen, not only when it is fully
            // shown.
            if (row.getGlobalVisibleRect(scrollBounds)) {

                // The row's data comes from its view tag under R.id.table_row_key; rows whose tag
                // is missing or not a TableRowData are skipped.
                Object rowData = row.getTag(R.id.table_row_key);

                if (rowData != null && rowData instanceof TableRowData) {
                    if (((TableRowData) rowData).isBranded) {
                        //this is a visible branded list row
                        visibleBrandedTableRows.add(row);
                    }
                }

            }
        }

        for (int i =0; i < visibleBrandedTableRows.size(); i++) {
            TableRow row = visibleBrandedTableRows.get(i);
            if (!lastVisibleBrandedTableRows.contains(row)) {

                tableRowImpressionsListener.onRowDisplayed(row);

            }
        }

        // Replaces the old snapshot with the current rows, so the next check compares against this
        // one.
        lastVisibleBrandedTableRows.clear();
        lastVisibleBrandedTableRows.addAll(visibleBrandedTableRows);
    }

    /**
     * Depth-first search that collects TableRow descendants in child order; it does not look
     * inside a TableRow, so rows nested within another row are not collected.
     */
    private ArrayList<TableRow> getAllRows(ViewGroup vg) {

        ArrayList<TableRow> rows = new ArrayList<TableRow>();

        for (int i = 0; i < vg.getChildCount(); i++) {

            View v = vg.getChildAt(i);

            if (v instanceof TableRow){
                rows.add((TableRow)v);
            } else if (v instanceof ViewGroup){
                rows.addAll(getAllRows((ViewGroup)v));
            }

        }

        return rows;

    }


    private ScreenScrollView thisScrollView = this;

    /**
     * Runs only when the context is MainActivity and its menuHandler's currentScrollView is this
     * very view; otherwise it does nothing.
     */
    private void updateMenuBackground(){

        if (getContext() instanceof MainActivity) {
            MainActivity context = (MainActivity)getContext();

            if (context.menuHandler.currentScrollView == thisScrollView){
                context.updateMenuBackground();
            }

        }

    }

    /**
     * Polls for the end of a fling, using -1 as the "start sampling" state. Trace: on the lift,
     * frame 1 sees -1 and records 400; frame 2 sees 430, which differs, so it records 430 and
     * posts again; frame 3 sees 430, the difference is under 1, so it resets to -1 and updates the
     * menu background. Because getScrollY is an int, "under 1" means the offset is unchanged
     * between frames.
     */
    private Choreographer.FrameCallback frameCallback= new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (currentScrollPos == -1){

                currentScrollPos = getScrollY();
                Choreographer.getInstance().postFrameCallback(frameCallback);

            } else {
                if (Math.abs(getScrollY() - currentScrollPos) < 1){

                    currentScrollPos = -1;

                    updateMenuBackground();

                } else {
                    currentScrollPos = getScrollY();
                    Choreographer.getInstance().postFrameCallback(frameCallback);
                }

            }
        }
    };

    /**
     * Set to -1 at each finger lift and by the frame callback once scrolling settles; any other
     * value is the offset from the previous frame.
     */
    int currentScrollPos = -1;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingAllowed || scrollingBlockedByMenu){


            scrollPosChanged = false;
            return false;

        } else {

            scrollPosChanged = true;

            // Only the finger lift starts the settle polling, because a fling keeps scrolling
            // after the touch stream ends.
            if (ev.getAction() == MotionEvent.ACTION_UP) {

                currentScrollPos = -1;
                Choreographer.getInstance().postFrameCallback(frameCallback);


            }

            return super.onTouchEvent(ev);
        }

    }

    /**
     * Walks the hierarchy depth-first and sends the event to each Carousel whose isDragging flag
     * is set; it does not descend into a Carousel.
     */
    private void forwardTouchEvent (MotionEvent ev, ViewGroup group){

        for (int i = 0; i < group.getChildCount(); i++) {

            View v = group.getChildAt(i);

            if (v instanceof Carousel){

                Carousel c = (Carousel)v;

                if (c.isDragging){

                    c.dispatchTouchEvent(ev);

                }
            } else if (v instanceof ViewGroup) {

                forwardTouchEvent(ev, (ViewGroup)v);
            }
    }

}

    /**
     * Acts only after an unlocked touch. It smooth-scrolls to the vertical offset the view already
     * has, then sets the menu lock so later touches are refused.
     */
    public void stopScroll(){

        if (scrollPosChanged){

            smoothScrollTo(0, this.getScrollY());
            scrollingBlockedByMenu = true;

        }
    }

    /**
     * Affects only scrollingAllowed; a lock set by stopScroll through scrollingBlockedByMenu stays
     * in place.
     */
    public void enableScroll(){

        scrollingAllowed = true;

    }

    public void disableScroll(){

        scrollingAllowed = false;

    }

}
