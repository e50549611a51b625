/*
 * Draws one dot per page in a single row, each colored by blending a fixed passive color toward
 * the active color by that page's status value. The pager pushes new statuses through
 * onPageScrolled, which redraws. getCurrentPage reads the same array back to pick the most active
 * dot.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public final class PageIndicatorView extends View {

    private Paint fillPaint;
    private int passiveColor, activeColor;

    private int dotSize, dotSpace;
    public int pagesCount = 1;
    private float donutRadius;

    /**
     * Holds one blend fraction per page; onDraw and getCurrentPage read the first pagesCount
     * entries, so an array passed to onPageScrolled needs at least that many.
     */
    float[] statuses;

    public PageIndicatorView(Context context) {
        super(context);
        fillPaint = new Paint();
        passiveColor = 0xffbebebe;

        init(context);
    }

    public void setPagesCount(int numOfPages) {
        pagesCount = numOfPages;
        statuses = new float[pagesCount];
        // A fresh array marks the first page fully active and leaves the rest passive.
        if (pagesCount > 0) {
            statuses[0] = 1;
        }
    }

    private void init(Context context) {
        dotSize = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_size);
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_space);
        activeColor = context.getResources().getColor(R.color.lightBlueColor);
        donutRadius = dotSize/2.0f;

        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Three pages with 10 px dots and 6 px gaps give a width of 3*10 + 2*6 = 42 px and a
        // height of 10 px.
        final int pageIndicatorsWidth = pagesCount * dotSize + (pagesCount - 1) * dotSpace;

        setMeasuredDimension(pageIndicatorsWidth, dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int colorValue;
        for (int i = 0; i < pagesCount; i++) {
            int itemWidth = dotSpace + dotSize;
            colorValue = ColorUtils.blendColor(passiveColor, activeColor, statuses[i]);

            fillPaint.setColor(colorValue);
            // Centers sit at i*(gap+size) + size/2, which is 5, 21 and 37 in that example, all at
            // half the dot height.
            canvas.drawCircle(i * itemWidth + dotSize / 2.0f, dotSize / 2.0f, donutRadius, fillPaint);
        }
    }

    public void onPageScrolled(float[] statuses) {
        this.statuses = statuses;
        invalidate();
    }

    /**
     * The page whose dot is the most active; the first one wins a tie.
     */
    public int getCurrentPage() {
        int current = 0;
        for (int i = 1; i < pagesCount; i++) {
            if (statuses[i] > statuses[current]) {
                current = i;
            }
        }
        return current;
    }

    public void setDotColor(int color) {
        this.activeColor = color;
        invalidate();
    }
}
