/*
 * Draws a row of tappable star icons for a rating field and turns the tapped star into the field's
 * value. The star count comes from the field's field_data answers array, or is 5 when there is
 * none. A tap stores the 1-based rating, calls the optional listener, announces the choice under
 * TalkBack and redraws the stars. The value is the answer text for that rating when answers exist,
 * and otherwise the rating number as a string.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler

import org.json.JSONArray
import org.json.JSONObject

class FormSurvey(context: Context, private val field: Field) : LinearLayout(context), FieldValueHandler {

    var listener: ((Int) -> Unit)? = null
    private var selectedRating: Int = 0
    private var answerArray: JSONArray? = null

    override fun getField(): Field = field

    /**
     * Example: with 3 answers, a tap on the third star gives answers[2]. With no answers, a tap on
     * the second star gives "2", and the value is "0" before any tap.
     */
    override fun getFieldValue(): String = if (answerArray != null && selectedRating > 0) {
            answerArray!!.get(selectedRating - 1) as String
        } else {
            selectedRating.toString()
        }

    init {

        field.view = this

        orientation = HORIZONTAL

        // The row is 100dp tall, with a 16dp bottom margin and 16dp padding on every side.
        val heightInPx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
        val marginInPx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()

        layoutParams =  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPx).apply {
            setMargins(0, 0, 0, marginInPx)
        }
        setPadding(marginInPx, marginInPx, marginInPx, marginInPx)

        val onClickListener = object : OnClickListener {
            override fun onClick(view: View?) {
                // Only star ImageViews are added as children, so a child index maps directly to a
                // rating: index 0 becomes 1.
                val index = indexOfChild(view)
                selectedRating = index + 1
                listener?.invoke(selectedRating)
                announceSelection(selectedRating)
                for (i in 0 until childCount) {
                    val imageView = getChildAt(i) as ImageView
                    // Stars before the rating are filled and the rest are emptied; for example,
                    // rating 3 of 5 fills indices 0 to 2.
                    if(i < selectedRating){
                        imageView.setImageResource(R.drawable.ic_star_filled)
                    } else {
                        imageView.setImageResource(R.drawable.ic_star_empty)
                    }
                }
            }
        }

        //Initialize answer array
        val data = field.data["field_data"] as JSONObject
        // The answers key is optional. When it is absent, answerArray stays null, and both the
        // star count and the value fall back to the plain rating.
        answerArray = data.optJSONArray("answers")

        val answerCount = answerArray?.length() ?: 5
        for (i in 0 until answerCount) {
            ImageView(context).apply {
                setImageResource(R.drawable.ic_star_empty)
                setColorFilter(ColorUtils.colorForColorString(context, "purple"))
                setOnClickListener(onClickListener)
                layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                // Each star is labelled with its 1-based position for screen readers.
                contentDescription = ApiInstance.activityHelper.getLocalizedString("survey_rating_icon", i + 1)
                isClickable = true
                addView(this)
            }
        }
    }

    override fun conditionalFieldAction() {
    }

    override fun onConfigurationChanged() {
    }

    fun valueListener(listener: ((Int) -> Unit)) {
        this.listener = listener
    }

    /**
     * Does nothing unless TalkBack is on; otherwise it announces the localized label of the chosen
     * star.
     */
    private fun announceSelection(selectedRating: Int) {
        if (!ApiInstance.isTalkbackEnabled()) return
        val selectedRatingStr = ApiInstance.activityHelper.getLocalizedString("survey_rating_icon", selectedRating)
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s selected.", selectedRatingStr))
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun getBottomMargin() = 0

    companion object {

        var TYPE : String = "formSurvey"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position : Int): Boolean {

            val survey = FormSurvey(context, field)
            UIFactory.Helpers.addToRootView(survey, root, position)
            if (root is ConstraintLayout)
                UIFactory.Helpers.applyFieldLayoutParams(context, field)

            return true
        }

    }
}
