/*
 * Shows a wrapping group of tappable suggestion chips built from the JSON array under the field's
 * "options" data. Each chip is a TextView child mapped to a Chip that holds its rectangle, fill
 * and stroke paints, color and parsed Action. onMeasure flows the chips into rows and stores their
 * rectangles, onLayout places the children there, and onDraw paints rounded backgrounds behind
 * them. A fade-in runs on creation; tapping a chip or calling activate hands its action to the
 * controller and animates the selection, while hasBeenActivated blocks further taps.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuggestionChips extends FrameLayout implements FieldValueHandler {
    public static String TYPE = "suggestionChips";

    /**
     * Adds the chips view at atIndex and always returns true; inside a ConstraintLayout the
     * field's layout params are applied afterwards.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int atIndex, IFieldControllerActions controller) {
        SuggestionChips fieldView = new SuggestionChips(context, field, controller);

        UIFactory.Helpers.addToRootView(fieldView, rootView, atIndex);
        if (rootView instanceof ConstraintLayout) UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return true;
    }

    private Field field;
    private Context context;
    private IFieldControllerActions controller;

    /**
     * Set once a chip is chosen or activate runs; click, touch and activate check it to ignore
     * further input, though selectChip may overwrite it from the action's flags.
     */
    private boolean hasBeenActivated;

    private RectF rectf = new RectF();

    private int chipsMargin, chipPaddingH, chipPaddingV;
    private float strokeWidth;

    /**
     * Keys are the chip labels, which are also this view's children, so measure and layout look
     * each Chip up by child view.
     */
    private HashMap<TextView, Chip> chips = new HashMap<>();

    private LinearLayout.LayoutParams layoutParams;

    private class Chip {
        Rect rect = new Rect();
        Paint solidPaint = new Paint();
        Paint strokePaint = new Paint();
        int color;

        Action action;
        boolean isSelected;

        /**
         * Both paints start fully transparent so the chip stays invisible until reveal fades it
         * in; the stroke width is read from the outer view, so setDimensions must already have
         * run.
         */
        public Chip(Action a, int c) {
            action = a;
            color = c;

            solidPaint.setAntiAlias(true);
            solidPaint.setColor(Color.WHITE);
            solidPaint.setAlpha(0);

            strokePaint.setAntiAlias(true);
            strokePaint.setColor(c);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setAlpha(0);
        }
    }

    public SuggestionChips(Context context, Field field, IFieldControllerActions controller) {
        super(context);

        this.setWillNotDraw(false);

        this.context = context;

        this.field = field;
        // Stores this view on the field so code holding the field can reach it.
        field.view = this;
        this.controller = controller;

        // Dimensions come first because addChip reads the paddings and each Chip reads strokeWidth
        // while chips are created.
        this.setDimensions();

        this.layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.applyLayoutParams();

        this.setChips();
        this.reveal();
    }

    /**
     * Selects the chip whose title matches chipTitle ignoring case and returns true; with no
     * match, unselected chip strokes fade out through startActivateAnim(null) and false is
     * returned. Once the flag is set, later calls return false immediately.
     */
    public boolean activate (String chipTitle) {
        if (hasBeenActivated) return false;
        hasBeenActivated = true;

        for (TextView chipLabel : chips.keySet()) {
            if (chipLabel.getText().toString().toLowerCase().equals(chipTitle.toLowerCase())) {
                selectChip(chipLabel);
                return true;
            }
        }

        startActivateAnim(null);
        return false;
    }

    public boolean hasBeenTapped () {
        return hasBeenActivated;
    }

    private void applyLayoutParams () {
        if (field == null || this.layoutParams == null) return;

        int topMargin = field.topMargin;
        // The left margin also adds a chat bubble icon width plus its margin on both sides, and
        // the right margin adds the bubble's horizontal margin.
        int additionalLeftMargin = ChatBubble.getIconSize() + (ChatBubble.getIconMargin() * 2);
        int additionalRightMargin = ChatBubble.getMarginH();

        int marginLeft = Math.round(field.padding.left * ApiInstance.density) + additionalLeftMargin;
        int marginTop = Math.round(field.padding.top * ApiInstance.density) + topMargin;
        int marginRight = Math.round(field.padding.right * ApiInstance.density) + additionalRightMargin;
        int marginBottom = Math.round(field.padding.bottom * ApiInstance.density);

        this.layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        this.setLayoutParams(this.layoutParams);
    }

    private void setChips () {
        // Anything other than a JSON array under "options" leaves the view without chips.
        Object options = Misc.fieldDataObject(field, "options");
        if (!(options instanceof JSONArray)) return;
        JSONArray chipsArr = (JSONArray) options;

        for (int i = 0; i < chipsArr.length(); i++) {
            JSONObject chipItem = chipsArr.optJSONObject(i);
            addChip(chipItem);
        }
    }

    private void reveal () {
        // Alpha runs from 0 to 255 over 750 ms after a 60 ms delay; paints take the integer value
        // while labels take the animated fraction, so value 128 pairs with a label alpha near 0.5.
        ValueAnimator va = ValueAnimator.ofInt(0, 255);
        va.setDuration(750);
        va.setStartDelay(60);

        va.addUpdateListener(animation -> {
            int alpha = (int) animation.getAnimatedValue();

            for (TextView chipLabel : chips.keySet()) {
                Chip chip = chips.get(chipLabel);
                chip.solidPaint.setAlpha(alpha);
                chip.strokePaint.setAlpha(alpha);
                chipLabel.setAlpha(animation.getAnimatedFraction());
            }

            invalidate();
        });

        va.start();
    }

    // OVERRIDES

    @Override
    protected void onDraw (Canvas c) {
        super.onDraw(c);

        float radius = ChatBubble.getCornerRadius();
        float halfStrokeW = strokeWidth / 2f;

        for (TextView chipLabel : chips.keySet()) {
            Chip chip = chips.get(chipLabel);
            // The rectangle is inset by half the stroke width so the centred stroke stays inside
            // the chip; at density 3 the stroke is 3 px and the inset 1.5 px.
            rectf.set(chip.rect.left + halfStrokeW, chip.rect.top + halfStrokeW, chip.rect.right - halfStrokeW, chip.rect.bottom - halfStrokeW);
            c.drawRoundRect(rectf, radius, radius, chip.solidPaint);
            // The stroke is skipped once its alpha is 0, as happens for unselected chips after
            // startActivateAnim.
            if (chip.strokePaint.getAlpha() > 0) c.drawRoundRect(rectf, radius, radius, chip.strokePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are repositioned only when this view's bounds change; their rectangles come
        // from the latest onMeasure.
        if (!changed) return;

        for (int i = 0; i < this.getChildCount(); i++) {
            View chipLabel = this.getChildAt(i);
            Chip chip = chips.get(chipLabel);
            chipLabel.layout(chip.rect.left, chip.rect.top, chip.rect.right, chip.rect.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Rows wrap against the width offered by the parent, which is also the width this view
        // reports.
        int widthLimit = MeasureSpec.getSize(widthMeasureSpec);

        int x = 0;
        int y = 0;
        int totalHeight = 0;
        View prevView = null;

        for (int i = 0; i < this.getChildCount(); i++) {
            View chipLabel = this.getChildAt(i);
            // The rectangle is recorded before the wrap check; when the chip overflows, the loop
            // visits it again and overwrites the rectangle at the start of the next row.
            chips.get(chipLabel).rect.set(x, y, x + chipLabel.getMeasuredWidth(), y + chipLabel.getMeasuredHeight());

            // wrap to the next row and lay out this chip again
            x += chipLabel.getMeasuredWidth();
            // Example with a 300 px limit, chips 120 px wide and a 10 px margin: chip 0 at x 0,
            // chip 1 at x 130, chip 2 reaches x 380 > 300, so y drops by a row and chip 2 is
            // redone at x 0. The first chip never wraps.
            if (i != 0 && x > widthLimit) {
                x = 0;
                y += prevView.getMeasuredHeight() + chipsMargin;
                i--;
            } else x += chipsMargin;

            prevView = chipLabel;
            totalHeight = y + chipLabel.getMeasuredHeight();
        }

        // The height is the bottom edge of the last chip placed, or 0 when there are no chips.
        setMeasuredDimension(widthLimit, totalHeight);
    }

    private void addChip (JSONObject chipItem) {
        // Every chip uses the field's color for its text, stroke and pressed fill.
        final int chipColor = ColorUtils.colorForColorString(context, field.color);

        TextView chipLabel = new TextView(context);
        chipLabel.setTextColor(chipColor);
        chipLabel.setAlpha(0f);
        TDFont.setFont(chipLabel, TDFonts.regularFont());
        chipLabel.setPadding(chipPaddingH, chipPaddingV, chipPaddingH, chipPaddingV);
        chipLabel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        chipLabel.setText(chipItem.optString("title"));

        this.addView(chipLabel);

        // Taps are ignored once a chip has been activated.
        chipLabel.setOnClickListener(view -> {
            if (hasBeenActivated) return;
            selectChip((TextView) view);
        });

        // While pressed or moved, the chip fills with its color and shows white text; any other
        // event restores the white fill and colored text. Returning false lets the click listener
        // still run.
        chipLabel.setOnTouchListener((view, motionEvent) -> {
            Chip chip = chips.get(chipLabel);
            if (chip == null || hasBeenActivated) return false;

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                chip.solidPaint.setColor(chipColor);
                chipLabel.setTextColor(Color.WHITE);

            } else {
                chip.solidPaint.setColor(Color.WHITE);
                chipLabel.setTextColor(chipColor);
            }

            this.invalidate();
            return false;
        });

        // selectChip skips the controller when the chip's action is null.
        Action action = ScreenParser.parseAction(chipItem.optJSONObject("action"));
        Chip chip = new Chip(action, chipColor);
        chips.put(chipLabel, chip);
    }

    private void selectChip (TextView chipLabel) {
        Chip chip = chips.get(chipLabel);

        boolean shouldHighlight = true;

        if (chip.action != null) {
            // The action's pre-navigation flags decide whether further taps are blocked and
            // whether the chosen chip is highlighted; when called from activate, this overwrites
            // the flag activate just set.
            hasBeenActivated = chip.action.preNavigation.contains("TDActionNavActivateSuggestionChip");
            shouldHighlight = chip.action.preNavigation.contains("TDActionNavHighlightSuggestionChip");


            // For a chat controller, a placeholder bubble is added and the list scrolled down
            // before the action is handled.
            if (controller instanceof ChatViewController) {
                if (chip.action.preNavigation.contains("TDActionNavShowPlaceholderBubble")) {
                    ChatViewController cvc = (ChatViewController) controller;
                    cvc.setPlaceholderChatBubble();
                    cvc.scrollDown();
                }
            }
            controller.handleAction(chip.action, null);
        }

        // Marking the chip selected lets startActivateAnim fill it rather than fade its stroke.
        if (shouldHighlight) {
            chip.isSelected = true;
            startActivateAnim(chipLabel);
        }
    }

    public void startActivateAnim(TextView chipLabel) {
        // A null label, as passed by activate when nothing matches, leaves every label's text
        // color unchanged.
        if (chipLabel != null) chipLabel.setTextColor(Color.WHITE);

        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(250);

        va.addUpdateListener(animation -> {
            float p = (float) animation.getAnimatedValue();

            for (TextView chipLabel1 : chips.keySet()) {
                Chip chip = chips.get(chipLabel1);

                if (chip.isSelected) {
                    // The fill blends from white to the chip color; at p 0.5 it is halfway between
                    // them.
                    int c = androidx.core.graphics.ColorUtils.blendARGB(Color.WHITE, chip.color, p);
                    chip.solidPaint.setColor(c);

                } else {
                    // Unselected strokes fade out; at p 0.25 the alpha is round(255 × 0.75) = 191.
                    int a = Math.round(255f * (1f - p));
                    chip.strokePaint.setAlpha(a);
                }
            }
            invalidate();
        });

        va.start();
    }

    @Override
    public int getBottomMargin() {
        // Always reserves the call-to-action bottom spacing below the chips.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public void onConfigurationChanged () {
        // Recomputes paddings, margin and stroke width; Chips already created keep the stroke
        // width set in their constructor.
        this.setDimensions();
    }

    private void setDimensions () {
        // Chip padding 17 dp by 10 dp, 10 dp between chips and rows, and a 1 dp stroke, converted
        // with ApiInstance.density.
        this.chipPaddingH = Math.round(17 * ApiInstance.density);
        this.chipPaddingV = Math.round(10 * ApiInstance.density);
        this.chipsMargin = Math.round(10 * ApiInstance.density);
        this.strokeWidth = 1f * ApiInstance.density;
    }

    @Override
    public Field getField () {
        return this.field;
    }

    @Override
    public void conditionalFieldAction () {
        // do nothing
    }
    @Override
    public Object getFieldValue () {
        return null;
    }
    @Override
    public void setFieldValue (Object obj) {
        // do nothing
    }
}
