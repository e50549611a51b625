/*
 * Holds a typeface and a text size in pixels, with setters and presets that change the instance in
 * place and return it so calls can be chained. Size presets read pixel dimensions from resources.
 * The italic and weight methods swap between the Effra typefaces held on ApiInstance and keep the
 * isItalic flag in step. The static setFont overloads push size and typeface onto a TextView or
 * Paint. limitFontScale decides, from a field's options and its place among its screen's fields,
 * whether the field should report true.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;

public final class TDFont {

  /**
   * Cap of 1.2 on the ratio of scaledDensity to density, in the form the three-argument setFont
   * takes as maxScaleRatio.
   */
  public static final float MAX_FONT_SCALE_RATIO = 1.2f;
	private Typeface typeface;
	/**
	 * Size is in pixels: setFont applies it with COMPLEX_UNIT_PX, and the presets store pixel
	 * dimensions.
	 */
	private float size;
  /**
   * Tracks italics apart from the typeface. Only inItalics, notItalics and setItalic change it, so
   * a font built with an italic typeface still reports false until one of them runs.
   */
  private boolean isItalic = false;

	public TDFont(Typeface typeface) {
		this.typeface = typeface;
		// Default of 10 pixels when no size is given.
		this.size = 10;
	}

	public TDFont(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}

	public Typeface getTypeface() {
		return this.typeface;
	}

	public float getSize() {
		return this.size;
	}

	public TDFont setSize(float size) {
		this.size = size;
		return this;
	}

	public TDFont setTypeface(Typeface typeface) {
		this.typeface = typeface;
		return this;
	}

  public boolean isItalic() {
    return this.isItalic;
  }

  public TDFont setItalic(boolean isItalic) {
    this.isItalic = isItalic;
    return this;
  }

	/**
	 * Stores the resource's pixel size, rounded to an integer by getDimensionPixelSize; the other
	 * body presets differ only in the dimension they read.
	 */
	public TDFont withSmallBodySize(Context context) {
    this.setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_small_body_size));
    return this;
	}

  public TDFont withRegularBodySize(Context context) {
    this.setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    return this;
  }

  public TDFont withMediumBodySize(Context context) {
    this.setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_medium_body_size));
    return this;
  }

  public TDFont withLargeBodySize(Context context) {
    this.setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_large_body_size));
    return this;
  }

  public TDFont withHeaderSize(Context context) {
    // The 3x header size is used on screens of xxhdpi (3x) density or higher;
    // otherwise the plain header size is used.
    if (context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
      this.setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size_3x));
    }
    else {
      this.setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size));
    }
    return this;
  }

  /**
   * Assumes that the size of the TDFont has already been set via withXXX method or setSize(x)
   * This uses a typeface flow instead of appending a fx: param.
   */
  public TDFont inItalics() {
    if (this.getTypeface().equals(ApiInstance.EFFRA_LIGHT)) {
      this.setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
    }
    else if (this.getTypeface().equals(ApiInstance.EFFRA_BOLD)) {
      this.setTypeface(ApiInstance.EFFRA_BOLD_ITALIC);
    }
    else if (this.getTypeface().equals(ApiInstance.EFFRA_REGULAR)) {
      this.setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
    }
    else if (this.getTypeface().equals(ApiInstance.EFFRA_MEDIUM)) {
      this.setTypeface(ApiInstance.EFFRA_MEDIUM_ITALIC);
    }
    else {
      this.setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
    }
    this.setItalic(true);
    return this;
  }

  /**
   * Reverse mapping: each italic weight goes back to its upright weight, and anything else, an
   * upright bold included, becomes plain regular; isItalic is then cleared.
   */
  public TDFont notItalics() {
    if (this.getTypeface().equals(ApiInstance.EFFRA_LIGHT_ITALIC)) {
      this.setTypeface(ApiInstance.EFFRA_LIGHT);
    }
    else if (this.getTypeface().equals(ApiInstance.EFFRA_BOLD_ITALIC)) {
      this.setTypeface(ApiInstance.EFFRA_BOLD);
    }
    else if (this.getTypeface().equals(ApiInstance.EFFRA_REGULAR_ITALIC)) {
      this.setTypeface(ApiInstance.EFFRA_REGULAR);
    }
    else if (this.getTypeface().equals(ApiInstance.EFFRA_MEDIUM_ITALIC)) {
      this.setTypeface(ApiInstance.EFFRA_MEDIUM);
    }
    else {
      this.setTypeface(ApiInstance.EFFRA_REGULAR);
    }
    this.setItalic(false);
    return this;
  }

  /**
   * Picks the bold face from the isItalic flag rather than from the current typeface, and leaves
   * the flag unchanged; inMedium, inLight and inRegular follow the same rule.
   */
  public TDFont inBold() {
    if (this.isItalic()) {
      return this.setTypeface(ApiInstance.EFFRA_BOLD_ITALIC);
    }
    else {
      return this.setTypeface(ApiInstance.EFFRA_BOLD);
    }
  }

  public TDFont inMedium() {
    if (this.isItalic()) {
      return this.setTypeface(ApiInstance.EFFRA_MEDIUM_ITALIC);
    }
    else {
      return this.setTypeface(ApiInstance.EFFRA_MEDIUM);
    }
  }

  public TDFont inLight() {
    if (this.isItalic()) {
      return this.setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
    }
    else {
      return this.setTypeface(ApiInstance.EFFRA_LIGHT);
    }
  }

  /**
   * Static, unlike the other weight methods; it changes and returns the font it is given.
   */
  public static TDFont inRegular(TDFont df) {
    if (df.isItalic()) {
      return df.setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
    }
    else {
      return df.setTypeface(ApiInstance.EFFRA_REGULAR);
    }
  }

  /**
   * The size argument is a dimension resource id, not a size; its pixel value becomes the font
   * size.
   */
  public TDFont fontWithSize(Context context, int size) {
    return this.setSize(context.getResources().getDimensionPixelSize(size));
  }

	/**
	 * Applies the size as raw pixels, so the view does not scale it again.
	 */
	public static void setFont(TextView v, TDFont font) {
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
		v.setTypeface(font.getTypeface());
	}

  /**
   * Applies a font while capping the user's font scaling. If the user font scale ratio
   * (scaledDensity / density) is larger than maxScaleRatio, the font size is rescaled so that
   * the effective ratio equals maxScaleRatio; otherwise the font size is used as is.
   * @param v the view to apply the font to
   * @param font the font to apply
   * @param maxScaleRatio the largest allowed user font scale ratio
   */
  public static void setFont(TextView v, TDFont font, float maxScaleRatio) {
    float fontSize = font.getSize();
    float userFontScaleRatio = ApiInstance.scaledDensity / ApiInstance.density;
    float appFontScaleRatio = maxScaleRatio;
    // Example: with density 2 and scaledDensity 3 the ratio is 1.5, above a cap of 1.2, so a 30 px
    // font becomes (30 / 3) × (1.2 × 2) = 24 px. At a ratio of 1.2 or below the stored size is
    // used unchanged.
    if (userFontScaleRatio / 1 > appFontScaleRatio) {
      float adjustedFontSize = (fontSize / ApiInstance.scaledDensity) * (appFontScaleRatio * ApiInstance.density);
      v.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedFontSize);
    }
    else {
      v.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
    v.setTypeface(font.getTypeface());
  }

	/**
	 * Paint.setTextSize also takes pixels, so the stored size is used as is.
	 */
	public static void setFont(Paint v, TDFont font) {
		v.setTextSize(font.getSize());
		v.setTypeface(font.getTypeface());
	}

  /**
   * Returns false for a null field. Returns true when the field shares a line with the one before
   * it, or carries the single-line option or a third, half or two-thirds size option.
   */
  public static boolean limitFontScale(Field field) {
    if (field == null) {
      return false;
    }
    boolean sameLine = false;
    // Footer fields are looked up in their footer's list and other fields in their screen's list;
    // a field with neither gets no same-line check.
    if (field.isFooter() && field.screenFooter != null) {
      int indexField = field.screenFooter.footerFields.indexOf(field);
      // An index of -1 (not in the list) or 0 (first) means there is no previous field, so the
      // field is not on a shared line.
      if (indexField <= 0) {
        sameLine = false;
      }
      else {
        Field previous = field.screenFooter.footerFields.get(indexField - 1);
        // A previous field whose addedToRoot is false marks this field as sharing its line.
        if (previous != null && previous.addedToRoot == false) {
          sameLine = true;
        }
      }
    }
    else if (field.screen != null) {
      int indexField = field.screen.fields.indexOf(field);
      if (indexField <= 0) {
        sameLine = false;
      }
      else {
        Field previous = field.screen.fields.get(indexField - 1);
        if (previous != null && previous.addedToRoot == false) {
          sameLine = true;
        }
      }
    }

    // Option names must match whole entries of params exactly.
    boolean singleLine = field.params.contains("TDFieldOptionSingleLine");
    boolean thirdSize = field.params.contains("TDFieldOptionThirdSize");
    boolean halfSize = field.params.contains("TDFieldOptionHalfSize");
    boolean twoThirdSize = field.params.contains("TDFieldOptionTwoThirdsSize");
    return sameLine || singleLine || thirdSize || halfSize || twoThirdSize;
  }



}
