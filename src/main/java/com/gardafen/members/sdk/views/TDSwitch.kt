/*
 * Draws and runs a custom on/off switch: a rounded track with a border, a check mark and a round
 * thumb, all painted in onDraw from paints and shapes prepared elsewhere. The checked state lives
 * in _isChecked. setChecked stores it, which notifies the listener and accessibility, then points
 * a 0-to-1 ValueAnimator in the right direction and starts it. Every animation frame, and every
 * drag step from onTouchEvent, goes through updateAnimationValues, which moves the thumb and
 * blends the colors. Thumb end points and the check path are computed in onSizeChanged, before
 * the first draw, and sit on the track.
 */
package com.gardafen.members.sdk.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable

import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.accessibility.TDSwitchAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.ui.NumberUtils
import kotlin.properties.Delegates

/**
 * Represents the Switch component on Android.
 *
 * Supports these XML attributes:
 * - android:enabled="true|false" (default=true)
 * - android:checked="true|false" (default=false)
 *
 * Supports these Kotlin-based properties:
 * - isEnabled = true|false (default=true)
 * - isChecked = true|false (default=false)
 *
 * Automatically supports view re-size.
 * For fixed size on either width or height, use android:layout_width="Xdp | match_parent"
 */
public class TDSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {

    // Assets ==========================================================================================================

    // Measurements
    private val trackWidth = NumberUtils.dpToPx(60)
    /**
     * The track size is fixed here. onMeasure uses it as the preferred size, and initBounds and
     * initThumbPosition use it for geometry, converted from dp once at construction.
     */
    private val trackHeight = NumberUtils.dpToPx(32)

    private val trackBorderWidth = NumberUtils.dpToPx(1f)

    /**
     * The radius is half the 32 dp track height, so both ends of the track are full semicircles.
     */
    private val trackBorderRadius = NumberUtils.dpToPx(16f)

    // Colors
    private val trackColorOn = 0xFF46944B.toInt()
    private val trackColorOff = 0xFFFFFFFF.toInt()

    /**
     * This literal has no toInt() because its top byte is below 0x80, so it already fits in an
     * Int; that top byte gives a partly transparent alpha.
     */
    private val trackColorDisabledOn = 0x6646944B
    private val trackColorDisabledOff = 0xFFE5E8E8.toInt()

    private val trackBorderColorOff = 0xFF919393.toInt()
    private val trackBorderColorDisabledOff = 0xFFB1B3B3.toInt()
    private val trackBorderColorFocused = 0xFF0060FC.toInt()

    // Thumb colors
    private val thumbColorOn = 0xFFFFFFFF.toInt()
    private val thumbColorOff = 0xFFB1B3B3.toInt()

    // Animation
    companion object {
        // Duration is in milliseconds, applied once in init and reused by every later start.
        const val THUMB_ANIMATION_DURATION = 250L
    }

    // View properties =================================================================================================

    // Paints ======
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRectF = RectF()

    private val trackBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackBorderRectF = RectF()

    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * thumbX is the thumb's current horizontal center and thumbY its vertical center; thumbXStart
     * and thumbXEnd are the centers at the off and on ends, set in initThumbPosition.
     */
    private var thumbX = 0f
    private var thumbY = 0f
    private var thumbXStart = 0f
    private var thumbXEnd = 0f

    /**
     * Gap between the inner edge of the border and the edge of the thumb at either end.
     */
    private val thumbOffset = NumberUtils.dpToPx(4)

    private val thumbRadius = NumberUtils.dpToPx(12f)

    // Check styling
    private val checkWidth = NumberUtils.dpToPx(16)
    private val checkColor = 0xFF2C632F.toInt()
    private val checkColorDisabled = 0x662C632F
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val checkPath = Path()

    /**
     * The observer fires after the value is stored, so isChecked already returns the new value
     * inside it. Only setChecked assigns this, and only when the value differs, so the listener is
     * never told about a non-change.
     */
    private var _isChecked: Boolean by Delegates.observable(false) { _, _, new ->
        if (!ApiInstance.isAutomatedTesting) {
            announceForAccessibility(if (isChecked) "selected".localized() else "not selected".localized())
        }
        onCheckedChangeListener?.onCheckedChanged(this, new)
    }

    // Helper props

    private var thumbAnimator = ValueAnimator()
    private var argbEvaluator = ArgbEvaluator()

    // Listeners =======================================================================================================

    private var switchUpdateListener = ValueAnimator.AnimatorUpdateListener { animator ->
        updateAnimationValues(animator.animatedValue as Float)

        // Each frame changes thumbX and the paints, so a redraw is requested.
        invalidate()
    }

    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    /**
     * isThumbTouched is set on press when x falls within thumbRadius of thumbX. isThumbMoved turns
     * true once the finger leaves that span and stays true until release.
     */
    private var isThumbTouched: Boolean = false
    private var isThumbMoved: Boolean = false

