/*
 * Shows or hides a view from a "visible" or "gone" value, and can animate the change. handle
 * resolves the value through the Visibility enum factory, then handleAnimation reads an optional
 * "animation" entry from the data and starts a delayed transition on an enclosing container. That
 * transition has to begin before the visibility is set, so the framework records the old layout
 * and animates to the new one.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler

import org.json.JSONObject

class VisibilityPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type = FieldProperty.Type.VISIBILITY

    /**
     * Each string maps to the matching View constant. View.INVISIBLE has no entry here.
     */
    private enum class Visibility(override val string: String, val visibility: Int) : StringRepresentable {
        VISIBLE("visible", View.VISIBLE),
        GONE("gone", View.GONE)
        ;
        companion object Factory : EnumFactory<Visibility>(Visibility::class)
    }

    private enum class Animation(override val string: String) : StringRepresentable {
        UPDATE_LAYOUT("updateLayout")
        ;
        companion object Factory : EnumFactory<Animation>(Animation::class)
    }

    override fun handle(view: View, value: String?, data: JSONObject?) {
        val visibility = value?.let { Visibility.Factory.fromString(it) } ?: return
        // Returning on an unchanged visibility avoids starting a needless transition.
        if (view.visibility == visibility.visibility) return

        handleAnimation(view, data)

        view.visibility = visibility.visibility
    }

    private fun handleAnimation(view: View, data: JSONObject?) {
        if (data == null) return

        // An absent or unknown animation name returns without any transition.
        val animation = data.optString("animation")?.let { Animation.Factory.fromStringOrNull(it) } ?: return

        // Find out to what we should apply the animation
        val mainContainer = findParentViewGroupWithId(
            view,
            R.id.gardafen_screen_items_container
        ) ?: view.parent as? ViewGroup

        // If there is neither the screen items container nor a ViewGroup parent, the visibility
        // still changes, just without a transition.
        when (animation) {
            Animation.UPDATE_LAYOUT -> if (mainContainer != null) TransitionManager.beginDelayedTransition(mainContainer)
        }
    }
}
