/*
 * Text view for error messages that, on every measure, moves itself down by its own measured
 * height and sets the error font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

public final class ErrorView extends TDTextView {

  public ErrorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The translation is set after measuring so that it uses the new height.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Offset the view down by its own measured height.
    setTranslationY(getMeasuredHeight());
    TDFont.setFont(this, TDFonts.errorFont());
  }

}
