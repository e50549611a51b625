/*
 * Helpers that give a field's share of a row's width and decide whether it fits into the current
 * alignment row.
 */
@file:JvmName("FieldsAlignmentContainerKt")

package com.gardafen.members.sdk.ui

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field

internal fun isFractionSized(field: Field) = fillRatio(field) < 1f

/**
 * The first matching option wins, checked half, then third, then two thirds; with no option the
 * field takes the full width.
 */
internal fun fillRatio(field: Field) =
        if (field.params.contains("TDFieldOptionHalfSize")) {
            .5f
        } else if (field.params.contains("TDFieldOptionThirdSize")) {
            1 / 3f
        } else if (field.params.contains("TDFieldOptionTwoThirdsSize")) {
            2 / 3f
        } else {
            1f
        }

internal fun lastAlignmentContainer(viewGroup: ViewGroup,
                                    row: Int,
                                    field: Field): Pair<FieldsAlignmentContainer?, Boolean> {
    val container = viewGroup.getChildAt(row)
    return if (container is FieldsAlignmentContainer) {
        // Example: a row at 0.5 fits another half, since the total is 1.0, but not a two-thirds
        // field.
        Pair(container, (container.filledRatio + fillRatio(field)) <= 1f)
    } else {
        Pair(null, false)
    }
}
