/*
 * Shows a field as a carousel where each page is a Container built from one of the field's
 * layouts. create builds the carousel, adds it to the root view at the given position and applies
 * the field's layout params. The page count handed to setUpCarousel and the pages built in
 * createPages both come from fieldLayouts, so the two counts match.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Container
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Logger

class ContainerCarousel(activity: Activity, field: Field,
                        val uiFactory: UIFactory) : CustomCarouselBase(activity, field) {

    companion object {
        var TYPE = "containerCarousel"

        /**
         * Always returns true.
         */
        fun create(context: Activity, root: ViewGroup, field: Field, position: Int, uiFactory: UIFactory): Boolean {
            ContainerCarousel(context, field, uiFactory).let {
                UIFactory.Helpers.addToRootView(it, root, position)
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    init {
        this.setUpCarousel(field.fieldLayouts.size)
    }

    override fun createPages(): ArrayList<View> {
        val pages: ArrayList<View> = arrayListOf()
        this.field.fieldLayouts.forEach {
            val container = Container(activity, field)
            // Copies the container's current constraints into its constraintSet before any fields
            // are laid out in it.
            container.constraintSet.clone(container)
            UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            // The page is added before its layout is filled, so a layout that throws still leaves
            // a page, and the page count keeps matching fieldLayouts.
            pages.add(container)
            try {
                uiFactory.setContainerLayout(container, field, it.containerFields)
            } catch (e: Exception) {
                Logger.TDLogE(this, "setContainerLayout error: ${e.message}")
            }
        }
        return pages
    }

    override fun onConfigurationChanged() {
        if (carousel == null) {
            return
        }

        // Height is cleared before every page is re-measured, and the layout params are applied
        // once all pages are done.
        carousel!!.height = 0
        for (v in carousel!!.pages) {
            if (v is Container) {
                v.onConfigurationChanged()
            }
            carousel!!.measurePage(v)
        }
        carousel!!.setLayoutParams()
    }
}
