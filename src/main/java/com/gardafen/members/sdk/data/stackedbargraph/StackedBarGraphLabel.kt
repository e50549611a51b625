/*
 * Holds the axis labels for a stacked bar graph, built from a JSON object by the companion's
 * fromJson, which reads an optional list of label strings plus integer min, max and step values.
 */
package com.gardafen.members.sdk.data.stackedbargraph

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONArray
import org.json.JSONObject

data class StackedBarGraphLabel(
    val labelValues: List<String>?,
    val labelMin: Int,
    val labelMax: Int,
    val labelStep: Int
) {
    /**
     * Integer division truncates, so min 0, max 10 and step 3 give 3 steps; a step of 0 gives 0
     * steps.
     */
    val steps: Int
        get() = if (labelStep != 0) (labelMax - labelMin) / labelStep else 0

    companion object Factory : JsonDeserializable<StackedBarGraphLabel> {
        private const val VALUES = "values"
        private const val LABEL_MIN = "label_min"
        private const val LABEL_MAX = "label_max"
        private const val LABEL_STEP = "label_step"

        override fun fromJson(rawData: JSONObject): StackedBarGraphLabel {

            // region Values
            val values: JSONArray? = rawData.optJSONArray(VALUES)
            // Each array element is turned into text by string templating, so a number becomes its
            // decimal text; a missing or non-array "values" entry leaves the list null rather than
            // empty.
            val labelValues: List<String>? =
                values?.let { array ->
                    (0 until array.length()).map {
                        "${array.opt(it)}"
                    }
                }
            // endregion

            // region Min, Max, Step
            val labelMin: Int = rawData.optInt(LABEL_MIN)
            val labelMax: Int = rawData.optInt(LABEL_MAX)
            // optInt yields 0 for an absent or non-numeric key, so a missing label_step leaves
            // labelStep at 0.
            val labelStep: Int = rawData.optInt(LABEL_STEP)
            // endregion

            return StackedBarGraphLabel(
                labelValues = labelValues,
                labelMin = labelMin,
                labelMax = labelMax,
                labelStep = labelStep
            )
        }


    }

}
