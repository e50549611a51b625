/*
 * Image button that draws its icon in a chosen tint and switches to a lighter highlight tint while
 * it is focused or pressed. For the progress-bar menu button, when TalkBack is on and the
 * new-message indicator is showing, the content description also gives the unread count.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public class TDImageButton extends ImageView {

    /**
     * Null until setButtonColor is called; until then highlight does nothing and the image keeps
     * its own colours.
     */
    private Integer buttonColor;
    private int highlightColor;

    public TDImageButton(Context context) {
        super(context);
        init();
    }

    public TDImageButton(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public TDImageButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, turns off the system focus overlay; focus is shown instead by
            // the tint swap in highlight.
            this.setDefaultFocusHighlightEnabled(false);
        }
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        setColorFilter(color);

        highlightColor = ColorUtils.getHighlightColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE count as pressed; UP or CANCEL restore the base tint unless the view still
        // has focus.
        boolean hasState = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
        highlight(this.isFocused() || hasState);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        highlight(focused);
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public CharSequence getContentDescription() {
        // Example: description "Menu" with 3 unread gives "Menu 3 unread messages."
        if (this.getId() == R.id.progress_bar_menu_button && ApiInstance.isTalkbackEnabled() && MainActivity.mainActivity.mcIndicatorsHelper.isNewMessageIndicatorShowing()) {
            return super.getContentDescription().toString() + " " + MainActivity.mainActivity.mcIndicatorsHelper.getCurrentUnreadMessages() + " unread messages.";
        }
        else {
            return super.getContentDescription();
        }
    }

    private void highlight(boolean state) {
        if (this.buttonColor == null) {
            return;
        }

        if(state) {
            this.setColorFilter(this.highlightColor);
        }
        else if (this.buttonColor != null) {
            this.setColorFilter(this.buttonColor);
        }
    }

}
