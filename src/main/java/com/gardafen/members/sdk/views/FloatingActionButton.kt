package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.BottomElevationCalculator
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject

/**
 * This class represents the view to be shown as a Floating Action Button.
 *
 * The FAB view holds an image and a progress spinner. The FrameLayout wrapping both receives the
 * click events, so the spinner can be shown or hidden separately from the image.
 */
@SuppressLint("ViewConstructor")
class FloatingActionButton(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    private val field: Field
) : FrameLayout(context, attrs, defStyleAttr),
    IndicatorViewActions,
    BottomElevationCalculator.ElevationCallback {

    companion object Factory {
        const val TYPE = "FAB"

        const val FAB_FIELD = "FAB_FIELD"

        fun create(
            activity: MainActivity,
            rootView: ViewGroup,
            field: Field,
            controllerActions: IFieldControllerActions
        ): Boolean {

            // FAB-specific values are copied onto the field before the view is built, because the
            // constructor reads the margins from field.data.
            val data = field.data?.get(FAB_FIELD)
            if (data is JSONObject) {
                parseData(field, data)
            }

            val fabButton = FloatingActionButton(activity, field)
            // Added as the last child so it sits above the other views in the root.
            UIFactory.Helpers.addToRootView(fabButton, rootView, rootView.childCount)

            // Set click action
            fabButton.setOnClickListener {
                if (field.action != null) {
                    // Any open dialog is dismissed before the action runs; with no action the tap
                    // does nothing.
                    activity.dismissDialog()
                    controllerActions.handleAction(field.action!!, field)
                }
            }

            // Starts fully transparent; fadeIn is needed to show it.
            fabButton.alpha = 0F

            return true
        }

        /**
         * Parse the data that is unique to the FAB button.
         *
         * It takes the JSONObject and extracts the values into the provided Field object.
         * The data retrieved is then added to the Field, so that we keep all fields
         * data on the Field instance.
         */
        private fun parseData(field: Field, data: JSONObject): Field {
            // A missing name becomes an empty string rather than null.
            field.name = data.optString("name", "")
            field.image = data.optString("image")
            field.action = ScreenParser.parseAction(data.optJSONObject("action"))
            field.accessibilityLabel = data.optJSONObject("accessibility")?.optString("label")

            // Margins are read from a nested "data" object; when it is absent both values stay
            // null.
            val margins = data.optJSONObject("data")?.optJSONObject("margins")

            // optDouble returns NaN for a missing key, which BigDecimal.valueOf cannot take, so a
            // missing "right" or "bottom" stays null.
            val rightMarginValue = margins?.optDouble("right")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            val bottomMarginValue = margins?.optDouble("bottom")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            // Always stores a margins map, even with null entries, so the constructor's cast finds
            // a map when FAB_FIELD data was parsed.
            field.data["margins"] = mapOf(
                    "right" to rightMarginValue,
                    "bottom" to bottomMarginValue
            )

            return field
        }
    }

    private val button: ImageView
    private val spinner : TDProgressSpinner

    /**
     * Used by the sdk to create the FAB view directly in code.
     */
    constructor(context: Context, field: Field) : this(context, null, 0, field)

    constructor(context: Context, attrs: AttributeSet?, field: Field) : this(context, attrs, 0, field)

    init {
        // Layout params are set first; the spinner and image below are then centred inside this
        // fixed-size frame.
        setupLayoutParams()

        // The spinner is added before the image, so the image is drawn above it.
        spinner = setUpSpinner(TDProgressSpinner(context))
        button = setUpImage(ImageView(context))

        setUpAccessibility()

        field.view = this
    }

    override fun moveView(value: Float, duration: Long?) {
        // Only translationY changes; layout margins stay the same, so the move is visual.
        animate().translationY(value).apply {
            duration?.let { duration ->
                    this.duration = duration
            }
            start()
        }
    }

    override fun startActivityIndicatorView() {
        showSpinner()
    }

    override fun stopActivityIndicatorView() {
        hideSpinner()
    }


    /**
     * Make the View visible with an animation
     */
    fun fadeIn() {
        fadeInView(this)
    }

    /**
     * Make the View invisible with an animation
     */
    fun fadeOut() {
        fadeOutView(this)
    }

    /**
     * Display the loading spinner in place of the button's image.
     */
    fun showSpinner() {
        // The view hidden is set GONE at once, while the other fades in from zero alpha.
        button.visibility = GONE
        spinner.alpha = 0F
        spinner.visibility = VISIBLE

        fadeInView(spinner)
        fadeOutView(button)

        // Announces the state change, since screen readers would not otherwise report the spinner.
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"))
    }

    /**
     * Hide the spinner and animate the button's image back into view.
     */
    fun hideSpinner() {
        spinner.visibility = GONE
        button.alpha = 0F
        button.visibility = VISIBLE

        fadeInView(button)
        fadeOutView(spinner)

        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Stop loading"))
    }

    /**
     * Sets the image resource of the button icon.
     */
    fun setImage(resId: Int) {
        button.setImageResource(resId)
    }

    /**
     * Sets up accessibility for the FAB element
     */
    private fun setUpAccessibility() {
        setupContentDescription()
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Uses the field's accessibility label in upper case, or a generic one in case
     * it is not available.
     */
    private fun setupContentDescription() {
        // A missing label falls back to a localized generic description.
        val accessibilityLabel = field.accessibilityLabel?.uppercase(Locale.getDefault())
        contentDescription = accessibilityLabel ?: ApiInstance.activityHelper.getLocalizedString("Floating action button")
    }

    /**
     * Simple animation to fade into a view.
     */
    private fun fadeInView(view: View) {
        view.animate()
                .alpha(1F)
                .apply {
                    start()
                }
    }

    /**
     * Simple animation to fade out view.
     */
    private fun fadeOutView(view: View) {
        view.animate().alpha(0F).apply {
            start()
        }
    }

    /**
     * Adds the button image setup to the view.
     * Sets the layout params in order to the center of the FAB container.
     */
    private fun setUpImage(button: ImageView): ImageView {
        this.addView(button)
        val size = button.context.resources.getDimension(R.dimen.gardafen_fab_size).toInt()
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        layoutParams.height = size
        layoutParams.width = size
        layoutParams.gravity = Gravity.CENTER
        button.layoutParams = layoutParams
        button.visibility = VISIBLE

        val icon = Misc.getImageResourceId(button.context, field.image)
        // 0 means no resource matched field.image, so a bundled default icon is used.
        if (icon != 0) {
            button.setImageResource(icon)
        } else {
            button.setImageResource(R.drawable.health_assistant)
        }

        return button
    }

    /**
     * Adds the spinner to the view.
     * Sets the layout params in order to the center of the FAB container.
     */
    private fun setUpSpinner(spinner: TDProgressSpinner): TDProgressSpinner {
        this.addView(spinner)
        val size = spinner.context.resources.getDimension(R.dimen.gardafen_spinner_size).toInt()

        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.height = size
        layoutParams.width = size
        layoutParams.gravity = Gravity.CENTER
        spinner.layoutParams = layoutParams
        // Hidden until showSpinner is called.
        spinner.visibility = GONE

        return spinner
    }

    /**
     * Sets up the FrameLayout params. Mostly used to set the FAB container size and positioning
     * according to the coordinates set in the onboarding data.
     */
    private fun setupLayoutParams() {
        // height and width of FAB container is fixed, we only use the margins to move it around the screen.
        val size = context.resources.getDimension(R.dimen.gardafen_fab_size).toInt()
        val defaultMargin = context.resources.getDimension(R.dimen.gardafen_fab_margin).toInt()
        // Unchecked cast: parseData stores a "margins" map; without FAB data there is none, and
        // both margins fall back to the default.
        val margins: Map<String, Float> = field.data["margins"] as? Map<String, Float> ?: emptyMap()

        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.apply {
            height = size
            width = size
            // Margins come in dp and are converted to pixels; a null value falls back to the
            // default margin.
            marginEnd = margins["right"]?.let { DimensionUtils.dpToPx(context, it) } ?: defaultMargin
            bottomMargin = margins["bottom"]?.let { DimensionUtils.dpToPx(context, it) } ?: defaultMargin
            // Anchored bottom-end, so the margins push it in from the right and bottom edges.
            gravity = Gravity.END or Gravity.BOTTOM
        }
        this.layoutParams = layoutParams
    }
}
