package com.gardafen.members.sdk.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.exifinterface.media.ExifInterface;

import com.gardafen.members.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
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

	/**
	 * The alpha channel of the source scaled to the given size. A source that already is an alpha
	 * mask of that size is returned itself.
	 */
	public static Bitmap convertToAlphaMask( Bitmap source, int width, int height ) {
		Bitmap scaled = source.getWidth() == width && source.getHeight() == height
				? source : Bitmap.createScaledBitmap( source, width, height, true );
		if ( scaled.getConfig() == Bitmap.Config.ALPHA_8 ) {
			return scaled;
		}
		Bitmap mask = scaled.extractAlpha();
		if ( scaled != source ) {
			scaled.recycle();
		}
		return mask;
	}

	/**
	 * True when the device supports OpenGL ES 2.0 or later.
	 */
	public static boolean detectGLES20( Context context ) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		return activityManager != null
				&& activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/**
	 * Must run on a thread with a current GL context. Returns the shader handle, or 0 when the
	 * source does not compile.
	 */
	public static int compileFragmentShader( String source ) {
		int shader = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
		GLES20.glShaderSource( shader, source );
		GLES20.glCompileShader( shader );
		int[] status = new int[1];
		GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, status, 0 );
		if ( status[0] == 0 ) {
			Logger.TDLogE( Graphics.class, "shader: " + GLES20.glGetShaderInfoLog( shader ) );
			GLES20.glDeleteShader( shader );
			return 0;
		}
		return shader;
	}

	/**
	 * Must run on a thread with a current GL context. Returns the program handle, or 0 when the
	 * shaders do not link.
	 */
	public static int linkProgram( int vertexShader, int fragmentShader ) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader( program, vertexShader );
		GLES20.glAttachShader( program, fragmentShader );
		GLES20.glLinkProgram( program );
		int[] status = new int[1];
		GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, status, 0 );
		if ( status[0] == 0 ) {
			Logger.TDLogE( Graphics.class, "program: " + GLES20.glGetProgramInfoLog( program ) );
			GLES20.glDeleteProgram( program );
			return 0;
		}
		return program;
	}

	/**
	 * Null when the image can't be read.
	 */
	public static Bitmap getBitmapFromUri( Context context, Uri uri ) {
		try ( InputStream input = context.getContentResolver().openInputStream( uri ) ) {
			return BitmapFactory.decodeStream( input );
		} catch ( IOException | RuntimeException e ) {
			Logger.TDLogE( Graphics.class, e.getMessage() );
			return null;
		}
	}

	public static Bitmap getBitmapFromFilePath( Context context, String filePath ) {
		return BitmapFactory.decodeFile( filePath );
	}

	/**
	 * Null when the image can't be read.
	 */
	public static ExifInterface getExifInterfaceForUri( Context context, Uri uri ) {
		try ( InputStream input = context.getContentResolver().openInputStream( uri ) ) {
			return input != null ? new ExifInterface( input ) : null;
		} catch ( IOException | RuntimeException e ) {
			Logger.TDLogE( Graphics.class, e.getMessage() );
			return null;
		}
	}

	/**
	 * Null when the file can't be read.
	 */
	public static ExifInterface getExifInterfaceForFilePath( String filePath ) {
		try {
			return new ExifInterface( filePath );
		} catch ( IOException e ) {
			Logger.TDLogE( Graphics.class, e.getMessage() );
			return null;
		}
	}

	/**
	 * Shows the bitmap turned upright by its EXIF orientation (none when exif is null) and scaled
	 * to the given width. False when there is no bitmap.
	 */
	public static boolean setImageWithOrientation( int width, Bitmap bitmap, ExifInterface exif, ImageView imageView ) {
		if ( bitmap == null ) {
			return false;
		}
		Matrix matrix = new Matrix();
		if ( exif != null ) {
			matrix.postRotate( exif.getRotationDegrees() );
			if ( exif.isFlipped() ) {
				matrix.postScale( -1, 1 );
			}
		}
		float scale = bitmap.getWidth() > 0 ? (float) width / bitmap.getWidth() : 1f;
		matrix.postScale( scale, scale );
		imageView.setImageBitmap( Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true ) );
		return true;
	}
}
