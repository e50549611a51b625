/*
 * Builds GLSL programs for a two-pass blur at six strengths, each with a vertical and a horizontal
 * fragment shader linked against one caller-supplied vertex shader. Fragment source is generated
 * from tables of per-tap weights and pixel offsets, with the offsets turned into
 * texture-coordinate steps using the texture size given at construction. Program IDs and the
 * u_Image, a_Position and a_TextureCoordinates locations are kept in public arrays indexed by
 * level, for the drawing code to bind.
 */
package com.gardafen.members.sdk.utils;

import android.opengl.GLES20;

import java.util.Locale;
import com.gardafen.members.sdk.internal.Graphics;

public final class BlurHelper
{
    // Blur effect
    public int[] progsVert; //Programs
    public int[] progsHoriz;
    public int[] handles_U_vert_UImage; //Uniform Handles
    public int[] handles_A_vert_aPosition; //Attribute Handles
    public int[] handles_A_vert_aTexCoords;
    public int[] handles_U_horiz_UImage; //Uniform Handles
    public int[] handles_A_horiz_aPosition; //Attribute Handles
    public int[] handles_A_horiz_aTexCoords;
    /**
     * Used to turn pixel offsets into texture-coordinate offsets, so both must be non-zero for the
     * generated shaders to be valid.
     */
    private int textureWidth, textureHeight;

    /**
     * Row i is level i; index 0 is the center tap weight, applied once, and each later weight is
     * applied twice, at plus and minus its offset. E.g. row 0: 0.29411766 + 2 × 0.35294119 ≈ 1.0,
     * so overall brightness is kept.
     */
    private final double[][] weights = {
            {0.29411765933036804, 0.3529411852359772},
            {0.227027028799057, 0.31621623039245605, 0.07027027010917664},
            {0.20064856112003326, 0.3032022714614868, 0.09647344797849655},
            {0.17665225267410278, 0.28103768825531006, 0.11117973923683167, 0.01945645548403263},
            {0.16225287318229675, 0.2674497961997986, 0.12258115410804749, 0.02884262427687645},
            {0.14958243072032928, 0.25304362177848816, 0.1290026307106018, 0.0373428650200367, 0.005819667596369982}
    };

    /**
     * Pixel offsets matching the weights row by row; index 0 is the center tap and is never read.
     */
    private final double[][] offsets = {
            {0.0, 1.3333333730697632},
            {0.0, 1.384615421295166, 3.230769157409668},
            {0.0, 1.4117647409439087, 3.2941176891326904},
            {0.0, 1.4285714626312256, 3.3333332538604736, 5.238095283508301},
            {0.0, 1.440000057220459, 3.359999895095825, 5.28000020980835},
            {0.0, 1.4482758045196533, 3.379310369491577, 5.310344696044922, 7.241379261016846}
    };

    public BlurHelper(int vertshader, int width, int height)
    {
        progsVert = new int[weights.length];
        progsHoriz = new int[weights.length];

        handles_U_vert_UImage = new int[weights.length];
        handles_A_vert_aPosition = new int[weights.length];
        handles_A_vert_aTexCoords = new int[weights.length];
        handles_U_horiz_UImage = new int[weights.length];
        handles_A_horiz_aPosition = new int[weights.length];
        handles_A_horiz_aTexCoords = new int[weights.length];
        textureWidth = width;
        textureHeight = height;

        compileBlurShaders(vertshader);
    }


    /**
     * Compiles only the given level, which must be 0 to 5; the other slots stay 0, so only that
     * level may be drawn.
     */
    public BlurHelper(int vertshader, int width, int height, int level)
    {
        progsVert = new int[weights.length];
        progsHoriz = new int[weights.length];

        handles_U_vert_UImage = new int[weights.length];
        handles_A_vert_aPosition = new int[weights.length];
        handles_A_vert_aTexCoords = new int[weights.length];
        handles_U_horiz_UImage = new int[weights.length];
        handles_A_horiz_aPosition = new int[weights.length];
        handles_A_horiz_aTexCoords = new int[weights.length];
        textureWidth = width;
        textureHeight = height;

        compileShader(vertshader, level);
    }

