/*
 * A ViewPager whose adapter hands out the fixed page views it was built with, adding each one only
 * when it has no parent and removing it when the pager drops it. Height lives in the public height
 * field: measurePage raises it and setLayoutParams applies it, and a global layout listener also
 * does this once by itself as soon as the carousel has a width. Auto-play is a main-thread
 * runnable that reposts itself while attached; the first drag calls stopAutoPlay, and nothing
 * turns it back on.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * The paged strip of a carousel field. Its pages come from the provider once, at construction.
 * The carousel is as tall as its tallest measured page: the owner resets height, calls measurePage
 * for every page and then setLayoutParams. Swiping moves the page indicator's dots, and the
 * listeners hear every scroll. With autoPlay the pages advance on their own until the user drags;
 * with loop the last page is followed by the first.
 */
public class Carousel extends ViewPager {

    /**
     * Gap between automatic page advances, and before the first advance after attaching.
     */
    private static final long AUTO_PLAY_DELAY_MS = 5000;

    /**
     * The adapter reads this list directly for both its count and its page views.
     */
    public ArrayList<View> pages;
    /**
     * Tallest page height in pixels seen so far; measurePage only ever raises it, so it is reset
     * to 0 before remeasuring.
     */
    public int height;
    /**
     * True only while the pager reports SCROLL_STATE_DRAGGING, not while settling.
     */
    public boolean isDragging;

    private final boolean loop;
    private boolean autoPlay;
    private final Handler autoPlayHandler = new Handler(Looper.getMainLooper());
    private PageIndicatorView pageIndicator;
    private CustomCarouselBase.OnPositionChangedListener onPositionChangedListener;
    private CustomCarouselBase.OnScrollListener onScrollListener;

    private final Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops without reposting once auto-play is off or there is no other page to go to.
            if (!autoPlay || pages.size() < 2) {
                return;
            }
            int next = getCurrentItem() + 1;
            // Past the last page: without loop the runnable ends here and does not repost; with
            // loop it wraps to the first page, e.g. with 3 pages, 2 becomes 0.
            if (next >= pages.size()) {
                if (!loop) {
                    return;
                }
                next = 0;
            }
            setCurrentItem(next, true);
            // Reposting keeps the pages advancing every AUTO_PLAY_DELAY_MS until an early return
            // or removeCallbacks ends it.
            autoPlayHandler.postDelayed(this, AUTO_PLAY_DELAY_MS);
        }
    };

    public Carousel(Activity activity, boolean autoPlay, boolean loop, CarouselPagesProvider pagesProvider) {
        super(activity);
        this.autoPlay = autoPlay;
        this.loop = loop;
        this.pages = pagesProvider.getPages();
        setId(View.generateViewId());

        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = pages.get(position);
                // The pager can ask again for a page view that is still attached; adding a view
                // that has a parent throws, so it is added only when it has none.
                if (page.getParent() == null) {
                    container.addView(page);
                }
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The view leaves the pager but stays in pages, so instantiateItem can add the
                // same instance back later.
                container.removeView((View) object);
            }
        });

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each dot is blended by how much of its page is showing.
                if (pageIndicator != null && pages.size() > 0) {
                    float[] statuses = new float[pages.size()];
                    // E.g. position 1 at offset 0.25 with 4 pages gives {0, 0.75, 0.25, 0}: the
                    // current dot fades as the next one brightens; the last page has no next
                    // entry.
                    statuses[position] = 1.0f - positionOffset;
                    if (position + 1 < statuses.length) {
                        statuses[position + 1] = positionOffset;
                    }
                    pageIndicator.onPageScrolled(statuses);
                }
                if (onPositionChangedListener != null) {
                    // A continuous position, such as 1.25 for a quarter of the way from page 1 to
                    // page 2.
                    onPositionChangedListener.onPositionChange(position + positionOffset);
                }
                // An offset of zero means the pager rests exactly on a page, which is not reported
                // as a scroll.
                if (onScrollListener != null && positionOffset != 0) {
                    onScrollListener.onScroll();
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                isDragging = state == SCROLL_STATE_DRAGGING;
                if (isDragging) {
                    // Once the user takes over, the pages no longer advance on their own.
                    stopAutoPlay();
                }
                // Fires whenever the pager comes to rest, whether the movement came from a drag or
                // from auto-play.
                if (state == SCROLL_STATE_IDLE && onPositionChangedListener != null) {
                    onPositionChangedListener.onRelease();
                }
            }
        });

        // setLayoutParams() below relies on these params existing, since it only changes their
        // height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setLayoutParams(params);
    }

    private boolean pagesMeasured;
    /**
     * Kept in a field so the same listener instance can be removed on detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener measureListener = this::measurePagesOnce;

    // The pages can be measured only once the carousel knows its width.
    private void measurePagesOnce() {
        // Global layout fires again and again; the flag limits measuring to the first layout with
        // a non-zero width.
        if (pagesMeasured || getWidth() == 0) {
            return;
        }
        pagesMeasured = true;
        // Reset first, because measurePage only keeps the maximum.
        height = 0;
        for (View page : pages) {
            measurePage(page);
        }
        setLayoutParams();
    }

    /**
     * Measures a page at the carousel's width and keeps the tallest height seen.
     */
    public void measurePage(View page) {
        // Before layout the width is 0, so the display width is used; each page is measured at
        // exactly that width with no height limit, giving its natural height.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        height = Math.max(height, page.getMeasuredHeight());
    }

    /**
     * Gives the carousel the height found by measurePage.
     */
    public void setLayoutParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        super.setLayoutParams(params);
    }

    public void setPageIndicator(PageIndicatorView pageIndicator) {
        this.pageIndicator = pageIndicator;
    }

    public void setOnPositionChangedListener(CustomCarouselBase.OnPositionChangedListener listener) {
        this.onPositionChangedListener = listener;
    }

    public void setOnScrollListener(CustomCarouselBase.OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    private void stopAutoPlay() {
        autoPlay = false;
        autoPlayHandler.removeCallbacks(autoPlayRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(measureListener);
        // The countdown starts over on each attach, unless a drag has already stopped auto-play.
        if (autoPlay) {
            autoPlayHandler.postDelayed(autoPlayRunnable, AUTO_PLAY_DELAY_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps the runnable from turning pages of a detached view; autoPlay itself stays set, so
        // the next attach resumes it.
        autoPlayHandler.removeCallbacks(autoPlayRunnable);
        getViewTreeObserver().removeOnGlobalLayoutListener(measureListener);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With one page or none, touches are not consumed, so such a carousel cannot be dragged.
        return pages.size() > 1 && super.onTouchEvent(ev);
    }
}
