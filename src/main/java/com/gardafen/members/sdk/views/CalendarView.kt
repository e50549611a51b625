/*
 * Compose-backed field view that renders a calendar from the field's JSON data. The create
 * function adds the view to the root, and applies layout params only when the root is a
 * ConstraintLayout. Construction registers the view on the field and copies the layout's
 * typography into font settings held on the companion, which every instance shares. Calendar data
 * is parsed lazily on first composition and may pass through a registered JSONObject deserializer.
 * When parsing yields nothing, nothing is composed.
 *
 * Draws a calendar grid in Jetpack Compose from CalendarData. Calendar stacks a Header row of
 * day-name labels above a Body that splits data.body into rows of equal width. Each cell is a
 * CalendarItem: a 45dp circle coloured from hex strings through getColor, whose text sends its
 * link to the controller as a "url" action when tapped. Header labels are hidden from
 * accessibility services, while each cell exposes only its ariaLabel as its content description.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.tdcalendar.CalendarData
import com.gardafen.members.sdk.data.tdcalendar.CalendarHeader
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import kotlin.math.ceil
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

/**
 * Turns a hex string into a Compose Color through ColorUtils.colorFromHex; a blank string is never
 * parsed and yields white instead.
 */
private fun getColor(hex: String): Color {
    val color = if (hex.isNotBlank()) {
        Color(ColorUtils.colorFromHex(hex, 1))
    } else {
        Color.White
    }

    return color
}

@Composable
fun Calendar(data: CalendarData, controller: BaseViewController?) = Column(
    Modifier
        .fillMaxWidth()
        .background(Color.White)
        .clickable {  }, 
    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
) {
    // A null header still produces an empty Header row, so the body layout stays the same.
    Header(data.header)
    Body(data, controller = controller)
}

@Composable
fun Header(header: CalendarHeader?) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .padding(0.dp, 0.dp, 0.dp, 8.dp)
        .clearAndSetSemantics {  },
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.Top
) {
    if (header != null) {
        for (label in header.label) {
            Box(
                modifier = Modifier.size(45.dp),
                contentAlignment = Alignment.Center
            ) {
                // Each label must be at least labelLength characters long, or substring throws.
                Text(label.substring(0, header.labelLength), color = getColor("0x373939"), fontSize = 20.sp, fontFamily = CalendarView.fontFamily)
            }
        }
    }
}

@Composable
fun Body(data: CalendarData, controller: BaseViewController?) {
    val header = data.header
    // The column count follows the number of header labels, or 7 without a header; rows is rounded
    // up, so 31 days over 7 columns gives 4.43, which becomes 5 rows.
    val maxDays = header?.label?.size ?: 7
    val rows = ceil((data.body.size.toDouble() / maxDays)).toInt()
    
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until rows) {
            val rowIndex = row * maxDays
            // The last row stops at body.size so a partial final week never reads past the list;
            // with 31 days, row 4 covers indices 28 to 30.
            val endIndex = if (row == rows - 1) data.body.size else rowIndex + maxDays
            val daysSubset = data.body.subList(rowIndex, endIndex)
            
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Every row emits exactly maxDays cells so SpaceBetween lines up the columns
                // across all rows.
                for (day in 0 until maxDays) {
                    // A short last row is filled up with empty cells
                    if (day > daysSubset.lastIndex) {
                        CalendarItem()
                    } else {
                        val date = daysSubset[day]
                        CalendarItem(date.value, date.textColor, date.backgroundColour, date.borderColour, date.link, date.ariaLabel, controller)
                    }
                }
            }
        }
    }
}

/**
 * With the defaults, this draws a blank white circle with no link or label, which is what filler
 * cells use.
 */
@Composable
fun CalendarItem(
    text: String = "",
    textColor: String = "0xFFFFFF",
    backgroundColor: String = "0xFFFFFF",
    strokeColor: String = "0xFFFFFF",
    link: String = "",
    ariaLabel: String = "",
    controller: BaseViewController? = null
) {
    // clip comes before background so the fill is circular. clearAndSetSemantics drops the child
    // semantics and exposes only ariaLabel. remember, keyed on ariaLabel, reuses the same lambda
    // until the label changes.
    val mergedSemantics = Modifier
        .size(45.dp)
        .clip(CircleShape)
        .background(getColor(backgroundColor))
        .border(2.dp, getColor(strokeColor), shape = CircleShape)
        .semantics(mergeDescendants = ariaLabel.isNotBlank()) {}
        .clearAndSetSemantics(remember<SemanticsPropertyReceiver.() -> Unit>(ariaLabel) { { contentDescription = ariaLabel } })

    Box(
        modifier = mergedSemantics, contentAlignment = Alignment.TopStart, 
        ) {
        // Only the text is clickable, not the whole circle, and it shows no ripple because
        // indication is null.
        Text(text, modifier = Modifier
            .align(Alignment.Center)
            .clickable(interactionSource = MutableInteractionSource(), indication = null) {
                // A blank link makes the tap do nothing, and with a null controller the action is
                // dropped.
                if (link.isNotBlank()) {
                    val action = Action().apply {
                        type = "url"
                        value = link
                    }
                    controller?.handleAction(action, null)
                }
            }.clearAndSetSemantics {  },
            color = getColor(textColor), fontSize = CalendarView.fontSize.sp, fontFamily = CalendarView.fontFamily)
    }
}
