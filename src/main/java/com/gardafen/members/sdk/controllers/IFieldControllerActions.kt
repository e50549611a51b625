/*
 * Defines what a form field can ask of the controller that hosts it. This covers running actions,
 * reading the screen and collected field values, opening links, the time zone, keyboard next and
 * key handling, and restoring saved accessibility focus.
 */
package com.gardafen.members.sdk.controllers

import android.view.KeyEvent
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormTextFieldContainer

interface IFieldControllerActions {
    fun handleAction(action: Action?, field: Field?)
    fun handleAction(action: Action?, field: Field?, overrideDisallowedAction: Boolean)
    val screen: Screen
    val fieldValues: HashMap<String, Any?>
    fun openUrl(url: String)
    fun openUrl(url: String, field: Field)
    val timeZone: String
    fun onFieldKeyEvent(field: FormTextFieldContainer, event: KeyEvent?): Boolean
    fun onFieldNextAction(field: FormTextFieldContainer)
    fun focusSavedAccessibilityView()
}
