/*
 * Builds Android views for server-described form fields and places them in a parent ViewGroup.
 * createFieldView dispatches on field.type to a view-specific factory. It then post-processes the
 * view stored on the field: id, font, background, saved value, test description, registration in
 * the controller's field map, and click wiring. setContainerLayout creates a Container's children
 * through the same dispatch, then turns each child's Layout into one ConstraintSet that is applied
 * at the end. The companion helpers insert views into the parent, grouping size-option fields into
 * horizontal rows and single-line fields into paired wrappers. resolveScreenLayout later reorders
 * the top-level field views to match the "main" section of the screen layout.
 */
package com.gardafen.members.sdk.ui

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.FormRatingWithButtons
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.FormFields
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.factory.MessageViewFactory
import com.gardafen.members.sdk.utils.template.templatedFieldType
import com.gardafen.members.sdk.utils.template.templatedViewType
import com.gardafen.members.sdk.views.AuthenticatedWebView
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CameraPreviewWrapper
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.ClickActionListener
import com.gardafen.members.sdk.views.ContainerCarousel
import com.gardafen.members.sdk.views.ContainerSpacer
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.CustomCarousel
import com.gardafen.members.sdk.views.DecoratorView
import com.gardafen.members.sdk.views.Divider
import com.gardafen.members.sdk.views.FloatingActionButton
import com.gardafen.members.sdk.views.FlowView
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormBullet
import com.gardafen.members.sdk.views.FormCellWithCheck
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple
import com.gardafen.members.sdk.views.FormCellWithSubtitle
import com.gardafen.members.sdk.views.FormCellWithSwitch
import com.gardafen.members.sdk.views.FormCheckboxContainer
import com.gardafen.members.sdk.views.FormDateTimePickerContainer
import com.gardafen.members.sdk.views.FormImagePreview
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.FormPhotoTaker
import com.gardafen.members.sdk.views.FormRadioButtons
import com.gardafen.members.sdk.views.FormSlider
import com.gardafen.members.sdk.views.FormSortedList
import com.gardafen.members.sdk.views.FormSurvey
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabel
import com.gardafen.members.sdk.views.FormTextLabelContainer
import com.gardafen.members.sdk.views.FormTextLabelTextView
import com.gardafen.members.sdk.views.FormTextViewContainer
import com.gardafen.members.sdk.views.HTMLTextField
import com.gardafen.members.sdk.views.IconButton
import com.gardafen.members.sdk.views.ListView
import com.gardafen.members.sdk.views.LoveGardafenView
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.MenuButton
import com.gardafen.members.sdk.views.PersonThumbnailView
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.members.sdk.views.SettingsButton
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.SuggestionChips
import com.gardafen.members.sdk.views.SystemServiceMessage
import com.gardafen.members.sdk.views.TDImage
import com.gardafen.members.sdk.views.TabBar
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.WebViewField
import com.gardafen.members.sdk.views.borderedpanel.BorderedPanelView
import com.gardafen.members.sdk.views.calendar.FormCalendarPicker
import com.gardafen.members.sdk.views.calendar.TimeSlotCalendarPicker
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.ParticipantJoinView
import com.gardafen.members.sdk.views.timepicker.TimePickerWheel

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Tag value stored under R.id.container_key on the horizontal and single-line row wrappers that
 * addFieldWithParams creates. The single-line join check only tests that some tag is present under
 * that key, not this value.
 */
internal const val CONTAINER_VALUE = 1100

/**
 * Applies the layout's font face, size and text alignment to a TextView, or to the label of a
 * CallToActionButton. Each property changes only when the layout gives it, so unset values keep
 * the view's existing styling.
 */
fun setFontStyle(fieldView: View, layout: Layout) {
    // Tries the view itself as a TextView, then the button's label; any other view type returns
    // with nothing changed.
    val textView: TextView =
        fieldView as? TextView ?: (fieldView as? CallToActionButton)?.label ?: return
    layout.font?.let { textView.typeface = it.toTypeface() }
    layout.fontSize?.let { fontSize: Float ->
        val tempFontSizeMax: Float? = layout.fontSizeMax
        when {
            tempFontSizeMax != null -> {
                // The size is calculated manually in pixels: it is scaled by the display density and by the
                // user's font scale, which is capped at the ratio between the max size and the given size.
                val fontSizeMax: Float = if (tempFontSizeMax < fontSize) fontSize else tempFontSizeMax
                val displayMetrics: DisplayMetrics = textView.context.resources.displayMetrics
                // Worked example: fontSize 16, fontSizeMax 20, density 2 and scaledDensity 3 give
                // relativeRatio 1.25, scaleRatio 1.5, baseRatio 1.25 and finalSize 16 * 2 * 1.25 =
                // 40 px. With scaledDensity 2.2 the user scale of 1.1 is below the cap, and the
                // size is 35.2 px.
                val relativeRatio: Float = fontSizeMax / fontSize
                val scaleRatio: Float = displayMetrics.scaledDensity / displayMetrics.density
                // baseRatio is the smaller of the two ratios, so a user font scale below 1 still
                // shrinks the text; only enlargement is capped.
                val baseRatio: Float = if (scaleRatio > relativeRatio) relativeRatio else scaleRatio
                val finalSize: Float = fontSize * displayMetrics.density * baseRatio
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalSize)
            }
            else -> {
                // If no max range is provided, we can simply set the font size using the regular ScaledPixel unit.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
        }
    }
    // LEFT, CENTER and RIGHT set the view's gravity; any other TextAlign value leaves it
    // untouched. Gravity.LEFT and Gravity.RIGHT are absolute sides and do not swap in
    // right-to-left layouts.
    layout.textAlign?.let { layoutTextAlign: TextAlign ->
        when(layoutTextAlign) {
            TextAlign.LEFT -> textView.gravity = Gravity.LEFT
            TextAlign.CENTER -> textView.gravity = Gravity.CENTER
            TextAlign.RIGHT -> textView.gravity = Gravity.RIGHT
            else -> {}
        }
    }
}

/**
 * Creates the view for each Field and wires it into the given view controller, which receives
 * created views, saved values and click actions. Every view is built with activity as its Context.
 */
class UIFactory(val activity: MainActivity, val viewController: BaseViewController) : IUIFactory {
    /**
     * The same controller object seen through IFieldControllerActions. Factories that only need
     * those actions receive this reference; the others receive viewController itself.
     */
    private val controllerActions: IFieldControllerActions = viewController

