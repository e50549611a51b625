/*
 * Turns the shared navigation header into a chat bar: setup hides the base header and progress
 * indicator, gives the back and close buttons fixed-size tinted icons, and shows the screen title
 * with a subtitle view added below it. The subtitle text comes from the screen data or from
 * setSubtitle, and it decides the title's top margin. A pop back to this screen rebuilds the
 * texts. Pause and stop undo the header changes unless a neighbouring controller on the navigation
 * stack is also a chat bar.
 */
package com.gardafen.members.sdk.controllers

import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.ScreenNavConfig
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.HeaderAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory
import com.gardafen.members.sdk.utils.extensions.makeNotImportantForAccessibility
import com.gardafen.members.sdk.utils.extensions.onInitializeAccessibilityNodeInfo
import com.gardafen.members.sdk.utils.palette.PaletteManager
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.ui.NumberUtils
import java.util.HashMap

/**
 * Open so subclasses can override setUpToolbar and call the protected title and subtitle setters.
 */
open class ChatBarViewController : BaseChatViewController() {
    companion object {
        const val NAME = "ChatBarViewController"
        private const val SUBTITLE_KEY = "subtitle"
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected var subTitleTV: TDTextView? = null

    /**
     * Kept apart from subTitleTV so the text outlives the view, which is dropped and rebuilt; it
     * also drives updateTitleMargin.
     */
    private var subtitleText: String? = null

    /**
     * Colors of the chat bar, from the header palette of this screen.
     */
    private val headerColorManager: ColorManager
        get() = DefaultColorManagerFactory.createScreenColorManager(mainAct, PaletteManager.getHeaderPalette(screen))

    override fun focusBestAccessibilityView() {
        focusAccessibilityView(navigationController.progressBarTitle)
    }

    override fun setupScreenWithData(screen: Screen) {
        // Hide the progress indicator before the base setup runs
        screenData.navConfig.topNavBar.progressIndicator?.apply {
            show = false
        } ?: run {
            screenData.navConfig.topNavBar.progressIndicator =
                ScreenNavConfig.TopNavBar.ProgressIndicator(
                    show = false
                )
        }
        if (!isLastControllerChatBar()) navigationController.createSnapshot()
        super.setupScreenWithData(screen)
        // obtainData must run before setUpToolbar, because createSubtitle and updateTitleMargin
        // both read subtitleText.
        obtainData()
        setUpToolbar()
    }

    private fun obtainData() {
        // A missing value gives null; a value that is not a String makes the cast throw.
        subtitleText = Misc.screenDataObject(screen, SUBTITLE_KEY) as String?
    }

    /**
     * The base header is hidden and the progress bar title gets a header accessibility delegate,
     * so that title acts as the screen heading.
     */
    open fun setUpToolbar() {
        header?.isGone = true
        navigationController.progressBar.makeNotImportantForAccessibility()

        configureNavigationButtons()
        setToolbarTexts()
        ViewCompat.setAccessibilityDelegate(
            navigationController.progressBarTitle,
            HeaderAccessibilityDelegate(
                navigationController.progressBarTitle
            )
        )
    }

    override fun onStart(
        activityType: ScreenActivityType,
        metaData: HashMap<ScreenTransitionDataKey, Any>?
    ) {
        // The shade height is zeroed on every start; on a pop the texts, buttons and title
        // delegate are also rebuilt.
        configureToolbar(activityType)
        super.onStart(activityType, metaData)
    }

    @Suppress("unused")
    protected fun setTitle(title: String) {
        // Writes screen.title too, so a later setToolbarTexts, such as the one after a pop, shows
        // the new title and not the old one.
        screen.title = title
        navigationController.progressBarTitle.text = title
    }

    @Suppress("unused")
    protected fun setSubtitle(subtitle: String?) {
        // Example: setting "Online" moves the title margin to 16dp; setting null or "" moves it
        // back to 24dp.
        subtitleText = subtitle
        subTitleTV?.apply {
            text = subtitle
        }
        updateTitleMargin()
    }

    private fun configureToolbar(activityType: ScreenActivityType) {
        if (activityType == ScreenActivityType.POP_SCREEN) {
            // Clearing the reference makes createSubtitle find the view by id in the container, or
            // build a new one if it was removed.
            subTitleTV = null

            setToolbarTexts()
            configureNavigationButtons()

            ViewCompat.setAccessibilityDelegate(navigationController.progressBarTitle, HeaderAccessibilityDelegate(navigationController.progressBarTitle))
        }

        navigationController.progressBarShade.layoutParams.height = 0
    }

    private fun configureNavigationButtons() {
        // Both buttons get the same 21dp size, arrow colour and top offset from resources.
        val imageSize = NumberUtils.dpToPx(21)
        val imageOffset = ApiInstance.getContext().resources.getDimensionPixelSize(
            R.dimen.gardafen_message_room_header_offset
        )

        navigationController.apply {
            val color = headerColorManager.getColorByName(PaletteValues.ARROW)

            backButton.apply {
                // Only the back button gets a new image; the close button keeps its drawable and
                // is only tinted and resized.
                setImageResource(R.drawable.ic_arrow_back)
                setColorFilter(color)
                (layoutParams as MarginLayoutParams).apply {
                    width = imageSize
                    height = imageSize
                    topMargin = imageOffset
                }
            }

            closeButton.apply {
                setColorFilter(color)
                (layoutParams as MarginLayoutParams).apply {
                    width = imageSize
                    height = imageSize
                    topMargin = imageOffset
                }
            }
        }
    }

    /**
     * Sets the title from screen.title in the palette text colour, then creates or reuses the
     * subtitle, and shows both animated.
     */
    private fun setToolbarTexts() = navigationController?.apply {

        val title = screen.title

        this.setTitleText(title, headerColorManager.getColorStringByName(PaletteValues.TEXT))
        showTitle(true)

        createSubtitle(rootContentContainer)
        showSubtitle(true)
    }

    private fun createSubtitle(progressBarContainer: RelativeLayout) {
        // A view already in the container with the subtitle id is reused before a new one is
        // built, so repeated calls do not add a second subtitle.
        if (subTitleTV == null) {
            subTitleTV = (
                progressBarContainer.findViewById<TDTextView>(R.id.gardafen_subtitle_view) ?: TDTextView(
                    mainAct, null
                ).apply {
                    id = R.id.gardafen_subtitle_view

                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Sits below the title and matches its start and end edges, so a long
                        // subtitle is cut with an ellipsis at the title's width.
                        addRule(RelativeLayout.BELOW, R.id.progress_bar_title)
                        addRule(RelativeLayout.ALIGN_START, R.id.progress_bar_title)
                        addRule(RelativeLayout.ALIGN_END, R.id.progress_bar_title)
                    }

                    // Starts hidden; showSubtitle later makes it visible.
                    isVisible = false
                    progressBarContainer.addView(this)
                    ViewCompat.setAccessibilityDelegate(this, HeaderAccessibilityDelegate(this))

                    // Read the subtitle before the close button
                    navigationController.closeButton.onInitializeAccessibilityNodeInfo { _, info ->
                        info.setTraversalAfter(this)
                    }
                }
            )
        }

        // Text and colour are set on every call, for reused views as well as new ones.
        subTitleTV?.apply {
            text = subtitleText
            setTextColor(headerColorManager.getColorByName(PaletteValues.TEXT))
        }

        updateTitleMargin()
    }

