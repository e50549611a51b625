/*
 * Builds android.graphics.Path outlines for a width-by-height box inset by borderOffset on every
 * side; the builders differ only in which corners are rounded. Each traces the outline clockwise
 * from the top edge. A rounded corner comes from arcTo on a square of side twice cornerRadius, and
 * the line arcTo draws to each arc's start forms the straight edges. No method keeps state, so
 * calls are independent.
 */
package com.gardafen.members.sdk.utils

import android.graphics.Path
import android.graphics.RectF

object PathBuildingUtil {

    @JvmStatic
    fun buildPathNoTopCorners(width: Int, height: Int, borderOffset: Float, cornerRadius: Float): Path {
        var roundedCornerContainerRect: RectF
        // Side of the square bounding a corner arc, i.e. the circle's diameter; cornerRadius 8
        // gives 16.
        val cornerDiameter = cornerRadius * 2F
        val path = Path()

        path.moveTo(borderOffset, borderOffset)
        path.lineTo(width - borderOffset, borderOffset)

        // Bottom-right corner square; with width 100, height 50, borderOffset 2 and radius 8 it
        // spans (82,32) to (98,48).
        roundedCornerContainerRect = RectF(
            width - borderOffset - cornerDiameter,
            height - borderOffset - cornerDiameter,
            width - borderOffset,
            height - borderOffset
        )
        // Starting at 360 degrees (the oval's right side) and sweeping 90 clockwise ends at its
        // bottom; arcTo first draws the right edge down to the arc start.
        path.arcTo(roundedCornerContainerRect, 360f, 90f)

        roundedCornerContainerRect = RectF(
            borderOffset,
            height - borderOffset - cornerDiameter,
            borderOffset + cornerDiameter,
            height - borderOffset
        )
        path.arcTo(roundedCornerContainerRect, 90f, 90f)

        // Left edge back up to the inset top edge; no close() follows, so the path stays open.
        path.lineTo(borderOffset, borderOffset)

        return path
    }


    @JvmStatic
    fun buildPathNoCorners(width: Int, height: Int, borderOffset: Float): Path {
        val path = Path()
        path.moveTo(borderOffset, borderOffset)
        path.lineTo(width - borderOffset, borderOffset)
        path.lineTo(width - borderOffset, height - borderOffset)
        path.lineTo(borderOffset, height - borderOffset)

        // close() adds the left edge from the bottom-left corner back to the start point.
        path.close()

        return path
    }


    @JvmStatic
    fun buildPathNoBotCorners(width: Int, height: Int, borderOffset: Float, cornerRadius: Float): Path {
        val cornerDiameter = cornerRadius * 2F
        val roundedCornerContainerRect = RectF(
            width - borderOffset - cornerDiameter,
            borderOffset,
            width - borderOffset,
            borderOffset + cornerDiameter
        )
        val path = Path()

        path.moveTo(cornerRadius, borderOffset)
        // From the oval's top (270) clockwise to its right side; arcTo first draws the top edge
        // from the start point.
        path.arcTo(roundedCornerContainerRect, 270f, 90f)

        // Bottom corners stay square: plain lines to each inset corner.
        path.lineTo(width - borderOffset, height - borderOffset)
        path.lineTo(borderOffset, height - borderOffset)
       
        // Top-left arc runs from the left side (180) to the top (270); arcTo draws the left edge
        // up to it, and the path ends there unclosed.
        path.arcTo(
            RectF(
                borderOffset,
                borderOffset,
                borderOffset + cornerDiameter,
                borderOffset + cornerDiameter
            ),
            180f,
            90f
        )

        return path
    }


    @JvmStatic
    fun buildDefaultPath(width: Int, height: Int, borderOffset: Float, cornerRadius: Float): Path {
        val cornerDiameter = cornerRadius * 2F
        val roundedCornerContainerRect = RectF(
            width - borderOffset - cornerDiameter,
            borderOffset,
            width - borderOffset,
            borderOffset + cornerDiameter
        )
        val path = Path()

        path.moveTo(cornerRadius, borderOffset)
        path.arcTo(roundedCornerContainerRect, 270f, 90f)

        // Each arcTo also draws the straight edge from the previous arc's end to this arc's start,
        // so four arcs give the full rounded rectangle.
        path.arcTo(
            RectF(
                width - borderOffset - cornerDiameter, height - borderOffset - cornerDiameter,
                width - borderOffset, height - borderOffset
            ),
            360f,
            90f
        )

        path.arcTo(
            RectF(
                borderOffset, height - borderOffset - cornerRadius * 2,
                borderOffset + cornerDiameter, height - borderOffset
            ),
            90f,
            90f
        )

        path.arcTo(
            RectF(
                borderOffset, borderOffset,
                borderOffset + cornerDiameter, borderOffset + cornerDiameter
            ),
            180f,
            90f
        )

        return path
    }


}