    private void compileBlurShaders (int vertshader)
    {
        for (int i = 0; i < progsVert.length; ++ i)
            compileShader(vertshader, i);
    }

    /**
     * Both programs share the one vertex shader, which must supply the attributes and the v_UV
     * varying the generated code uses; glGetAttribLocation returns -1 for an attribute that is not
     * active.
     */
    private void compileShader(int vertshader, int level)
    {
        int fragshader = Graphics.compileFragmentShader(getVertShader(weights[level], offsets[level]));
        progsVert[level] = Graphics.linkProgram(vertshader, fragshader);
        handles_U_vert_UImage[level] = GLES20.glGetUniformLocation(progsVert[level], "u_Image");
        handles_A_vert_aPosition[level] = GLES20.glGetAttribLocation(progsVert[level], "a_Position");
        handles_A_vert_aTexCoords[level] = GLES20.glGetAttribLocation(progsVert[level], "a_TextureCoordinates");

        fragshader = Graphics.compileFragmentShader(getHorizShader(weights[level], offsets[level]));
        progsHoriz[level] = Graphics.linkProgram(vertshader, fragshader);
        handles_U_horiz_UImage[level] = GLES20.glGetUniformLocation(progsHoriz[level], "u_Image");
        handles_A_horiz_aPosition[level] = GLES20.glGetAttribLocation(progsHoriz[level], "a_Position");
        handles_A_horiz_aTexCoords[level] = GLES20.glGetAttribLocation(progsHoriz[level], "a_TextureCoordinates");
    }

    private String getVertShader(double[] weights, double[] offsets)
    {
        String text = "" +
                "precision highp float;\n" +
                "\n" +
                "uniform sampler2D u_Image;\n" +
                "varying vec2 v_UV;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * " + frmFloat(weights[0]) + ";\n";
        for (int i = 1; i < weights.length; i++)
        {
            // Pixel offset over height gives a step along y; e.g. 1.3333 px on a 400 px high
            // texture becomes 0.0033333.
            double offset = offsets[i] / textureHeight;
            text += "" +
                    "    color += texture2D(u_Image, v_UV + vec2(0.0, " + frmFloat(offset) + ")) * " + frmFloat(weights[i]) + ";\n" +
                    "    color += texture2D(u_Image, v_UV - vec2(0.0, " + frmFloat(offset) + ")) * " + frmFloat(weights[i]) + ";\n";
        }
        // Alpha is forced to 1.0, so the output is opaque whatever the source alpha.
        text += "" +
                "\n" +
                "    gl_FragColor = vec4(color.rgb, 1.0);\n" +
                "}";
        return text;
    }

    private String getHorizShader(double[] weights, double[] offsets)
    {
        String text = "" +
                "precision highp float;\n" +
                "\n" +
                "uniform sampler2D u_Image;\n" +
                "varying vec2 v_UV;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * " + frmFloat(weights[0]) + ";\n";
        for (int i = 1; i < weights.length; i++)
        {
            // Same sampling as the vertical pass but along x, scaled by the width.
            double offset = offsets[i] / textureWidth;
            text += "" +
                    "\n" +
                    "    color += texture2D(u_Image, v_UV + vec2(" + frmFloat(offset) + ", 0.0)) * " + frmFloat(weights[i]) + ";\n" +
                    "    color += texture2D(u_Image, v_UV - vec2(" + frmFloat(offset) + ", 0.0)) * " + frmFloat(weights[i]) + ";\n";
        }
        text += "" +
                "\n" +
                "    gl_FragColor = vec4(color.rgb, 1.0);\n" +
                "}";
        return text;
    }

    private String frmFloat (double value)
    {
        // Locale.US keeps a dot as the decimal separator, which GLSL requires, and 16 places keep
        // the tables' precision in the literal.
        return String.format(Locale.US, "%.16f", value);
    }
}
