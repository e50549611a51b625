/*
 * Compose-backed field view that renders a calendar from the field's JSON data. The create
 * function adds the view to the root, and applies layout params only when the root is a
 * ConstraintLayout. Construction registers the view on the field and copies the layout's
 * typography into font settings held on the companion, which every instance shares. Calendar data
 * is parsed lazily on first composition and may pass through a registered JSONObject deserializer.
 * When parsing yields nothing, nothing is composed.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.font.FontFamily
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.tdcalendar.CalendarData
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

class CalendarView(
    context: Context,
    private val field: Field,
    private val controller: BaseViewController,
) : AbstractComposeView(context) {

    companion object {
        const val TYPE = "calendar"
        private const val CALENDAR = "calendar"
        const val URL = "url"
        const val DEFAULT_COLOR = "0xFFFFFF"

        /**
         * These are shared by every CalendarView. Each construction whose layout has a typography
         * overwrites them, so the last one built wins.
         */
        var fontFamily: FontFamily = FontFamily.SansSerif
        var fontSize: Float = 20.0f

        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: BaseViewController,
        ): Boolean {
            val view = CalendarView(context, field, controller)
            val value = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return value
        }
    }

    /**
     * Parsed once, on first access. A null result also stays cached, so later compositions show
     * nothing.
     */
    private val calendarData: CalendarData? by lazy { parseCalendarData() }

    init {
        field.view = this
        // Fields without a typography leave the current shared font untouched.
        with(TextTypography.fromLayoutOrNull(field.layout)) {
            this?.let {
                fontFamily = FontFamily(font.toTypeface())
                fontSize = textSize
            }
        }
    }

    @Composable
    override fun Content() = calendarData?.let { Calendar(data = it, controller = controller) } ?: kotlin.run { }

    private fun parseCalendarData(): CalendarData? {
        return (Misc.fieldDataObject(field, CALENDAR) as? JSONObject)?.let { json ->
            // Optionally transform the JSON through a registered deserializer, falling back to the raw object
            val container = JsonDeserializableContainer
            // Any failure, whether a missing map entry or an entry of the wrong type, is logged
            // and yields null, so the raw JSON is used instead.
            val deserializable = runCatching {
                val found = container.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                    )
                @Suppress("UNCHECKED_CAST")
                found as? JsonDeserializable<JSONObject>
                    ?: throw IllegalStateException(
                        "Deserializable [${found::class}] can not be cast to [${JSONObject::class}]"
                    )
            }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
            // If the deserializer returns null, the original JSON is kept.
            deserializable?.fromJsonOrNull(json) ?: json
        }?.let {
            CalendarData.Factory.fromJson(it)
        }
    }
}
