/*
 * Base for field views that show pages in a swipeable carousel with a dot page indicator below it.
 * A subclass supplies pages through createPages and calls setUpCarousel with the page count. That
 * builds the carousel, passing createPages as its page source, and wires up the indicator. The
 * listener setters delegate to that carousel, so they need setUpCarousel to have run with a
 * nonzero count.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;

public abstract class CustomCarouselBase extends LinearLayout implements FieldValueHandler {

    /**
     * Holds one page's content; null text or author is stored as an empty string.
     */
    public static class CarouselPage {
        CharSequence text;
        CharSequence author;
        int textColor;

        CarouselPage(CharSequence text, CharSequence author, int textColor){
            this.text = text != null ? text : "";
            this.author = author != null ? author : "";
            this.textColor = textColor;
        }
    }


    protected Activity activity;
    private Field field;
    protected Carousel carousel;
    private PageIndicatorView pageIndicatorView;

    public interface OnPositionChangedListener{

        public void onPositionChange(float positionOffset);
        public void onRelease();
    }
    public interface OnScrollListener{

        public void onScroll();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener){

        carousel.setOnPositionChangedListener(listener);
    }

    public void setOnScrollListener(OnScrollListener listener){

        carousel.setOnScrollListener(listener);
    }

    public CustomCarouselBase(Activity activity, Field field){
        super(activity);
        this.activity = activity;
        this.field = field;
        // Stores a back reference so code holding the field can reach this view.
        field.view = this;

        this.setOrientation(LinearLayout.VERTICAL);

        float scale = getResources().getDisplayMetrics().density;
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding values are dp converted with the display density, and the field top margin is
        // added to the top.
        params.setMargins(Math.round(field.padding.left * scale), field.topMargin + Math.round(field.padding.top * scale), Math.round(field.padding.right * scale), Math.round(field.padding.bottom * scale));
        this.setLayoutParams(params);

    }

    /**
     * Passed to Carousel as a method reference, which calls it to obtain the page views.
     */
    abstract ArrayList<View> createPages();

    // adds the carousel and its page indicator; nothing is added without pages
    void setUpCarousel(int pagesCount){
        if (pagesCount == 0){
            return;
        }

        // add carousel
        boolean autoPlay = field.params.contains("TDFieldOptionAutoScroll");
        // The AutoScroll option is passed as both boolean arguments of the carousel.
        carousel = new Carousel(activity, autoPlay, autoPlay,this::createPages);
        this.addView(carousel);

        // add page indicator
        pageIndicatorView = new PageIndicatorView(activity);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_margin);
        params.gravity= Gravity.CENTER_HORIZONTAL;
        pageIndicatorView.setLayoutParams(params);
        pageIndicatorView.setPagesCount(pagesCount);
        this.addView(pageIndicatorView);
        // Linking the indicator lets the carousel update the active dot.
        carousel.setPageIndicator(pageIndicatorView);

        // hide page indicator if there is only one page
        if (pagesCount < 2){
            pageIndicatorView.setVisibility(View.GONE);
        }

        // set page indicator color
        if (!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")) {
            int color = ColorUtils.colorForColorString(activity, field.color);
            pageIndicatorView.setDotColor(color);
        }
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public String getFieldValue(){return null;}

    @Override
    public void setFieldValue(Object object){}

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

}
