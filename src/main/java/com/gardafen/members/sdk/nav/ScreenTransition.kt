/*
 * Drives a staggered animation between two screen controllers, where one phase value in 0..1
 * decides how far each view has moved and faded. A configure method for push, pop or gesture must
 * run first. It collects the outgoing and incoming views and sizes a frame budget from their
 * counts. It then gives each view a start and end phase in viewsInTransition, exiting views first
 * so the entering ones queue after them. The caller then sets phase and calls the matching refresh
 * method each frame, which turns each view's place in its window into translation and alpha, while
 * get, lerp and getColor blend other properties by the same phase.
 */
package com.gardafen.members.sdk.nav

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.view.get
import com.google.android.material.math.MathUtils
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.MyGardafenViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.withAlpha
import com.gardafen.ui.DimensionUtils
import kotlin.math.roundToInt

/**
 * Instances are single use: the configure methods append to the view lists with addAll, so
 * configuring twice would hold each view twice.
 */
data class ScreenTransition(
    val from: BaseViewController,
    val to: BaseViewController,
    val forward: Boolean = true
) {
    /**
     * Each direction is handled by only one refresh method: APPEAR_FROM_LEFT and
     * DISAPPEAR_TO_RIGHT by the pop refresh, the other four by the push refresh; any other value
     * falls into an empty branch.
     */
    enum class ViewTransitionType {
        // horizontal
        DISAPPEAR_TO_LEFT, DISAPPEAR_TO_RIGHT,
        // vertical
        DISAPPEAR_TO_BOTTOM,
        // horizontal
        APPEAR_FROM_LEFT, APPEAR_FROM_RIGHT,
        // vertical
        APPEAR_FROM_BOTTOM
    }

    /**
     * Fields are var so configureEnteringViews can shift a window in place; for pop windows start
     * is the higher phase and end the lower, because the phase runs downward.
     */
    private data class ViewTransition(
        var start: Float,
        var end: Float,
        var direction: ViewTransitionType
    )

    companion object {
        /**
         * Phase runs from 0 to 1 for a push and from 1 down to 0 for a pop, matching the mirrored
         * windows built for pop.
         */
        val pushTransitionRange = floatArrayOf(0f, 1f)
        val popTransitionRange = floatArrayOf(1f, 0f)
    }

    private var exitingViews = ArrayList<View>()
    private var enteringViews = ArrayList<View>()
    /**
     * Maps each animated view to its window; the companion view may share the very same
     * ViewTransition object as the first screen item.
     */
    private val viewsInTransition = HashMap<View, ViewTransition>()
    private val interpolator = AccelerateDecelerateInterpolator()
    private val decelerateInterpolator = DecelerateInterpolator()
    private val accelerateInterpolator = AccelerateInterpolator()

    var phase: Float = 0f
        set(value) {
            // Clamped so a caller overshooting, for example to 1.04, is held at 1, keeping window
            // tests and blends in range.
            field = value.coerceIn(0f, 1f)
        }

    /**
     * Set to a fixed 1100 ms by calcTransitionDuration, independent of totalFrames.
     */
    var duration: Long = 0L

    /**
     * The phase at which the transition is first rendered, slightly before the first entering
     * view begins its transition
     */
    var transitionStart: Float? = null

    /**
     * The number of frames the transition is planned to last
     */
    private var totalFrames = 0

    /**
     * When the transition for the exiting views finish, this can be used to stop the animations
     * from running for all the views involved in the exiting transition
     */
    private var lastExitingViewTransitionEnd = 0f

    /**
     * Where the timing of the exiting views ends, used as the base delay for the entering views
     */
    private var lastDelayPlusDuration = 0f

    /**
     * Flag to block execution once the animations of exiting views have completed
     */
    var exitingTransitionsCompleted = false

    /**
     * Gives progress toward the destination whatever the run direction: with forward false, phase
     * 0.3 yields 0.7.
     */
    fun directionalPhase(): Float = if (forward) phase else 1 - phase

    /**
     * Ease-in-out curve shared by the property blends; the per-view refreshes use their own
     * accelerate or decelerate curves instead.
     */
    fun interpolated(fraction: Float): Float {
        return interpolator.getInterpolation(fraction)
    }

    /**
     * Reads a property from both controllers and blends from the from value to the to value at the
     * eased directional phase. T must be Boolean or Float: Booleans go through asFloat, anything
     * else is cast to Float and would throw ClassCastException. Equal values skip the blend.
     * Example: a Float of 0f on from and 10f on to at directional phase 0.5 gives 5f, since the
     * ease curve passes 0.5 there.
     */
    inline fun <reified T> get(property: (BaseViewController) -> Comparable<T>): Float {
        val fadeOutValue = property(from)
        val fadeInValue = property(to)
        if (fadeOutValue == fadeInValue) {
            return if (T::class == Boolean::class) {
                (fadeOutValue as Boolean).asFloat()
            } else {
                fadeOutValue as Float
            }
        }
        val fadeOut = if (T::class == Boolean::class) {
            (fadeOutValue as Boolean).asFloat()
        } else {
            fadeOutValue as Float
        }
        val fadeIn = if (T::class == Boolean::class) {
            (fadeInValue as Boolean).asFloat()
        } else {
            fadeInValue as Float
        }
        return MathUtils.lerp(
            fadeOut,
            fadeIn,
            interpolated(directionalPhase())
        )
    }

    /**
     * Same blend as get, but the two values are passed in directly instead of being read from the
     * controllers.
     */
    inline fun <reified T> lerp(fromValue: Comparable<T>, toValue: Comparable<T>): Float {
        return if (fromValue == toValue) {
            if (T::class == Boolean::class) {
                (fromValue as Boolean).asFloat()
            } else {
                fromValue as Float
            }
        } else MathUtils.lerp(
            if (T::class == Boolean::class) {
                (fromValue as Boolean).asFloat()
            } else {
                fromValue as Float
            },
            if (T::class == Boolean::class) {
                (toValue as Boolean).asFloat()
            } else {
                toValue as Float
            },
            interpolated(directionalPhase())
        )
    }

    /**
     * Blends an ARGB color between the controllers. When only one side is transparent as
     * ColorUtils judges it, the other color is kept and only its alpha moves through withAlpha:
     * fading in with the eased directional phase, or fading out with the eased remainder. Two
     * non-transparent colors go through blendARGB; two transparent ones give Color.TRANSPARENT.
     */
    fun getColor(property: (BaseViewController) -> Int): Int {
        val fadeOutValue = property(from)
        val fadeInValue = property(to)
        return if (fadeOutValue == fadeInValue) {
            fadeOutValue
        } else if (ColorUtils.isTransparent(fadeOutValue) && ColorUtils.isTransparent(fadeInValue)) {
            Color.TRANSPARENT
        } else if (ColorUtils.isTransparent(fadeOutValue) && ColorUtils.isNotTransparent(fadeInValue)) {
            fadeInValue.withAlpha(interpolated(directionalPhase()))
        } else if (ColorUtils.isNotTransparent(fadeOutValue) && ColorUtils.isTransparent(fadeInValue)) {
            fadeOutValue.withAlpha(interpolated(1 - directionalPhase()))
        } else androidx.core.graphics.ColorUtils.blendARGB(
            fadeOutValue,
            fadeInValue,
            interpolated(directionalPhase())
        )
    }

    /**
     * Exiting views must be collected before calcTransitionDuration, which sizes totalFrames from
     * the list lengths, and configured before entering views, whose base delay comes from
     * lastDelayPlusDuration. On this path entering views are only gathered by
     * retrieveEnteringPushOrderedViews, so that has to run before this method for any entering
     * view to animate.
     */
    fun configurePushTransition() {
        retrieveExitingViews()
        calcTransitionDuration()
        configureExitingViews(true)
        configureEnteringViews(true)
        // Must follow both configure calls, since the companion view copies the transition already
        // stored for the first screen item.
        setupHomeScreenCompanionView()
        to.getRootScrollView().disableScroll()
        from.getRootScrollView().disableScroll()
        // Hides the old screen's subtree from accessibility services while it animates out.
        from.getRootScrollView().importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Kept hidden until refreshScreenBackgroundInTransition shows it once phase passes 0.55.
        to.backgroundImage?.visibility = View.INVISIBLE
        from.onStartPopTransition()
        to.onPushTransitionStart()
    }

    /**
     * Both lists are filled from getOrderedViews here, and all windows are mirrored so they open
     * as phase falls from 1.
     */
    fun configurePopTransition() {
        retrieveEnteringViews()
        retrieveExitingViews()
        from.onStop()
        calcTransitionDuration()
        configureExitingViews(false)
        configureEnteringViews(false)
        setupHomeScreenCompanionView()
        to.getRootScrollView().disableScroll()
        from.getRootScrollView().disableScroll()
        from.rootView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Same setup as a pop, but the destination root is also made visible at once, so the previous
     * screen is on display from the first frame.
     */
    fun configureGestureTransition() {
        retrieveEnteringViews()
        retrieveExitingViews()
        calcTransitionDuration()
        configureExitingViews(false)
        configureEnteringViews(false)
        setupHomeScreenCompanionView()
        to.getRootScrollView().disableScroll()
        from.getRootScrollView().disableScroll()
        to.getRootView().visibility = View.VISIBLE
    }

    fun setComplete() {
        phase = 1f
    }

    /**
     * Puts entering views back at rest; their windows in viewsInTransition are left as they are.
     */
    fun resetEnteringViews() {
        enteringViews.forEach {
            it.translationX = 0f
            it.translationY = 0f
            it.alpha = 1f
        }
    }

    /**
     * If the view controller for the screen transition has opted to change the order of entering
     * views, replace the views retrieved by default in [retrieveEnteringViews] with a specific order
     */
    fun retrieveEnteringPushOrderedViews(): Boolean {
        // Replaces rather than appends to enteringViews; returns true when the controller supplied
        // a list, false when it returned null and the list is left unchanged.
        return to.getEnteringPushOrderedViews()?.let {
            enteringViews = it
        } != null
    }

    private fun retrieveEnteringViews() {
        // Appends, so calling it twice would list each view twice.
        enteringViews.addAll(to.getOrderedViews())
    }

    private fun retrieveExitingViews() {
        exitingViews.addAll(from.getOrderedViews())
    }

    private fun calcTransitionDuration() {
        // Worked example: 3 exiting and 4 entering views give 6 + 6 + 20 + 12 = 44 frames; windows
        // are fractions of this count, so more views make every window shorter in phase.
        totalFrames = 6 + exitingViews.size * 2 + enteringViews.size * 5 + 12
        duration = 1100L
    }

    /**
     * Only used with the destination controller: a push into a screen whose progress is 0 sends
     * old views down, any other push sends them left, and every non-push sends them right.
     */
    private fun transitionDirection(
        controller: BaseViewController,
        isPushTransition: Boolean
    ): ViewTransitionType {
        return if (isPushTransition)
            if (controller.screenData.progress == 0) ViewTransitionType.DISAPPEAR_TO_BOTTOM
            else ViewTransitionType.DISAPPEAR_TO_LEFT
        else ViewTransitionType.DISAPPEAR_TO_RIGHT
    }

    /**
     * Each exiting view gets a 6-frame window, 2 frames after the previous one, the first starting
     * 4 frames in. With 44 frames and 3 views the push windows are 4/44–10/44, 6/44–12/44 and
     * 8/44–14/44; a pop mirrors each, e.g. 40/44 down to 34/44.
     */
    private fun configureExitingViews(isPushTransition: Boolean) {
        val direction =
            transitionDirection(to, isPushTransition)
        if (direction == ViewTransitionType.DISAPPEAR_TO_BOTTOM) {
            // views leaving to the bottom go in reverse order, the bottom view first
            exitingViews.reverse()
        }
        val perViewDelay = 2f / totalFrames
        val perViewDuration = 6f / totalFrames
        // delay is 2 frames between views, duration is 6; the first view waits two delays
        val initialDelay = 2 * perViewDelay
        var viewDelay = initialDelay
        var viewEnd = 0f
        exitingViews.forEach {
            val viewTransition = if (direction == ViewTransitionType.DISAPPEAR_TO_RIGHT) {
                // Pop windows are mirrored around 1 so they are met as the phase decreases; start
                // is then larger than end.
                viewEnd = 1f - (viewDelay + perViewDuration)
                ViewTransition(
                    1f - viewDelay,
                    viewEnd,
                    direction
                )
            } else {
                viewEnd = viewDelay + perViewDuration
                ViewTransition(
                    viewDelay,
                    viewEnd,
                    direction
                )
            }
            viewsInTransition[it] = viewTransition
            viewDelay += perViewDelay
        }
        // Holds the last view's end: the latest phase in a push, and the lowest phase reached by
        // any exiting window in a pop.
        lastExitingViewTransitionEnd = viewEnd
        // After the loop viewDelay is one step past the last view, so in the example this is 10/44
        // + 6/44 - 4/44 = 12/44: the last exiting end plus one extra delay, minus the initial
        // wait.
        lastDelayPlusDuration = viewDelay + perViewDuration - initialDelay
    }

    private fun setupHomeScreenCompanionView() {
        // Both controllers are checked, so a transition between two such screens attaches a
        // companion on each side.
        if (to is MyGardafenViewController) {
            val vc = to
            addHomeScreenCompanionView(vc.screenItemsContainer, vc.companionContainer)
        }
        if (from is MyGardafenViewController) {
            val vc = from
            addHomeScreenCompanionView(vc.screenItemsContainer, vc.companionContainer)
        }
    }

    /**
     * Adds the home screen's companion view to the list (entering or exiting) that holds the
     * first item of the screen, giving it that item's transition so that it animates along
     * with the screen
     */
    private fun addHomeScreenCompanionView(
        screenItemsContainer: ViewGroup?,
        companionContainer: View?
    ) {
        // Nothing is added when there is no companion or no first item to follow.
        if (companionContainer == null ||
            screenItemsContainer == null ||
            screenItemsContainer.childCount == 0
        ) return
        val firstView = screenItemsContainer.getChildAt(0)
        val vt = viewsInTransition[firstView]
        // The companion joins whichever list holds the first item; entering is chosen if both hold
        // it.
        val addToEnteringViews = enteringViews.contains(firstView)
        val addToExitingViews = exitingViews.contains(firstView)
        if (vt != null && (addToEnteringViews || addToExitingViews)) {
            // Stores the same object, so both views always share one window, including any later
            // shift of it.
            viewsInTransition[companionContainer] = vt
        }
        when {
            addToEnteringViews -> enteringViews.add(companionContainer)
            addToExitingViews -> exitingViews.add(companionContainer)
        }
    }

    /**
     * Slide distance read from a dimension resource for the given view's context; it is the start
     * or end offset of every slide.
     */
    private fun animDistance(context: Context) =
        DimensionUtils.dimen(context, R.dimen.gardafen_transition_distance)

    /**
     * Entering views get 12-frame windows, 5 frames apart, queued after the exiting sequence plus
     * 10 frames. Each view starts fully transparent, and for a push is also offset by the slide
     * distance, down for a destination whose progress is 0 and right otherwise. Continuing the
     * example, push windows start at 22/44, 27/44, 32/44 and 37/44, so the last would end at 49/44
     * before the correction below.
     */
    private fun configureEnteringViews(isPushTransition: Boolean) {
        if (isPushTransition) {
            // hide the new content until the first entering view starts its transition
            to.getRootScrollView()[0].visibility = View.INVISIBLE
        }

        val perViewDelay = 5f / totalFrames
        val perViewDuration = 12f / totalFrames

        // leave a gap of two per-view delays before the first entering view begins
        var viewDelay = lastDelayPlusDuration + 2 * perViewDelay
        var lastViewEnd = 0f

        enteringViews.forEachIndexed { i, view ->
            view.alpha = 0f
            val distance = animDistance(view.context)
            if (isPushTransition) {
                if (to.screen.progress == 0) {
                    view.translationY = distance
                } else view.translationX = distance
            }
            // After the loop this is the last view's unmirrored end, used to detect overrun past
            // the full run.
            lastViewEnd = viewDelay + perViewDuration
            val viewTransition = if (isPushTransition) {
                ViewTransition(
                    viewDelay,
                    viewDelay + perViewDuration,
                    when (to.screen.progress) {
                        0 -> ViewTransitionType.APPEAR_FROM_BOTTOM
                        else -> ViewTransitionType.APPEAR_FROM_RIGHT
                    }
                )
            } else ViewTransition(
                1f - viewDelay,
                1f - (viewDelay + perViewDuration),
                ViewTransitionType.APPEAR_FROM_LEFT
            )
            viewsInTransition[view] = viewTransition
            viewDelay += perViewDelay
            // Taken from the first window before any shift below; a push shift moves it back
            // along with the windows.
            if (i == 0) {
                // first rendered phase, slightly before the first entering view starts
                transitionStart = viewTransition.start - 0.015f
            }
        }
        if (isPushTransition) {
            // In the example delta is 5/44, so every entering window moves back by that and they
            // become 17/44–29/44 through 32/44–44/44.
            val delta = lastViewEnd - 1
            if (delta > 0) {
                // if we have extended delay beyond 100%, drag back in all entering views to make
                // them appear in the allotted time (final view ends exactly on the last frame)
                transitionStart = transitionStart?.minus(delta)
                enteringViews.forEach {
                    viewsInTransition[it]?.also { vt ->
                        vt.start -= delta
                        vt.end -= delta
                    }
                }
            }
        } else {
            // For a pop the overrun shows as a negative end on the mirrored windows; adding delta
            // lifts them all so the last ends exactly at phase 0. Example: a last end of 49/44
            // mirrors to -5/44 and is raised to 0.
            var delta = 1 - lastViewEnd
            // back transitions run in reverse
            delta = -delta
            if (delta > 0) {
                enteringViews.forEach {
                    viewsInTransition[it]?.also { vt ->
                        vt.start += delta
                        vt.end += delta
                    }
                }
            }
        }
    }

    /**
     * The image handoff runs only when the two image names differ, ignoring case, and at least one
     * is set. The old image gets a phase-dependent white filter before phase 0.45 and plain white
     * after; the new one stays invisible until phase passes 0.55. The root background color is
     * blended linearly, not eased.
     */
    fun refreshScreenBackgroundInTransition() {
        val fromBackgroundImage: String = from.screenData.backgroundImage
        val toBackgroundImage: String = to.screenData.backgroundImage
        val runningAnimation = (
                fromBackgroundImage.isNotEmpty() ||
                        toBackgroundImage.isNotEmpty()
                ) && !fromBackgroundImage.equals(toBackgroundImage, ignoreCase = true)

        if (runningAnimation) {
            if (from.backgroundImage != null) {
                if (fromBackgroundImage.isNotEmpty()) {
                    if (phase < 0.45) {
                        val c = Color.argb(
                            (0.7f * 0.08f * phase).roundToInt(),
                            255,
                            255,
                            255
                        )
                        from.backgroundImage.setColorFilter(c)
                    } else from.backgroundImage.setColorFilter(Color.WHITE)
                } else from.backgroundImage.setColorFilter(Color.WHITE)
            }
            if (to.backgroundImage != null) {
                if (phase > 0.55 && toBackgroundImage.isNotEmpty()) {
                    val c = Color.argb(
                        (0.7f * 0.08f * (0.55 - phase)).roundToInt(),
                        255,
                        255,
                        255
                    )
                    to.backgroundImage.setColorFilter(c)
                    if (to.backgroundImage.visibility != View.VISIBLE)
                        // View.post defers the visibility change to a later pass of the UI
                        // thread's message queue.
                        to.backgroundImage.post {
                            to.backgroundImage.visibility = View.VISIBLE
                        }
                } else {
                    to.backgroundImage.visibility = View.INVISIBLE
                }
            }
        }
        if (from.backgroundColor != to.backgroundColor) {
            val bgColor = androidx.core.graphics.ColorUtils.blendARGB(
                from.backgroundColor,
                to.backgroundColor,
                directionalPhase()
            )
            (if (forward) from else to).rootView.setBackgroundColor(bgColor)
        }
    }

    /**
     * Pop windows run from start down to end, so a view is inside when end ≤ phase ≤ start, and
     * its fraction is how far phase has fallen from start. Example: a window from 0.9 to 0.6 at
     * phase 0.75 gives (0.9 - 0.75) / 0.3 = 0.5.
     */
    fun refreshViewsInPopTransition() {
        viewsInTransition.forEach {
            when {
                phase <= it.value.start &&
                        phase >= it.value.end -> {
                    val length = it.value.start - it.value.end
                    val frames = (it.value.start - phase).coerceAtLeast(0f)
                    val fraction = frames / length
                    val dist = animDistance(it.key.context)
                    when (it.value.direction) {
                        ViewTransitionType.APPEAR_FROM_LEFT -> {
                            val interpolated = decelerateInterpolator.getInterpolation(fraction)
                                .coerceIn(0f, 1f)
                            // Moves from -dist to 0 as the fraction rises, while alpha goes from 0
                            // to 1.
                            it.key.translationX = -dist + MathUtils.lerp(0f, dist, interpolated)
                            it.key.alpha = MathUtils.lerp(0f, 1f, interpolated)
                        }
                        ViewTransitionType.DISAPPEAR_TO_RIGHT -> {
                            val interpolated = accelerateInterpolator.getInterpolation(fraction)
                                .coerceIn(0f, 1f)
                            it.key.translationX = MathUtils.lerp(0f, dist, interpolated)
                            it.key.alpha = MathUtils.lerp(1f, 0f, interpolated)
                        }
                        else -> {}
                    }
                }
                // Branch order matters: for an exiting view outside its window, phase below start
                // means it is also below end, so the view has left and stays hidden.
                has(exitingViews, it.key) && phase < it.value.start -> {
                    it.key.alpha = 0f
                }
                // An entering view above its end is above its start too, so it has not begun and
                // stays hidden.
                has(enteringViews, it.key) && phase > it.value.end -> {
                    it.key.alpha = 0f
                }
                // Past its whole window, an entering view rests in place, fully shown.
                has(enteringViews, it.key) && phase <= it.value.end -> {
                    it.key.translationX = 0f
                    it.key.alpha = 1f
                }
                // An exiting view whose window has not been reached stays fully shown.
                has(exitingViews, it.key) && phase >= it.value.start -> {
                    it.key.alpha = 1f
                    it.key.translationX = 0f
                }
            }
        }

        // The last exiting view has the lowest end; with no exiting views the threshold 1 hides
        // the old content for any phase below 1.
        val exitLastView =
            exitingViews.lastOrNull()?.let { viewsInTransition[it] }?.end ?: 1f
        if (phase < exitLastView) {
            // once the phase has passed the end of the last exiting view's transition,
            // the old content is hidden
            from.getRootScrollView()[0].visibility = View.INVISIBLE
        } else from.getRootScrollView()[0].visibility = View.VISIBLE
        // Called after the views are placed, so the controller sees the final positions for this
        // phase.
        from.onRefreshViewsInPopTransition(phase)
    }

    /**
     * Each push window is widened by 0.015 on both sides so the first and last frames land on
     * exact rest values: before start the frames clamp to 0, past end the eased value clamps to 1.
     * setNavBar runs at most once per refresh, the first time an entering view is found in range.
     */
    fun refreshViewsInPushTransition(setNavBar: (BaseViewController, ScreenTransition, Float) -> Unit) {
        var navBarSet = false
        viewsInTransition.forEach {
            when {
                phase >= it.value.start - 0.015f &&
                        phase <= it.value.end + 0.015f
                -> {
                    if (!navBarSet && enteringViews.contains(it.key)) {
                        setNavBar(to, this, phase)
                        navBarSet = true
                    }
                    val length = it.value.end - it.value.start
                    val frames = (phase - it.value.start).coerceAtLeast(0f)
                    val fraction = frames / length
                    val dist = animDistance(it.key.context)
                    when (it.value.direction) {
                        ViewTransitionType.APPEAR_FROM_RIGHT -> {
                            val interpolated = decelerateInterpolator.getInterpolation(fraction)
                                .coerceIn(0f, 1f)
                            it.key.translationX = dist - MathUtils.lerp(0f, dist, interpolated)
                            it.key.alpha = MathUtils.lerp(0f, 1f, interpolated)
                        }
                        ViewTransitionType.APPEAR_FROM_BOTTOM -> {
                            val interpolated = decelerateInterpolator.getInterpolation(fraction)
                                .coerceIn(0f, 1f)
                            // Starts at dist plus topMarginOffset and ends at 0: at fraction 0 it
                            // is dist - 0 + offset, at 1 it is dist - (dist + offset) + offset.
                            it.key.translationY = dist - MathUtils.lerp(
                                0f,
                                dist + to.topMarginOffset,
                                interpolated
                            ) + to.topMarginOffset
                            it.key.alpha = MathUtils.lerp(0f, 1f, interpolated)
                        }
                        ViewTransitionType.DISAPPEAR_TO_LEFT -> {
                            val interpolated = accelerateInterpolator.getInterpolation(fraction)
                                .coerceIn(0f, 1f)
                            // Slides from 0 to -dist while alpha falls to 0; the to-bottom case
                            // below does the same downward.
                            it.key.translationX = -MathUtils.lerp(0f, dist, interpolated)
                            it.key.alpha = MathUtils.lerp(1f, 0f, interpolated)
                        }
                        ViewTransitionType.DISAPPEAR_TO_BOTTOM -> {
                            val interpolated = accelerateInterpolator.getInterpolation(fraction)
                                .coerceIn(0f, 1f)
                            it.key.translationY = +MathUtils.lerp(0f, dist, interpolated)
                            it.key.alpha = MathUtils.lerp(1f, 0f, interpolated)
                        }
                        else -> {}
                    }
                }

                // Exiting views past their window are kept hidden; entering views outside their
                // window keep their last values.
                exitingViews.contains(it.key) && phase >= it.value.end -> {
                    it.key.alpha = 0f
                }
            }
        }
        enteringViews.firstOrNull()?.let {
            // Pairs with the hiding done in configureEnteringViews for a push.
            viewsInTransition[it]?.also { vt ->
                if (phase > vt.start) {
                    // ensures that the new content is visible once the phase is past the start
                    // of the transition for the first incoming view
                    to.getRootScrollView()[0].also { rsv ->
                        if (rsv.visibility == View.INVISIBLE)
                            rsv.visibility = View.VISIBLE
                    }
                }
            }
        }

        // The flag makes this a one-time pass; it covers every child of the container, not only
        // views that had windows.
        if (phase > lastExitingViewTransitionEnd && !exitingTransitionsCompleted) {
            // once the last exiting view's transition has ended, make all items of the
            // old screen transparent
            for (i in 0 until from.screenItemsContainer.childCount) {
                val c = from.screenItemsContainer.getChildAt(i)
                c.alpha = 0f
            }
            exitingTransitionsCompleted = true
        }
        // Called last so the controller sees this frame's view state.
        to.onRefreshViewsInPushTransition(phase)
    }

    /**
     * A null list counts as not holding the view.
     */
    private fun has(views: ArrayList<View>?, view: View) = views?.contains(view) == true
}
