/*
 * Helpers that let a BaseViewController add or remove a screen field's view on request from a JSON
 * object. createField and deleteField both read a field name and a root container name, look the
 * field up among the controller's screen fields, and resolve the container through
 * getRootViewContainer. When the field or its view is null, or the container is not a ViewGroup,
 * they do nothing. screenViews flattens every field's views in field order.
 */
@file:JvmName("BaseViewControllerUtils")

package com.gardafen.members.sdk.utils.extensions

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.allViews
import org.json.JSONObject

internal val BaseViewController.screenViews: List<View> get() =
    screenData.fields.flatMap { it.allViews() }

private const val FIELD_NAME = "fieldName"
private const val FIELD_POS = "fieldPosition"
private const val ROOT_NAME = "rootName"
internal fun BaseViewController.createField(jsonObject: JSONObject) {
    val fieldName = jsonObject.optString(FIELD_NAME, "")
    // A missing position becomes -1 and is passed as is to createViewForField.
    val fieldPosition = jsonObject.optInt(FIELD_POS, -1)
    // A missing or unrecognised root name falls back to UNKNOWN, which getRootViewContainer maps
    // to null, so the call does nothing.
    val rootViewContainer = RootViewContainers.Factory.fromStringOrNull(jsonObject.optString(ROOT_NAME, ""))
        ?: RootViewContainers.UNKNOWN
    val field = Field.getFieldByName(screenData.fields, fieldName)
    if (field != null) {
        when (val container = getRootViewContainer(rootViewContainer, this)) {
            is ViewGroup -> {
                createViewForField(container, fieldPosition, field)
            }
        }
    }
}

internal fun BaseViewController.deleteField(jsonObject: JSONObject) {
    val fieldName = jsonObject.optString(FIELD_NAME, "")
    val rootViewContainer = RootViewContainers.Factory.fromStringOrNull(jsonObject.optString(ROOT_NAME, ""))
        ?: RootViewContainers.UNKNOWN

    val field = Field.getFieldByName(screenData.fields, fieldName)
    val view = field?.view

    if (view != null) {
        when (val container = getRootViewContainer(rootViewContainer, this)) {
            is ViewGroup -> {
                // Only the view is detached; the field stays in screenData.fields and keeps its
                // view reference, so a later createField can work with the same field.
                container.removeView(view)
            }
        }
    }
}

// Maps a root container name to the view group that holds it, if any.
@SuppressLint("WrongConstant")
private fun getRootViewContainer(
    rootViewContainer: RootViewContainers,
    controller: BaseViewController
): ViewGroup? {
    return when (rootViewContainer) {
        RootViewContainers.CONTAINER_ROOT_VIEW -> controller.screenItemsContainer as ViewGroup

        RootViewContainers.FOOTER_ROOT_VIEW -> controller.footerItemsContainer as ViewGroup

        RootViewContainers.PROGRESS_BAR_ROOT_VIEW -> controller.navigationController.progressBar as ViewGroup

        // Uses as?, so a root view that is not a ViewGroup yields null and the caller does
        // nothing; the branches above use a plain cast instead.
        RootViewContainers.SCREEN_CONTAINER_ROOT_VIEW -> controller.navigationController.rootView as? ViewGroup

        else -> null
    }
}
