/*
 * Draws a green, round-capped check mark as a two-segment stroked path in a 20 dp square, and
 * reveal() animates the stroke being drawn in by moving a dash pattern's phase. Until reveal()
 * runs, no path effect is set, so the whole mark is drawn.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

public final class DoneIcon extends View {

  private Path path = new Path();
  private Paint paint = new Paint();
  private ValueAnimator animator;
  /**
   * Dash intervals of 27 dp on and 27 dp off. The check path is about 26.9 dp long (9.0 dp plus
   * 17.9 dp), so one dash covers all of it.
   */
  private float[] length;

  public DoneIcon(Context context) {
    super(context);
    setLayerType(LAYER_TYPE_SOFTWARE, null);

    float scale = getResources().getDisplayMetrics().density;

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2.3f * scale);
    paint.setAntiAlias(true);
    paint.setColor(0xFF008400);
    paint.setStrokeCap(Paint.Cap.ROUND);

    // Initial line length
    length = new float[] { 27.0f * scale, 27.0f * scale };

    // Size
    int size = Math.round(20 * scale);
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
    setLayoutParams(lp);

    // Build path
    path.moveTo(1.0f * scale, 10.0f * scale);
    path.lineTo(7.25f * scale, 16.5f * scale);
    path.lineTo(19.0f * scale, 3.0f * scale);
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawPath(path, paint);
  }


  /**
   * Reveal the icon using an stroke dashpath animation.
   */
  public void reveal() {
    setVisibility(VISIBLE);
    // Stop the animator if running.
    if (animator != null) {
      if (animator.isRunning()) {
        animator.cancel();
      }
    }

    // Animate
    animator = ValueAnimator.ofFloat(length[0], 0.0f);
    animator.setDuration(250);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @SuppressWarnings("NewApi")
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        paint.setPathEffect(new DashPathEffect(length, (float) animation.getAnimatedValue()));
        invalidate();
      }

    });

    animator.start();
  }

}
