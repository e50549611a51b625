/*
 * Shows a stacked bar graph, built with Compose, from the "graph" entry of a Field's data. The
 * view registers itself on its Field when constructed. The graph data is parsed lazily on first
 * composition: it goes through the registered JSONObject deserializer and then through
 * StackedBarGraphData.Factory. The companion's create builds the view and inserts it into the root
 * at the given position, then applies field layout params only for ConstraintLayout roots.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.stackedbargraph.StackedBarGraphData
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

/**
 * Stacked Bar Graph implementation.
 */
class StackedBarGraph(context: Context, private val field: Field) : AbstractComposeView(context) {

    init {
        // Runs at construction, so the field points to this view before it is added or composed.
        field.view = this
    }

    /**
     * Parsing runs once, on the first Content call; a null result is cached too, so a failed parse
     * leaves the graph empty for the view's lifetime.
     */
    private val graphData: StackedBarGraphData? by lazy { parseGraphData() }

    @Composable
    override fun Content() {
        graphData?.let { BarGraph(graphData = it) }
    }

    private fun parseGraphData(): StackedBarGraphData? {
        val json = Misc.fieldDataObject(field, GRAPH_DATA)
        // Runs the registered JSONObject deserializer, falling back to the raw object when it is missing or yields null.
        val jsonObject = if (json is JSONObject) {
            val deserializable = runCatching {
                val found = JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                    )
                @Suppress("UNCHECKED_CAST")
                found as? JsonDeserializable<JSONObject>
                    ?: throw IllegalStateException("Deserializable [${found::class}] can not be cast to [${JSONObject::class}]")
            }.onFailure {
                Logger.TDLogE(JsonDeserializableContainer, it.message)
            }.getOrNull()
            deserializable?.fromJsonOrNull(json) ?: json
        } else {
            // Absent or non-JSONObject graph data yields null, so nothing is drawn.
            null
        }
        return jsonObject?.let(StackedBarGraphData.Factory::fromJson)
    }

    companion object {
        const val TYPE = "barGraph"
        const val GRAPH_DATA = "graph"
        const val BAR_SPACER_HEIGHT = 5f
        const val BAR_BACKGROUND_COLOR = "0xEFF1F1"
        /**
         * Held in the companion, so every StackedBarGraph instance shares this list, and nothing
         * here clears it.
         */
        val xAxisGridPosition = mutableListOf<Float>()

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            val barGraph = StackedBarGraph(context, field)

            val fieldAdded = UIFactory.Helpers.addFieldWithParams(
                activity = context,
                root = root,
                position = position,
                view = barGraph,
                field = field
            )

            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity = context, field = field)
            }

            // Reports only whether the field was added; the layout-param step does not affect the
            // result.
            return fieldAdded
        }
    }
}
