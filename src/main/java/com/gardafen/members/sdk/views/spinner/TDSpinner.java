/*
 * Animates six vector shapes that fly in, spin, zoom and morph into their final arrangement. The
 * shape data is read once from a bundled asset into the static spinnerData as twelve groups. The
 * groups are taken in pairs, and shapePhase blends each ball's path between its pair. init loads
 * the data if needed and creates six PathView children and a main-thread handler. start runs a
 * 1250 ms intro and triggers a zoom at 60% and a morph at 95%. Animator updates only change shared
 * fields and queue redrawTask, which calls setShapes to rebuild each ball's path through the
 * matrix and invalidate the balls.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.utils.ColorUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class TDSpinner extends FrameLayout {

    int td_color_blue;
    int td_color_purple;
    int currentBlendedColor;
    /**
     * At 0 each ball draws its first path set and at 1 its second; values between blend the two
     * point by point.
     */
    float shapePhase = 0f;
    /**
     * How far the outer balls sit out from their final position; start shrinks it to 0.
     */
    private float dist = 0.0f;
    /**
     * rAngle rotates the central balls, and rAngleCC the outer ones.
     */
    float rAngle = 0.0f;
    float rAngleCC = 0.0f;
    float scale = 1.0f;
    Matrix matrix;
    PathView ball0;
    PathView ball1;
    PathView ball2;
    PathView ball3;
    PathView ball4;
    PathView ball5;
    float density;
    boolean zoomAnimStarted;
    boolean transformAnimStarted;
    Handler handler;
    // this where the raw path data is stored
    public static List<List> spinnerData = new ArrayList<>();
    /**
     * Posted instead of redrawing on every update. Pending redraws are removed before each post,
     * so several updates before the handler runs cause only one rebuild.
     */
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            setShapes();
        }
    };

    public TDSpinner(Context context) {
        super(context);
        init();
    }

    public TDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // starts the spinner
    public void start() {

        // Without all 12 path groups, setShapes draws nothing, so the animation is skipped.
        if (spinnerData.size() < 12){
            return;
        }

        shapePhase = 0.0f;
        scale = 1.0f;
        zoomAnimStarted = false;
        // These flags start each follow-on animation once per run, even though every later update
        // also passes its threshold.
        transformAnimStarted = false;
        final ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(1250);
        Interpolator interpolator = new DecelerateInterpolator(1.3f);
        va.setInterpolator(interpolator);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // At value 0 the outer balls are 150 dp out, rAngleCC is 200 and rAngle is 360. At
                // value 1 dist and rAngleCC reach 0 and rAngle reaches 720, the same orientation
                // as 0.
                float value = animation.getAnimatedFraction();

                // the animation contains 3 separate stages

                // Animation 1 - starts at the beginning
                rAngleCC = 200.0f - 200.0f*value;
                dist = 150.0f*density*(1.0f-value);
                rAngle = 360.0f + 360.0f*value;

                // Animation 2 - starts at 60%
                if (!zoomAnimStarted && value > 0.6f){
                    zoomAnimStarted = true;
                    startZoomAnim();
                }

                // Animation 3 - starts at 95%
                if (!transformAnimStarted && value > 0.95f){
                    transformAnimStarted = true;
                    startTransformAnim();
                }

                // The handler belongs to this instance, so this clears only this spinner's queued
                // redraws.
                handler.removeCallbacksAndMessages(null);
                handler.post(redrawTask);
            }
        });
        va.start();
    }

    // morphs the shapes between their two path sets
    public void startTransformAnim(){
        final ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(350);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Moves every ball from its first path set to its second over 350 ms. shapePhase
                // also drives setCurrentBlendedColor, which reaches td_color_purple at 0.38.
                shapePhase = animation.getAnimatedFraction();
                handler.removeCallbacksAndMessages(null);
                handler.post(redrawTask);
            }
        });
        va.start();
    }

    // zooms the spinner down with an overshoot
    public void startZoomAnim(){
        // Scale heads from 1 to 0.7. The anticipate-overshoot interpolator with tension 6 first
        // pulls it above 1, then overshoots below 0.7 before settling.
        final ValueAnimator va = ValueAnimator.ofFloat(1f, 0.7f);
        va.setDuration(1000);
        Interpolator interpolator = new AnticipateOvershootInterpolator(6f);
        va.setInterpolator(interpolator);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();
                handler.removeCallbacksAndMessages(null);
                handler.post(redrawTask);
            }
        });
        va.start();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Needed because postTranslateMatrix centres on getWidth and getHeight, which are 0 before
        // layout.
        setShapes(); // call once the layout has been determined
    }

    public void init() {
        // spinnerData is static, so one successful load serves every spinner. A load that left
        // fewer than 12 groups is tried again by the next spinner created.
        if (spinnerData.size() < 12) {
            setPathsData(getContext());
        }

        density = getResources().getDisplayMetrics().density;
        // Animator updates are posted to the main thread, where the views are changed.
        handler = new Handler(Looper.getMainLooper());

        td_color_blue = 0xff00B5E2;
        // when using the refresh spinner set color1 to white
        td_color_purple = 0xff5C068C;
        shapePhase = 0.0f;

        // create the balls
        ball0 = new PathView(getContext());
        addView(ball0);
        ball1 = new PathView(getContext());
        addView(ball1);
        ball2 = new PathView(getContext());
        addView(ball2);
        ball3 = new PathView(getContext());
        addView(ball3);
        ball4 = new PathView(getContext());
        addView(ball4);
        ball5 = new PathView(getContext());
        addView(ball5);

        // A single matrix is shared, and setShapes rebuilds it before each group of setShape
        // calls.
        matrix = new Matrix();

        // set their initial colors
        ball0.shapePaint.setColor(td_color_purple);
        ball1.shapePaint.setColor(td_color_blue);
        ball2.shapePaint.setColor(td_color_purple);
        ball3.shapePaint.setColor(td_color_blue);
        ball4.shapePaint.setColor(td_color_purple);
        ball5.shapePaint.setColor(td_color_blue);
    }

    public void setCurrentBlendedColor() {
        // For example, shapePhase 0.19 gives a blend factor of 0.5.
        if (shapePhase < 0.38f) {
            // create a gradient from blue->purple
            currentBlendedColor = ColorUtils.blendColor(td_color_blue, td_color_purple, (shapePhase * 1.0f/0.38f));
        }else{
            currentBlendedColor = td_color_purple;
        }
    }

    /**
     * Does nothing without all 12 spinnerData groups, and requires the six balls from init().
     * Balls 1 and 5 take the blended colour, and ball3 keeps its own.
     */
    public void setShapes() {
        if (spinnerData.size() < 12) {
            return;
        }
        setCurrentBlendedColor();
        ball1.shapePaint.setColor(currentBlendedColor);
        ball5.shapePaint.setColor(currentBlendedColor);

        // outer balls move in from a distance along their final angle
        setTransformMatrix(90.0f, rAngleCC);
        // ball0 uses groups 0 and 1, and balls 2 and 4 below use 4/5 and 8/9, each with its own
        // final direction.
        setShape(ball0.shape, shapePhase, spinnerData.get(0), spinnerData.get(1), matrix);

        setTransformMatrix(-29.53f, rAngleCC);
        setShape(ball2.shape, shapePhase, spinnerData.get(4), spinnerData.get(5), matrix);

        setTransformMatrix(-150.47f, rAngleCC);
        setShape(ball4.shape, shapePhase, spinnerData.get(8), spinnerData.get(9), matrix);

        // -1 means the central balls get no extra translation
        setTransformMatrix(-1.0f, rAngle);
        setShape(ball1.shape, shapePhase, spinnerData.get(2), spinnerData.get(3), matrix);

        // Balls 1, 3 and 5 reuse the one matrix built with rAngle, so they rotate together about
        // the centre.
        setShape(ball3.shape, shapePhase, spinnerData.get(6), spinnerData.get(7), matrix);

        setShape(ball5.shape, shapePhase, spinnerData.get(10), spinnerData.get(11), matrix);

        ball0.invalidate();
        ball1.invalidate();
        ball2.invalidate();
        ball3.invalidate();
        ball4.invalidate();
        ball5.invalidate();
    }

    public float getLocalScale() {
        // local scale is multiplied by scale (which changes based on animation)
        return density * 1.2f * scale;
    }

    /**
     * Each post call applies after the one before: the fixed shift, then scaling, then rotation
     * about the origin, then the move to the centre plus the fly-in offset.
     */
    public void setTransformMatrix(float finalAngle, float rotation){
        // these values transform the first shape to be centered
        matrix.setTranslate(-315.443f, -383.68f);

        // local scale is multiplied by scale (which changes based on animation)
        matrix.postScale(getLocalScale(), getLocalScale());

        // post translate logic
        float ex = 0.0f;
        float ey = 0.0f;
        if (finalAngle != -1f) {
            // The offset has length dist along finalAngle - rotation, with y negated because
            // screen y grows downward. For example, finalAngle 90, rotation 0 and dist 300 give ex
            // ≈ 0 and ey = -300, straight up. The offset is added after the rotation, so it is not
            // rotated itself.
            ex = (float) (dist * Math.cos(degree2radian(finalAngle - rotation)));
            ey = - (float) (dist * Math.sin(degree2radian(finalAngle - rotation)));
        }
        matrix.postRotate(rotation);

        postTranslateMatrix(ex, ey);
    }

    public void postTranslateMatrix(float extraX, float extraY) {
        matrix.postTranslate(getWidth() / 2.0f + extraX, this.getHeight() / 2.0f + extraY);
    }

    /**
     * shape1 and shape2 must match in sub-path count and in segments per sub-path, because shape2
     * is indexed with shape1's sizes.
     */
    public void setShape(Path shapePath, float shapePhase, List<ArrayList> shape1, List<ArrayList> shape2, Matrix finalMatrix){
        shapePath.reset();

        // resultList data source
        for (int i = 0; i < shape1.size(); i++){
            ArrayList<float[]> resultArray1 = shape1.get(i);
            ArrayList<float[]> resultArray2 = shape2.get(i);

            float x1 = 0;
            float x2 = 0;
            float y1 = 0;
            float y2 = 0;

            // get starting xy coordinates
            float[] firstSegment1 = resultArray1.get(resultArray1.size()-1);
            // The contour starts at the last segment's end point, read as absolute and blended
            // like every other point.
            x1 = firstSegment1[4];
            x2 = resultArray2.get(resultArray1.size()-1)[4];
            y1 = firstSegment1[5];
            y2 = resultArray2.get(resultArray1.size()-1)[5];

            float firstX = lerp(x1, x2, shapePhase);
            float firstY = lerp(y1, y2, shapePhase);

            // move to the start point
            shapePath.moveTo(firstX, firstY);

            // segments are relative to the accumulated end point
            for (int j = 0; j < resultArray1.size(); j++){
                // For example, ends of (10,0) then (5,5) put the second segment's points 10 to the
                // right, and the offset then becomes (15,5). The last segment gets a zero offset,
                // so its points are absolute and it ends where the contour began.
                float[] segmentData1 = resultArray1.get(j);
                float[] segmentData2 = resultArray2.get(j);

                // the last segment is drawn without offset
                boolean needReset = false;
                if (j == resultArray1.size()-1){
                    needReset = true;
                }
                if (needReset){
                    x1 = 0;
                    x2 = 0;
                    y1 = 0;
                    y2 = 0;
                }

                // make sure to use cubicto since this is a bezier curve
                shapePath.cubicTo(
                        lerp(segmentData1[0]+x1, segmentData2[0]+x2, shapePhase),
                        lerp(segmentData1[1]+y1, segmentData2[1]+y2, shapePhase),
                        lerp(segmentData1[2]+x1, segmentData2[2]+x2, shapePhase),
                        lerp(segmentData1[3]+y1, segmentData2[3]+y2, shapePhase),
                        lerp(segmentData1[4]+x1, segmentData2[4]+x2, shapePhase),
                        lerp(segmentData1[5]+y1, segmentData2[5]+y2, shapePhase));

                if (!needReset){
                    // The two path sets keep separate running offsets, because their end points
                    // differ; they are only blended when drawn.
                    x1 = segmentData1[4]+x1;
                    x2 = segmentData2[4]+x2;
                    y1 = segmentData1[5]+y1;
                    y2 = segmentData2[5]+y2;
                }
            }
        }
        shapePath.close();
        // The matrix is applied once, after all contours are built, so the data stays in its own
        // units until this step.
        shapePath.transform(finalMatrix);
    }

    // required for mathematical logic of spinner
    float lerp(float a, float b, float t){
        // For example, lerp(2, 6, 0.25) = 3; t = 0 gives a and t = 1 gives b.
        return a + t * (b - a);
    }

    // Converts degrees to radians
    public double degree2radian(float angle){
        // 0.017453292 is π/180, so 90 gives about 1.5708.
        return angle * 0.017453292f;
    }

    /**
     * Reads big-endian values through DataInputStream: a short group count, that many shorts of
     * segment counts, then six floats per segment. Each group becomes one spinnerData entry
     * holding a single segment list. Any exception ends the read quietly and keeps the groups read
     * so far.
     */
    public static void setPathsData(Context context){
        // Clearing first stops a later load from appending to a partial earlier one.
        spinnerData.clear();

        // this is where the raw path data is deserialised
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(new BufferedInputStream(context.getAssets().open("gardafen_sdk/tdspinner.data")));
            final short groupsize = inputStream.readShort();

            // get group sizes
            int[] groupSizes = new int[groupsize];
            for (int i = 0; i < groupsize; i++) {
                groupSizes[i] = inputStream.readShort();
            }

            // build path data from group sizes
            for (int g = 0; g < groupsize; g++) {
                List<ArrayList> resp = new ArrayList<ArrayList>();
                ArrayList<float[]> subresp = new ArrayList<>();
                for (int s = 0; s < groupSizes[g]; s++) {
                    final float[] segment = new float[6];
                    segment[0] = inputStream.readFloat();
                    segment[1] = inputStream.readFloat();
                    segment[2] = inputStream.readFloat();
                    segment[3] = inputStream.readFloat();
                    segment[4] = inputStream.readFloat();
                    segment[5] = inputStream.readFloat();

                    subresp.add(segment);
                }
                resp.add(subresp);
                spinnerData.add(resp);
            }
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {}
            }
        }
    }

    // layer type changes are ignored
    @Override
    public void setLayerType(int layerType, Paint paint) {}

    /**
     * Child view that fills its Path with its Paint. setShape rewrites the path, and setShapes
     * sets the colour before invalidating.
     */
    class PathView extends View {
        Path shape;
        Paint shapePaint;

        public PathView(Context context) {
            super(context);
            shape = new Path();
            shapePaint = new Paint();
            shapePaint.setAntiAlias(true);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(shape, shapePaint);
        }
    }
}