    /**
     * Returns the factory's result, or false for an unknown type. The post-processing below
     * depends only on field.view being non-null, not on that result. A null position becomes -1,
     * which the adding helpers treat as "append at the end".
     */
    override fun createFieldView(root: ViewGroup, position: Int?, field: Field): Boolean {
        var pos = position ?: -1
        with (field) {
            // Fields carrying either dropdown conditional param lose their top and bottom padding.
            if (params.contains("DropdownConditional") || params.contains("DropdownConditionalSwitch")) {
                padding.top = 0f
                padding.bottom = 0f
                topMargin = 0
            }

            // The top margin is taken from root before the factory adds the view, so root does not
            // yet contain this field's view when FormFields computes it.
            topMargin = FormFields.getFieldTopMargin(root)
        }

        val fieldType = field.type

        // The type string is compared in order against each view class's TYPE constant or a
        // literal, and the first match wins. Factories get different handles: viewController,
        // controllerActions, or this factory for views that build nested fields.
        val foundViewType = if (fieldType == CallToActionButton.TYPE) {
            CallToActionButton.create(activity, root, field, pos)
        } else if (fieldType == FormTextFieldContainer.TYPE) {
            FormTextFieldContainer.create(activity, root, field, pos, viewController)
        } else if (fieldType == "text") {
            // Plain "text" fields are built locally by textField, which picks the label class by
            // whether the field has an image.
            textField(field, root, pos)
        } else if (fieldType == FormTextLabelContainer.TYPE) {
            FormTextLabelContainer.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == FormCheckboxContainer.TYPE) {
            FormCheckboxContainer.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == FormRadioButtons.TYPE) {
            FormRadioButtons.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == FooterIconButton.TYPE) {
            FooterIconButton.create(activity, root, field, pos)
        } else if (fieldType == FormBullet.TYPE) {
            FormBullet.create(activity, root, field, pos)
        } else if (fieldType == FormPhotoPicker.TYPE) {
            FormPhotoPicker.create(activity, root, field, pos)
        } else if (fieldType == FormTextViewContainer.TYPE) {
            FormTextViewContainer.create(activity, root, field, pos)
        } else if (fieldType == FormImagePreview.TYPE) {
            FormImagePreview.create(activity, root, field, pos)
        } else if (fieldType == FormSurvey.TYPE) {
            FormSurvey.create(activity, root, field, pos)
        } else if (fieldType == FormRatingWithButtons.TYPE) {
            FormRatingWithButtons.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == FormCellWithSubtitle.TYPE) {
            FormCellWithSubtitle.create(activity, root, field, pos)
        } else if (fieldType == FormCellWithSwitch.TYPE) {
            FormCellWithSwitch.create(activity, root, field, pos)
        } else if (fieldType == FormCellWithCheck.TYPE) {
            FormCellWithCheck.create(activity, root, field, pos)
        } else if (fieldType == FormCellWithCheckMultiple.TYPE) {
            FormCellWithCheckMultiple.create(activity, root, field, pos, viewController)
        } else if (fieldType == "bar") {
            // "bar" is built locally by getBarView, which always reports success.
            getBarView(field, root, pos)
        } else if (fieldType == CustomButton.TYPE) {
            CustomButton.create(activity, root, field, pos)
        } else if (fieldType == CustomCarousel.TYPE) {
            CustomCarousel.create(activity, root, field, pos)
        } else if (fieldType == WebImageView.TYPE) {
            WebImageView.create(activity, root, field, pos)
        } else if (fieldType == TDImage.TYPE) {
            TDImage.create(activity, root, field, pos)
        } else if (fieldType == LoveGardafenView.TYPE) {
            LoveGardafenView.create(activity, root, field, pos)
        } else if (fieldType == SettingsButton.TYPE) {
            SettingsButton.create(activity, root, field, pos)
        } else if (fieldType == HTMLTextField.TYPE) {
            HTMLTextField.create(activity, root, field, pos)
        } else if (fieldType == MapViewField.TYPE) {
            MapViewField.create(activity, root, field, pos)
        } else if (fieldType == WebViewField.TYPE) {
            WebViewField.create(activity, root, field, pos, viewController)
        } else if (fieldType == FormSlider.TYPE) {
            FormSlider.create(activity, root, field, pos)
        } else if (fieldType == SegmentedControlField.TYPE) {
            SegmentedControlField.create(activity, root, field, pos)
        } else if (fieldType == FormDateTimePickerContainer.TYPE) {
            FormDateTimePickerContainer.create(activity, root, field, pos, viewController)
        } else if (fieldType == FormPhotoTaker.TYPE) {
            FormPhotoTaker.create(activity, root, field, pos)
        } else if (fieldType == FormSortedList.TYPE) {
            FormSortedList.create(activity, root, field, pos, viewController)
        } else if (fieldType == TabBar.TYPE) {
            TabBar.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == Divider.TYPE) {
            Divider.create(activity, root, field, pos)
        } else if (fieldType == MenuButton.TYPE) {
            MenuButton.create(activity, root, field, pos)
        } else if (fieldType == ListView.TYPE) {
            ListView.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == IconButton.TYPE) {
            IconButton.create(activity, root, field, pos)
        } else if (fieldType == ChatBubble.TYPE) {
            ChatBubble.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == "messageRoomBubble") {
            MessageViewFactory.createMessageBubble(activity, root, field, pos, viewController)
        } else if (fieldType == SuggestionChips.TYPE) {
            SuggestionChips.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == FormCalendarPicker.TYPE) {
            FormCalendarPicker.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == TimeSlotCalendarPicker.TYPE) {
            TimeSlotCalendarPicker.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == Spinner.TYPE) {
            Spinner.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == "dateDelimiter") {
            DateDelimiterView.create(activity, root, field, pos, controllerActions)
        } else if (fieldType == "unread_message") {
            UnreadMessageView.create(activity, root, field, pos)
        } else if (fieldType == "personThumbnail") {
            PersonThumbnailView.create(activity, root, field, pos)
        } else if (fieldType == "borderedPanel") {
            BorderedPanelView.create(activity, root, field, pos)
        } else if (fieldType == Container.TYPE) {
            // Container, ContainerCarousel and FlowView receive this factory, so the fields they
            // hold pass through the same dispatch and post-processing.
            Container.create(activity, root, field, pos, this)
        } else if (fieldType == ContainerSpacer.TYPE) {
            ContainerSpacer.create(activity, root, field, pos)
        } else if (fieldType == ContainerCarousel.TYPE) {
            ContainerCarousel.create(activity, root, field, pos, this)
        } else if (fieldType == "systemServiceMessage") {
            // These two factories take no position argument.
            SystemServiceMessage.Factory.create(activity, root, field)
        } else if (fieldType == "FAB") {
            FloatingActionButton.Factory.create(activity, root, field, controllerActions)
        } else if (fieldType == "participantJoin") {
            ParticipantJoinView.create(activity, root, field, pos)
        } else if (fieldType == CameraPreviewWrapper.TYPE) {
            CameraPreviewWrapper.createCameraPreview(activity, root, field, pos)
        } else if (fieldType == TimePickerWheel.TYPE) {
            TimePickerWheel.create(activity, root, field, pos)
        } else if (fieldType == DecoratorView.TYPE) {
            DecoratorView.create(activity, root, field, pos)
        } else if (fieldType == AuthenticatedWebView.TYPE) {
            AuthenticatedWebView.create(activity, root, field, pos, viewController)
        } else if (fieldType == FlowView.TYPE) {
            FlowView.create(activity, root, field, pos, this)
        } else {
            // Unknown types create nothing here; a view already stored on the field is still
            // post-processed below.
            false
        }

        field.view?.apply {
            // Views need an id because ConstraintSet connections, RelativeLayout rules and
            // barriers address them by id; an id set by the factory is kept.
            if (id == View.NO_ID) {
                id = View.generateViewId()
            }

            // A templated list item's view carries its type, so a page change finds and removes it.
            templatedViewType = field.templatedFieldType

            // Font styling is only attempted for the view kinds setFontStyle can handle, and only
            // when the field has a layout.
            if (isTextField(this)) {
                field.layout?.let {
                    setFontStyle(this, it)
                }
            }

            // SettingsButton and Container views are excluded from this generic background; for
            // every other type a layout backgroundColor paints the view's whole background. The !!
            // cannot fail because the same property was just checked for null.
            if ((field.layout?.backgroundColor != null) && !fieldType.equals(SettingsButton.TYPE) && !fieldType.equals(
                    Container.TYPE
                )
            ) {
                setBackgroundColor(ColorUtils.colorForColorString(activity, field.layout!!.backgroundColor))
            }

            // Saved values are applied after styling and before the view is registered in
            // viewController.fields.
            viewController.applySavedValueToFieldView(field)

            // Content description used by automated UI tests
            if (ApiInstance.isAutomatedTesting) {
                // Example: type "formTextField", name "email" and no options give the description
                // "_FormTextField_email". These get no description: fields without a name, types
                // shorter than two characters, call-to-action buttons, settings buttons, footer
                // icon buttons, and text fields that have options.
                if ((field.name != null) && (fieldType != null) && (fieldType.length >= 2) &&
                    (fieldType != "callToActionButton") && !fieldType.contains("settingsButton") &&
                    !fieldType.contains("footerIconButton") &&
                    !(fieldType.contains("formTextField") && (field.options.size > 0))
                ) {
                    // Capitalize the first letter of the type
                    val test_string_name = fieldType.substring(0, 1).uppercase(Locale.getDefault()) + fieldType.substring(1)
                    contentDescription = "_$test_string_name${"_"}${field.name}"
                }
            }

            // Fields placed directly in a Container or ContainerCarousel are not put into
            // viewController.fields, so that map only holds fields outside those containers.
            val isFieldInsideContainer = root is Container || root is ContainerCarousel

            if (!isFieldInsideContainer) {
                viewController.fields.put(field.name, this)
            }

            // A field's own action wins when it has a non-empty type; otherwise only
            // call-to-action buttons fall back to the screen action. Both listeners read the
            // action when clicked, not when created, so later changes to field.action or the
            // screen action are picked up.
            if (field.action != null && !field.action?.type.isNullOrEmpty()) {
                field.setOnActionListener(object: ClickActionListener {
                    override fun onFieldClicked(clickedField: Field) {
                        viewController.handleAction(field.action, field)
                    }
                })
            } else if (fieldType == "callToActionButton" && viewController.screenData.action != null) {
                // Logs the screen action being bound to this button.
                Logger.TDLogI(
                    this@UIFactory,
                    " setting screen action, type: ${viewController.screenData.action?.type} : ${viewController.screenData.action?.value} for button: ${field.name}"
                )
                field.setOnActionListener(object: ClickActionListener {
                    override fun onFieldClicked(clickedField: Field) {
                        viewController.handleAction(viewController.screenData.action, field)
                    }
                })
            }
        }

        // The keyboard is hidden whenever the param is present, even if no view was created.
        if (field.params.contains("TDFieldOptionDismissKeyboard")) {
            Misc.hideSoftKeyboard(activity)
        }
        return foundViewType
    }

