/*
 * Provides a degree-to-radian factor and builds a 1x32 OpenGL ES 2.0 texture whose alpha falls off
 * along its height, then returns the texture name. Needs a current GL context on the calling
 * thread.
 */
package com.gardafen.graphics

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.IntBuffer

/**
 * Equals pi divided by 180.
 */
const val DEGREES_TO_RADIANS = 0.017453292f

fun createGaussianFilter(magFilter: Int): Int {
    val tex = IntArray(1).apply { GLES20.glGenTextures(1, this, 0) }[0]
    // Alpha falloff of a 1x32 Gaussian texture
    val pixels = intArrayOf(
        0xfe000000.toInt(), 0xfe000000.toInt(), 0xfc000000.toInt(), 0xfb000000.toInt(),
        0xfa000000.toInt(), 0xf9000000.toInt(), 0xf7000000.toInt(), 0xf4000000.toInt(),
        0xf1000000.toInt(), 0xed000000.toInt(), 0xe8000000.toInt(), 0xe3000000.toInt(),
        0xdc000000.toInt(), 0xd4000000.toInt(), 0xcc000000.toInt(), 0xc3000000.toInt(),
        0xb9000000.toInt(), 0xad000000.toInt(), 0xa1000000.toInt(), 0x93000000.toInt(),
        0x84000000.toInt(), 0x75000000, 0x66000000, 0x57000000,
        0x49000000, 0x3a000000, 0x2d000000, 0x21000000,
        0x16000000, 0x0d000000, 0x07000000, 0x02000000,
    )
    // Width 1 and height pixels.size, which is 32.
    val bitmap = Bitmap.createBitmap(
        1, pixels.size, Bitmap.Config.ARGB_8888
    ).apply { copyPixelsFromBuffer(IntBuffer.wrap(pixels)) }

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
    // Minification is always linear, and the caller chooses magnification.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
    // Clamping stops sampling past either end from wrapping around to the opposite edge.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    // Uploads level 0 to whichever texture is bound, so the bind above must come first.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    // The upload gives GL its own copy, so the bitmap is no longer needed.
    bitmap.recycle()
    return tex
}
