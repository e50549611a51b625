/*
 * Animates a top navigation bar from one transition phase between 0 and 1. A LiveData observer on
 * the view model calls onPhaseUpdated, which slides the buttons in and out through translationX,
 * fades and swaps the title, subtitle and image according to each element's
 * NavBarElementTransitionType, places the title, and resizes the progress bar. Steps that need a
 * laid-out width wait for one through onWidthAvailable, and a layout-change tracker replays the
 * current phase whenever the root view's size changes. Dimension fields must be loaded before any
 * phase update, and button clicks do nothing until setButtonsActions has been given a controller.
 */
package com.gardafen.members.sdk.nav

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.gardafen.math.lerp
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.ui.DimensionUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.properties.Delegates

/**
 * Works on an already inflated rootView and only looks up its children. It never inflates or adds
 * views, so every id below must exist in that layout.
 */
internal class TopNavBarView(
    private val rootView: View,
    private val viewModel: TopNavBarViewModel,
    private val onBackButtonsLongPress: () -> Unit
) {
    /**
     * The properties have non-null types, so an id that findViewById cannot resolve fails with a
     * NullPointerException while the object is being built, not later.
     */
    private val titleView: TextView = rootView.findViewById<TextView>(R.id.gardafen_id_nav_bar_title_one_app)!!
    private val subTitleView: TextView = rootView.findViewById<TextView>(R.id.gardafen_id_nav_bar_subtitle_one_app)!!
    private val imageView: ImageView = rootView.findViewById<ImageView>(R.id.gardafen_id_nav_bar_image)!!
    private val secMenuButton: ImageView = rootView.findViewById<ImageView>(R.id.gardafen_id_nav_bar_menu)!!
    private val backButtonOneApp: ImageView = rootView.findViewById<ImageView>(R.id.gardafen_id_nav_bar_back_button_oneapp)!!
    private val bottomSeparator: View = rootView.findViewById<View>(R.id.gardafen_id_nav_bar_bottom_separator)!!
    /**
     * These buttons are internal rather than private, so other classes in the module can reach
     * them directly.
     */
    internal val backButtonClassic: TDImageButton = rootView.findViewById<TDImageButton>(R.id.progress_bar_back_button)!!
    internal val closeButtonClassic: TDImageButton = rootView.findViewById<TDImageButton>(R.id.progress_bar_close_button)!!
    internal val closeButtonType2: TDImageButton = rootView.findViewById<TDImageButton>(R.id.progress_bar_close_button_type2)!!
    internal val closeButtonOneApp: ImageView = rootView.findViewById<ImageView>(R.id.gardafen_id_nav_bar_close_button_oneapp)!!
    internal val progressBarIndicatorContainer: LinearLayout =
        rootView.findViewById<LinearLayout>(R.id.progress_bar_indicator_container)!!
    private val progressBarIndicator: View = rootView.findViewById<View>(R.id.progress_bar_indicator)!!

    /**
     * This is lazy, but the cast still needs LinearLayout params because onPhaseUpdated drives the
     * indicator through its weight.
     */
    private val progressBarIndicatorLP: LinearLayout.LayoutParams by lazy { progressBarIndicator.layoutParams as LinearLayout.LayoutParams }
    /**
     * Unlike the indicator's params, these are cast eagerly at construction. Their left and right
     * margins feed the width computed in resizeProgressBarIndicatorContainer.
     */
    private val progressBarIndicatorContainerLP: ViewGroup.MarginLayoutParams =
        progressBarIndicatorContainer.layoutParams as ViewGroup.MarginLayoutParams

    private val context: Context = rootView.context

    /**
     * Each handler pairs the action to run with the controller that runs it. Both stay null until
     * setButtonsActions, so clicks before that are ignored.
     */
    private var leftButtonHandler: Pair<Action, BaseViewController>? = null
    private var rightButtonHandler: Pair<Action, BaseViewController>? = null

    /**
     * Delegates.notNull throws IllegalStateException on a read before the first write, which is
     * why setDimensionValues runs first in init.
     */
    private var buttonOffScreenDistance: Int by Delegates.notNull()
    private var normalHorizontalMargin: Int by Delegates.notNull()
    private var progressBarActiveMargin: Int by Delegates.notNull()
    private var subTitleTopMargin: Int by Delegates.notNull()
    /**
     * Full bar height in pixels, used by setHeight to push the bar up by the hidden fraction.
     */
    private var thisHeight: Int by Delegates.notNull()
    private var titleMarginMin: Int by Delegates.notNull()
    private var titleMarginExtra: Int by Delegates.notNull()
    private var imageMarginExtra: Int by Delegates.notNull()

    /**
     * A factor of 1.25 makes fade-ins start slower and fade-outs end slower than the default
     * factor of 1 would.
     */
    private val accelerateInterpolator = AccelerateInterpolator(1.25f)
    private val accelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()
    private val decelerateInterpolator = DecelerateInterpolator(1.25f)
    /**
     * Last seen root size. It starts at 0x0, so the first real layout always counts as a change.
     */
    private val size = object {
        var width = 0
        var height = 0
    }

    /**
     * Clicks on any left-side button run the stored action on the stored controller, passing null
     * as the second argument.
     */
    private val leftButtonClickListener =
        View.OnClickListener {
            leftButtonHandler?.let { (action, controller) -> controller.handleAction(action, null) }
        }

    private val rightButtonClickListener =
        View.OnClickListener {
            rightButtonHandler?.let { (action, controller) -> controller.handleAction(action, null) }
        }

    /**
     * The order matters: the dimension fields are filled before the observer is attached, because
     * LiveData can deliver the current phase straight away and onPhaseUpdated reads those fields.
     */
    init {
        setDimensionValues()
        setPhaseObserver()
        setClickListeners()
        setLongClickListeners()
        setAutomatedTestingLabels()
        setSizeChangeTracker()

    }

    private fun setDimensionValues() {
        buttonOffScreenDistance =
            -DimensionUtils.pixDimen(context, R.dimen.gardafen_button_off_screen_translate_distance)
        normalHorizontalMargin = DimensionUtils.pixDimen(context, R.dimen.gardafen_general_horizontal_margin)
        progressBarActiveMargin = DimensionUtils.pixDimen(context, R.dimen.gardafen_progress_bar_active_margin)
        subTitleTopMargin = DimensionUtils.pixDimen(context, R.dimen.gardafen_nav_bar_subtitle_top_margin)
        thisHeight = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_bar_height)
        titleMarginMin = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_title_margin_min)
        titleMarginExtra = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_title_margin_extra)
        imageMarginExtra = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_image_margin_extra)
    }

    private fun setSizeChangeTracker() {
        // Only a real width or height change replays the phase. onPhaseUpdated itself rewrites
        // layout params, which triggers new layout passes, so replaying on every pass would keep
        // feeding itself.
        rootView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            if (view.width != size.width || view.height != size.height) {
                size.width = view.width
                size.height = view.height
                onSizeChanged()
            }
        }
    }

    /**
     * Replays the view model's current phase with the new size. If no phase has been posted yet,
     * nothing happens.
     */
    private fun onSizeChanged() = viewModel.transitionPhase.value?.let { onPhaseUpdated(it) }

    private fun setClickListeners() {
        backButtonClassic.setOnClickListener(leftButtonClickListener)
        backButtonOneApp.setOnClickListener(leftButtonClickListener)
        secMenuButton.setOnClickListener(rightButtonClickListener)
        closeButtonClassic.setOnClickListener(rightButtonClickListener)
        closeButtonType2.setOnClickListener(rightButtonClickListener)
        closeButtonOneApp.setOnClickListener(rightButtonClickListener)
    }

    /**
     * Returning true consumes the long press, so the normal click handler does not also fire for
     * the same gesture.
     */
    private fun setLongClickListeners() =
        backButtonClassic.setOnLongClickListener { onBackButtonsLongPress(); true }
            .also { backButtonOneApp.setOnLongClickListener { onBackButtonsLongPress(); true } }

    private fun setTitle(phase: Float) =
        set(titleView, phase, viewModel.titleTransitionType, viewModel.title)

    /**
     * Text elements show the `from` string while they stay visible or fade out, and the `to`
     * string while they fade in. In BOTH_HALVES the text therefore switches at phase 0.5, where
     * the alpha is 0.
     */
    private fun set(
        textView: TextView,
        phase: Float,
        transitionType: NavBarElementTransitionType,
        stringPair: TopNavBarViewModel.StringPair
    ) = process(
        transitionType,
        phase,
        textView,
        visibleNoChange = { textView.text = stringPair.from },
        fullLengthAppear = { textView.text = stringPair.to },
        fullLengthDisappear = { textView.text = stringPair.from },
        firstHalfDisappear = { textView.text = stringPair.from },
        secondHalfAppear = { textView.text = stringPair.to }
    )

    private fun setSubTitle(phase: Float) =
        set(subTitleView, phase, viewModel.subTitleTransitionType, viewModel.subTitle)

    /**
     * Sets the title's top margin so the title, or the title and subtitle together, sit vertically
     * centred. When both strings are empty nothing is changed.
     */
    private fun configureTitleLayoutParams(phase: Float) {
        if (viewModel.title.isEmpty && viewModel.subTitle.isEmpty) return
        onWidthAvailable(rootView) { maxWidth ->
            measureTitleViews(maxWidth)
            // The subtitle's transition decides the block being centred. For example, if the
            // subtitle fades in over the whole phase but the title does not, the centred height
            // grows with the phase from the title alone to title plus subtitle.
            when (viewModel.subTitleTransitionType) {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE -> centerTitleOnly()
                NavBarElementTransitionType.VISIBLE_NO_CHANGE, NavBarElementTransitionType.BOTH_HALVES -> centerBoth()
                NavBarElementTransitionType.FULL_LENGTH_APPEAR ->
                    when (viewModel.titleTransitionType) {
                        NavBarElementTransitionType.FULL_LENGTH_APPEAR -> centerBoth()
                        else -> centerDynamically(phase)
                    }
                NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR ->
                    when (viewModel.titleTransitionType) {
                        NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR -> centerBoth()
                        else -> centerDynamically(1 - phase)
                    }
                NavBarElementTransitionType.FIRST_HALF_DISAPPEAR ->
                    if (phase < 0.5)
                        when (viewModel.titleTransitionType) {
                            NavBarElementTransitionType.VISIBLE_NO_CHANGE -> centerDynamically(1 - phase)
                            else -> centerBoth()
                        }
                    else centerTitleOnly()
                NavBarElementTransitionType.SECOND_HALF_APPEAR ->
                    if (phase < 0.5) centerTitleOnly()
                    else
                        when (viewModel.titleTransitionType) {
                            NavBarElementTransitionType.VISIBLE_NO_CHANGE -> centerDynamically(phase)
                            else -> centerBoth()
                        }
                else -> Unit
            }
        }
    }

    /**
     * Centres a block of the given height in the root's measured height. For example, a root of 56
     * and a height of 20 give a top margin of (28 − 10) = 18.
     */
    private fun centerBy(height: Int) {
        marginParams(titleView).topMargin =
            ((rootView.measuredHeight) / 2f - height / 2f).roundToInt()
    }

    private fun TopNavBarView.centerTitleOnly() = centerBy(titleView.measuredHeight)
    /**
     * Height of the stacked block: title, gap, subtitle.
     */
    private fun TopNavBarView.totalHeight() =
        titleView.measuredHeight + subTitleTopMargin + subTitleView.measuredHeight

    private fun TopNavBarView.centerBoth() = centerBy(totalHeight())
    /**
     * Moves linearly from the title's laid-out height to the full block height. With a title of
     * 20, a total of 44 and a fraction of 0.5, the height is 32, and in a root of 56 the top
     * margin becomes 12.
     */
    private fun centerDynamically(fraction: Float) =
        centerBy(lerp(titleView.height.toFloat(), totalHeight().toFloat(), fraction).roundToInt())

    /**
     * The usable title width is the root width minus the margins kept for the most visible left
     * and right buttons. It is applied as maxWidth to both texts, and the two views are measured
     * by hand only when the title has text but has never been measured.
     */
    private fun measureTitleViews(maxWidth: Int): Int {
        val width = maxWidth - (toTitleMargin(leftStateMax()) + toTitleMargin(rightStateMax()))
        titleView.maxWidth = width
        subTitleView.maxWidth = width

        if (!titleView.text.isNullOrEmpty() && titleView.measuredWidth == 0) {
            titleView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            subTitleView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
        }
        return width
    }

    /**
     * The left and right reserved margins are read before waiting for a width, so a deferred
     * callback uses the button states that were current when it was scheduled.
     */
    private fun setTitleHorizontalAlignment(phase: Float) {
        val leftTitleMargin = toTitleMargin(leftStateMax())
        val rightTitleMargin = toTitleMargin(rightStateMax())

        onWidthAvailable(rootView) { maxWidth ->
            val titleWidth = min(measureTitleViews(maxWidth), titleView.measuredWidth)
            val titleStart =
                position(
                    viewModel.titleAlignment,
                    maxWidth,
                    leftTitleMargin,
                    rightTitleMargin,
                    titleWidth,
                    viewModel.titleTransitionType,
                    accelerateDecelerateInterpolator.getInterpolation(phase)
                )
            marginParams(titleView).leftMargin = titleStart
            // Centres the subtitle under the title. For example, a title 100 wide starting at 50
            // with a subtitle 60 wide gives the subtitle a left margin of 50 + 20 = 70.
            val minus = titleWidth / 2f - subTitleView.measuredWidth / 2f
            marginParams(subTitleView).leftMargin = (titleStart + minus).roundToInt()
        }
    }

    /**
     * Turns a button state into a reserved title margin: titleMarginMin plus titleMarginExtra
     * scaled by the state. With a minimum of 16, extra of 40 and state 0.5, the margin is 36.
     */
    private fun toTitleMargin(value: Float) =
        (titleMarginExtra * value + titleMarginMin).roundToInt()

    /**
     * Runs the callback at once if the view already has a width. Otherwise it runs once, on the
     * first layout that gives the view a width, so the callback can come later than the phase
     * update that asked for it.
     */
    private fun onWidthAvailable(view: View, onResolved: (Int) -> Unit) {
        if (view.width != 0) onResolved(view.width)
        else {
            // Waits for the first layout that gives the view a width, then stops listening
            val lcl = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    if (view.width != 0) {
                        view.removeOnLayoutChangeListener(this)
                        onResolved(view.width)
                    }
                }
            }
            view.addOnLayoutChangeListener(lcl)
        }
    }

    /**
     * Registers only when the view tree already has a lifecycle owner at construction. Without
     * one, phases are applied only through size changes and applyLayoutParams.
     */
    private fun setPhaseObserver() =
        rootView.findViewTreeLifecycleOwner()?.let { owner ->
            viewModel.transitionPhase.observe(
                owner,
                ::onPhaseUpdated
            )
        }

    /* Phase Observer methods */

    private fun onPhaseUpdated(phase: Float) {
        // The order matters: the progress bar margins are set before the container is resized,
        // because the resize subtracts those margins from the root width.
        setHeight()
        // showState also fades the bottom separator, so it disappears together with the bar.
        bottomSeparator.alpha = viewModel.showState
        backButtonClassic.translationX = leftButtonPos(viewModel.backButtonClassicState)
        backButtonOneApp.translationX = leftButtonPos(viewModel.backButtonOneAppState)

        closeButtonClassic.translationX = rightButtonPos(viewModel.closeButtonClassicState)

        secMenuButton.translationX = rightButtonPos(viewModel.secMenuButtonState)
        closeButtonType2.translationX = rightButtonPos(viewModel.closeButtonType2State)
        closeButtonOneApp.translationX = rightButtonPos(viewModel.closeButtonOneAppState)

        // The indicator's weight is the complement of the progress value, so a value of 0.3 gives
        // a weight of 0.7. Assigning the params again makes the change take effect.
        progressBarIndicatorLP.weight = 1f - viewModel.progressBarIndicatorValueState
        progressBarIndicator.layoutParams = progressBarIndicatorLP
        setProgressBarMargins()

        // Alpha and text come first, then horizontal placement, then vertical centring, which
        // depends on the measured sizes of the text just set.
        setTitle(phase)
        setSubTitle(phase)
        setTitleHorizontalAlignment(phase)

        configureTitleLayoutParams(phase)

        setImage(phase)

        setProgressBarIndicatorContainer(phase)

        // The background colour is applied on every phase update.
        rootView.setBackgroundColor(viewModel.backgroundColorState)
    }

    /**
     * Slides the bar up out of view by a negative top margin and fades it with the same state. A
     * showState of 0.5 with a height of 56 gives a top margin of −28 and an alpha of 0.5.
     */
    private fun setHeight() {
        (rootView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = -((1 - viewModel.showState) * thisHeight).roundToInt()
        }
        rootView.alpha = viewModel.showState
    }

    /**
     * Image names are turned into resource ids on every call, then the same from/to rule as for
     * the texts picks which image to show.
     */
    private fun set(
        imageView: ImageView,
        phase: Float,
        image: TopNavBarViewModel.StringPair,
        transitionType: NavBarElementTransitionType
    ) {
        val fromResourceId = Misc.getImageResourceId(imageView.context, image.from)
        val toResourceId = Misc.getImageResourceId(imageView.context, image.to)
        process(
            transitionType,
            phase,
            imageView,
            visibleNoChange = { imageView.setImageResource(fromResourceId) },
            fullLengthAppear = { imageView.setImageResource(toResourceId) },
            fullLengthDisappear = { imageView.setImageResource(fromResourceId) },
            firstHalfDisappear = { imageView.setImageResource(fromResourceId) },
            secondHalfAppear = { imageView.setImageResource(toResourceId) }
        )
    }

    private fun set(view: View, phase: Float, transitionType: NavBarElementTransitionType) =
        process(transitionType, phase, view)

    /**
     * Used for every hidden case. GONE removes the view from layout as well as hiding it.
     */
    private fun processHide(view: View): Unit =
        view.run {
            visibility = View.GONE
            alpha = 0f
        }


    /**
     * Maps the first half of the phase to a fade-out. Phase 0 gives decelerated(1) = 1, phase 0.25
     * gives decelerated(0.5), and 0.5 reaches 0.
     */
    private fun processFirstHalfDisappear(view: View, navBar: TopNavBarView, phase: Float) {
        view.run {
            visibility = View.VISIBLE
            alpha = navBar.decelerated(1 - phase * 2)
        }
    }

    /**
     * Maps the second half to a fade-in. Phase 0.5 gives accelerated(0) = 0, and phase 1 gives 1.
     */
    private fun processSecondHalfAppear(view: View, navBar: TopNavBarView, phase: Float) =
        view.run {
            visibility = View.VISIBLE
            alpha = navBar.accelerated(phase * 2 - 1)
        }

    /**
     * Sets visibility and alpha for the given transition type, then runs the matching callback so
     * callers can swap content. Types without a branch leave the view untouched.
     */
    private fun process(
        type: NavBarElementTransitionType,
        phase: Float,
        view: View,
        hide: () -> Unit = {},
        visibleNoChange: () -> Unit = {},
        fullLengthAppear: () -> Unit = {},
        fullLengthDisappear: () -> Unit = {},
        firstHalfDisappear: () -> Unit = {},
        secondHalfAppear: () -> Unit = {}
    ) = when (type) {
        NavBarElementTransitionType.INVISIBLE_NO_CHANGE -> processHide(view).also { hide() }
        NavBarElementTransitionType.VISIBLE_NO_CHANGE -> view.run {
            visibility = View.VISIBLE
            alpha = 1f
            visibleNoChange()
        }
        NavBarElementTransitionType.FULL_LENGTH_APPEAR -> view.run {
            visibility = View.VISIBLE
            alpha = accelerated(phase)
            fullLengthAppear()
        }
        NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR -> view.run {
            visibility = View.VISIBLE
            // Fades out as 1 minus the decelerated phase, so the view is fully transparent at
            // phase 1.
            alpha = 1 - decelerated(phase)
            fullLengthDisappear()
        }
        NavBarElementTransitionType.FIRST_HALF_DISAPPEAR ->
            if (phase < 0.5f) processFirstHalfDisappear(view, this, phase).also { firstHalfDisappear() }
            else processHide(view).also { hide() }
        NavBarElementTransitionType.SECOND_HALF_APPEAR ->
            if (phase < 0.5f) processHide(view).also { hide() }
            else processSecondHalfAppear(view, this, phase).also { secondHalfAppear() }
        NavBarElementTransitionType.BOTH_HALVES ->
            if (phase < 0.5f)
                processFirstHalfDisappear(view, this, phase).also { firstHalfDisappear() }
            else processSecondHalfAppear(view, this, phase).also { secondHalfAppear() }
        else -> Unit
    }

    private fun setImage(phase: Float) {
        // The image shifts right as the left buttons appear, by up to imageMarginExtra when either
        // left button is fully shown.
        imageView.translationX = imageMarginExtra * leftStateMax()
        set(imageView, phase, viewModel.image, viewModel.imageTransitionType)
    }

    private fun setProgressBarIndicatorContainer(phase: Float) {
        resizeProgressBarIndicatorContainer(viewModel.progressBarWidthState)
        set(progressBarIndicatorContainer, phase, viewModel.progressIndicatorTransitionType)
    }

    /**
     * The most visible left button decides how much room the left side needs. The same holds for
     * rightStateMax on the right side.
     */
    private fun leftStateMax() =
        max(viewModel.backButtonClassicState, viewModel.backButtonOneAppState)

    private fun rightStateMax() = maxOf(
        viewModel.closeButtonClassicState,
        viewModel.closeButtonType2State,
        viewModel.secMenuButtonState,
        viewModel.closeButtonOneAppState
    )

    private fun setProgressBarMargins() {
        // Margins move from the normal margin towards the active one as the buttons appear. With a
        // normal margin of 16 and an active one of 48, a state of 0.5 gives 32.
        val marginDifference = progressBarActiveMargin - normalHorizontalMargin

        progressBarIndicatorContainerLP.leftMargin =
            (normalHorizontalMargin + leftStateMax() * marginDifference).roundToInt()
        progressBarIndicatorContainerLP.rightMargin =
            (normalHorizontalMargin + marginDifference * rightStateMax()).roundToInt()
    }

    /**
     * A state of 1 places the button at its layout position, and a state of 0 shifts it by the
     * full off-screen distance: right buttons move right, left buttons move left.
     */
    private fun rightButtonPos(state: Float) = -buttonOffScreenDistance * (1.0f - state)
    private fun leftButtonPos(state: Float) = buttonOffScreenDistance * (1.0f - state)

    /* End Phase Observer methods */

    /* Click Listeners */

    fun setButtonsActions(controller: BaseViewController) {
        // Used when the screen's nav config gives no action for the left button. The right side
        // falls back to a close action in the same way.
        val defaultLeftAction = Action().apply {
            type = "navigation"
            value = "back"
        }
        // The controller is stored with its action, so a later click runs on the controller that
        // was current at this call.
        leftButtonHandler =
            (controller.screenData.navConfig.topNavBar.leftButton?.action ?: defaultLeftAction) to controller

        val defaultRightAction = Action().apply {
            type = "navigation"
            value = "close"
        }

        rightButtonHandler =
            (controller.screenData.navConfig.topNavBar.rightButton?.action ?: defaultRightAction) to controller

        // Focus is given only to buttons whose state is exactly 1 at this moment. Phase updates
        // after this call do not change it.
        setButtonsFocusability()
        setNavigationButtonsDescription(controller)
    }

    private fun setButtonsFocusability() {
        backButtonClassic.isFocusable = viewModel.backButtonClassicState == 1.0f
        backButtonOneApp.isFocusable = viewModel.backButtonOneAppState == 1.0f
        closeButtonClassic.isFocusable = viewModel.closeButtonClassicState == 1.0f
        closeButtonType2.isFocusable = viewModel.closeButtonType2State == 1.0f
        closeButtonOneApp.isFocusable = viewModel.closeButtonOneAppState == 1.0f
        secMenuButton.isFocusable = viewModel.secMenuButtonState == 1.0f
    }

    /* End Click Listeners */

    private fun setNavigationButtonsDescription(controller: BaseViewController) {
        // Skipped in automated testing so the fixed test labels set in init are not overwritten.
        if (ApiInstance.isAutomatedTesting) return
        leftButtonDescription(controller).apply {
            backButtonClassic.contentDescription = this
            backButtonOneApp.contentDescription = this
        }

        rightButtonDescription(controller).apply {
            closeButtonClassic.contentDescription = this
            closeButtonType2.contentDescription = this
            secMenuButton.contentDescription = this
            closeButtonOneApp.contentDescription = this
        }
    }

    private fun setAutomatedTestingLabels() {
        // Gives the buttons and the logo fixed content descriptions for automated testing. This
        // runs only from init.
        if (ApiInstance.isAutomatedTesting) {
            backButtonClassic.contentDescription = "_Button_Back"
            backButtonOneApp.contentDescription = "_Button_Back_Oneapp"
            closeButtonClassic.contentDescription = "_Button_Close"
            closeButtonType2.contentDescription = "_Cutton_Close_Type_2"
            secMenuButton.contentDescription = "_Button_Menu_Oneapp"
            closeButtonOneApp.contentDescription = "_Button_Close_Oneapp"
            imageView.contentDescription = "_Image_Logo"
        }
    }

    /**
     * Resize the progress bar indicator container based on the given relative value.
     *
     * @param fillAreaState a value from 0.0-1.0 where 1.0 is equal to the view width minus
     * the container's left and right margins
     */
    fun resizeProgressBarIndicatorContainer(fillAreaState: Float) {
        // The width is a share of the space between the margins. For example, a root width of 400
        // with margins of 32 and 32 and a state of 0.5 gives 168. Before layout the root width is
        // 0, so the result is 0.
        progressBarIndicatorContainerLP.width = ((rootView.width
                - progressBarIndicatorContainerLP.leftMargin
                - progressBarIndicatorContainerLP.rightMargin) * fillAreaState).roundToInt()
        // The layout is requested on the parent, since changing the params field alone does not
        // trigger a new layout.
        progressBarIndicatorContainer.parent.requestLayout()
    }

    private fun accelerated(value: Float) = accelerateInterpolator.getInterpolation(value)
    private fun decelerated(value: Float) = decelerateInterpolator.getInterpolation(value)

    /**
     * This cast fails for views whose layout params are not margin params, so every view passed
     * here needs them.
     */
    private fun marginParams(view: View) = view.layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Reloads the dimension values, then applies fonts, sizes, margins and icons. It ends by
     * replaying the current phase so the animated positions use the new values.
     */
    fun applyLayoutParams() {
        setDimensionValues()

        TDFont.setFont(titleView, TDFonts.boldFont().withMediumBodySize(context))
        TDFont.setFont(subTitleView, TDFonts.lightFont())
        // The gap between title and subtitle is the same value that totalHeight uses when
        // centring.
        marginParams(subTitleView).topMargin = subTitleTopMargin

        val horizontalMargin = DimensionUtils.pixDimen(context, R.dimen.gardafen_general_horizontal_margin)
        val topMargin = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_buttons_margin_top)
        val buttonSizeWithPadding =
            DimensionUtils.pixDimen(context, R.dimen.gardafen_nav_bar_back_button_classic_size)
        val buttonSize = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_button_size)

        // Back classic
        marginParams(backButtonClassic).let {
            it.leftMargin = horizontalMargin
            it.topMargin = topMargin
            // Classic buttons use a larger size that includes their padding. The OneApp and type-2
            // buttons below use the plain button size.
            it.width = buttonSizeWithPadding
            it.height = buttonSizeWithPadding
        }

        // Back OneApp
        backButtonOneApp.setImageResource(R.drawable.ic_tdh_back_oneapp)
        marginParams(backButtonOneApp).let {
            it.leftMargin =
                DimensionUtils.pixDimen(context, R.dimen.gardafen_nav_bar_button_one_app_back_left_margin)
            it.width = buttonSize
            it.height = buttonSize
        }

        // close classic
        marginParams(closeButtonClassic).let {
            it.rightMargin = horizontalMargin
            it.topMargin = topMargin
            it.width = buttonSizeWithPadding
            it.height = buttonSizeWithPadding
        }

        //close two
        closeButtonType2.setImageResource(R.drawable.icn_error)
        marginParams(closeButtonType2).let {
            it.width = buttonSize
            it.height = buttonSize
        }

        //close one app
        closeButtonOneApp.setImageResource(R.drawable.icn_error)
        marginParams(closeButtonOneApp).let {
            it.rightMargin =
                DimensionUtils.pixDimen(context, R.dimen.gardafen_nav_bar_button_one_app_close_right_margin)
            it.width = buttonSize
            it.height = buttonSize
        }

        // The container is offset vertically by a fractional pixel amount from dimen rather than
        // pixDimen.
        progressBarIndicatorContainer.translationY =
            DimensionUtils.dimen(context, R.dimen.gardafen_progress_bar_indicator_container_y_translation)
        marginParams(progressBarIndicatorContainer).let {
            it.height = DimensionUtils.pixDimen(context, R.dimen.gardafen_progress_bar_height)
        }

        marginParams(imageView).let {
            val imageVerticalMargin =
                DimensionUtils.pixDimen(context, R.dimen.gardafen_nav_bar_image_vertical_margin)
            it.bottomMargin = imageVerticalMargin
            it.topMargin = imageVerticalMargin
        }

        secMenuButton.setImageResource(R.drawable.ic_tdh_header_menu)
        secMenuButton.elevation = DimensionUtils.dimen(context, R.dimen.gardafen_nav_bar_menu_button_elevation)
        marginParams(secMenuButton).rightMargin = horizontalMargin

        marginParams(bottomSeparator).height =
            DimensionUtils.pixDimen(context, R.dimen.gardafen_nav_bar_bottom_separator_height)

        // The root's params are cast directly here, while setHeight uses a safe cast and silently
        // skips params that are not margin params.
        marginParams(rootView).height = DimensionUtils.pixDimen(context, R.dimen.gardafen_navigation_bar_height)

        onSizeChanged()
    }
}
