/*
 * Holds the state of a top navigation bar while it animates between two screens, or while it shows
 * one screen with no transition. setTransitionValues turns per-screen properties into floats and a
 * color for the transition's current phase. setValues records the before and after values of the
 * title, subtitle, image and progress indicator. From those pairs the resolve functions decide, in
 * a fixed order, how each element enters or leaves: the title first, then the subtitle and image
 * that depend on it, then the progress indicator, which takes whatever half the others leave free.
 * Every call overwrites the results in mutable fields, which the bar's views then read.
 */
package com.gardafen.members.sdk.nav

import androidx.lifecycle.MutableLiveData
import com.google.android.material.math.MathUtils
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.ui.TextAlign

class TopNavBarViewModel {
    /**
     * Before and after strings of one element; null and empty both count as absent.
     */
    data class StringPair(
        var from: String? = null,
        var to: String? = null,
    ) {
        /**
         * Also true when both sides are null, so an element missing on both screens counts as
         * unchanged.
         */
        val isSame get() = from == to
        val isEmpty get() = from.isNullOrEmpty() && to.isNullOrEmpty()
        /**
         * Needs both sides present; content on one side only is handled by the resolve functions'
         * own from and to checks.
         */
        val isNotEmpty get() = from.isNullOrEmpty().not() && to.isNullOrEmpty().not()
    }

    /**
     * Both sides default to CENTER, but the controller-only setValues sets from to null.
     */
    data class TextAlignPair(
        var from: TextAlign? = TextAlign.CENTER,
        var to: TextAlign? = TextAlign.CENTER,
    ) {
        val isSame get() = from == to
    }

    /**
     * isEmpty means shown on neither side and isNotEmpty means shown on both; visibility on one
     * side only matches neither.
     */
    data class BooleanPair(
        var from: Boolean = false,
        var to: Boolean = false,
    ) {
        val isSame get() = from == to
        val isEmpty get() = from.not() && to.not()
        val isNotEmpty get() = from && to
    }

    var transitionPhase = MutableLiveData<Float>()

    /**
     * Bar background color; unlike the float states it is an Int taken from getColor rather than
     * blended in getFloat.
     */
    var backgroundColorState: Int = 0
    /**
     * These float states are all rewritten by each setTransitionValues call. Each holds the value
     * for the current phase, or the controller's plain value when there is no transition.
     */
    var secMenuButtonState: Float = 0f
    var backButtonClassicState: Float = 0f
    var backButtonOneAppState: Float = 0f
    var closeButtonClassicState: Float = 0f
    var closeButtonType2State: Float = 0f
    var closeButtonOneAppState: Float = 0f
    var progressBarWidthState: Float = 0f
    var progressBarIndicatorState: Float = 0f
    var progressBarIndicatorValueState: Float = 0f

    var showState = 0f

    /**
     * Pairs filled by setValues and read by the resolve functions; the same instances are reused,
     * so each setValues call overwrites both sides.
     */
    val image = StringPair()
    val title = StringPair()
    val titleAlignment = TextAlignPair()
    val subTitle = StringPair()
    val progressIndicator = BooleanPair()

    /**
     * Results of setTransitionTypes; all start as VISIBLE_NO_CHANGE until setValues first runs.
     */
    var titleTransitionType: NavBarElementTransitionType = NavBarElementTransitionType.VISIBLE_NO_CHANGE
    var subTitleTransitionType: NavBarElementTransitionType = NavBarElementTransitionType.VISIBLE_NO_CHANGE
    var imageTransitionType: NavBarElementTransitionType = NavBarElementTransitionType.VISIBLE_NO_CHANGE
    var progressIndicatorTransitionType: NavBarElementTransitionType = NavBarElementTransitionType.VISIBLE_NO_CHANGE

