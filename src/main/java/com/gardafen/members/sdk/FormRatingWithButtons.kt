/*
 * Builds a vertical rating widget: a FormSurvey rating control on top and, below it, a horizontal
 * row holding a cancel button and a submit button. The submit button starts hidden, or shown
 * disabled in dark gray when TalkBack is on, and is revealed as soon as the rating control reports
 * a value. A submit click posts the rating and the screen's hidden "consult_id" value to
 * "/submit_rating" in a background coroutine, then hands the field's own action to the controller.
 * A cancel click hands over a dialog "dismiss" action, and the widget's value is read straight
 * from the rating control.
 */
package com.gardafen.members.sdk

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.FormSurvey

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FormRatingWithButtons(
    activityBase: ActivityBase,
    private val field: Field,
    private val viewController: IFieldControllerActions
) : LinearLayout(activityBase),
    FieldValueHandler {

    companion object {
        var TYPE = "formSurveyWithButtons"

        /**
         * Builds the widget and inserts it into root at the given position; field layout params
         * are applied only when root is a ConstraintLayout, and the result is always true.
         */
        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val buttons = FormRatingWithButtons(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(buttons, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    /**
     * Rating control that supplies both getFieldValue and the "answer" sent by sendRating.
     */
    private val stars: FormSurvey

    init {
        this.orientation = VERTICAL
        this.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        stars = FormSurvey(context, field)

        // Submit button
        val positive = CallToActionButton(context, positiveField())
        // Zero width with weight 3 gives the submit button 3/5 of the row, beside the cancel
        // button's weight 2.
        positive.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f)

        // With TalkBack on, keep the button visible but disabled until a rating is chosen.
        if (ApiInstance.isTalkbackEnabled()) {
            positive.setColor(ColorUtils.colorForColorString(context, "darkGray"))
            positive.isEnabled = false
        } else {
            // INVISIBLE rather than GONE keeps the button's slot, so the row does not reflow when
            // it appears.
            positive.visibility = View.INVISIBLE
        }

        positive.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // send rating to the server.
                sendRating()
                // sendRating only launches the request, so this action runs without waiting for
                // the server.
                viewController.handleAction(field.action, field)
            }
        })

        // The chosen value is ignored; every pick reapplies the same enabled, visible state.
        stars.valueListener { _: Int ->
            // A rating was picked: enable and show the submit button.
            if (ApiInstance.isTalkbackEnabled()) {
                positive.setColor(ColorUtils.colorForColorString(context, "purple"))
                positive.isEnabled = true
            }
            positive.visibility = View.VISIBLE
        }

        // Cancel button
        val negative = CustomButton(activityBase, negativeField())
        negative.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f)
        negative.setGravity(Gravity.CENTER)

        (negative.getChildAt(0)).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                viewController.handleAction(negative.field.action, negative.field)
            }
        })
        var buttonContainer = LinearLayout(context)
        buttonContainer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        buttonContainer.orientation = HORIZONTAL
        buttonContainer.addView(negative)
        buttonContainer.addView(positive)
        addView(stars)
        addView(buttonContainer)

        // Registers this widget as the field's view, so lookups through field.view reach it.
        field.view = this
    }

    private fun sendRating() {
        // Nothing is sent when there is no screen, no hidden "consult_id" field, or that field has
        // no text.
        val screen = viewController.screen ?: return
        val consultField = screen.hiddenFields?.firstOrNull { it.name == "consult_id" }

        val consultId = consultField?.text ?: return
        GlobalScope.launch {
            ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST, "/submit_rating", hashMapOf(
                    "answer" to stars.getFieldValue(),
                    "consult_id" to consultId
                ), false
            )
        }
    }


    override fun getField(): Field = field

    override fun getFieldValue(): Any? {
       return stars.getFieldValue()
    }

    override fun setFieldValue(newValue: Any?) {

    }

    /**
     * Cancel button field: bold text with a localized title and a dialog "dismiss" action, which
     * the cancel click forwards.
     */
    private fun negativeField(): Field {
        val field = Field()
        field.type = "text"
        field.title = ApiInstance.activityHelper.getLocalizedString("survey_negative_button")

        field.params = arrayListOf("TDFieldOptionBold")

        val action = Action()
        action.type = "dialog"
        action.value = "dismiss"
        field.action = action

        return field
    }

    /**
     * Sets no action; the submit click uses the outer field's action instead.
     */
    private fun positiveField(): Field {
        val field = Field()
        field.type = "callToActionButton"
        field.color = "purple"
        field.title = ApiInstance.activityHelper.getLocalizedString("survey_positive_button")

        return field
    }

    override fun conditionalFieldAction() {
    }

    override fun onConfigurationChanged() {
    }

    override fun getBottomMargin() = 0
}