    // Initialization ==================================================================================================

    init {
        // Attributes load first so that isChecked and isEnabled are known when initColors picks
        // colors.
        initAttrs(attrs, defStyleAttr)
        initColors()
        initBounds()
        addCheckedTestingTag("not_checked")

        // Default direction is off to on; setChecked reverses it for unchecking.
        thumbAnimator.setFloatValues(0f, 1f)
        thumbAnimator.duration = THUMB_ANIMATION_DURATION
        thumbAnimator.addUpdateListener(switchUpdateListener)

        // Used for click ball check
        isClickable = true

        // Not used in automated tests.
        if (!ApiInstance.isAutomatedTesting) {
            // The delegate is installed only outside automated testing, the same condition used
            // for spoken announcements.
            ViewCompat.setAccessibilityDelegate(
                this,
                TDSwitchAccessibilityDelegate(this)
            )
        }
    }

    // Measuring =======================================================================================================

    /**
     * Calculate preferred size to maintain ratio [trackWidth, trackHeight].
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At a density where 60 dp is 120 px, an AT_MOST width of 400 becomes 120 and one of 100
        // stays 100; UNSPECIFIED always gives 120, and EXACTLY is kept as given.
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)

        when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                // No change
            }
            MeasureSpec.AT_MOST -> {
                width = width.coerceAtMost(trackWidth)
            }
            else -> {
                // Unspecified mode, use our own size.
                width = trackWidth
            }
        }

        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                // No change
            }
            MeasureSpec.AT_MOST -> {
                height = height.coerceAtMost(trackHeight)
            }
            else -> {
                // Unspecified mode, use our own size.
                height = trackHeight
            }
        }

        setMeasuredDimension(width, height)
    }

    /**
     * Initialize the thumb position to correctly measure internal element
     * placement.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Thumb and check geometry are built here, after measuring, rather than in init.
        initThumbPosition()
        initCheckPath()
    }

    /**
     * Later shapes paint over earlier ones, so the thumb drawn last covers the check mark when it
     * sits at the off end.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Track
        canvas.drawRoundRect(trackRectF, trackBorderRadius, trackBorderRadius, trackPaint)
        // Border
        canvas.drawRoundRect(
            trackBorderRectF,
            trackBorderRadius,
            trackBorderRadius,
            trackBorderPaint
        )
        // Check
        canvas.drawPath(checkPath, checkPaint)
        // Thumb
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint)
    }

    /**
     * Every paint is recomputed from the new enabled state, discarding colors left by any
     * animation.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        initColors()
        invalidate()
    }

    // Public API ======================================================================================================

    override fun setChecked(checked: Boolean) {
        // Guard against the same value, so no notification and no animation restart happen for a
        // repeat call.
        if (_isChecked != checked) {
            // Stored first so that the branch below and the observer both read the new state.
            _isChecked = checked

            if (isChecked) {
                thumbAnimator.setFloatValues(0f, 1f)
                addCheckedTestingTag("checked")
            } else {
                thumbAnimator.setFloatValues(1f, 0f)
                addCheckedTestingTag("not_checked")
            }

            startThumbAnimation()
        }
    }

    /**
     * 	Add checked/not_checked testing tag
     * 	used on iOS for distinction via testing.
     */
    private fun addCheckedTestingTag(condition: String) {
        // tag and contentDescription are only overwritten in automated testing; otherwise they are
        // left untouched.
        if (ApiInstance.isAutomatedTesting) {
            tag = condition
            contentDescription = condition
        }
    }

    override fun isChecked(): Boolean {
        return _isChecked
    }

