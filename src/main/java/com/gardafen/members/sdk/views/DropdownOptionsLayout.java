/*
 * Rolls out a vertical list of options. The first non-zero measured height is captured, then a 200
 * ms decelerating animation grows the reported height from zero to that value while it scales and
 * fades the children in. The listener gets onMeasured when the roll-out starts and onExpanded when
 * it ends, and the shared user-interaction flag is off in between.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;

/**
 * Container that rolls out the dropdown options.
 */
public final class DropdownOptionsLayout extends LinearLayout {

  /**
   * Listener
   */
  public interface LayoutActionsListener {

    void onMeasured();

    void onExpanded();

  }

  /**
   * Animation progress from 0 to 1. It starts at 0, so the first layout after the roll-out begins
   * reports a height of zero.
   */
  float animatedValue;
  /**
   * Full height in pixels, captured once before the roll-out. Later measurements are scaled from
   * it and not measured again.
   */
  int height;
  boolean initiated;
  private LayoutActionsListener listener;

  public DropdownOptionsLayout(Context context) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // While rolling, the height is the captured height times the progress. For example, 300 px at
    // 0.5 gives 150 px, and at the end the height stays at the captured value.
    if (initiated) {
      // If rolling, overwrite measured size
      setMeasuredDimension(getMeasuredWidth(), Math.round(height * animatedValue));
    } else {
      height = getMeasuredHeight();

      // Only rollout when dealing with final value. It might happen view gets requested
      // for layout with a height = 0.
      if (height != 0) {
        startRollOut();
      }
    }
  }

  public void setOnLayoutActionsListener(LayoutActionsListener listener) {
    this.listener = listener;
  }

  private void startRollOut() {
    initiated = true;
    ApiInstance.userInteractionEnabled = false;
    requestLayout();
    if (listener != null) {
      listener.onMeasured();
    }

    // Animate rollout.
    ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
    animator.setDuration(200);
    DecelerateInterpolator interpolator = new DecelerateInterpolator();
    animator.setInterpolator(interpolator);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame stores the progress and applies it to the children, then requests a new
        // layout so that onMeasure reports the matching height.
        animatedValue = (float) animation.getAnimatedValue();
        refreshChildViews();
        requestLayout();
      }

    });
    animator.start();

    // Optimize (hardware accelerate)
    animator.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
        for (int i = 0; i < getChildCount(); i++) {
          getChildAt(i).setLayerType(LAYER_TYPE_HARDWARE, null);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        for (int i = 0; i < getChildCount(); i++) {
          getChildAt(i).setLayerType(LAYER_TYPE_NONE, null);
        }
        if (listener != null) {
          listener.onExpanded();
        }
        ApiInstance.userInteractionEnabled = true;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

    });
  }

  private void refreshChildViews() {
    for (int i = 0; i < getChildCount(); i++) {
      View v = getChildAt(i);
      v.setScaleY(animatedValue);
      v.setAlpha(animatedValue);
    }
  }

}