    /**
     * Matches the two view kinds setFontStyle handles: TextView subclasses and CallToActionButton,
     * whose label is styled.
     */
    private fun isTextField(fieldView: View): Boolean {
        return fieldView is TextView || fieldView is CallToActionButton
    }

    /**
     * Pixels per dp, read on each access; at density 2.0 a 100 dp size becomes 200 px.
     */
    private val density
        get() = activity.resources.displayMetrics.density

    /**
     * Lays out a Container's children through its constraintSet. All children are created first,
     * so a child anchored to a later sibling finds that sibling's view and id. Constraints are
     * then set per child in a fixed order: top-left defaults, width, height, alignment and
     * anchors, then margins. Each later step can replace an earlier connection on the same side.
     * Children without a view are skipped; children without a layout keep only the defaults and
     * get no margins.
     */
    fun setContainerLayout(
        container: Container,
        field: Field,
        containerFields: List<Field>
    ) {
        // A fresh id replaces any id the container already had.
        container.id = View.generateViewId()
        containerFields.forEach {
            // Children are appended in list order because the position is null.
            createFieldView(container, null, it)
        }
        // The overlay is added after all children, so it is drawn above them.
        setContainerClickHandler(field, container)
        containerFields.forEach {
            it.view?.also { view ->
                applyChildDefaultConstraints(view.id, container.constraintSet)
                // Without a layout a child keeps only the default top-left connections.
                it.layout?.also { layout ->
                    layout.width?.also { width ->
                        setChildWidth(width, view.id, container.constraintSet)
                    }
                    layout.height?.also { height ->
                        setChildHeight(height, view.id, container.constraintSet)
                    }
                    // Names resolve only among this container's fields, so anchors cannot point to
                    // views outside the container.
                    setFieldLayout(layout, view, container.constraintSet) {  fieldName ->
                        Field.getFieldByName(containerFields, fieldName)
                    }
                    // Margins come from the child's own layout params as its factory left them and
                    // are copied into the constraint set side by side.
                    setFieldMargins(view, container.constraintSet, it)
                    // INVISIBLE keeps the child's space, so siblings anchored to it keep their
                    // positions.
                    if (!layout.visible) {
                        view.visibility = View.INVISIBLE
                    }
                }
            }
        }
        // Nothing set on constraintSet takes effect until it is applied to the container here,
        // after every child has been configured.
        container.constraintSet.applyTo(container)
    }