    /**
     * When transition is non-null every value comes from its from and to screens, and controller
     * is not read. Only without a transition does controller supply the values, unblended.
     */
    fun setTransitionValues(
        transition: ScreenTransition? = null,
        controller: BaseViewController
    ) {
        showState = getFloat(transition, controller, showTopNavBar)
        backgroundColorState = getColor(transition, controller, topNavBarBackground)
        backButtonClassicState = getFloat(transition, controller, showBackButtonClassic)
        backButtonOneAppState = getFloat(transition, controller, showBackButtonOneApp)
        closeButtonClassicState = getFloat(transition, controller, showCloseButtonClassic)
        closeButtonType2State = getFloat(transition, controller, showCloseButtonType2)
        secMenuButtonState = getFloat(transition, controller, showSecMenuButton)
        closeButtonOneAppState = getFloat(transition, controller, showCloseButtonOneApp)
        progressBarWidthState = getFloat(transition, controller, progressBarFillArea)
        progressBarIndicatorState = getFloat(transition, controller, showProgressIndicator)
        progressBarIndicatorValueState = getFloat(transition, controller, progressIndicatorValue)
    }

    // Boolean properties map to 0f/1f; differing values are interpolated over the transition.
    private inline fun <reified T> getFloat(
        transition: ScreenTransition?,
        controller: BaseViewController,
        property: (BaseViewController) -> Comparable<T>
    ): Float {
        if (transition != null) {
            val fromValue = property(transition.from)
            val toValue = property(transition.to)
            // Equal values skip interpolation and return the shared value, so an unchanged
            // property stays constant for the whole transition.
            if (fromValue != toValue) {
                // Non-Boolean properties must yield Float; any other type fails this cast at
                // runtime.
                val fromFloat = if (T::class == Boolean::class) (fromValue as Boolean).asFloat() else fromValue as Float
                val toFloat = if (T::class == Boolean::class) (toValue as Boolean).asFloat() else toValue as Float
                // lerp returns from + (to - from) * amount, where amount is directionalPhase
                // passed through interpolated; from 0f to 1f at amount 0.25 gives 0.25.
                return MathUtils.lerp(fromFloat, toFloat, transition.interpolated(transition.directionalPhase()))
            }
            return if (T::class == Boolean::class) (fromValue as Boolean).asFloat() else fromValue as Float
        }
        val value = property(controller)
        return if (T::class == Boolean::class) (value as Boolean).asFloat() else value as Float
    }

    /**
     * Color blending is left to the transition's own getColor, which gets the same selector;
     * without a transition the controller's color is used as is.
     */
    private fun getColor(
        transition: ScreenTransition?,
        controller: BaseViewController,
        property: (BaseViewController) -> Int
    ): Int =
        if (transition != null) transition.getColor(property) else property(controller)

    /**
     * transition takes precedence, and controller is used only when transition is null. If both
     * are null nothing changes, so earlier pairs and types stay in place.
     */
    fun setValues(transition: ScreenTransition? = null, controller: BaseViewController? = null) {
        transition?.let { setValues(it) } ?: controller?.let { setValues(it) } ?: return
    }

    /**
     * Each pair gets the outgoing screen's value as from and the incoming screen's value as to,
     * and then the transition types are rebuilt from them.
     */
    private fun setValues(transition: ScreenTransition) {
        with(transition) {
            progressIndicator.from = showProgressIndicator(from)
            progressIndicator.to = showProgressIndicator(to)

            image.from = imageResource(from)
            image.to = imageResource(to)

            title.from = titleString(from)
            title.to = titleString(to)

            // Qualified with the package to name the package-level function explicitly, because
            // this class has a property with the same name.
            titleAlignment.from = com.gardafen.members.sdk.nav.titleAlignment(from)
            titleAlignment.to = com.gardafen.members.sdk.nav.titleAlignment(to)

            subTitle.from = subTitleString(from)
            subTitle.to = subTitleString(to)
        }
        setTransitionTypes()
    }

