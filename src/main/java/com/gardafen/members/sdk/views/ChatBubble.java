/*
 * Draws one chat message as a rounded bubble holding a text label, a timestamp, an optional round
 * icon and an optional attachment thumbnail, all taken from a Field's params, text, colors and
 * data. The constructor builds the child views and the paint. onMeasure caches the view size and
 * then either jumps straight to the final frame or, for the chat and message room controller
 * types, leaves the bubble collapsed. show() grows the four frame edges from a start frame to an
 * end frame, rebuilding the Path on each animation update and fading the children in. A
 * placeholder bubble draws three bouncing dots until show() stops them, and setField lets the same
 * view take a new Field and blend toward its color on the next show.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MessageRoomViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.message.ChatParticipant;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.imageloader.OnFailListener;
import com.gardafen.members.sdk.views.chat.MessageBubbleAccessibilityDelegate;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ChatBubble extends FrameLayout implements FieldValueHandler {
    /**
     * Picks which bottom corner is left square (right for Left, left for Right and Center), how
     * the label and timestamp are aligned, and which screen color keys are read.
     */
    enum BubblePos {
        ChatBubbleRight,
        ChatBubbleLeft,
        ChatBubbleCenter
    }

    private Field field;
    /**
     * Stays 0 when neither a URL nor a drawable name matched; setIconAlpha then removes the icon.
     * loadImage sets it to 1 only so that it reads as non-zero.
     */
    protected int iconResourceId;

    public static String TYPE = "chatBubble";

    private MainActivity context;
    private int radius;
    private float strokeWidth;
    private int marginH;
    private int minBubbleWidth;
    private int marginLabel;
    private int iconMargin;
    private int iconSize;
    private int minHeight;
    private BubblePos bubblePos;
    private boolean showAnimFinished;
    /**
     * Set only by setField; when non-null, the next show() blends the paint from bubbleColor
     * toward it, and setFinalSizeValues applies it directly.
     */
    private Integer transitionToColor;
    private int bubbleColor;
    private int textColor;

    protected TextView label;
    protected FrameLayout.LayoutParams labelLayoutParams;
    protected TextView timeStampLabel;
    protected FrameLayout.LayoutParams timestampLabelLayoutParams;
    protected WebImageView icon;
    protected FrameLayout.LayoutParams iconLayoutParams;
    private int sideMargin;

    private IFieldControllerActions controller;
    /**
     * Current frame edges in pixels that setBubblePath traces; top stays 0, so bottom is also the
     * bubble height.
     */
    private float left;
    private float right;
    private float bottom;
    private float top;

    /**
     * Start and end values of the show animation, filled by setPositionValues and interpolated by
     * setAnimatedSizeValues.
     */
    private float leftStart;
    private float rightStart;
    private float bottomStart;
    private float leftEnd;
    private float rightEnd;
    private float bottomEnd;
    private Paint bubblePaint;
    private Paint placeholderCirclePaint;

    private boolean isPlaceholder;
    private ValueAnimator placeholderAnim;
    /**
     * Fraction 0..1 of the current dot cycle, written by the placeholder animator and read by
     * drawPlaceholderCircles.
     */
    private float placeholderAnimPhase;
    private float placeholderCircleRadius;
    private float placeholderCircleSpacing;
    private float placeholderCircleVOffset;
    private AnticipateOvershootInterpolator placeholderCirclesInterpolator = new AnticipateOvershootInterpolator();
    private boolean placeholderAnimStarted;
    private Path bubblePath = new Path();
    private WebImageView thumbnail;
    protected MessageBubbleAccessibilityDelegate messageBubbleAccessibilityDelegate;
    /**
     * Last measured size, which lets onMeasure skip its setup when a measure pass changes nothing.
     */
    private int width;
    private int height;
    /**
     * When true, the bubble starts from the placeholder frame even if it is not a placeholder
     * itself, so it grows out of the same spot where the dots were shown.
     */
    public boolean alignWithPlaceholder;
    protected LinearLayout.LayoutParams layoutParams;


    /*
     ******************************************************************************
     * Constructor
     ******************************************************************************
     */

    public static boolean create(MainActivity context, ViewGroup rootView, Field field,
                                 int pos, IFieldControllerActions controller) {
        // The constructor also sets field.view to this bubble, so the field is linked before it is
        // added.
        ChatBubble bubble = new ChatBubble(context, field, controller);
        UIFactory.Helpers.addToRootView(bubble, rootView, pos);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        // Returns true on every path; a failing step would throw instead.
        return true;
    }

    public ChatBubble(MainActivity context, Field field, IFieldControllerActions controller) {
        super(context);
        // FrameLayout skips onDraw by default, and without this call the bubble Path would never
        // be painted.
        this.setWillNotDraw(false);

        this.context = context;
        this.field = field;
        this.controller = controller;

        // Must run before getBubbleColor and the label setup, because both branch on bubblePos.
        setPositionFromField();

        // Keeps the constructor's color as the start color of any later blend toward
        // transitionToColor.
        bubbleColor = getBubbleColor();

        // With density 2, this gives a 3px stroke; it is applied only when the outline option is
        // present, otherwise the path is filled.
        strokeWidth = Math.round(1.5f*ApiInstance.density);
        sideMargin = getSideMargin();
        minBubbleWidth = Math.round(80f*ApiInstance.density);
        marginLabel = getMarginLabel();
        marginH = getMarginH();

        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);
        if (field.params.contains("TDFieldOptionOutline")) {
            bubblePaint.setStyle(Paint.Style.STROKE);
            bubblePaint.setStrokeCap(Paint.Cap.ROUND);
            bubblePaint.setStrokeJoin(Paint.Join.ROUND);
            bubblePaint.setStrokeWidth(strokeWidth);
        }

        placeholderCirclePaint = new Paint();
        placeholderCirclePaint.setAntiAlias(true);
        // Placeholder dot color until setPlaceholder sets the real one.
        placeholderCirclePaint.setColor(Color.RED);
        placeholderCircleRadius = 3.75f*ApiInstance.density;
        placeholderCircleSpacing = 11f*ApiInstance.density;
        placeholderCircleVOffset = 4f*ApiInstance.density;

        minHeight = Math.round(40f*ApiInstance.density);
        radius = getCornerRadius();


        // The icon goes first because setLabelFieldValues reads iconSize and iconMargin for the
        // left-side margins, and setPreviewThumbnail must follow setLabel since it copies
        // labelLayoutParams.
        setIcon();
        setLabel();
        setTimestampLabel();

        setPreviewThumbnail();

        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // layoutParams has to be built first, because applyLayoutParams returns early while it is
        // null.
        applyLayoutParams();
        this.field.view = this;
        // Runs last, and messageBubbleAccessibilityDelegate stays null until then, so
        // setCurrentTimestamp can be called only after construction.
        setUpAccessibility();
    }

    public void setField(Field field) {
        this.field = field;
        // bubbleColor is not updated here, so the blend in the next show() starts from the color
        // computed at construction.
        transitionToColor = ColorUtils.colorForColorString(context, field.color);
        // The position is refreshed before the label values, because the label margins and gravity
        // depend on it.
        setPositionFromField();
        setLabelFieldValues();
        setTimestampLabelValues();
        // A bubble shown without an image has removed its icon, so a new one is made.
        if (icon == null) {
            setIcon();
        } else {
            setIconResource(field);
        }
    }

    private void setIconResource(Field field) {
        setIconResource(field.image);
    }

    protected void setIconResource(String url){
        // Any string containing "http" goes through the image loader. Otherwise the string is
        // looked up as a drawable name, and the assignment stores the result even when it is 0,
        // which marks the icon for removal.
        if (url.contains("http")) {
            loadImage(url, null);
        } else if ((this.iconResourceId = Misc.getImageResourceId(this.context, url)) != 0) {
            this.icon.loadStaticImage(this.iconResourceId);
        }
    }

    public void loadImage(String imageUrl, OnFailListener failListener) {
        loadImage(imageUrl, failListener, true);
    }

    public void loadImage(String imageUrl, OnFailListener failListener, boolean saveToDisk) {
        this.icon.loadImageWithUrl(imageUrl, failListener, saveToDisk);
        // Non-zero marks the icon as having content, so setIconAlpha fades it in instead of
        // removing it.
        this.iconResourceId = 1;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    public void setCurrentTimestamp() {
        // Formats the current local time with the subclass pattern and lowercases the result,
        // giving "3:07pm" for an English locale with the default pattern; the accessibility
        // delegate gets the same text.
        String timeStamp = new DateTime().toString(DateTimeFormat.forPattern(getTimestampPattern())).toLowerCase();
        timeStampLabel.setText(timeStamp);
        messageBubbleAccessibilityDelegate.setTimestamp(timeStamp);
    }

    public void setTimestampTextColor(String color) {
        if (color != null){
            timeStampLabel.setTextColor(ColorUtils.colorForColorString(this.context, color));
        } else {
            // A null color falls back to the label text color last computed by
            // setLabelFieldValues.
            timeStampLabel.setTextColor(textColor);
        }
    }

    public void setPlaceholder(String color) {
        // The flag is read at the next measure to choose the placeholder frame and start the dots;
        // show() clears it again.
        isPlaceholder = true;
        placeholderCirclePaint.setColor(ColorUtils.colorForColorString(context, color));
    }

    private void setUpAccessibility() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        // An absent participant entry gives an empty name; a present one is cast to
        // ChatParticipant.
        String participant = field.data.containsKey("participant") ? ((ChatParticipant) field.data.get("participant")).getName() : "";
        AccessibilityDelegateCompat messageBubbleAccessibilityDelegate = new MessageBubbleAccessibilityDelegate(this, field.text, participant, 0, null);
        ViewCompat.setAccessibilityDelegate(this, messageBubbleAccessibilityDelegate);
        this.messageBubbleAccessibilityDelegate = (MessageBubbleAccessibilityDelegate)messageBubbleAccessibilityDelegate;
    }

    private void applyLayoutParams() {
        if (field == null || layoutParams == null)
            return;

        int topMargin = field.topMargin;
        // Field padding is in dp and is scaled by density, while field.topMargin is added as raw
        // pixels; for example, padding top 5 at density 2 plus topMargin 10 gives 20.
        layoutParams.setMargins(
                Math.round(this.field.padding.left * ApiInstance.density),
                Math.round(this.field.padding.top * ApiInstance.density) + topMargin,
                Math.round(this.field.padding.right * ApiInstance.density),
                Math.round(this.field.padding.bottom * ApiInstance.density)
        );
        setLayoutParams(layoutParams);
    }

    // ADD ICON

    private void setIcon(){
        icon = new WebImageView(context, field);
        // The icon stays invisible until the show animation or setFinalSizeValues raises its
        // alpha.
        icon.setAlpha(0);
        iconSize = getIconSize();
        iconMargin = getIconMargin();
        icon.setSize(iconSize, iconSize);
        icon.isCircleShape = true;

        setIconResource(field);
        iconLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.gravity = Gravity.BOTTOM;
        iconLayoutParams.leftMargin = iconMargin;
        // Bottom gravity plus a 27.5dp margin keeps the icon above the 30dp bottom label margin,
        // which holds the timestamp.
        iconLayoutParams.bottomMargin = Math.round(27.5f*ApiInstance.density);
        icon.setLayoutParams(iconLayoutParams);

        addView(icon);
    }

    private void setPreviewThumbnail() {
        Object urlObj = Misc.fieldDataObject(field, "attachment_thumbnail");
        // A thumbnail is built only when the data value is a String; any other type or a missing
        // key leaves thumbnail null, and the frame math then skips it.
        if (urlObj instanceof String) {
            Field thumbnailField = new Field();
            thumbnailField.type = "webImage";
            thumbnailField.text = "{100,100}";
            thumbnailField.params.add("TDFieldOptionIsPublicUrl");
            thumbnailField.padding = new Padding("{0,10,10,10}");

            // appending the start of the url *assuming* attachment_thumbnail will always return a relative url
            String url = GardafenAPI.tasBaseUrl + urlObj;
            thumbnailField.image = url;
            thumbnailField.action = field.action;
            // Reads this.field when clicked, so after setField the action of the bubble's current
            // field is sent, while thumbnailField.action keeps the value copied here.
            thumbnailField.clickActionListener = (field) -> { controller.handleAction(this.field.action, thumbnailField);};
            this.thumbnail = new WebImageView(this.context, thumbnailField);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.labelLayoutParams);
            // The thumbnail sits three label top margins down; getBubbleFrameBottom adds the same
            // amount when it sizes the bubble.
            layoutParams.topMargin = (labelLayoutParams.topMargin) * 3;
            layoutParams.height = thumbnail.getLayoutParams().height;
            layoutParams.width = thumbnail.getLayoutParams().width;

            this.thumbnail.setLayoutParams(layoutParams);

            addView(this.thumbnail);
        }
    }

    /*
     ******************************************************************************
     * Utils
     ******************************************************************************
     */

    private int getBubbleColor() {
        String colorStr = field.color;
        if (colorStr == null || colorStr.isEmpty()) {
            Object colorObj;
            // Only the Left position reads the remote user's color; Right and Center both use the
            // local user's key. A non-String or missing value leaves colorStr as it was before
            // parsing.
            if (this.bubblePos == BubblePos.ChatBubbleLeft) {
                colorObj = Misc.screenDataObject(this.controller.getScreen(), "remote_user_bubble_color");
            } else {
                colorObj = Misc.screenDataObject(controller.getScreen(), "user_bubble_color");
            }
            if (colorObj instanceof String) colorStr = (String) colorObj;
        }
        return ColorUtils.colorForColorString(context, colorStr);
    }

    private int getTextColor() {
        String colorStr = field.textColor;
        if (colorStr == null || colorStr.isEmpty()) {
            Object colorObj;
            // Same lookup as getBubbleColor, but with the label color keys.
            if (this.bubblePos == BubblePos.ChatBubbleLeft) {
                colorObj = Misc.screenDataObject(this.controller.getScreen(), "remote_user_label_color");
            } else {
                colorObj = Misc.screenDataObject(controller.getScreen(), "user_label_color");
            }
            if (colorObj instanceof String) colorStr = (String) colorObj;
        }
        return ColorUtils.colorForColorString(context, colorStr);
    }

    /**
     * The dimension helpers below convert fixed dp values to pixels with the shared density,
     * rounding to the nearest pixel; at density 2, getMarginH gives 40.
     */
    public static int getMarginH() {
        return Math.round(20f*ApiInstance.density);
    }

    public static int getCornerRadius() {
        return Math.round(18f*ApiInstance.density);
    }

    public static int getIconSize() {
        return Math.round(35f*ApiInstance.density);
    }

    public static int getIconMargin() {
        return Math.round(15f*ApiInstance.density);
    }

    public static int getSideMargin() {
        return Math.round(50f*ApiInstance.density);
    }

    public static int getMarginLabel() {
        return Math.round(18f*ApiInstance.density);
    }

    public static int getTimestampVerticalLabel() {
        return Math.round(8f*ApiInstance.density);
    }

    /**
     * Overridable data key and color key let a variant bubble read its timestamp from other field
     * data.
     */
    protected String getTimestampKey() {
            return "bubble_timestamp";
        }

    protected int getTimestampLabelMargin() {
        return marginLabel;
    }


    private void setPositionFromField() {
        // Right is checked before Center, so a field that has both options is laid out on the
        // right; a field with neither is on the left.
        if (field.params.contains("TDFieldOptionRight")) {
            this.bubblePos = BubblePos.ChatBubbleRight;
        } else if (field.params.contains("TDFieldOptionCenter")) {
            this.bubblePos = BubblePos.ChatBubbleCenter;
        } else {
            this.bubblePos = BubblePos.ChatBubbleLeft;
        }
    }

    /*
     ******************************************************************************
     * Show (Start animation)
     ******************************************************************************
     */

    public void show(Runnable completedRunnable) {
        // Clears isPlaceholder first, so setPositionValues below takes the placeholder start frame
        // only when alignWithPlaceholder is set, and onDraw stops drawing dots.
        stopPlaceholderAnim();

        // The animation runs only while the main activity is resumed; otherwise the bubble waits
        // for the label's first layout with a non-zero width and jumps straight to its final
        // frame.
        if (MainActivity.isMainActResumed) {
            setPositionValues();
            // Runs from 0 to 100 over 400ms; the same value drives the edge interpolation and the
            // label fade.
            ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
            anim.setDuration(400);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(animation -> {
                float value = (float)animation.getAnimatedValue();
                setAnimatedSizeValues(value, animation.getAnimatedFraction());
            });
            anim.start();
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postShowAnimTask(completedRunnable);
                }
            });
        } else {
            label.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left,
                                           int top, int right, int bottom,
                                           int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // The width check skips layout passes made before the label has been measured,
                    // because the frame edges depend on the label width; the listener removes
                    // itself after the first real pass.
                    if (label.getMeasuredWidth() != 0) {
                        setPositionValues();
                        setFinalSizeValues();
                        postShowAnimTask(completedRunnable);
                        label.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    private void setPositionValues() {
        // The end frame depends on the measured label and thumbnail, so this must run after
        // measurement.
        leftEnd = getBubbleFrameLeft();
        rightEnd = getBubbleFrameRight();

        if (isPlaceholder || alignWithPlaceholder) {
            leftStart = getPlaceholderBubbleFrameLeft();
            rightStart = getPlaceholderBubbleFrameRight();
        } else {
            leftStart = (float)getInitFrame().first;
            rightStart = (float)getInitFrame().second;
        }

        // The start height is minHeight, which is 40dp, for every start frame.
        bottomStart = minHeight;
        bottomEnd = getBubbleFrameBottom();

        // The timestamp is placed at the final left edge right away, so it does not move while the
        // bubble grows.
        setTimestampLabelPosition(leftEnd);
    }

    private void postShowAnimTask(Runnable completedRunnable) {
        // Once this is set, later onMeasure calls update the cached size but no longer reset the
        // frame.
        showAnimFinished = true;
        if (completedRunnable != null)
            completedRunnable.run();
    }

    private void setFinalSizeValues() {
        left = leftEnd;
        right = rightEnd;
        bottom = bottomEnd;

        // Snaps every edge and alpha to its end value with no animation.
        setBubblePath(100);
        label.setAlpha(1);
        timeStampLabel.setAlpha(1);
        setIconAlpha(1);

        if (transitionToColor != null) {
            bubblePaint.setColor(transitionToColor);
        }

        invalidate();
    }

    private void setAnimatedSizeValues(float value, float fraction) {
        left = NavigationController.getInterpolatedValue(leftStart, leftEnd, value);
        right = NavigationController.getInterpolatedValue(rightStart, rightEnd, value);
        bottom = NavigationController.getInterpolatedValue(bottomStart, bottomEnd, value);

        setBubblePath(fraction*100f);

        // The children stay hidden for the first 80 units, then fade linearly: value 90 gives
        // (10*5)/100 = 0.5 and value 100 gives 1.
        if (value < 80) {
            label.setAlpha(0);
            timeStampLabel.setAlpha(0);
            setIconAlpha(0);
        } else {
            float alpha = (value - 80f)*5f / 100f;
            label.setAlpha(alpha);
            timeStampLabel.setAlpha(alpha);
            setIconAlpha(alpha);
        }

        if (transitionToColor != null) {
            // The fraction is clamped to 1 before blending from bubbleColor toward the new color.
            float phase = fraction > 1 ? 1 : fraction;
            bubblePaint.setColor(ColorUtils.blendColor(bubbleColor, transitionToColor,phase));
        }

        invalidate();
    }

    private void setTimestampLabelPosition(float bubbleLeft) {
        if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            // For a left bubble the timestamp follows the bubble's left edge; at density 2 with a
            // left edge of 130, the margin is 130 + 36 = 166. Right and Center bubbles are
            // anchored at the END gravity edge instead.
            this.timestampLabelLayoutParams.leftMargin = Math.round(bubbleLeft) + getTimestampLabelMargin();
        } else {
            this.timestampLabelLayoutParams.rightMargin = getTimestampLabelMargin() + marginH;
        }
        timeStampLabel.requestLayout();
    }

    private void setIconAlpha(float alpha) {
        if (icon == null) {
            return;
        }
        // A zero resource id removes the icon for good and sets it to null, and the null check
        // above then makes later calls no-ops until setField builds a new icon.
        if (iconResourceId != 0) {
            icon.setAlpha(alpha);
        } else {
            removeView(icon);
            icon = null;
        }
    }

    /*
     ******************************************************************************
     * View Callbacks
     ******************************************************************************
     */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bubble is painted here, before the child views, so the label, icon and timestamp sit
        // on top of it.
        canvas.drawPath(bubblePath, bubblePaint);

        if (isPlaceholder) {
            drawPlaceholderCircles(canvas);
        }
    }

    private void drawPlaceholderCircles(Canvas canvas) {
        // The dots are centered in the current frame; top is 0, so the vertical center is bottom /
        // 2.
        float xCenter = left + (right - left)/2f;
        float yCenter = top + (bottom - top)/2f;

        float pointPhaseOffset = 0.1f;
        float point1Phase = placeholderAnimPhase;
        float point2Phase = placeholderAnimPhase + pointPhaseOffset;
        // Each dot's phase trails the one before it by 0.1 and wraps back into 0..1; at phase 0.95
        // the dots use 0.95, 0.05 and 0.15.
        point2Phase = point2Phase > 1 ? (point2Phase - 1) : point2Phase;
        float point3Phase = placeholderAnimPhase + 2 * pointPhaseOffset;
        point3Phase = point3Phase > 1 ? (point3Phase - 1) : point3Phase;

        // The anticipate-overshoot curve scaled by 4dp gives each dot's lift; it is subtracted
        // from y, so positive values move the dot up.
        float pt1Offset = placeholderCirclesInterpolator.getInterpolation(point1Phase)
                * placeholderCircleVOffset;
        float pt2Offset = placeholderCirclesInterpolator.getInterpolation(point2Phase)
                * placeholderCircleVOffset;
        float pt3Offset = placeholderCirclesInterpolator.getInterpolation(point3Phase)
                * placeholderCircleVOffset;

        canvas.drawCircle(xCenter - placeholderCircleSpacing, yCenter - pt1Offset,
                placeholderCircleRadius, placeholderCirclePaint);

        canvas.drawCircle(xCenter, yCenter - pt2Offset, placeholderCircleRadius,
                placeholderCirclePaint);

        canvas.drawCircle(xCenter + placeholderCircleSpacing, yCenter - pt3Offset,
                placeholderCircleRadius, placeholderCirclePaint);
    }

    private Pair<Float, Float> getInitFrame() {
        // Gives a frame minBubbleWidth wide, centered on the final frame; at density 2 with final
        // edges 100 and 500, it spans 220 to 380.
        float bubbleLeft = getBubbleFrameLeft();
        float bubbleCenter = bubbleLeft + (getBubbleFrameRight() - bubbleLeft)/2f;
        return new Pair<>(bubbleCenter - minBubbleWidth/2f, bubbleCenter + minBubbleWidth/2f);
    }

    private float getPlaceholderBubbleFrameLeft() {
        return getBubbleFrameLeft();
    }

    private float getBubbleFrameLeft() {
        if (this.bubblePos == BubblePos.ChatBubbleRight) {
            // A right bubble is anchored to the right side and widens leftward to fit the label
            // plus its right margin and marginLabel, never narrower than minBubbleWidth; at
            // density 2 with view width 1000 and label width 200, it gives 1000 - (200 + 76 + 36)
            // = 688.
            return width - Math.max(minBubbleWidth,
                label.getMeasuredWidth() + labelLayoutParams.rightMargin + marginLabel);
        } else {
            // Left and Center bubbles start after the icon slot, which is 35 + 15 + 15 dp, or
            // 130px at density 2.
            return iconSize + iconMargin + iconMargin;
        }
    }

    private float getPlaceholderBubbleFrameRight() {
        if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            // A left placeholder is minBubbleWidth wide from its left edge; other positions
            // stretch to marginH from the right side.
            return getPlaceholderBubbleFrameLeft() + minBubbleWidth;
        } else {
            return width - marginH;
        }
    }

    protected float getBubbleFrameBottom() {
        // Height is the label plus its top and bottom margins, at density 2 36 + labelHeight + 60;
        // a thumbnail adds its own height plus three top margins.
        float bubbleHeight = labelLayoutParams.topMargin + label.getMeasuredHeight() + labelLayoutParams.bottomMargin;
        return thumbnail == null ? bubbleHeight : bubbleHeight + (thumbnail.getMeasuredHeight() + (labelLayoutParams.topMargin*3));
    }

    private float getBubbleFrameRight() {
        if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            // This local width is the bubble's right edge and shadows the view width field. At
            // density 2 the minimum is 290; a 200px label with a 166px left margin needs 200 + 166
            // + 36 = 402.
            float initWidth = this.iconSize + this.iconMargin + this.iconMargin + this.minBubbleWidth;
            float spaceForText = this.label.getMeasuredWidth() + this.labelLayoutParams.leftMargin + marginLabel;
            float width = Math.max(initWidth, spaceForText);

            if (thumbnail != null) {
                spaceForText = this.thumbnail.getMeasuredWidth() + this.labelLayoutParams.leftMargin + marginLabel;
                width = Math.max(width, spaceForText);
            }

            return width;

        } else {
            // Right and Center bubbles end marginH from the view's right side.
            return width - marginH;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-runs setup only when the measured size changes, in either dimension.
        if (width == getMeasuredWidth() && height == getMeasuredHeight())
            return;

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // After show() has finished, a resize only updates the cached size and keeps the drawn
        // frame.
        if (showAnimFinished) return;

        top = 0;
        if (isPlaceholder || alignWithPlaceholder) {
            left = getPlaceholderBubbleFrameLeft();
            right = getPlaceholderBubbleFrameRight();
            // Placeholders start the dot loop at their first measure; startPlaceholderAnim's own
            // flag stops repeat measures from creating a second animator.
            startPlaceholderAnim();
        } else {
            left = (float)getInitFrame().first;
            right = (float)getInitFrame().second;
            // Bubbles under other controllers never wait for show() and are drawn at full size
            // from their first measure.
            if (!isManagedByController()) {
                setPositionValues();
                setFinalSizeValues();
            }
        }

        if (isManagedByController()) {
            // Managed bubbles are drawn collapsed to minHeight until show() expands them.
            bottom = minHeight;
            setBubblePath(0);
        }
    }

    private boolean isManagedByController() {
        // True only for these two controller types; onMeasure uses it to choose between waiting
        // for show() and drawing the final frame at once.
        return (this.controller instanceof ChatViewController) || (this.controller instanceof MessageRoomViewController);
    }

    /*
     ******************************************************************************
     * Placeholder Animation
     ******************************************************************************
     */

    private void stopPlaceholderAnim() {
        isPlaceholder = false;
        // Cancelling leaves placeholderAnimStarted set, so later measures do not start the dots
        // again.
        if (placeholderAnim != null && placeholderAnim.isRunning()) {
            placeholderAnim.cancel();
        }
    }

    private void startPlaceholderAnim() {
        if (placeholderAnimStarted) {
            return;
        }
        placeholderAnimStarted = true;

        // Repeats forever at 1250ms per cycle; only the animated fraction, 0..1, is used as the
        // phase.
        placeholderAnim = ValueAnimator.ofFloat(0, 100);
        placeholderAnim.setDuration(1250);
        placeholderAnim.setRepeatMode(ValueAnimator.RESTART);
        placeholderAnim.setRepeatCount(ValueAnimator.INFINITE);
        placeholderAnim.setInterpolator(new LinearInterpolator());
        placeholderAnim.addUpdateListener(animation -> {
            placeholderAnimPhase = animation.getAnimatedFraction();
            invalidate();
        });
        placeholderAnim.start();
    }

    /**
     * A detached bubble cancels its dot animation, so the animator no longer keeps it alive. A
     * placeholder that is attached again starts the dots again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start() begins the cycle again from phase 0.
        if (isPlaceholder && placeholderAnim != null) {
            placeholderAnim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (placeholderAnim != null) {
            placeholderAnim.cancel();
        }
    }

    /*
     ******************************************************************************
     * Bubble path
     ******************************************************************************
     */

    private void setBubblePath(float fraction) {
        // R is the corner radius, 18dp. Control points lie R/1.75 from each corner's ends; at
        // density 2, R is 36 and inc is about 20.6.
        final int R = this.radius;

        float inc = R / 1.75f;
        bubblePath.reset();
        bubblePath.moveTo(this.right - R, this.top);

        // top right
        bubblePath.cubicTo(this.right - R + inc, this.top, this.right, this.top + R - inc, this.right, this.top + R);
        // Left bubbles get a rounded bottom right corner and a square bottom left corner; Right
        // and Center bubbles get the opposite, so the square corner is at the bottom on the
        // speaker's side.
        if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            this.bubblePath.lineTo(this.right, this.bottom - R);
            // bottom right
            bubblePath.cubicTo(this.right, this.bottom - R + inc, this.right - R + inc, this.bottom, this.right - R, this.bottom);
        } else {
            this.bubblePath.lineTo(this.right, this.bottom);
        }

        // bottom left up to start of curvature
        if (this.bubblePos == BubblePos.ChatBubbleRight) {
            this.bubblePath.lineTo(this.left + R, this.bottom);
        } else if (this.bubblePos == BubblePos.ChatBubbleCenter) {
            this.bubblePath.lineTo(this.left + R, this.bottom);
        } else if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            // The Left path goes straight to the bottom left point, which leaves that corner
            // square.
            this.bubblePath.lineTo(this.left, this.bottom);
        }

        // bottom left
        if (this.bubblePos == BubblePos.ChatBubbleRight || this.bubblePos == BubblePos.ChatBubbleCenter) {
            bubblePath.cubicTo(this.left + R - inc, this.bottom, this.left, this.bottom - R + inc, this.left, this.bottom - R);
        }

        // top left
        this.bubblePath.lineTo(this.left, this.top + R);
        bubblePath.cubicTo(this.left, this.top + R - inc, this.left + R - inc, this.top, this.left + R, this.top);

        // close up
        bubblePath.close();

    }

    /*
     ******************************************************************************
     * Label
     ******************************************************************************
     */

    public int pixDimen(int resId) {
        // Converts a dimension resource to whole pixels for the current display.
        return getResources().getDimensionPixelSize(resId);
    }

    private void setLabel() {
        label = new TextView(context);
        TDFont.setFont(label, TDFonts.regularFont());
        label.setAlpha(0);
        // Height is MATCH_PARENT, so the label's top and bottom margins, not its own height, place
        // it inside the bubble.
        labelLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLabelFieldValues();
        addView(label);
    }


    protected String getTimestampPattern() {
        // Joda pattern giving hour without padding, minutes, and the AM/PM marker.
        return "h:mma";
    }

    protected String getTimestampColorKey() {return "timestamp_label_color";}

    private void setTimestampLabel() {
        timeStampLabel = new TextView(context);
        TDFont.setFont(timeStampLabel, TDFonts.chatBubbleTimestampFont());
        timestampLabelLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timestampLabelLayoutParams.bottomMargin = getTimestampVerticalLabel();
        timestampLabelLayoutParams.topMargin = getTimestampVerticalLabel();
        // Right bubbles pin the timestamp to the bottom end corner; the other positions pin it to
        // the bottom start, and setTimestampLabelPosition moves it later.
        if (this.bubblePos == BubblePos.ChatBubbleRight) {
            timestampLabelLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            timestampLabelLayoutParams.rightMargin = marginLabel;
        } else {
            timestampLabelLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
            timestampLabelLayoutParams.leftMargin = marginLabel;
        }
        timeStampLabel.setAlpha(0);
        timeStampLabel.setLayoutParams(timestampLabelLayoutParams);

        setTimestampLabelValues();

        addView(timeStampLabel);
    }

    private void setTimestampLabelValues() {
        // A missing or non-String timestamp keeps the text already shown, which lets setField keep
        // the old value.
        Object timestamp = Misc.fieldDataObject(field, getTimestampKey());
        if (timestamp instanceof String) {
            timeStampLabel.setText((String)timestamp);
        }

        Object color = Misc.fieldDataObject(field, getTimestampColorKey());
        if (color instanceof  String)
            setTimestampTextColor((String) color);
    }


    private void setLabelFieldValues() {
        textColor = getTextColor();
        label.setTextColor(textColor);
        // Fields with links are rendered by Misc.setLinks; otherwise the text is used, or the
        // title when the text is empty.
        if (field.links.size() > 0) {
            Misc.setLinks(field, label, textColor, controller, context);
        } else {
            if (!field.text.isEmpty()) {
                label.setText(field.text);
            } else {
                label.setText(field.title);
            }
        }
        int extraMargin = Math.round(10f*ApiInstance.density);

        labelLayoutParams.leftMargin = marginLabel;
        labelLayoutParams.rightMargin = marginLabel;
        labelLayoutParams.topMargin = marginLabel;
        // The 30dp bottom margin leaves room under the label for the timestamp.
        labelLayoutParams.bottomMargin = Math.round(30f*ApiInstance.density);

        // Right bubbles keep a wide gap on the left and clear marginH on the right; Left bubbles
        // keep the wide gap on the right and add the icon slot to the left margin; Center keeps
        // the uniform defaults.
        if (this.bubblePos == BubblePos.ChatBubbleRight) {
            labelLayoutParams.leftMargin = sideMargin + extraMargin;
            labelLayoutParams.rightMargin = marginH + marginLabel;
        } else if (this.bubblePos == BubblePos.ChatBubbleCenter) {

        } else if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            labelLayoutParams.rightMargin = sideMargin + extraMargin;
            labelLayoutParams.leftMargin += iconSize + iconMargin + iconMargin;
        }

        if (this.bubblePos == BubblePos.ChatBubbleRight) {
            labelLayoutParams.gravity = Gravity.END;
        } else if (this.bubblePos == BubblePos.ChatBubbleCenter) {
            labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (this.bubblePos == BubblePos.ChatBubbleLeft) {
            labelLayoutParams.gravity = Gravity.START;
        }

        label.setLayoutParams(labelLayoutParams);
    }

    /*
     ******************************************************************************
     * FieldValueHandler
     ******************************************************************************
     */

    public String getFieldTitle() {
        return field.title;
    }

    @Override
    public int getBottomMargin() {
        // Read from a dimension resource, so it is the same for every bubble.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void onConfigurationChanged() {

    }
}
