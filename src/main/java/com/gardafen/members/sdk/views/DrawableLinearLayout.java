package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that lets its owner draw on it: after the layout's own drawing, the assigned
 * drawableLinearLayoutAction is run on the same canvas. The owner turns drawing on with
 * setWillNotDraw(false) and calls invalidate() after changing the action.
 */
public class DrawableLinearLayout extends LinearLayout {

    public interface DrawableLinearLayoutAction {
        void draw(Canvas canvas);
    }

    public DrawableLinearLayoutAction drawableLinearLayoutAction;

    public DrawableLinearLayout(Context context) {
        super(context);
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawableLinearLayoutAction != null) {
            drawableLinearLayoutAction.draw(canvas);
        }
    }
}
