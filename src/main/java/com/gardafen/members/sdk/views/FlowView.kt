/*
 * Lays out a field's nested field views in rows that wrap when the width runs out, using a
 * ConstraintLayout Flow helper. create finds or makes a Container, adds the Flow to it and applies
 * the field's layout params. The constructor then sets chain style, gaps and wrapping from the
 * field data. It builds each child view into that same container and passes their ids to the Flow
 * as referencedIds.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.ui.Container
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

class FlowView(
    context: Context,
    private val rootView: ConstraintLayout,
    private val field: Field,
    private val uiFactory: UIFactory
) : Flow(context) {

    companion object {

        private const val FLOW_STYLE_KEY = "flow_style"
        private const val HORIZONTAL_SPACING_KEY = "horizontal_spacing"
        private const val VERTICAL_SPACING_KEY = "vertical_spacing"

        /**
         * Type of flow view container
         */
        internal const val TYPE = "flow"

        /**
         * Creates flow view container
         *
         * @param context activity to which FlowView will be added
         * @param root view to which FlowView will be added
         * @param field Field object on which JSON configuration for this view is based
         * @param position position in rootGroup view to which view has to be added
         *
         * @return true
         */
        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            uiFactory: UIFactory
        ): Boolean {
            // A Container root is reused as is; any other root gets a new Container inserted at
            // position, which then holds both the Flow and its child views.
            val rootContainer = if (root is Container) root else Container(context, field).also {
                UIFactory.Helpers.addToRootView(it, root, position)
            }

            val flow = FlowView(context, rootContainer, field, uiFactory)

            UIFactory.Helpers.addToRootView(flow, rootContainer, -1)

            UIFactory.Helpers.applyFieldLayoutParams(context, field)

            return true
        }
    }

    init {
        field.view = this
        initLayout()
        // Children are built after initLayout, and their ids become the Flow's references in field
        // order.
        referencedIds = createFlowViews().toIntArray()
    }

    private fun initLayout() {
        // Width stretches between the parent's start and end, so the Flow knows how far a row may
        // grow before wrapping; height follows its rows.
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }
        setHorizontalStyle(getFlowStyle().value)

        getItemSpacing(HORIZONTAL_SPACING_KEY)?.let { setHorizontalGap(it) }
        getItemSpacing(VERTICAL_SPACING_KEY)?.let { setVerticalGap(it) }

        // WRAP_CHAIN moves items that don't fit to a new row, each row its own chain; horizontal
        // bias 0 pins packed rows to the start side.
        setWrapMode(WRAP_CHAIN)
        setHorizontalBias(0.0f)
    }

    /**
     * Reads the field data stored under [key]; JSON objects are deserialized with the
     * [JsonDeserializable] registered for [T], other values are used when they already are a [T].
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> fieldData(key: String): T? {
        val data = Misc.fieldDataObject(field, key)
        if (data !is JSONObject) return data as? T
        val container = JsonDeserializableContainer
        val deserializer = runCatching {
            val deserializable = container.jsonDeserializableMap[T::class]
                ?: throw IllegalStateException(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                )
            deserializable as? JsonDeserializable<T>
                ?: throw IllegalStateException(
                    "Deserializable [${deserializable::class}] can not be cast to [${T::class}]"
                )
        }.onFailure {
            Logger.TDLogE(container, it.message)
        }.getOrNull()
        // Falls back to a plain cast when no usable deserializer exists or it returns null; for a
        // JSONObject that cast gives null unless T accepts JSONObject.
        return deserializer?.fromJsonOrNull(data) ?: data as? T
    }

    /**
     * A missing or unknown flow_style yields SPREAD_INSIDE; the enum's value is the
     * ConstraintLayout chain style passed to setHorizontalStyle.
     */
    private fun getFlowStyle(): FlowStyle =
        fieldData<String>(FLOW_STYLE_KEY)
            ?.let { FlowStyle.fromStringOrNull(it) } ?: FlowStyle.SPREAD_INSIDE

    /**
     * Spacing is read in dp and converted to pixels; a missing key leaves the Flow's default gap.
     */
    private fun getItemSpacing(key: String): Int? =
        fieldData<Int>(key)
            ?.let { NumberUtils.dpToPx(it) }


    /**
     * Flattens the containerFields of every field layout into one ordered list and builds a view
     * for each.
     */
    private fun createFlowViews(): List<Int> {
        var fields = mutableListOf<Field>()
        val fieldLayouts: List<FieldLayout> =
            field.fieldLayouts
        for (fLayout in fieldLayouts) {
            fields.addAll(fLayout.containerFields)

        }
        return fields.map { createFlowView(it) }
    }

    private fun createFlowView(field: Field): Int {
        // The child view is placed in rootView beside the Flow and read back through field.view.
        uiFactory.createFieldView(rootView, -1, field)
        val flowView = field.view
        // The cast throws unless the child carries ConstraintLayout params; width is forced to
        // WRAP_CONTENT so each item keeps its natural width and rows can wrap.
        val layoutParams = (flowView.layoutParams as ConstraintLayout.LayoutParams)
        layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
        flowView.layoutParams = layoutParams
        return field.view.id
    }

    internal enum class FlowStyle(override val string: String, val value: Int) : StringRepresentable {
        PACKED("packed", 2),
        SPREAD_INSIDE("spread_inside", 1);

        /**
         * Factory supplies fromStringOrNull, which matches flow_style against each constant's
         * string.
         */
        companion object Factory : EnumFactory<FlowStyle>(FlowStyle::class)
    }
}
