/*
 * Holds four float insets, read from and written to text of the form "{top,left,bottom,right}".
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.utils.Logger;

public final class Padding {

    public float left, top, right, bottom;

    public Padding(String string) {
        try {
            // Braces are stripped wherever they occur, so "{1,2,3,4}" gives top 1, left 2, bottom
            // 3, right 4.
            String[] s = string.replace("{", "").replace("}", "").split(",");

            if (s.length != 4) {
                throw new Exception();
            }

            left = Float.parseFloat(s[1]);
            top = Float.parseFloat(s[0]);
            right = Float.parseFloat(s[3]);
            bottom = Float.parseFloat(s[2]);
        } catch (Exception e) {
            Logger.TDLogE(this, "error: " + e.getMessage());
            // Any failure (null input, a wrong count, a bad number) logs and zeroes every side.
            left = top = right = bottom = 0;
        }
    }

    public Padding() {
        left = top = right = bottom = 0;
    }

    public String serialize() {
        // The casts truncate, so 2.7 is written as 2.
        return "{" + (int)top + "," + (int)left + "," + (int)bottom + "," + (int)right + "}";
    }

    @Override
    public String toString() {
        return "top: " + top + ", left: " + left + ", bottom: " + bottom + ", right: " + right + "\n";
    }


}
