/*
 * Wraps the video-call library's CameraPreview so a Field can be rendered as a camera preview
 * inside a form layout. The constructor configures the preview from the field's layout and stores
 * it as field.view. createCameraPreview then adds that view to a parent and, for ConstraintLayout
 * parents, applies the field's layout params afterward.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.utils.extensions.pxValueOrNull
import com.gardafen.videocallui.internal.CameraPreview

class CameraPreviewWrapper(context: Context, field: Field) {

    private val cameraPreview = CameraPreview(context)

    init {
        cameraPreview.setStringResource(defaultStringResource())
        // Width and height are applied only when the layout gives a value that converts to pixels;
        // otherwise the preview keeps its own size.
        field.layout?.width?.pxValueOrNull()?.also { w -> cameraPreview.updatePreviewWidth(w) }
        field.layout?.height?.pxValueOrNull()?.also { h -> cameraPreview.updatePreviewHeight(h) }
        field.view = cameraPreview
    }

    companion object {
        const val TYPE = "cameraPreview"

        /**
         * Helper for adding camera preview widget to given [root] [ViewGroup] at desired [position]
         * @return true if view was successfully added otherwise false
         */
        fun createCameraPreview(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = CameraPreviewWrapper(context, field).cameraPreview
            val isViewAdded = UIFactory.Helpers.addFieldWithParams(context, root, position, view, field)
            if (root is ConstraintLayout) {
                // This runs after the view is added, and its outcome does not affect the returned
                // value.
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return isViewAdded
        }
    }
}