    private fun updateTitleMargin() = navigationController.progressBarTitle.updateLayoutParams<MarginLayoutParams> {
        // Title top margin is 16dp when a subtitle is set and 24dp when it is null or empty.
        topMargin = NumberUtils.dpToPx(
            if (!subtitleText.isNullOrEmpty()) {
                16
            } else {
                24
            }
        )
    }

    private fun showSubtitle(animated: Boolean) {
        subTitleTV?.apply {
            isVisible = true

            if (animated) {
                // Fades in from fully transparent over 250 ms; without animation the view only
                // becomes visible.
                alpha = 0F
                animate()
                    .alpha(1F)
                    .setDuration(150L + 100L)
                    .start()
            }
        }
    }

    override fun onConfigurationChanged() {
        super.onConfigurationChanged()

        navigationController.apply {
            // After a configuration change the progress bar is reset to wrap-content, the shade to
            // zero height, the subtitle to the regular font, and the button sizes are applied
            // again.
            progressBar.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            progressBarShade.layoutParams.height = 0

            subTitleTV?.apply {
                TDFont.setFont(this, TDFonts.regularFont())
            }
        }

        configureNavigationButtons()
    }

    // Reverts the header changes when the top controller is no longer a chat bar
    override fun onPause() {
        // Restores the header as soon as something that is not a chat bar sits on top of the
        // stack.
        if (navigationController.controllers.peek() !is ChatBarViewController) {
            revertChanges()
        }

        super.onPause()
    }

    // Keeps the header changes while the previous controller is also a chat bar
    override fun onStop() {
        if (!isPreviousControllerChatBar()) {
            header?.isVisible = true
            revertChanges()
        }
        super.onStop()
    }

    private fun isLastControllerChatBar(): Boolean {
        return navigationController.controllers.lastOrNull() is ChatBarViewController
    }

    private fun isPreviousControllerChatBar(): Boolean {
        val lastIndex = navigationController.controllers.lastIndex
        // With zero or one controller, lastIndex is -1 or 0, so there is no previous entry and the
        // result is false.
        val prevViewController = if (lastIndex >= 1) navigationController.controllers[lastIndex -1]
                                 else null
        return prevViewController is ChatBarViewController
    }

    private fun revertChanges() {
        navigationController.apply {
            // Inside apply this calls the navigation controller's own revertChanges, because the
            // lambda receiver's member wins over this class's private method; it is not a
            // recursive call.
            revertChanges()
            hideTitle(true)
            ViewCompat.setAccessibilityDelegate(navigationController.progressBarTitle, null)

            rootContentContainer.run {
                // Clears and detaches the subtitle, then drops the reference so the next setup
                // finds or builds a new one.
                subTitleTV?.text = ""
                removeView(subTitleTV)
                subTitleTV = null
            }
        }
    }

    override fun shouldShowChatPrompt(): Boolean = false
}