    /**
     * Without a transition the bar is treated as appearing from an empty state. Every from side is
     * cleared, so an element present on the controller resolves to an appear type; for example, a
     * title with no image or progress before it gives FULL_LENGTH_APPEAR.
     */
    private fun setValues(controller: BaseViewController) {
        progressIndicator.from = false
        progressIndicator.to = showProgressIndicator(controller)

        image.from = null
        image.to = imageResource(controller)

        title.from = null
        title.to = titleString(controller)

        titleAlignment.from = null
        titleAlignment.to = com.gardafen.members.sdk.nav.titleAlignment(controller)

        subTitle.from = null
        subTitle.to = subTitleString(controller)
        setTransitionTypes()
    }

    /**
     * Order matters: subtitle and image read titleTransitionType, and progress reads both the
     * image and title types, so resolving them earlier would use values left from the previous
     * setValues.
     */
    private fun setTransitionTypes() {
        titleTransitionType = resolveTitleTransitionType()
        subTitleTransitionType = resolveSubTitleTransitionType()
        imageTransitionType = resolveImageTransitionType()
        progressIndicatorTransitionType = resolveProgressIndicatorTransitionType()
    }

    /**
     * An image or progress indicator on the other side decides whether the title uses only one
     * half. With title "A" before and only an image after, the title gets FIRST_HALF_DISAPPEAR so
     * the image can take the second half.
     */
    private fun resolveTitleTransitionType(): NavBarElementTransitionType {
        val fromHasTitle = title.from.isNullOrEmpty().not()
        val toHasTitle = title.to.isNullOrEmpty().not()
        val fromHasImageOrProgress = exists(image.from) || progressIndicator.from
        val toHasImageOrProgress = exists(image.to) || progressIndicator.to

        return when {
            fromHasTitle && toHasTitle -> if (title.isSame) {
                NavBarElementTransitionType.VISIBLE_NO_CHANGE
            } else {
                NavBarElementTransitionType.BOTH_HALVES
            }

            fromHasTitle -> if (toHasImageOrProgress) {
                NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
            } else {
                NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
            }

            toHasTitle -> if (fromHasImageOrProgress) {
                NavBarElementTransitionType.SECOND_HALF_APPEAR
            } else {
                NavBarElementTransitionType.FULL_LENGTH_APPEAR
            }

            else -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE
        }
    }

