/*
 * Copies the visibility stored in this ConstraintSet onto the views referenced by each Flow
 * helper, so views laid out by a Flow show the set's visibility. Only Flows that are direct
 * children of the layout are scanned, while their referenced views are looked up anywhere in the
 * layout's subtree.
 */
@file:JvmName("ConstraintSetUtils")

package com.gardafen.members.sdk.utils.extensions

import android.annotation.SuppressLint
import android.view.View
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children

@SuppressLint("RestrictedApi")
internal fun ConstraintSet.applyFlowChildrenVisibilityTo(constraintLayout: ConstraintLayout) {
    constraintLayout
        .children
        .filterIsInstance<Flow>()
        .forEach {
            it.referencedIds.forEach { id ->
                constraintLayout.findViewById<View>(id)!!.visibility =
                    getConstraint(id).propertySet.visibility
            }
        }
}
