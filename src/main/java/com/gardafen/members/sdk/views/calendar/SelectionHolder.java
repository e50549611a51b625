/*
 * Lays out a row of labelled slots for choosing one or more date-times in order and draws an
 * outline around the active slot. setSelections creates one slot per label, enables only the first
 * one and selects it. Each updateSelection call stores a date in the active slot and shows it as a
 * medium date above a short time; if the next slot is still empty, it is enabled and selected. The
 * selected index and the calendars array are shared by selection, updating and drawing, so
 * setSelections must run before updateSelection or drawing. A single slot is centred and gets a
 * drawable border instead of the drawn outline.
 */
package com.gardafen.members.sdk.views.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SelectionHolder extends LinearLayout {

    /**
     * Optional; selectView gives it the chosen view and that slot's stored date.
     */
    private onSelectListener listener = null;
    /**
     * Stays -1 until the first selectView, then holds the index of the active child.
     */
    private int selected = -1;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the stroke width; drawing coordinates are inset by this amount so the whole stroke
     * stays inside the view.
     */
    private float offset;

    private DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
    private DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    private Calendar[] calendars;

    public SelectionHolder(Context context) {
        super(context);
        init();
    }

    public SelectionHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // LinearLayout skips onDraw by default; this turns drawing on so the outline appears.
        setWillNotDraw(false);

        paint.setColor(ColorUtils.brandPrimaryColor(getContext()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.gardafen_calendar_selection_border_width));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.gardafen_calendar_selection_corner_radius)));
        offset = paint.getStrokeWidth() / 2f;
    }

    /**
     * Only text shown by later updateSelection calls uses the new zone; slots already filled keep
     * their current text.
     */
    public void setTimezone(TimeZone zone) {
        dateFormat.setTimeZone(zone);
        timeFormat.setTimeZone(zone);
    }

    public void setSelections(String[] selections) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Labels after the first are greyed and disabled, so slots unlock one at a time as
        // updateSelection fills them.
        int total = selections.length;
        for (int i = 0; i < total; i++) {
            FormTextLabelTextView textView = (FormTextLabelTextView) inflater.inflate(R.layout.gardafen_calendar_selection, this, false);
            // With a single slot, the child wraps its content, the row centres it, and it is
            // disabled, so it does not respond to clicks.
            if (total == 1) {
                textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                setGravity(Gravity.CENTER);
                textView.setEnabled(false);
            }
            textView.setText(selections[i]);
            textView.setOnClickListener(v -> selectView(v));
            if (i > 0) {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_80p));
                textView.setEnabled(false);
            }
            addView(textView);
        }
        // Each entry stays null until its slot is filled.
        calendars = new Calendar[selections.length];
        // Selecting the first slot also reports it, with a null date, to any listener that is
        // already set.
        selectView(getChildAt(0));
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Stores date in the active slot and displays it. With three slots, filling slot 0 while slot
     * 1 is empty turns slot 1 black, enables it and selects it; filling slot 2, the last one, only
     * updates its text. A single slot gets a border in the brand colour instead.
     */
    public void updateSelection(Calendar date) {
        calendars[selected] = date;
        FormTextLabelTextView textView = (FormTextLabelTextView) getChildAt(selected);
        textView.setText(dateFormat.format(date.getTime()) + "\n" + timeFormat.format(date.getTime()));
        if (calendars.length == 1) {
            setBorder(textView, ColorUtils.brandPrimaryColor(getContext()));
        } else if (selected < calendars.length - 1 && calendars[selected + 1] == null) {
            FormTextLabelTextView nextTextView = (FormTextLabelTextView) getChildAt(selected + 1);
            nextTextView.setTextColor(Color.BLACK);
            nextTextView.setEnabled(true);
            selectView(nextTextView);
        }
    }

    public Calendar[] getCalendars() {
        return calendars;
    }

    /**
     * Restores the previous slot's default background and makes it focusable again, makes the new
     * slot unfocusable, records its index, notifies the listener, and redraws the outline.
     */
    private void selectView(View v) {
        v.setFocusable(false);
        View oldSelected;
        if (selected >= 0) {
            oldSelected = getChildAt(selected);
            oldSelected.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
            oldSelected.setFocusable(true);
        }
        selected = indexOfChild(v);
        if (listener != null) {
            listener.onSelect(v, calendars[selected]);
        }
        invalidate();
    }

    /**
     * Expects the drawable's constant state to be a container, such as a selector, whose children
     * are all GradientDrawable; each child's stroke is recoloured before the drawable becomes the
     * background.
     */
    private void setBorder(View view, int color) {
        Drawable dr = ContextCompat.getDrawable(getContext(), R.drawable.gardafen_border_white);
        if (dr != null) {
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) dr.getConstantState();
            int strokeWidth = getResources().getDimensionPixelSize(R.dimen.gardafen_calendar_selection_border_width);
            for (int i = 0; i < drawableContainerState.getChildCount(); i++) {
                GradientDrawable drawableItem = (GradientDrawable) drawableContainerState.getChild(i);
                drawableItem.setStroke(strokeWidth, color);
            }
            view.setBackground(dr);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single slot relies on the border from setBorder, so no outline is drawn.
        if (calendars.length == 1) {
            return;
        }
        View selView = getChildAt(selected);

        float left = selView.getX();
        float width = selView.getWidth();
        float bottom = getHeight() - offset;

        // The path runs along the baseline from the left edge to the selected slot, up its left
        // side, across its top, down its right side, then along the baseline to the right edge.
        // The baseline segment on a side is skipped when the slot is first or last. For example,
        // with height 100 and stroke 4, offset is 2 and bottom is 98, so the upward run is -96 and
        // ends at y=2.
        path.reset();
        path.moveTo(offset, bottom);
        if (selected != 0) {
            path.lineTo(left, bottom);
        }
        path.rLineTo(0, -bottom + offset);
        path.rLineTo(width, 0);
        path.rLineTo(0, bottom - offset);
        if (selected != calendars.length - 1) {
            path.lineTo(getWidth(), bottom);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Called when a slot becomes active; data is that slot's stored date, or null if the slot has
     * not been filled yet.
     */
    interface onSelectListener {
        void onSelect(View view, Calendar data);
    }
}
