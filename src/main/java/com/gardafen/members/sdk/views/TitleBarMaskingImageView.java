/*
 * Paints a strip the height of the navigation bar by drawing the activity's shared titleBarMask
 * bitmap with a paint that carries a shader built from a source bitmap. setBitmap must run first;
 * it builds the shader, and redraw then shifts that shader vertically by a scroll offset. Nothing
 * is drawn until both the mask and a source exist.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;

public final class TitleBarMaskingImageView extends View{

    private Paint paint;
    private MainActivity mainAct;
    private Matrix mShaderMatrix;
    private Shader targetShader;
    private Bitmap source;

    public TitleBarMaskingImageView(MainActivity act) {
        super(act);
        paint = new Paint();
        mShaderMatrix = new Matrix();
        mainAct = act;
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Width comes from normal measuring, but the height is always the navigation bar dimension,
     * whatever the parent asks for.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mainAct.titleBarMask != null && source != null) {
            canvas.drawBitmap(mainAct.titleBarMask, 0, 0, paint);
        }
    }

    public void setBitmap(Bitmap bitmap){
        if(bitmap == null){
            return;
        }
        // source is only read as a non-null check in onDraw and redraw; the shader uses the bitmap
        // from Bitmap.createBitmap.
        source = bitmap;
        Bitmap copy = Bitmap.createBitmap(bitmap);
        targetShader = new BitmapShader(copy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(targetShader);
        invalidate();
    }

    /**
     * Moves the shader up by yOffset, so with yOffset 120 row 120 of the source lines up with the
     * view's top. The source check also guarantees setBitmap has already created targetShader.
     */
    public void redraw(int yOffset) {
        if(mainAct.titleBarMask != null && source != null) {
            mShaderMatrix.setTranslate(0.0f, -yOffset);
            targetShader.setLocalMatrix(mShaderMatrix);
            paint.setShader(targetShader);
            invalidate();
        }
    }
}
