/*
 * Turns color names from screen data into ARGB ints. Brand colors set on ApiInstance take priority
 * over packaged resources. The same colors style buttons and text cursors. colorForColorString is
 * the entry point: it resolves named presets, brand lookups through the *Color helpers, or "0x"
 * hex strings through colorFromHex. Anything unknown, null or empty falls back to the light blue
 * resource. Also included are channel blending, highlight colors from Graphics, and cursor
 * drawables, set through the platform API on Android Q and later and through reflection before
 * that.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.internal.Graphics;

import java.lang.reflect.Field;

public final class ColorUtils {

    public static int colorForColorString(Context context, String color) {
        // The fallback reads the resource directly, so an unknown name ignores a brand tertiary
        // color even though "lightBlue" itself honours it.
        int resultColor = context.getResources().getColor(R.color.lightBlueColor);

        if (color != null) {
            if (!color.isEmpty()) {
                if (color.equals("lightBlue")) {
                    resultColor = lightBlueColor(context);
                } else if (color.equals("gray")) {
                    resultColor = context.getResources().getColor(R.color.secondaryGrayColor);
                } else if (color.equals("lightGray")) {
                    resultColor = context.getResources().getColor(R.color.lightGrayColor);
                } else if (color.equals("lighterGray")) {
                    resultColor = context.getResources().getColor(R.color.lighterGrayColor);
                } else if (color.equals("darkGray")) {
                    resultColor = context.getResources().getColor(R.color.darkGrayColor);
                } else if (color.equals("messageCellGray")) {
                    resultColor = context.getResources().getColor(R.color.messageCellGrayColor);
                } else if (color.equals("semiTransparentWhite")) {
                    resultColor = 0x33ffffff;
                } else if (color.equals("purple")) {
                    // "purple" and "primary" give the same brand primary color.
                    resultColor = brandPrimaryColor(context);
                } else if (color.equals("primary")) {
                    resultColor = brandPrimaryColor(context);
                } else if (color.equals("green")) {
                    resultColor = lightGreenColor(context);
                } else if (color.equals("greenAccessible")) {
                    resultColor = context.getResources().getColor(R.color.lightGreenAccessible);
                } else if (color.equals("white")) {
                    resultColor = Color.WHITE;
                } else if (color.equals("black")) {
                    resultColor = Color.BLACK;
                } else if (color.equals("clear")) {
                    resultColor = 0x00ffffff;
                } else if (color.equals("error")) {
                    resultColor = errorYellowColor(context);
                } else if (color.equals("errorText")) {
                    resultColor = errorTextColor(context);
                } else if (color.equals("cvsRed")) {
                    resultColor = context.getResources().getColor(R.color.cvs_red);
                } else if (color.equals("red")) {
                    resultColor = Color.RED;
                } else if (color.equals("partner_pelberex_orange")) {
                    resultColor = 0xfff57c00;
                } else if (color.equals("fieldTitleLabelTextColor")) {
                    resultColor = context.getResources().getColor(R.color.fieldTitleLabelTextColor);
                } else if (color.contains("0x")) {
                    resultColor = colorFromHex(color, resultColor);
                }
            }
        }

        return resultColor;
    }

    /**
     * Each of these helpers returns the brand value from ApiInstance when one is set and the
     * packaged resource otherwise. Resetting the ApiInstance field to null restores the default.
     */
    public static int lightBlueColor(Context context) {
        if (ApiInstance.tertiaryColor == null) {
            return context.getResources().getColor(R.color.lightBlueColor);
        } else {
            return ApiInstance.tertiaryColor;
        }
    }

    public static int lightGreenColor(Context context) {
        if (ApiInstance.secondaryColor == null) {
            return context.getResources().getColor(R.color.lightGreenColor);
        } else {
            return ApiInstance.secondaryColor;
        }
    }


    public static int brandPrimaryColor(Context context) {
        if (ApiInstance.primaryColor == null) {
            return context.getResources().getColor(R.color.brandPurpleColor);
        } else {
            return ApiInstance.primaryColor;
        }
    }

    /**
     * The default colour of links in text: the brand colour.
     */
    public static int linkColor(Context context) {
        return brandPrimaryColor(context);
    }

    public static int errorYellowColor(Context context) {
        if (ApiInstance.errorColor == null) {
            return context.getResources().getColor(R.color.errorYellowColor);
        } else {
            return ApiInstance.errorColor;
        }
    }

    public static int errorTextColor(Context context) {
        if (ApiInstance.errorTextColor == null) {
            return context.getResources().getColor(R.color.error_text);
        } else {
            return ApiInstance.errorTextColor;
        }
    }

    /**
     * Reads two hex digits each for red, green and blue after the two-character prefix, so
     * "0x336699" gives rgb(0x33, 0x66, 0x99). Anything after the eighth character is ignored, and
     * alpha is always opaque. A short or non-hex string throws, which is logged, and def is
     * returned.
     */
    public static int colorFromHex(String str, int def) {
        int colorFromHex = def;
        try {
            colorFromHex = Color.rgb(
                    Integer.valueOf(str.substring(2, 4), 16),
                    Integer.valueOf(str.substring(4, 6), 16),
                    Integer.valueOf(str.substring(6, 8), 16));
        } catch (Exception e){
            String error = e.getMessage();
            Logger.TDLogE(ColorUtils.class,"error parsing HEX color: "+error);
        }
        return colorFromHex;
    }

    public static int getHighlightColor(int backgroundColor) {
        return Graphics.highlightColor(backgroundColor);
    }

    public static boolean isTransparent(int color) {
        return Color.alpha(color) == 0;
    }

    public static boolean isNotTransparent(int color) {
        return !isTransparent(color);
    }

    /**
     * Mixes the channels linearly: a ratio of 0 keeps color1 and 1 gives color2. Black and white
     * at 0.5 give 127 per channel, because the cast truncates 127.5. The result is always opaque.
     */
    public static int blendColor(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio;
        float g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio;
        float b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Only "purple" and "green" have their own cursor drawables; every other value, including
     * null, gets blue.
     */
    public static void setCursorColor(EditText view, String color) {
        int defColors = getCursorResource(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setTextCursorDrawable(defColors);
            return;
        }
        // Set cursor Color through Reflection for others
        try {
            // This reaches a private TextView field. Any failure is swallowed and leaves the
            // current cursor in place.
            Field cursor = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursor.setAccessible(true);
            cursor.set(view, defColors);
        } catch (Exception e) { }
    }

    /**
     * Get the Cursor Pointer Based on a String
     *
     * @param preset String that should be associated to a Color.
     * @return The cursor pointer associated or blue as default.
     */
    private static int getCursorResource(String preset) {
        int defReturn = R.drawable.gardafen_cursor_blue;

        if (preset == null) {
            return defReturn;
        }

        switch (preset) {
            case "purple":
                defReturn = R.drawable.gardafen_cursor_purple;
                break;
            case "green":
                defReturn = R.drawable.gardafen_cursor_green;
                break;
            default:
                break;
        }

        return defReturn;
    }

    public static void setButtonBackground(View view, int bgColor, int pressedColor, boolean rounded) {
        // The default corner is 4 dp, converted to pixels with the screen density stored on
        // ApiInstance.
        setButtonBackground(view, bgColor, pressedColor, rounded, ApiInstance.density * 4);
    }

    /**
     * On API 21 and later, pressedColor is shown as a ripple over the flat background. Older
     * versions swap in a second flat drawable while the view is pressed.
     */
    public static void setButtonBackground(View view, int bgColor, int pressedColor, boolean rounded, float cornerRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListDrawable drawable = new StateListDrawable();
            GradientDrawable colorDrawable = new GradientDrawable();
            colorDrawable.setColor(bgColor);
            if (rounded) {
                colorDrawable.setCornerRadius(cornerRadius);
            }
            drawable.addState(new int[]{android.R.attr.state_enabled}, colorDrawable);
            drawable.addState(new int[]{android.R.attr.state_activated}, colorDrawable);
            drawable.addState(new int[]{android.R.attr.state_window_focused}, colorDrawable);
            // A ColorStateList with one empty state set uses pressedColor in every state. With a
            // null mask, the ripple is clipped to the content drawable and follows its rounded
            // corners.
            view.setBackground(new RippleDrawable(
                new ColorStateList(new int[][]{new int[0]}, new int[]{pressedColor}),
                drawable, null)
            );
        } else {
            StateListDrawable drawable = new StateListDrawable();
            GradientDrawable colorDrawable = new GradientDrawable();
            colorDrawable.setColor(bgColor);
            GradientDrawable pressDrawable = new GradientDrawable();
            pressDrawable.setColor(pressedColor);
            if (rounded) {
                colorDrawable.setCornerRadius(cornerRadius);
                pressDrawable.setCornerRadius(cornerRadius);
            }
            // StateListDrawable uses the first entry that matches. If the pressed entry came after
            // state_enabled, an enabled button would never show pressedColor.
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
            drawable.addState(new int[]{android.R.attr.state_enabled}, colorDrawable);
            drawable.addState(new int[]{android.R.attr.state_activated}, colorDrawable);
            drawable.addState(new int[]{android.R.attr.state_window_focused}, colorDrawable);
            view.setBackground(drawable);
        }
    }

}