    /**
     * The subtitle follows the title's timing: it can only leave or enter in the same half as the
     * title, and it is hidden whenever the title is absent on both sides.
     */
    private fun resolveSubTitleTransitionType(): NavBarElementTransitionType {
        val fromHasSubTitle = subTitle.from.isNullOrEmpty().not()
        val toHasSubTitle = subTitle.to.isNullOrEmpty().not()

        return when (titleTransitionType) {
            NavBarElementTransitionType.INVISIBLE_NO_CHANGE -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE

            NavBarElementTransitionType.FIRST_HALF_DISAPPEAR -> if (fromHasSubTitle) {
                NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.SECOND_HALF_APPEAR -> if (toHasSubTitle) {
                NavBarElementTransitionType.SECOND_HALF_APPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.BOTH_HALVES,
            NavBarElementTransitionType.VISIBLE_NO_CHANGE ->
                when {
                    subTitle.isNotEmpty -> if (subTitle.isSame) {
                        NavBarElementTransitionType.VISIBLE_NO_CHANGE
                    } else {
                        NavBarElementTransitionType.BOTH_HALVES
                    }

                    fromHasSubTitle -> if (titleTransitionType == NavBarElementTransitionType.VISIBLE_NO_CHANGE) {
                        NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
                    } else {
                        NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
                    }

                    toHasSubTitle -> if (titleTransitionType == NavBarElementTransitionType.VISIBLE_NO_CHANGE) {
                        NavBarElementTransitionType.FULL_LENGTH_APPEAR
                    } else {
                        NavBarElementTransitionType.SECOND_HALF_APPEAR
                    }

                    else -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE
                }

            // Follows a title appearing over the full length; the subtitle appears with it only if
            // the incoming side has one.
            NavBarElementTransitionType.FULL_LENGTH_APPEAR -> if (toHasSubTitle || subTitle.isNotEmpty) {
                NavBarElementTransitionType.FULL_LENGTH_APPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR -> if (fromHasSubTitle || subTitle.isNotEmpty) {
                NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }
        }
    }

    /**
     * The image competes with the title for the same place. It is resolved on its own only when
     * there is no title on either side. It takes the half the title frees when the title leaves or
     * arrives in one half, and it is hidden in every other title case.
     */
    private fun resolveImageTransitionType(): NavBarElementTransitionType {
        val fromHasImage = exists(image.from)
        val toHasImage = exists(image.to)
        val fromHasProgress = progressIndicator.from
        val toHasProgress = progressIndicator.to

        return when (titleTransitionType) {
            NavBarElementTransitionType.INVISIBLE_NO_CHANGE -> when {
                image.isNotEmpty -> if (image.isSame) {
                    NavBarElementTransitionType.VISIBLE_NO_CHANGE
                } else {
                    NavBarElementTransitionType.BOTH_HALVES
                }

                // With no title, an image that gives way to a progress indicator leaves in the
                // first half; otherwise it leaves over the full length. The reverse holds for an
                // arriving image.
                fromHasImage -> if (toHasProgress) {
                    NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
                } else {
                    NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
                }

                toHasImage -> if (fromHasProgress) {
                    NavBarElementTransitionType.SECOND_HALF_APPEAR
                } else {
                    NavBarElementTransitionType.FULL_LENGTH_APPEAR
                }

                else -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            // The title leaves in the first half because the incoming side has an image or
            // progress indicator; the image takes the second half only if it is the element
            // arriving.
            NavBarElementTransitionType.FIRST_HALF_DISAPPEAR -> if (toHasImage) {
                NavBarElementTransitionType.SECOND_HALF_APPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.SECOND_HALF_APPEAR -> if (fromHasImage) {
                NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.BOTH_HALVES,
            NavBarElementTransitionType.VISIBLE_NO_CHANGE,
            NavBarElementTransitionType.FULL_LENGTH_APPEAR,
            NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
            -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE
        }
    }

    /**
     * The progress indicator is resolved on its own only when neither the title nor the image is
     * shown; otherwise it fills the half they leave free, or stays hidden.
     */
    private fun resolveProgressIndicatorTransitionType(): NavBarElementTransitionType {
        val fromHasProgress = progressIndicator.from
        val toHasProgress = progressIndicator.to
        val mostVisibleElement = maxOf(imageTransitionType, titleTransitionType)

        return when (mostVisibleElement) {
            NavBarElementTransitionType.INVISIBLE_NO_CHANGE -> {
                when {
                    progressIndicator.isNotEmpty -> if (progressIndicator.isSame) {
                        NavBarElementTransitionType.VISIBLE_NO_CHANGE
                    } else {
                        NavBarElementTransitionType.BOTH_HALVES
                    }

                    // Here no other element shares the halves, so progress shown on one side only
                    // always uses the full length.
                    fromHasProgress -> NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR

                    toHasProgress -> NavBarElementTransitionType.FULL_LENGTH_APPEAR

                    else -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE
                }
            }

            // Another element leaves in the first half, so progress on the incoming side appears
            // in the second half.
            NavBarElementTransitionType.FIRST_HALF_DISAPPEAR -> if (toHasProgress) {
                NavBarElementTransitionType.SECOND_HALF_APPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.SECOND_HALF_APPEAR -> if (fromHasProgress) {
                NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
            } else {
                NavBarElementTransitionType.INVISIBLE_NO_CHANGE
            }

            NavBarElementTransitionType.BOTH_HALVES,
            NavBarElementTransitionType.VISIBLE_NO_CHANGE,
            NavBarElementTransitionType.FULL_LENGTH_APPEAR,
            NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR -> NavBarElementTransitionType.INVISIBLE_NO_CHANGE
        }
    }
    /**
     * Null and empty strings both count as no image.
     */
    private fun exists(value: String?) = !value.isNullOrEmpty()
}
