package com.gardafen.members.sdk.internal;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import androidx.core.graphics.ColorUtils;

import java.nio.IntBuffer;

public class Graphics {

	/**
	 * Equals pi/180; multiply by it to turn degrees into radians.
	 */
	public static final float DEGREES_TO_RADIANS = 0.017453292F;

	/**
	 * Returns a highlight color derived from the given color by adjusting its
	 * lightness
	 */
	public static int highlightColor( int color ) {
		float[] hslColor = new float[3];
		ColorUtils.colorToHSL( color, hslColor );

		// Light colors are halved and dark ones raised, so the highlight always stands out. For
		// example 0.8 becomes 0.4, 0.3 becomes 0.65 and 0.1 becomes 0.75.
		if ( hslColor[2] > 0.5F ) {
			hslColor[2] *= 0.5F;
		} else if ( hslColor[2] > 0.25F ) {
			hslColor[2] += 0.35F;
		} else {
			hslColor[2] += 0.65F;
		}

		return ColorUtils.HSLToColor( hslColor );
	}

	/**
	 * Must run on a thread with a current GL context. Returns a new texture handle that the caller
	 * must delete.
	 */
	public static int createGaussianFilter( int smoothingMode ) {
		int[] textHandle = new int[1];
		GLES20.glGenTextures( 1, textHandle, 0 );
		int filterHandle = textHandle[0];

		// A 1x32 texture; the pixel values are written straight into the bitmap memory.
		Bitmap b = Bitmap.createBitmap( 1, 32, Bitmap.Config.ARGB_8888 );
		// Precomputed alpha falloff, one pixel per row of the 1x32 texture
		b.copyPixelsFromBuffer( IntBuffer.wrap( new int[] { -33554432, -33554432, -67108864, -83886080, -100663296,
				-117440512, -150994944, -201326592, -251658240, -318767104, -402653184, -486539264, -603979776,
				-738197504, -872415232, -1023410176, -1191182336, -1392508928, -1593835520, -1828716544, -2080374784,
				1962934272, 1711276032, 1459617792, 1224736768, 973078528, 754974720, 553648128, 369098752, 218103808,
				117440512, 33554432 } ) );

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, filterHandle );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		// The caller chooses the magnification filter; minification is always linear.
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, smoothingMode );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

		GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, b, 0 );

		// Recycling is safe here because texImage2D has already uploaded the pixels to GL.
		b.recycle();

		return filterHandle;
	}
}