    // Overlay view spanning the whole container that forwards clicks to the field's action
    private fun setContainerClickHandler(field: Field, container: Container) {
        val clickHandlerViewId = View.generateViewId()
        val clickHandlerView = View(activity).apply {
            id = clickHandlerViewId
        }
        container.addView(clickHandlerView)

        // The background resource is set even when the field has no action; the click listener is
        // only attached when it has one.
        clickHandlerView.setBackgroundResource(R.drawable.gardafen_menu_button)
        container.constraintSet.apply {
            // MATCH_CONSTRAINT together with the four parent connections makes the overlay fill the
            // container.
            this.constrainWidth(clickHandlerViewId, ConstraintSet.MATCH_CONSTRAINT)
            this.constrainHeight(clickHandlerViewId, ConstraintSet.MATCH_CONSTRAINT)
            this.connect(clickHandlerViewId, ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            this.connect(clickHandlerViewId, ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            this.connect(clickHandlerViewId, ConstraintSet.TOP,
                ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            this.connect(clickHandlerViewId, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        if (field.action != null) {
            clickHandlerView.setOnClickListener {
                // The listener is looked up at click time, so a listener that createFieldView sets
                // on the container field after this method returns is still used. With none set,
                // the click does nothing.
                field.clickActionListener?.onFieldClicked(field)
            }
        }
    }

    /**
     * Copies the view's non-zero margins into the constraint set side by side. A zero margin is
     * skipped, leaving whatever the set already holds for that side. Views whose params are not
     * MarginLayoutParams are left alone.
     */
    private fun setFieldMargins(
        fieldView: View,
        constraintSet: ConstraintSet,
        f: Field
    ) {
        val containerParams = fieldView.layoutParams
        if (containerParams !is MarginLayoutParams) return
        if (containerParams.leftMargin != 0) {
            constraintSet.setMargin(
                fieldView.id, ConstraintSet.LEFT, containerParams.leftMargin
            )
        }
        if (containerParams.rightMargin != 0) {
            constraintSet.setMargin(
                fieldView.id, ConstraintSet.RIGHT, containerParams.rightMargin
            )
        }
        if (containerParams.topMargin != 0) {
            constraintSet.setMargin(
                fieldView.id, ConstraintSet.TOP, containerParams.topMargin
            )
        }
        if (containerParams.bottomMargin != 0) {
            constraintSet.setMargin(
                fieldView.id, ConstraintSet.BOTTOM, containerParams.bottomMargin
            )
        }
    }

    /**
     * Gives every child a left-to-parent and top-to-parent connection, so it has a position on
     * both axes even without layout anchors. It also makes match-constraint dimensions wrap their
     * content.
     */
    @Suppress("DEPRECATION")
    private fun applyChildDefaultConstraints(
        viewId: Int,
        constraintSet: ConstraintSet
    ) {
        constraintSet.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT_WRAP)
        constraintSet.constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT_WRAP)
        // Later steps replace these connections side by side when the layout asks for other
        // placement.
        constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT)
        constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
            ConstraintSet.TOP)
    }

    /**
     * Maps a layout height to the constraint set. PERCENT: value 50 becomes 0.5 of the parent's
     * height. PARENT: top and bottom are tied to the parent, so the child fills it. DP: value
     * times density, rounded, so 48 at density 2.75 is 132 px. Other types change nothing.
     */
    @Suppress("DEPRECATION")
    private fun setChildHeight(height: Size, viewId: Int, constraintSet: ConstraintSet) {
        when (height.type) {
            SizeType.PERCENT -> {
                constraintSet.constrainDefaultHeight(
                    viewId, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                constraintSet.constrainHeight(
                    viewId, ConstraintSet.MATCH_CONSTRAINT)
                // Layout percentages run from 0 to 100 while ConstraintSet expects a fraction,
                // hence the division.
                constraintSet.constrainPercentHeight(viewId, height.value / 100)
            }
            SizeType.PARENT -> {
                constraintSet.constrainDefaultHeight(
                    viewId, ConstraintSet.UNSET)
                constraintSet.constrainHeight(
                    viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(viewId, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            SizeType.DP -> {
                constraintSet.constrainDefaultHeight(
                    viewId, ConstraintSet.UNSET)
                constraintSet.constrainHeight(viewId, (height.value * density).roundToInt())
            }
            else -> {}
        }
    }

    /**
     * Same mapping for width. PERCENT 25 becomes a quarter of the parent's width, PARENT ties left
     * and right to the parent, and DP converts to pixels with the current density.
     */
    @Suppress("DEPRECATION")
    private fun setChildWidth(width: Size, viewId: Int, constraintSet: ConstraintSet) {
        when (width.type) {
            SizeType.PERCENT -> {
                constraintSet.constrainDefaultWidth(
                    viewId, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                constraintSet.constrainWidth(
                    viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainPercentWidth(viewId, width.value / 100)
            }
            SizeType.PARENT -> {
                constraintSet.constrainDefaultWidth(
                    viewId, ConstraintSet.UNSET)
                constraintSet.constrainWidth(
                    viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(viewId, ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(viewId, ConstraintSet.RIGHT,
                    ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            SizeType.DP -> {
                constraintSet.constrainDefaultWidth(
                    viewId, ConstraintSet.UNSET)
                constraintSet.constrainWidth(viewId, (width.value * density).roundToInt())
            }
            else -> {}
        }
    }

    /**
     * Aligns the view horizontally in the container unless its width is PARENT, which already ties
     * both sides. LEFT and RIGHT clear the opposite side so the view hugs one edge. CENTER ties
     * both sides, which centres the view with the default bias.
     */
    private fun setAlignXParent(layout: Layout, viewId: Int, constraintSet: ConstraintSet) {
        val alignXParent = layout.alignXParent
        if (alignXParent != null && layout.width?.type != SizeType.PARENT) {
            when (alignXParent) {
                AlignXParent.LEFT -> {
                    constraintSet.connect(viewId, ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    constraintSet.clear(viewId, ConstraintSet.RIGHT)
                }
                AlignXParent.CENTER -> {
                    constraintSet.connect(viewId, ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    constraintSet.connect(viewId, ConstraintSet.RIGHT,
                        ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                }
                AlignXParent.RIGHT -> {
                    // The default left-to-parent connection must be cleared here, or the view
                    // would sit between both parent sides instead of at the right edge.
                    constraintSet.clear(viewId, ConstraintSet.LEFT)
                    constraintSet.connect(viewId, ConstraintSet.RIGHT,
                        ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                }
                else -> {}
            }
        }
    }

    /**
     * Vertical counterpart, skipped when height is PARENT. BOTTOM clears the default top
     * connection, which would otherwise keep the view between top and bottom.
     */
    private fun setAlignYParent(layout: Layout, viewId: Int, constraintSet: ConstraintSet) {
        val alignYParent = layout.alignYParent
        if (alignYParent != null && layout.height?.type != SizeType.PARENT) {
            when (alignYParent) {
                AlignYParent.TOP -> {
                    constraintSet.connect(viewId, ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    constraintSet.clear(viewId, ConstraintSet.BOTTOM)
                }
                AlignYParent.CENTER -> {
                    constraintSet.connect(viewId, ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                }
                AlignYParent.BOTTOM -> {
                    constraintSet.clear(viewId, ConstraintSet.TOP)
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                }
                else -> {}
            }
        }
    }

    /**
     * Places the view horizontally relative to the sibling named by anchorXTo. RIGHTWARD puts the
     * view just right of the target and LEFTWARD just left of it; LEFT, CENTER and RIGHT line up
     * with the target's matching edges. It is skipped for PARENT width, and an unknown name leaves
     * the view as it was. The target field must have a view.
     */
    private fun setAnchorX(layout: Layout, viewId: Int, constraintSet: ConstraintSet,
                           fieldByName: (fieldName: String) -> Field?
    ){
        val anchorXAlign = layout.anchorXAlign
        if (anchorXAlign != null && layout.width?.type != SizeType.PARENT) {
            fieldByName(layout.anchorXTo)?.let {
                val targetViewId = it.view!!.id

                // Both horizontal connections are cleared first, so the defaults and any
                // alignXParent result on this axis are dropped and the anchor alone decides.
                constraintSet.clear(viewId, ConstraintSet.LEFT)
                constraintSet.clear(viewId, ConstraintSet.RIGHT)

                when (anchorXAlign) {
                    AnchorXAlign.RIGHTWARD -> {
                        constraintSet.connect(viewId, ConstraintSet.LEFT,
                            targetViewId, ConstraintSet.RIGHT)
                    }
                    AnchorXAlign.RIGHT -> {
                        constraintSet.connect(viewId, ConstraintSet.RIGHT,
                            targetViewId, ConstraintSet.RIGHT)
                    }
                    AnchorXAlign.CENTER -> {
                        constraintSet.connect(viewId, ConstraintSet.LEFT,
                            targetViewId, ConstraintSet.LEFT)
                        constraintSet.connect(viewId, ConstraintSet.RIGHT,
                            targetViewId, ConstraintSet.RIGHT)
                    }
                    AnchorXAlign.LEFT -> {
                        constraintSet.connect(viewId, ConstraintSet.LEFT,
                            targetViewId, ConstraintSet.LEFT)
                    }
                    AnchorXAlign.LEFTWARD -> {
                        constraintSet.connect(viewId, ConstraintSet.RIGHT,
                            targetViewId, ConstraintSet.LEFT)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Vertical counterpart anchored to anchorYTo. ABOVE ends the view at the target's top and
     * BELOW starts it at the target's bottom; TOP, CENTER and BOTTOM line up with the target's
     * edges. Both vertical connections are cleared first. PARENT height or an unknown name skips
     * the whole step.
     */
    private fun setAnchorY(layout: Layout, viewId: Int, constraintSet: ConstraintSet,
                           fieldByName: (fieldName: String) -> Field?) {
        val anchorYAlign = layout.anchorYAlign
        if (anchorYAlign != null && layout.height?.type != SizeType.PARENT) {
            fieldByName(layout.anchorYTo)?.let {
                val targetViewId = it.view!!.id

                constraintSet.clear(viewId, ConstraintSet.TOP)
                constraintSet.clear(viewId, ConstraintSet.BOTTOM)

                when (anchorYAlign) {
                    AnchorYAlign.ABOVE -> {
                        constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                            targetViewId, ConstraintSet.TOP)
                    }
                    AnchorYAlign.TOP -> {
                        constraintSet.connect(viewId, ConstraintSet.TOP,
                            targetViewId, ConstraintSet.TOP)
                    }
                    AnchorYAlign.CENTER -> {
                        constraintSet.connect(viewId, ConstraintSet.TOP,
                            targetViewId, ConstraintSet.TOP)
                        constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                            targetViewId, ConstraintSet.BOTTOM)
                    }
                    AnchorYAlign.BOTTOM -> {
                        constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                            targetViewId, ConstraintSet.BOTTOM)
                    }
                    AnchorYAlign.BELOW -> {
                        constraintSet.connect(viewId, ConstraintSet.TOP,
                            targetViewId, ConstraintSet.BOTTOM)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Ties single edges to the container ("parent") or to a named sibling. Each applied anchor
     * switches the width to MATCH_CONSTRAINT, replacing any width from setChildWidth, so the view
     * stretches between its connected edges. Example: anchorLeftToRight "icon" with
     * anchorRightToRight "parent" fills the space from the icon's right edge to the container's
     * right edge. Edges not named keep their earlier connection, such as the default
     * left-to-parent one.
     */
    @Suppress("DEPRECATION")
    private fun setAnchorLeftRight(layout: Layout, viewId: Int, constraintSet: ConstraintSet,
                                   fieldByName: (fieldName: String) -> Field?) {
        // Shared step run before each connection: match-constraint width with no default wrap
        // behaviour.
        val applyWidth = {
            constraintSet.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
            constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
        }

        layout.anchorLeftToLeft?.let {
            if (it == "parent") {
                applyWidth()
                constraintSet.connect(viewId, ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            } else {
                 fieldByName(it)?.let { field ->
                     applyWidth()
                     constraintSet.connect(viewId, ConstraintSet.LEFT,
                         field.view!!.id, ConstraintSet.LEFT)
                 }
            }
        }
        layout.anchorLeftToRight?.let {
            fieldByName(it)?.let { field ->
                applyWidth()
                constraintSet.connect(viewId, ConstraintSet.LEFT,
                    field.view!!.id, ConstraintSet.RIGHT)
            }
        }
        layout.anchorRightToRight?.let {
            if (it == "parent") {
                applyWidth()
                constraintSet.connect(viewId, ConstraintSet.RIGHT,
                    ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            } else {
                // Here the width switches before the lookup, so it changes even when no field has
                // that name; the other cases switch only after a match.
                applyWidth()
                fieldByName(it)?.let { field ->
                    constraintSet.connect(viewId, ConstraintSet.RIGHT,
                        field.view!!.id, ConstraintSet.RIGHT)
                }
            }
        }
        layout.anchorRightToLeft?.let {
            fieldByName(it)?.let { field ->
                applyWidth()
                constraintSet.connect(viewId, ConstraintSet.RIGHT,
                    field.view!!.id, ConstraintSet.LEFT)
            }
        }
    }

    /**
     * Vertical counterpart of setAnchorLeftRight. Each applied anchor resets the height, replacing
     * any height from setChildHeight. A ContainerSpacer gets MATCH_CONSTRAINT and stretches
     * between its anchors. Any other view gets WRAP_CONTENT, keeping its content height while the
     * anchors position it.
     */
    @Suppress("DEPRECATION")
    private fun setAnchorTopBottom(layout: Layout, fieldView: View, constraintSet: ConstraintSet,
                                   fieldByName: (fieldName: String) -> Field?) {
        val viewId = fieldView.id
        fun applyHeight() {
            constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
            constraintSet.constrainHeight(viewId,
                if (fieldView is ContainerSpacer) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT
            )
        }

        layout.anchorTopToTop?.let {
            if (it == "parent") {
                applyHeight()
                constraintSet.connect(viewId, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            } else {
                // The height changes before the lookup here and in the bottom-to-bottom case
                // below, so it changes even when the name is not found.
                applyHeight()
                fieldByName(it)?.let { field ->
                    constraintSet.connect(viewId, ConstraintSet.TOP,
                        field.view!!.id, ConstraintSet.TOP)
                }
            }
        }
        layout.anchorTopToBottom?.let {
            fieldByName(it)?.let { field ->
                applyHeight()
                constraintSet.connect(viewId, ConstraintSet.TOP,
                    field.view!!.id, ConstraintSet.BOTTOM)
            }
        }
        layout.anchorBottomToBottom?.let {
            if (it == "parent") {
                applyHeight()
                constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                applyHeight()
                fieldByName(it)?.let { field ->
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                        field.view!!.id, ConstraintSet.BOTTOM)
                }
            }
        }
        layout.anchorBottomToTop?.let {
            fieldByName(it)?.let { field ->
                applyHeight()
                constraintSet.connect(viewId, ConstraintSet.BOTTOM,
                    field.view!!.id, ConstraintSet.TOP)
            }
        }
    }

    /**
     * Places the view below the lowest of several named fields. A bottom barrier over all their
     * views tracks whichever ends lowest, and the view's top is tied to it. Example: fields ending
     * at 120 px and 80 px put the barrier, and the view's top, at 120 px. Unknown names are
     * skipped, and each call creates a new barrier id.
     */
    private fun setBelowMultiple(layout: Layout, viewId: Int, constraintSet: ConstraintSet,
                                   fieldByName: (fieldName: String) -> Field?) {
        layout.belowMultiple?.let { belowFieldNames ->
            val referenceIds = mutableListOf<Int>()
            belowFieldNames.forEach{
                fieldByName(it)?.let { field ->
                    referenceIds.add(field.view!!.id)
                }
            }
            val barrierViewId = View.generateViewId()
            constraintSet.createBarrier(barrierViewId, ConstraintSet.BOTTOM, 0,
                *referenceIds.toIntArray())
            // This runs after the anchors, so it replaces any top connection they set.
            constraintSet.connect(viewId, ConstraintSet.TOP, barrierViewId,
                ConstraintSet.BOTTOM)
        }
    }

    /**
     * Fixed order: parent alignment, sibling anchors, single-edge anchors, then the barrier. A
     * later step that connects a side replaces what an earlier one set there.
     */
    private fun setFieldLayout(layout: Layout, fieldView: View, constraintSet: ConstraintSet,
                               fieldByName: (fieldName: String) -> Field?) {
        setAlignXParent(layout, fieldView.id, constraintSet)
        setAlignYParent(layout, fieldView.id, constraintSet)
        setAnchorX(layout, fieldView.id, constraintSet, fieldByName)
        setAnchorY(layout, fieldView.id, constraintSet, fieldByName)
        setAnchorLeftRight(layout, fieldView.id, constraintSet, fieldByName)
        setAnchorTopBottom(layout, fieldView, constraintSet, fieldByName)
        setBelowMultiple(layout, fieldView.id, constraintSet, fieldByName)
    }

    /**
     * Builds a plain text label: FormTextLabelTextView when the field has no image, FormTextLabel
     * when it has one. Margins are only applied when the view became a new child of root; a view
     * merged into an existing row keeps its own margins.
     */
    private fun textField(field: Field, root: ViewGroup, position: Int): Boolean {
        // An empty title is replaced by a single space before the view is built.
        if (field.title.isEmpty()) {
            field.title = " "
        }
        val fieldView =  if (field.image.isEmpty()) {
            FormTextLabelTextView(activity, field, controllerActions)
        } else {
            FormTextLabel(activity, field)
        }
        val addedToRoot = addFieldWithParams(activity, root, position, fieldView, field)
        if (addedToRoot) {
            // Default spacing is 12 dp in pixels, so 36 px at density 3.
            field.topMargin = (ApiInstance.density * 12).roundToInt()

            val titleEmpty = viewController.screenData.title.isEmpty()
            val container = viewController.screenItemsContainer

            // On screens without a title, a non-footer field gets no top margin when the screen's
            // items container holds exactly one child.
            if (titleEmpty && !field.isFooter() && container != null) {
                if (container.childCount == 1) {
                    field.topMargin = 0
                }
            }
            // Inside a Container the constraint set does the placement, so the top margin is
            // dropped.
            if (root is Container) {
                field.topMargin = 0
            }

            // Turns the chosen top margin and the field's padding into the view's final margins.
            Helpers.applyFieldLayoutParams(activity, field)
        }
        return addedToRoot
    }

    /**
     * Builds a horizontal divider bar. With an image, it wraps a tinted icon and the bar in a
     * horizontal row. Without one, the bar stands alone and its margins grow by the field's
     * padding. The result is added to root at position, and true is returned in every case.
     */
    private fun getBarView(field: Field, root: ViewGroup, position: Int): Boolean {
        val view = if (field.image.isNotEmpty()) {
            LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_VERTICAL
            }.also { barView ->
                (FormFields.getBarImageViewForResourceName(
                    activity,
                    field
                ) as ImageView?)?.let { imageView ->
                    val iconLayoutParams = imageView.layoutParams as LinearLayout.LayoutParams
                    // The icon is offset by the bar side padding, and its layout params must be
                    // LinearLayout.LayoutParams. When no image view is returned, the row is added
                    // empty.
                    iconLayoutParams.leftMargin =
                        activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_side_padding)
                    imageView.setColorFilter(ColorUtils.colorForColorString(activity, field.color))
                    barView.addView(imageView)

                    // In the icon row the bar's vertical margins are zeroed; the row's vertical
                    // centering lines it up with the icon.
                    getInnerBarView(field).apply {
                        (layoutParams as LinearLayout.LayoutParams).apply {
                            bottomMargin = 0
                            topMargin = 0
                        }
                    }.also {
                        barView.addView(it)
                    }
                }
            }
        } else {
            getInnerBarView(field).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    // Padding is in dp and converted with the global density. Left padding 8 at
                    // density 2 on a 16 px side margin gives 32 px. The bottom margin is always 0.
                    val left = leftMargin + Math.round(field.padding.left * ApiInstance.density)
                    val top = topMargin + Math.round(field.padding.top * ApiInstance.density)
                    val right = rightMargin + Math.round(field.padding.right * ApiInstance.density)
                    setMargins(left, top, right, 0)
                }
            }
        }
        addToRootView(view, root, position)
        return true
    }

    /**
     * Full-width bar of fixed height from resources, with the side padding on both sides and the
     * field's current topMargin above it. The color is set only when one is given; otherwise the
     * bar has no background.
     */
    private fun getInnerBarView(field: Field): View {
        return View(activity).apply {
            val height = activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_field_height)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).apply {
                val sidePadding = activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_side_padding)
                setMargins(sidePadding, field.topMargin, sidePadding, 0)
            }
            if (field.color.isNotEmpty()) {
                setBackgroundColor(ColorUtils.colorForColorString(activity, field.color))
            }
        }
    }

    /**
     * Reorders the field views already in the screen's items container to match the "main" section
     * of the first screen layout whose minWidth is 0. Nothing happens when the screen opts out,
     * when no such layout or section exists, or when the current order already matches.
     */
    override fun resolveScreenLayout() {
        if (viewController.screenData.params.contains("TDScreenOptionIgnoreScreenLayout")) {
            return
        }

        // Collects direct children that implement FieldValueHandler and have a field, paired with
        // the field's name; views nested inside row wrappers are not seen.
        fun fieldViewsIn(root: ViewGroup): ArrayList<Pair<String, View>> {
            val result = ArrayList<Pair<String, View>>()

            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)

                if (child is FieldValueHandler) {
                    child.field?.apply {
                        result.add(Pair(this.name, child))
                    }
                }
            }
            return result
        }

        viewController.screenData.screenLayouts.firstOrNull { it.minWidth == 0 }?.also { screenLayout ->
            val mainSection = screenLayout.sections.find { it.name == "main" }

            mainSection?.also { section ->
                val screenContainer = viewController.screenItemsContainer

                // The container must be non-null once a matching main section exists.
                screenContainer!!.also { container ->
                    val fieldViews = fieldViewsIn(container)

                    val fieldNames = fieldViews.map { it.first }
                    val currentlyInSection = section.fields.filter { fieldNames.contains(it) }
                    // Example: children [a, b, c] and section [c, a, x] give currentlyInSection
                    // [c, a], which differs from [a, b, c], so the container is rebuilt as c then
                    // a. b, which the section omits, is removed and not re-added, as are non-field
                    // children such as row wrappers. x has no view and is skipped.
                    val shouldRearrange = currentlyInSection != fieldNames

                    Logger.TDLogI(this, "shouldRearrange on width(${viewController.width}) change: $shouldRearrange, section fields: ${section.fields}")
                    if (shouldRearrange) {
                        // Views are detached first so they can be re-added in the section's order.
                        container.removeAllViews()
                        // A name listed twice in the section adds the same view a second time.
                        // ViewGroup throws because the view already has a parent, and the catch
                        // ignores it.
                        section.fields.forEach { fieldName ->
                            fieldViews.find { fieldName == it.first }?.let { (_, view) ->
                                 try { container.addView(view) } catch (e: Exception) {}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Placement helpers: they insert views into a parent, grouping some fields into shared rows,
     * and turn a field's padding into margins.
     */
    companion object Helpers {

        /**
         * Sets the view's margins from the field: padding converted from dp to pixels, plus the
         * general horizontal margin on both sides and field.topMargin on top. Example: left
         * padding 4 at density 2 with a 16 px horizontal margin gives 24 px. The horizontal margin
         * is 0 for footers, edge-to-edge fields and views with ConstraintLayout params. field.view
         * must be set; views without margin params are left alone.
         */
        fun applyFieldLayoutParams(context: Context, field: Field) {
            val view = field.view!!

            if (view.layoutParams !is MarginLayoutParams) return
            val viewLayoutParams = view.layoutParams as MarginLayoutParams

            val horizontalFieldMargin =
                if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")
                    || viewLayoutParams is ConstraintLayout.LayoutParams){
                    0
                } else {
                    context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                }

            val topMargin = field.topMargin
            val density = context.resources.displayMetrics.density

            val marginLeft = (field.padding.left * density).roundToInt() + horizontalFieldMargin
            val marginTop = (field.padding.top * density).roundToInt() + topMargin
            val marginRight = (field.padding.right * density).roundToInt() + horizontalFieldMargin
            val marginBottom = (field.padding.bottom * density).roundToInt()

            viewLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom)

            // Assigning the params back makes the view request a new layout, so the margins take
            // effect.
            view.layoutParams = viewLayoutParams
        }

        /**
         * Adds view to viewGroup at position, grouping size-option fields into horizontal rows and
         * single-line fields into paired wrappers. It returns true only when the view becomes a
         * direct child of viewGroup or the first member of a new row, and stores the result in
         * field.addedToRoot. Joining an existing row or wrapper returns false, and so does
         * creating a single-line wrapper.
         */
        fun addFieldWithParams(context: Context, viewGroup: ViewGroup, position: Int, view: View, field: Field): Boolean {
            var addView = true
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
            if (field.params.contains("TDFieldOptionHalfSize") || field.params.contains("TDFieldOptionThirdSize") ||
                field.params.contains("TDFieldOptionTwoThirdsSize")) {
                // The row to join is the sibling just before the insertion point: the last child
                // when appending, otherwise the child at position - 1. Position 0 gives index -1,
                // for which getChildAt returns null.
                var availablePosition = viewGroup.childCount - 1
                if (position != -1) {
                   availablePosition = position-1
                }

                var horizontalContainer:LinearLayout? = null
                if (viewGroup.getChildAt(availablePosition) is LinearLayout) {
                    horizontalContainer = viewGroup.getChildAt(availablePosition) as LinearLayout
                }
                // Number of fields the existing horizontal row can hold
                var param = 2
                // A half-size field joins any row with fewer than 2 children. Without a row the
                // capacity is -1, forcing a new row.
                if (field.params.contains("TDFieldOptionHalfSize")) {
                    param = 2
                } else if (horizontalContainer == null) {
                    param = -1
                } else if (horizontalContainer.childCount == 1) {

                    // With one child in the row, a field joins only when that child is two-thirds
                    // and this field is not. A two-thirds field sets capacity 1, which a one-child
                    // row already fills, and any other single child sets -1.
                    if (horizontalContainer.getChildAt(0) is FieldValueHandler) {
                        val fieldContainer = horizontalContainer.getChildAt(0) as FieldValueHandler
                        var twoThirds = false
                        for (element in fieldContainer.field.params) {
                            if (element == "TDFieldOptionTwoThirdsSize") {
                                twoThirds = true
                            }
                        }
                        if (twoThirds) {
                            if (field.params.contains("TDFieldOptionTwoThirdsSize")) {
                                param = 1
                            }
                        } else {
                            param = -1
                        }
                    } else {
                        param = -1
                    }
                } else if (horizontalContainer.childCount == 2) {
                    // Children that implement FieldValueHandler are cast to
                    // FormTextFieldContainer, so they must be of that class. A third and a
                    // two-thirds child give capacity 2, so that row is full. Two third-size
                    // children accept a third third-size field with capacity 3. Other pairs keep 2
                    // and are full.
                    if (horizontalContainer.getChildAt(0) is FieldValueHandler) {
                        val fieldContainer = horizontalContainer.getChildAt(0) as FormTextFieldContainer
                        if (horizontalContainer.getChildAt(1) is FieldValueHandler) {
                            val childFieldContainer = horizontalContainer.getChildAt(1) as FormTextFieldContainer

                            if ((fieldContainer.field.params.contains("TDFieldOptionTwoThirdsSize") &&
                                        childFieldContainer.field.params.contains(
                                            "TDFieldOptionThirdSize"
                                        )) or
                                (fieldContainer.field.params.contains("TDFieldOptionThirdSize") &&
                                        childFieldContainer.field.params.contains(
                                            "TDFieldOptionTwoThirdsSize"
                                        ))) {
                                param = 2
                            } else if (fieldContainer.field.params.contains("TDFieldOptionThirdSize") &&
                                childFieldContainer.field.params.contains("TDFieldOptionThirdSize")
                            ) {
                                if (field.params.contains("TDFieldOptionThirdSize")) {
                                    param = 3
                                }
                            }
                        } else {
                            param = -1
                        }
                    } else {
                        param = -1
                    }
                } else {
                    // Rows with three or more children have capacity 3 and are full.
                    param = 3
                }

                // The sibling must be a horizontal LinearLayout holding fewer views than the
                // capacity worked out above.
                if (isHorizontalContainerAdded(viewGroup,position) && horizontalContainer != null && horizontalContainer.childCount < param) {

                    val fieldContainer = viewGroup.getChildAt(availablePosition) as LinearLayout

                    // As the second member, the view gets half the general horizontal margin on
                    // its left and the full one on its right, mirroring the first member's full
                    // left and half right. With a 16 px margin, the first view has 16 left and 8
                    // right, the second 8 left and 16 right, so the gap between them is 16 px. A
                    // third member gets no extra margins.
                    if (fieldContainer.childCount == 1 && (field.params.contains("TDFieldOptionHalfSize") ||
                        field.params.contains("TDFieldOptionTwoThirdsSize") || field.params.contains(
                            "TDFieldOptionThirdSize"))) {
                        val viewLayoutParams = view.layoutParams as MarginLayoutParams
                        val horizontalFieldMargin = (context.resources.getDimension(R.dimen.gardafen_general_horizontal_margin) / 2).roundToInt()
                        viewLayoutParams.leftMargin += horizontalFieldMargin
                        viewLayoutParams.rightMargin += context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                    }

                    // The row carries the top margin, so the member's own top margin is zeroed.
                    if (view.layoutParams is LinearLayout.LayoutParams) {
                        val viewLayoutParams = view.layoutParams as LinearLayout.LayoutParams
                        viewLayoutParams.topMargin = 0
                    }

                    fieldContainer.addView(view)

                    addView = false
                } else {

                    // Starts a new bottom-aligned horizontal row, tagged as a field container; its
                    // top margin comes from FormFields.getFieldTopMargin for this position.
                    val fieldContainer = LinearLayout(context)
                    fieldContainer.setTag(R.id.container_key, CONTAINER_VALUE)
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.gravity = Gravity.BOTTOM
                    fieldContainer.gravity = Gravity.BOTTOM
                    params.topMargin = FormFields.getFieldTopMargin(viewGroup, position)

                    if (view.layoutParams is LinearLayout.LayoutParams) {
                        val viewLayoutParams = view.layoutParams as LinearLayout.LayoutParams
                        viewLayoutParams.topMargin = 0
                    }

                    fieldContainer.orientation = LinearLayout.HORIZONTAL

                    fieldContainer.layoutParams = params
                    // Index -1 appends the row at the end.
                    viewGroup.addView(fieldContainer, position)

                    // As the first member, the view gets the full general margin on its left and
                    // half of it on its right.
                    if (field.params.contains("TDFieldOptionHalfSize") || field.params.contains("TDFieldOptionTwoThirdsSize") || field.params.contains(
                            "TDFieldOptionThirdSize")) {
                        val viewLayoutParams = view.layoutParams as MarginLayoutParams
                        viewLayoutParams.leftMargin += context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                        val horizontalFieldMargin = (context.resources.getDimension(R.dimen.gardafen_general_horizontal_margin) / 2).roundToInt()
                        viewLayoutParams.rightMargin += horizontalFieldMargin
                    }

                    fieldContainer.addView(view)
                    addView = true
                }
            } else if (field.params.contains("TDFieldOptionSingleLine")) {
                // Single-line fields get their own RelativeLayout wrapper, tagged so that the next
                // plain field can join it. Non-footer wrappers get the general horizontal margins
                // and a top margin, and the field's padding and topMargin are then added on top.
                val fieldContainer = RelativeLayout(context)
                fieldContainer.gravity = Gravity.BOTTOM
                fieldContainer.setTag(R.id.container_key, CONTAINER_VALUE)
                if (!field.isFooter()) {
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    val horizontalFieldMargin = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                    params.rightMargin = horizontalFieldMargin
                    params.leftMargin = horizontalFieldMargin
                    params.topMargin = FormFields.getFieldTopMargin(viewGroup)
                    fieldContainer.layoutParams = params
                }
                // A footer's wrapper has no layout params yet, so applyPaddingToFieldView leaves
                // it unchanged.
                applyPaddingToFieldView(fieldContainer, field)
                viewGroup.addView(fieldContainer, position)
                // Returns false even though the wrapper itself was added.
                addView = false

                val localViewParams = if (view.layoutParams is RelativeLayout.LayoutParams) {
                    (view.layoutParams as RelativeLayout.LayoutParams)
                } else {
                    RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                // 10 dp of right spacing, e.g. 30 px at density 3. Existing RelativeLayout params
                // are reused; others are replaced by wrap-content params.
                localViewParams.rightMargin = Math.round(10 * ApiInstance.density)
                view.layoutParams = localViewParams
                fieldContainer.addView(view)
            } else if (viewGroup.childCount - 1 != -1 && viewGroup.getChildAt(viewGroup.childCount - 1).getTag(
                    R.id.container_key
                ) != null &&
                viewGroup.getChildAt(viewGroup.childCount - 1) is RelativeLayout && (viewGroup.getChildAt(
                    viewGroup.childCount - 1
                ) as RelativeLayout).childCount < 2) {
                // Reached when the last child of viewGroup, whatever the position, is a tagged
                // RelativeLayout holding fewer than two views; this field then joins it instead of
                // being added on its own.
                val fieldContainer = viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout

                // Unless "TDFieldOptionRight" is set, the view is placed to the right of the
                // wrapper's first child; with that option it keeps its own params.
                if (fieldContainer.childCount != 0 && !field.params.contains("TDFieldOptionRight")) {

                    val compoundView = fieldContainer.getChildAt(0)
                    // RelativeLayout rules resolve only among the wrapper's own children, so each
                    // wrapper can reuse this fixed id for its first view.
                    compoundView.id = R.id.container_first_view

                    val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.container_first_view)
                    view.layoutParams = lp
                }
                fieldContainer.addView(view)
                addView = false
            } else {
                // Any other field is inserted directly at position.
                viewGroup.addView(view, position)
            }

            // Callers read this flag to know whether the view stands as a direct child or shares a
            // row.
            field.addedToRoot = addView
            return addView
        }

        /**
         * True when the sibling before the insertion point, chosen as in addFieldWithParams, is a
         * horizontal LinearLayout. An empty parent or position 0 gives false.
         */
        private fun isHorizontalContainerAdded(layout: ViewGroup, position: Int): Boolean {
            val availablePosition = if (position != -1) position-1 else layout.childCount - 1
            if ((layout.childCount != 0) && (layout.getChildAt(availablePosition) is LinearLayout)) {
                val items = layout.getChildAt(availablePosition) as LinearLayout
                if (items.orientation == LinearLayout.HORIZONTAL) {
                    return true
                }
            }
            return false
        }

        /**
         * Adds the field's padding, converted from dp with the global density, and field.topMargin
         * to the view's existing margins. Margins accumulate, so calling it twice adds the padding
         * twice. Example: top padding 6 at density 2 with topMargin 24 adds 36 px.
         */
        private fun applyPaddingToFieldView(v: View, f: Field) {
            if (v.layoutParams !is MarginLayoutParams) return
            val viewLayoutParams = v.layoutParams as MarginLayoutParams
            viewLayoutParams.setMargins(
                viewLayoutParams.leftMargin + (f.padding.left * ApiInstance.density).roundToInt(),
                viewLayoutParams.topMargin + (f.padding.top * ApiInstance.density).roundToInt() + f.topMargin,
                viewLayoutParams.rightMargin + (f.padding.right * ApiInstance.density).roundToInt(),
                viewLayoutParams.bottomMargin + (f.padding.bottom * ApiInstance.density).roundToInt()
            )
        }

        /**
         * Inserts the view at position after giving it an id if it has none. No row grouping is
         * done and field.addedToRoot is not touched.
         */
        fun addToRootView(fieldView: View, viewGroup: ViewGroup, position: Int) {
            if (fieldView.id == View.NO_ID) {
                fieldView.id = View.generateViewId()
            }
            viewGroup.addView(fieldView, position)
        }
    }
}