    override fun toggle() {
        // Goes through setChecked, so the listener, testing tag and animation all follow.
        isChecked = !isChecked
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: TDSwitch, isChecked: Boolean)
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener
    }

    /**
     * A tap flips the state and then resets the border to the unfocused color: fully transparent
     * when now checked, opaque when now unchecked.
     */
    override fun performClick(): Boolean {
        toggle()

        // Reset to base.
        trackBorderPaint.color = trackBorderColorOff
        trackBorderPaint.alpha = if (isChecked) 0 else 255
        invalidate()

        // super.performClick runs any OnClickListener and sends the click accessibility event.
        return super.performClick()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled switch consumes no events at all.
        if (!isEnabled) return false

        val x = event.x

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only x is tested, so a press at any height within thumbRadius of thumbX counts
                // as touching the thumb.
                isThumbTouched = (x <= thumbX + thumbRadius && x >= thumbX - thumbRadius)
            }

            MotionEvent.ACTION_MOVE -> {
                // With thumbX 50 and radius 24, a move to x 80 exceeds 74 and starts a drag; once
                // set, it stays set whatever x does.
                isThumbMoved = isThumbTouched && (isThumbMoved || x > thumbX + thumbRadius || x < thumbX - thumbRadius)

                if (isThumbMoved) {
                    // Stops the parent from taking the gesture, for example to scroll, while the
                    // thumb is dragged.
                    parent.requestDisallowInterceptTouchEvent(true)

                    // When the thumb is away from an end, its center trails the finger by one
                    // radius in the direction of travel; at an end the raw x is used and
                    // getThumbFraction clamps it.
                    val position = when {
                        x > thumbX && thumbX != thumbXEnd -> x - thumbRadius
                        x < thumbX && thumbX != thumbXStart -> x + thumbRadius
                        else -> x
                    }

                    // A drag uses the same per-frame update as the animator, so colors blend with
                    // the finger position.
                    updateAnimationValues(getThumbFraction(position))
                    invalidate()
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (isThumbMoved) {
                    // The nearer end wins: a fraction of 0.6 checks the switch and then animates
                    // from 0.6 to 1.
                    val toggle = getThumbFraction(thumbX)
                    // If this changes the state, setChecked starts a full 0-to-1 or 1-to-0
                    // animation, which the two lines below replace and restart from the current
                    // fraction.
                    isChecked = toggle >= 0.5f
                    val finalThumbPosition = if (isChecked) 1f else 0f
                    thumbAnimator.setFloatValues(toggle, finalThumbPosition)
                    startThumbAnimation()
                    isThumbMoved = false

                    // Returning here skips super.onTouchEvent, so a drag never also triggers
                    // performClick and toggles a second time; a plain tap falls through and does.
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Handle the effect of keyboard focus (e.g. dPad move) or touch via thumb.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)

        // Focus changes from any source, including a dPad, restyle the border.
        setHighlighted(focused)
    }

    /**
     * Helper function to change UI styling based on non-touch focus (e.g. keyboard dPad move).
     */
    private fun setHighlighted(highlighted: Boolean) {
        trackBorderPaint.alpha = if (isChecked) 0 else formatAlphaValue(1f)
        // The border takes the focus color while highlighted and the plain off color otherwise.
        trackBorderPaint.color = if (highlighted) trackBorderColorFocused else trackBorderColorOff
    }

    // Private functions ===============================================================================================

    /**
     * Private: Load attributes set via XML to component.
     */
    private fun initAttrs(attrs: AttributeSet?, defStyleAttr: Int) {
        // The TypedArray is recycled in finally, so it is returned even if reading an attribute
        // throws.
        val a: TypedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.TDSwitch, defStyleAttr, 0
        )

        try {
            isEnabled = a.getBoolean(R.styleable.TDSwitch_android_enabled, true)
            // Routed through setChecked, so a true value here also starts the animator and sets
            // the testing tag during construction.
            setChecked(a.getBoolean(R.styleable.TDSwitch_android_checked, false))
        } finally {
            a.recycle()
        }
    }

    /**
     * Private: Intialize color properties based on state.
     */
    private fun initColors() {
        // Sets the resting colors for the current state; any running animation overwrites them
        // frame by frame.
        trackPaint.apply {
            color = getTrackColor()
            style = Paint.Style.FILL
        }

        trackBorderPaint.apply {
            color = getBorderColor()
            // Alpha is set after color, because setting the color also replaces the alpha.
            alpha = if (isChecked) 0 else formatAlphaValue(1f) // 0% opacity if checked
            style = Paint.Style.STROKE
            strokeWidth = trackBorderWidth
        }

        thumbPaint.apply {
            color = getThumbColor()
            style = Paint.Style.FILL
        }

        checkPaint.apply {
            color = getCheckColor()
            style = Paint.Style.STROKE
            strokeWidth = NumberUtils.dpToPx(2f)
        }
    }

    /**
     * Private: Compute the initial track and border bounds.
     */
    private fun initBounds() {
        // Bounds come from the preferred size, not the measured size.
        trackRectF.set(
            0f,
            0f,
            trackWidth.toFloat(),
            trackHeight.toFloat()
        )

        // The border rectangle is inset by the border width on every side.
        trackBorderRectF.set(
            trackBorderWidth,
            trackBorderWidth,
            trackWidth - trackBorderWidth,
            trackHeight - trackBorderWidth
        )
    }

    /**
     * Private: Initialize thumb position based on currentstate.
     */
    private fun initThumbPosition() {
        // In dp, the end center is 60 − 1 − 4 − 12 = 43 and the start center is 1 + 4 + 12 = 17,
        // giving 26 dp of travel.
        thumbXEnd = trackWidth - trackBorderWidth - thumbOffset - thumbRadius
        thumbXStart = trackBorderWidth + thumbOffset + thumbRadius
        thumbX = if (isChecked) thumbXEnd else thumbXStart
        // Centered on the track, which starts at the top: integer division drops half a pixel when
        // the track height is odd.
        thumbY = (trackHeight / 2).toFloat()
    }

    /**
     * Private: Initialize check icon.
     */
    private fun initCheckPath() {
        // The check starts 8 dp from the left at the track's mid height, goes down-right by 16/3 ≈
        // 5.3 dp, then up-right by ≈ 10.7 dp, ending at 24 dp. That lies inside the off thumb's span
        // of 5 to 29 dp, so the thumb hides the check when off.
        val iconXStart = NumberUtils.dpToPx(8f)

        val shortLeg = checkWidth / 3f
        val longLeg = checkWidth - shortLeg

        checkPath.apply {
            moveTo(iconXStart, trackHeight / 2f)
            rLineTo(shortLeg, shortLeg)
            rLineTo(longLeg, -longLeg)
        }
    }

    /**
     * Private: Track update per animation event. Handle heavy logic here to keep
     * animation update listener section clean (see [switchUpdateListener]).
     *
     */
    private fun updateAnimationValues(toggleFraction: Float) {
        // A linear blend between the two ends: a fraction of 0.5 gives (17 + 43) / 2 = 30 dp.
        thumbX = thumbXStart + (thumbXEnd - thumbXStart) * toggleFraction
        trackPaint.color = argbEvaluator.evaluate(
            toggleFraction,
            if (isEnabled) trackColorOff else trackColorDisabledOff,
            if (isEnabled) trackColorOn else trackColorDisabledOn
        ) as Int
        thumbPaint.color = argbEvaluator.evaluate(
            toggleFraction, thumbColorOff, thumbColorOn
        ) as Int

        // The base border color is recomputed from the current state on every frame, so focus
        // changes show during motion.
        trackBorderPaint.color = getBorderColor()

        // Support animation for check alpha as well, up to the alpha of the state's check color.
        checkPaint.alpha = formatAlphaValue(toggleFraction * Color.alpha(getCheckColor()) / 255f)
        // Unless focused, the border fades out as the thumb nears the on end; while focused it
        // stays opaque.
        trackBorderPaint.alpha = formatAlphaValue(
            if (!isFocused) 1f - toggleFraction else 1f // 0% opacity if checked
        )
    }

    /**
     * Private: Helper method to get the current state of the track color.
     */
    private fun getTrackColor(): Int {
        // Checked cases are tested first, so enabled only decides the shade within each state.
        return when {
            isChecked && isEnabled -> trackColorOn
            isChecked && !isEnabled -> trackColorDisabledOn
            isEnabled -> trackColorOff
            else -> trackColorDisabledOff
        }
    }

    /**
     *	Private: Get the track border color.
     *
     *	When the switch is checked but not enabled, the border is not shown.
     **/
    private fun getBorderColor(): Int {
        return when {
            isFocused -> trackBorderColorFocused
            // Transparent, so no border shows when checked and disabled.
            isChecked && !isEnabled -> Color.TRANSPARENT
            isEnabled -> trackBorderColorOff
            else -> trackBorderColorDisabledOff
        }
    }

    /**
     * Private: Helper method to get the current state of the thumb color.
     */
    private fun getThumbColor(): Int {
        return if (isChecked) thumbColorOn else thumbColorOff
    }

    /**
     * Private: Get check icon color.
     */
    private fun getCheckColor(): Int {
        return if (isEnabled) checkColor else checkColorDisabled
    }

    /**
     * Private: Starts the thumb animation, cancelling it first if it is
     * already running.
     */
    private fun startThumbAnimation() {
        // Cancelling leaves the thumb where the last frame put it; start then replays from the
        // animator's first value.
        if (thumbAnimator.isRunning) {
            thumbAnimator.cancel()
        }

        thumbAnimator.start()
    }

    private fun getThumbFraction(position: Float): Float {
        // Maps a thumb center to 0..1 between the two ends: 30 dp gives (30 − 17) / 26 = 0.5, and
        // positions past either end clamp.
        return ((position - thumbXStart) / (thumbXEnd - thumbXStart)).coerceIn(0f, 1f)
    }

    private fun formatAlphaValue(alpha: Float): Int {
        // Truncates rather than rounds: 0.5 gives 127 (from 127.5), and 1 gives 255.
        return (alpha.coerceIn(0f, 1f) * 255).toInt()
    }
}
