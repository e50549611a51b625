/*
 * Draws a row of check or empty circle icons on top of a horizontal line image, one icon per entry
 * in a field's JSON data. The view sets itself on its Field when constructed. When Compose calls
 * Content, the field's "fields" data is passed through a registered JSONObject deserializer if one
 * exists. Each child object's "active" flag becomes a Boolean, and each Boolean picks a drawable.
 * The create helper builds the view and adds it to the parent at the given position, and it
 * applies layout params only when the parent is a ConstraintLayout.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.painterResource
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

class SleepTrackerProgressBar(context: Context, private val field: Field): AbstractComposeView(context) {

    init {
        // Points the field back to this view as soon as the view exists.
        field.view = this
    }

    @Composable
    override fun Content() {
        SleepTracker(getSleepTrackerItems())
    }

    private fun getSleepTrackerItems(): List<Int> {
        // Icons follow the JSON key iteration order: true becomes the check icon and false becomes
        // the empty circle.
        return parseSleepTrackerFields().map { isChecked ->
            if (isChecked) R.drawable.ic_tdh_sleeptracker_check_circle
            else R.drawable.ic_tdh_sleeptracker_empty_circle
        }
    }

    private fun parseSleepTrackerFields(): List<Boolean> {
        val data = Misc.fieldDataObject(field, SLEEP_TRACKER_FIELDS)
        // Runs the data through the registered JSONObject deserializer, falling back to the raw object
        val json: JSONObject? = if (data is JSONObject) {
            val container = JsonDeserializableContainer
            val deserializable = runCatching {
                val found = container.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializable::class.simpleName + "] found for class " + JSONObject::class +
                            ". It should be added manually to " + container::class.qualifiedName + ".jsonDeserializableMap"
                    )
                @Suppress("UNCHECKED_CAST")
                found as? JsonDeserializable<JSONObject>
                    ?: throw IllegalStateException(
                        "Deserializable [" + found::class + "] can not be cast to [" + JSONObject::class + "]"
                    )
            }.onFailure {
                // A failed lookup is logged and swallowed, so the raw object is still used and
                // rendering goes on.
                Logger.TDLogE(container, it.message)
            }.getOrNull()
            // The raw data is used when no deserializer is found, when the cast fails, or when
            // fromJsonOrNull returns null. Data that is not a JSONObject gives an empty list and
            // so no icons.
            deserializable?.fromJsonOrNull(data) ?: data
        } else {
            null
        }
        return json?.let {
            parseFields(it)
        } ?: emptyList()
    }

    private fun parseFields(json: JSONObject): List<Boolean> {
        // Keys whose value is not a JSONObject are skipped. A child without "active" counts as
        // false, because optBoolean defaults to false. For example,
        // {"a":{"active":true},"b":5,"c":{}} gives [true, false].
        return json.keys().asSequence().mapNotNull {
            val obj = json.optJSONObject(it)
            obj?.optBoolean(FIELD_ACTIVE)
        }.toList()
    }

    companion object {

        const val TYPE = "sleep_tracker_progress_bar"
        const val SLEEP_TRACKER_DATA = "sleep_tracker"
        const val FIELD_ACTIVE = "active"
        const val SLEEP_TRACKER_FIELDS = "fields"

        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int
        ): Boolean {
            val sleepTrackerComposeView = SleepTrackerProgressBar(context, field)
            // The result reports whether the view was added, and the layout-param step after it
            // does not change that result.
            val added = UIFactory.Helpers.addFieldWithParams(context, root, position, sleepTrackerComposeView, field)

            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return added
        }
    }

}

@Composable
fun SleepTracker(items: List<Int>) {
    // The line image fills the width behind the icon row, and the row is centered over it.
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(id = R.drawable.ic_tdh_sleeptracker_line),
            contentDescription = "",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Spacers go only between icons, never after the last one. Three items give icon,
            // spacer, icon, spacer, icon.
            items.forEachIndexed { index, item ->
                SleepTrackerItem(item, addSpacer = index != items.lastIndex)
            }
        }
    }
}

@Composable
fun RowScope.SleepTrackerItem(resourceId: Int, addSpacer:Boolean) {
    Image(
        painter = painterResource(id = resourceId),
        contentDescription = ""
    )
    if (addSpacer) {
        // Giving every spacer weight 1 splits the row's leftover width equally among the gaps.
        Spacer(Modifier.weight(1f))
    }
}
