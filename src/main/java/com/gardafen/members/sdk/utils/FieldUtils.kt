@file:JvmName("FieldUtils")

package com.gardafen.members.sdk.utils

import android.view.View
import androidx.core.view.allViews

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.views.Padding

import org.json.JSONObject

fun Field.isHeading(): Boolean {
    return this.params?.contains("TDFieldOptionHeading") ?: false
}

fun Field.isOptional(): Boolean {
    return this.params?.contains("TDFieldOptionIsOptional") ?: false
}

@Suppress("unused", "UNUSED_PARAMETER")
fun Field.isActionable(): Boolean = this.action != null || this.clickActionListener != null


fun Field.isLinkable(): Boolean {
    val links = this.links
    return this.title != null && !links.isNullOrEmpty()
}

/**
 * Needs at least one link that is not a bold marker and whose text appears in the title.
 */
fun Field.isRealLinkable(): Boolean {
    val links = this.links
    return this.title != null && !links.isNullOrEmpty() &&
            links.any { it.isRealLink() && containsLinkInTitle(it) }
}

fun Field.isHTML(): Boolean {
    return this.params?.contains("TDFieldOptionHTML") ?: false
}

fun Field.isMarkdown(): Boolean {
    return this.params?.contains("TDFieldOptionMarkdown") ?: false
}

fun Field.isDatePicker(): Boolean {
    val params = this.params
    return params?.contains("TDFieldOptionDatePicker") ?: false
}

/**
 * True for an action with a non-empty type, or for a title with a real link in it.
 */
fun Field.isFocusable(): Boolean {
    val action = this.action
    // A listener without an action never passes this check, because a null action gives a null
    // type, which counts as empty.
    if ((action != null || this.clickActionListener != null) &&
        !action?.type.isNullOrEmpty()
    ) {
        return true
    }
    return this.isRealLinkable()
}

val Field.fieldData: JSONObject?
    get() {
        val data = this.data
        // A field_data value that is not a JSONObject gives null.
        return data?.get("field_data") as? JSONObject
    }

// Links pointing to "http://bold" only mark bold text, not a real target
fun Link.isRealLink(): Boolean = this.url != "http://bold"

fun Field.containsLinkInTitle(link: Link?): Boolean {
    // A null link, link text or title counts as not contained.
    val string = link?.string ?: return false
    val title = this.title ?: return false
    return title.contains(string)
}

/**
 * Gives null when the name is missing or the view is not of type V.
 */
inline fun <reified V: View> BaseViewController.findFieldByName(name: String): V? {
    return this.fields[name] as? V
}

/**
 * This field and its child fields. Field.fields is the list the field itself stands in (its
 * siblings), not children, so a parsed field has none.
 */
fun Field.allFields(): List<Field> = listOf(this)

/**
 * The field's view and every view inside it; a field without a view has none.
 */
fun Field.allViews(): List<View> = view?.allViews?.toList() ?: emptyList()

/**
 * The first field that matches [predicate], depth first; child fields ([allFields]) are searched
 * only with [searchChildren].
 */
fun List<Field>.findFieldBy(searchChildren: Boolean, predicate: (Field) -> Boolean): Field? =
    (if (searchChildren) flatMap { it.allFields() } else this).firstOrNull(predicate)

/**
 * A deep copy with its own padding, so changing the copy's padding leaves this field as it is.
 */
fun Field.copy(): Field = deepCopy(fields, screen, screenFooter, screenHiddenFields, conditional).also {
    it.padding = Padding().apply {
        left = padding.left
        top = padding.top
        right = padding.right
        bottom = padding.bottom
    }
}

private fun Field.fieldDataInt(key: String): Int? = fieldData?.opt(key) as? Int

val Field.minLength: Int?
    get() = fieldDataInt("minLength")

val Field.maxLength: Int?
    get() = fieldDataInt("maxLength")

val Field.numberOfLines: Int?
    get() = fieldDataInt("numberOfLines")

/**
 * Day first with the international format option, month first otherwise.
 */
val Field.datePattern: String
    get() = if (params?.contains("TDFieldOptionInternationalFormat") == true) "dd/MM/yyyy" else "MM/dd/yyyy"

/**
 * The accessibility label when it has text, else the title.
 */
val Field.accessibilityLabelOrTitle: String?
    get() = accessibilityLabel?.takeIf { it.isNotBlank() } ?: title

fun Field.isSystemMessage(): Boolean = listOf(
    "TDFieldOptionMessagingAutoResponse",
    "TDFieldOptionMessagingActionList",
    "TDFieldOptionMessagingSystem"
).any { params?.contains(it) == true }
