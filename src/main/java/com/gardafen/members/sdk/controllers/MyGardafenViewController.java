/*
 * Builds a home screen out of child screens, finds the child flagged as the top card and its
 * request button, and drives a scroll-linked title-bar animation around them. setupScreenWithData
 * inflates the children through setupChildScreens, then a layout listener creates the overlay
 * containers, clones the request button into a shadow button and computes the pos0 and pos1 scroll
 * thresholds. Every scroll change runs onRootViewScrolled, which compares scrollY with pos0 and
 * pos1 to pick one of three bands, then positions, recolors and reparents the shadow button and
 * switches between the masking view and the blurred background. The blur source bitmap lives on
 * mainAct (imageToBlur, myGardafenImageId) and titleBarSourceChanged rebuilds it when the content
 * width or configuration changes.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.BlurredTitleBarView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.HomeScreenShadingContainer;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TitleBarMaskingImageView;

/**
 * The My Gardafen screen is an adaptation of a generic "home"
 * screen.  The main difference is that it is comprised of child
 * screens, including the top card.  It also has special effects
 * resembling iOS for the header background transition / blur
 * effect and transition of the request button.  All this functionality
 * is managed in this class.
 */
public final class MyGardafenViewController extends BaseViewController {

    public static final String NAME = "MyGardafenViewController";

    /**
     * Density-independent units, multiplied by ApiInstance.density; used negated as the first
     * child's top padding when that child has an empty title.
     */
    private static final int STICKY_BUTTON_SPACE = 25;
    /**
     * Used as the first child's top padding when its title is non-empty, e.g. 90 × density 2 = 180
     * px.
     */
    private static final int CARD_BUTTON_SPACE = 90;

    // the top card VC given by the server on My Gardafen screen
    private BaseViewController topCardVC;

    /**
     * The real button inside the top card; this class only toggles its visibility and reads its
     * size and position.
     */
    private CallToActionButton stickyButton;
    /**
     * A separate button built from the same Field; this is the view that is moved, faded and moved
     * between blurViewContainer and companionContainer while scrolling.
     */
    private CallToActionButton stickyButtonShadow;

    /**
     * Captured once in the layout listener as the starting colors for the background fade and the
     * text blend toward white.
     */
    private int stickyButtonColor;
    private int stickyButtonTextColor;

    /**
     * Created only when the top card has a background image.
     */
    private BlurredTitleBarView blurViewBackground;
    private HomeScreenShadingContainer blurViewContainer;

    /**
     * Attached to this screen's root rather than the top card, so what it holds stays on screen
     * after the top card root is hidden.
     */
    public FrameLayout companionContainer;
    private ImageView companionImageView;

    private TitleBarMaskingImageView maskingView;

    /**
     * Set only once the top card has a non-zero measured height.
     */
    private float originalTopCardHeight;
    /**
     * pos0 and pos1 are scrollY thresholds: below pos0 nothing is animated, between them the
     * shadow button interpolates, above pos1 it sits fully in the title bar.
     */
    private float pos0;
    private float pos1;

    /**
     * Last blur level applied; it starts at 0 and computed levels are at least 1, so the first
     * level computed is always applied.
     */
    private int navBarBlurLevel;

    /**
     * Partially fill out the screen and fetch and add child
     * screens to our container.
     */
    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        // If there are no footer fields then no padding beneath
        if (screenData.footerFields.size() == 0) {
            footerItemsContainer.setPadding(0, 0, 0, 0);
            // The override at the end of this class zeroes all padding of screenItemsContainer.
            setScreenItemsContainerBottomPadding();
        }

        // fetch and add the child screens so we can then deal
        // with finding the top card and providing the correct constraints
        // around its bottom request button and title bar
        setupChildScreens();

        rootScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // once the root scroll view has been added to the UI
        // we can determine the correct layout height for the auxiliary
        // companion views we use to effect our special design
        // for the collapsing title bar
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Added into the top card's root, so it scrolls with the content;
                // onRootViewScrolled offsets it by scrollY to keep it at the top of the visible
                // area.
                blurViewContainer = new HomeScreenShadingContainer(mainAct);
                blurViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                companionContainer = new FrameLayout(mainAct);
                companionContainer.setVisibility(View.INVISIBLE);

                companionImageView = new ImageView(mainAct);
                companionImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Height matches the blur start margin dimension, the same band that
                // onRootViewScrolled uses for the blur fade-in.
                companionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin)));

                // the following y translation is a subtle adjustment to put the image
                // view exactly in sync with the top card background image when sharing
                int delta = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin) - mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
                companionImageView.setTranslationY(-delta);

                companionContainer.addView(companionImageView);

                // ensure the companion containers are attached at the top view level
                if (topCardVC != null) {
                    if (topCardVC.rootView != null) {
                        ((ViewGroup) topCardVC.rootView).addView(blurViewContainer);
                    }
                }

                if (rootView != null) {
                    ((ViewGroup) rootView).addView(companionContainer);
                }

                // Emptied and made transparent so nothing shows until the first scroll sets alpha
                // back to 1.
                blurViewContainer.removeAllViews();
                blurViewContainer.setAlpha(0.f);

                maskingView = new TitleBarMaskingImageView(mainAct);
                blurViewContainer.addView(maskingView);

                // Without a top card, stickyButtonShadow stays null and onRootViewScrolled returns
                // early after positioning the container.
                if (topCardVC == null) {
                    rootScrollView.removeOnLayoutChangeListener(this);
                    return;
                }

                if (topCardVC.backgroundImage != null) {
                    blurViewBackground = new BlurredTitleBarView(mainAct);
                    blurViewBackground.setSource(topCardVC.backgroundImage);
                    blurViewBackground.setCompanionImageView(companionImageView);
                    blurViewContainer.addView(blurViewBackground);
                }

                // A zero height means the top card is not laid out yet; the button setup and
                // bitmap capture wait for a later pass.
                if (topCardVC.rootView.getHeight() != 0) {
                    originalTopCardHeight = topCardVC.rootView.getHeight();

                    for (Field field : topCardVC.screenData.fields) {
                        // If several fields carry this name, the last matching one wins.
                        if (field.name.equals("requestConsultButton")) {
                            if (field.view != null && field.view instanceof CallToActionButton) {
                                stickyButton = (CallToActionButton) field.view;
                                stickyButtonColor = stickyButton.getColor();
                                // The text color is parsed from the field's color string, not read
                                // from the button view.
                                stickyButtonTextColor = ColorUtils.colorForColorString(mainAct, field.textColor);

                                stickyButtonShadow = new CallToActionButton(mainAct, field);
                                blurViewContainer.addView(stickyButtonShadow);

                                // The height taken from stickyButton here is replaced by the fixed
                                // button-height dimension three lines below.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, stickyButton.getHeight());
                                params.leftMargin = params.rightMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
                                params.topMargin = 0;
                                params.height = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_height);
                                stickyButtonShadow.setLayoutParams(params);

                                if (stickyButtonShadow.label != null) {
                                    // The label is re-anchored at the left padding and centered
                                    // vertically, so the label translations in onRootViewScrolled
                                    // start from the left edge.
                                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params2.leftMargin = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);
                                    params2.addRule(RelativeLayout.CENTER_VERTICAL);
                                    stickyButtonShadow.label.setLayoutParams(params2);
                                }

                                // Kept hidden until scrollY reaches pos0.
                                stickyButtonShadow.setVisibility(View.INVISIBLE);

                            }
                        }
                    }

                    // With a background image the bitmap is taken from that image's drawing cache;
                    // otherwise the copy already saved on mainAct is reused, which may be null.
                    if (topCardVC.backgroundImage != null) {
                        setUpTitleBarMaskingBitmap();
                    } else {
                        maskingView.setBitmap(mainAct.imageToBlur);
                    }

                    // The listener unregisters itself only on a pass where the top card height was
                    // non-zero.
                    rootScrollView.removeOnLayoutChangeListener(this);
                }

                // The first position defines where the sticky button should
                // be placed just above the title bar
                pos1 = originalTopCardHeight - mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height) - mainAct.pixDimen(R.dimen.gardafen_general_separator);

                if (stickyButton != null) {
                    // This affects the Y translation parameter.
                    // The way this works is: the button is always going to start at the Y value of the button on the top card.
                    pos0 = pos1 - stickyButton.getHeight() - ((originalTopCardHeight - stickyButton.getBottom()));
                }
            }
        });

        // title
        navigationController.setTitleText(data.title, data.barColor);

        navigationController.setProgressBarBackground(0, null);
        // hide the background since it will not be used
        navigationController.progressBarShade.setVisibility(View.INVISIBLE);

        // detect scroll view changes
        rootScrollView.setOnScrollChangeListener(new ScrollChangeListener() {
            @Override
            public void onScroll() {
                onRootViewScrolled();
            }
        });

        // A width change alters the top card image, so the saved blur source is discarded and
        // rebuilt.
        mainAct.setOnContentWidthChangedListener(i -> titleBarSourceChanged());

        // Also called again from onActivityResumed.
        addAccessibilityPostPinAction();
    }

    /**
     * Discards the cached source bitmap and its resource id, recaptures it from the current top
     * card image and returns the scroll position to the top.
     */
    private void titleBarSourceChanged() {
        if (topCardVC != null)
            topCardVC.backgroundImageResource = 0;

        // -1 marks that no image id is recorded on mainAct.
        mainAct.myGardafenImageId = -1;

        // this is the background image off of which we do the blur; clear it
        if (mainAct.imageToBlur != null && !mainAct.imageToBlur.isRecycled())
            mainAct.imageToBlur.recycle();

        mainAct.imageToBlur = null;
        setUpTitleBarMaskingBitmap();

        rootScrollView.scrollTo(0, 0);
    }

    /**
     * Creates a bitmap from the drawing cache of the top card background image.  Here we use the
     * MainActivity members intentionally so that this advanced functionality can
     * occur properly upon back navigation to this screen.
     */
    private void setUpTitleBarMaskingBitmap() {
        // only the top card view controller can react to this
        if (topCardVC == null || topCardVC.backgroundImage == null) {
            return;
        }

        // The cache is enabled and built so getDrawingCache returns a snapshot; it is null when
        // the view has not been drawn, and then nothing is saved.
        topCardVC.backgroundImage.setDrawingCacheEnabled(true);
        topCardVC.backgroundImage.buildDrawingCache();
        Bitmap bm = topCardVC.backgroundImage.getDrawingCache();
        if (bm != null) {
            // the image for the top card has been retrieved,
            // this is the background image off of which we do the blur; save it on MainActivity
            mainAct.imageToBlur = bm.copy(bm.getConfig(), false);
            maskingView.setBitmap(mainAct.imageToBlur);

            // once we have made our copy we are done
            topCardVC.backgroundImage.setDrawingCacheEnabled(false);

            // Records which resource the saved bitmap was taken from; reset to -1 in
            // titleBarSourceChanged.
            mainAct.myGardafenImageId = topCardVC.backgroundImageResource;
        }
    }

    /**
     * Called when the root scroll view manager received a parent scroll view
     * change notification.
     */
    private void onRootViewScrolled() {
        // visibility on the blur view container does not get preserved
        blurViewContainer.setAlpha(1.f);
        blurViewContainer.setVisibility(View.VISIBLE);

        blurViewContainer.setTranslationX(0); // no need to horizontally translate
        // The container is inside the scrolled content, so translating it by scrollY pins it to
        // the top of the visible area.
        blurViewContainer.setTranslationY(rootScrollView.getScrollY());

        // don't care if we've not yet loaded the top card to the UI
        if (stickyButtonShadow == null) {
            return;
        }

        // combined width of label, icon and the spacing between them
        int placeholderWidthHelper = Math.round(stickyButtonShadow.label.getWidth() + stickyButtonShadow.icon.getWidth() + (10 * ApiInstance.density));

        // For the horizontal layout:
        // In the pre-scrolled state, the layout should look like this :   [   LABEL, (spacing), ICON    ]
        // So lets figure out the remaining space on the sides to figure out the spacing.
        int spaceAdjustmentBeforeScroll = Math.round((rootScrollView.getWidth() - placeholderWidthHelper) / 2.0f) - mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);

        // pos0 is the top of the line
        if (rootScrollView.getScrollY() >= pos0 && rootScrollView.getScrollY() <= pos1) {

            // a shadow button should be shown as we're bounded by a certain window
            companionContainer.setVisibility(View.INVISIBLE);
            if (topCardVC != null) {
                if (topCardVC.rootView != null) {
                    topCardVC.rootView.setVisibility(View.VISIBLE);
                }
            }

            // the sticky button is attached to a view that is above where it should animated
            if (stickyButtonShadow.getParent() == companionContainer) {
                companionContainer.removeView(stickyButtonShadow);
                blurViewContainer.addView(stickyButtonShadow);
            }

            navigationController.hideTitle(false);

            // Remember that stickyButton is the inherent button hardcoded into the top card,
            stickyButton.setVisibility(View.INVISIBLE);
            // stickyButtonShadow is our sticky action button in the title bar
            stickyButtonShadow.setVisibility(View.VISIBLE);

            // This is the current scroll progress of the sticky button in the window.
            float scrollProgress = (rootScrollView.getScrollY() - pos0) / (pos1 - pos0);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();

            // First step is just shoving the button down so it's in the proper place in the window.
            int bottomPaddingOffset = Math.round(mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) * scrollProgress);

            // At scrollY equal to pos0 the first two terms cancel, so the top margin starts at the
            // button height. Example: scrollY 498, pos0 454, height 48, bottomPaddingOffset 20 give 24.
            params.topMargin = -rootScrollView.getScrollY() + (int) pos0 + stickyButton.getHeight() + bottomPaddingOffset;

            // Interpolate smoothly between control padding and wide width padding.
            int r1 = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
            // r2 scales the same margin by the progress, so the side margins shrink from r1 at
            // pos0 to about zero at pos1.
            int r2 = Math.round(mainAct.getResources().getDimension(R.dimen.gardafen_general_horizontal_margin) * scrollProgress);
            params.leftMargin = (r1 - r2);
            params.rightMargin = (r1 - r2);

            stickyButtonShadow.setLayoutParams(params);

            // Figure out the background color, beginning with the alpha channel.
            int bgColorAlpha = Math.round(Color.alpha(stickyButtonColor) * (1.f - scrollProgress));
            int newBackgroundColor = Color.argb(bgColorAlpha, Color.red(stickyButtonColor), Color.green(stickyButtonColor), Color.blue(stickyButtonColor));

            stickyButtonShadow.setBackgroundColor(newBackgroundColor);

            // The label slides right and the icon left; at progress 1 with zero margins they reach
            // ±spaceAdjustmentBeforeScroll, the values the band above pos1 sets directly.
            stickyButtonShadow.label.setTranslationX((spaceAdjustmentBeforeScroll - (r1 - r2)) * scrollProgress);
            stickyButtonShadow.icon.setTranslationX((-spaceAdjustmentBeforeScroll - (r1 - r2)) * scrollProgress);

            // Label and icon also drop by up to 5 density-independent units.
            float dy1 = 5.f * ApiInstance.density;
            stickyButtonShadow.label.setTranslationY(dy1 * scrollProgress);
            stickyButtonShadow.icon.setTranslationY(dy1 * scrollProgress);

            // Blends toward white, the color used for label and icon above pos1.
            int newTextColor = ColorUtils.blendColor(stickyButtonTextColor, Color.WHITE, scrollProgress);
            stickyButtonShadow.label.setTextColor(newTextColor);
            stickyButtonShadow.icon.setColorFilter(newTextColor);

            // Lastly, check to see if the bottom card has appeared under the title bar. If so, fade it in.
            int bottomCardOffset = topCardVC.rootView.getHeight() - rootScrollView.getScrollY();
            if (bottomCardOffset < mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin)) {
                float blurLevelPixelDrop = (bottomCardOffset - mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin));
                // Example at density 2 with a 120 px start margin: offset 80 gives a drop of −40
                // and floor(40 / 2 / 3) = 6. The minimum is 1, and setBlurLevel receives the level
                // minus one.
                int blurLevel = (int) Math.floor(-blurLevelPixelDrop / ApiInstance.density / 3.f);
                if (blurLevel < 1)
                    blurLevel = 1;

                // we only replace the mask if a blur level changes so there isn't any flicker
                // once the user scrolls to the gradient and stays there
                if (navBarBlurLevel != blurLevel) {
                    navBarBlurLevel = blurLevel;
                    if (blurViewBackground != null) {
                        blurViewBackground.setBlurLevel(blurLevel - 1);
                        blurViewBackground.setVisibility(View.VISIBLE);
                    }
                    maskingView.setVisibility(View.GONE);
                }

                // The blurred background follows the card's bottom edge upward as the card scrolls
                // under the title bar.
                if (blurViewBackground != null)
                    blurViewBackground.setTranslationY(blurLevelPixelDrop);
            } else {
                navBarBlurLevel = 0;
                if (blurViewBackground != null)
                    blurViewBackground.setVisibility(View.INVISIBLE);
                maskingView.setVisibility(View.VISIBLE);
            }
        } else if (rootScrollView.getScrollY() <= pos0) {

            // We're above the first line mentioned earlier, meaning that we don't have
            // any of the special rendering effects to show, since it's assumed that
            // we are at the very top of the screen.
            companionContainer.setVisibility(View.INVISIBLE);
            if (topCardVC != null) {
                if (topCardVC.rootView != null) {
                    topCardVC.rootView.setVisibility(View.VISIBLE);
                }
            }

            if (stickyButtonShadow.getParent() == companionContainer) {
                companionContainer.removeView(stickyButtonShadow);
                blurViewContainer.addView(stickyButtonShadow);
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
            // The margins are reset while the shadow is hidden, so the next entry into the middle
            // band starts from zero.
            params.topMargin = 0;
            params.bottomMargin = 0;
            stickyButtonShadow.setLayoutParams(params);

            navigationController.showTitle(false);

            stickyButton.setVisibility(View.VISIBLE);
            stickyButtonShadow.setVisibility(View.INVISIBLE);

            navBarBlurLevel = 0;
            if (blurViewBackground != null)
                blurViewBackground.setVisibility(View.INVISIBLE);
            maskingView.setVisibility(View.VISIBLE);
        } else {
            // the top card scrolled above our title bar

            companionContainer.setVisibility(View.VISIBLE);
            if (topCardVC != null) {
                if (topCardVC.rootView != null) {
                    topCardVC.rootView.setVisibility(View.INVISIBLE);
                }
            }

            // the sticky button is attached to the blur view
            if (stickyButtonShadow.getParent() == blurViewContainer) {
                blurViewContainer.removeView(stickyButtonShadow);
                companionContainer.addView(stickyButtonShadow);
            }

            navigationController.hideTitle(false);

            stickyButton.setVisibility(View.INVISIBLE);
            stickyButtonShadow.setVisibility(View.VISIBLE);

            // Maximum blur, offset by the same start-margin minus bar-height amount as
            // companionImageView.
            navBarBlurLevel = 0;
            if (blurViewBackground != null) {
                blurViewBackground.setBlurLevel(blurViewBackground.getMaxBlurLevel());
                blurViewBackground.setVisibility(View.VISIBLE);
            }
            maskingView.setVisibility(View.GONE);
            if (blurViewBackground != null)
                blurViewBackground.setTranslationY(-mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin) + mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height));

            stickyButtonShadow.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
            // A fixed 4 density-independent unit top margin inside the title bar.
            params.topMargin = Math.round(4.0f * ApiInstance.density);
            params.leftMargin = 0;
            params.rightMargin = 0;
            stickyButtonShadow.setLayoutParams(params);

            stickyButtonShadow.label.setTranslationX(spaceAdjustmentBeforeScroll);
            stickyButtonShadow.icon.setTranslationX(-spaceAdjustmentBeforeScroll);
            stickyButtonShadow.label.setTranslationY(0);
            stickyButtonShadow.icon.setTranslationY(0);

            stickyButtonShadow.label.setTextColor(Color.WHITE);
            stickyButtonShadow.icon.setColorFilter(Color.WHITE);
        }

        // this forces the image view to be redrawn with the integrated gradient
        // mask for our "expand title bar" animation
        maskingView.redraw(rootScrollView.getScrollY());
    }

    /**
     * Inflate a container for each child screen, set up its view controller
     * and locate the top card and its request button.
     */
    public void setupChildScreens() {
        // Cleared so repeated calls rebuild the children from screenData without duplicates.
        screenItemsContainer.removeAllViews();
        childVC.clear();

        // our child controllers
        for (int i = 0; i < screenData.childScreens.size(); i++) {
            Screen screen = screenData.childScreens.get(i);

            // we do have a controller to show
            FrameLayout root = (FrameLayout) mainAct.getLayoutInflater().inflate(R.layout.gardafen_child_screen, screenItemsContainer, false);

            // automated testing automatically turned on through root view
            if (ApiInstance.isAutomatedTesting) {
                root.setContentDescription(mainAct.getString(R.string.testing_root_view));
            }

            screenItemsContainer.addView(root);

            // separator
            if (i != 0) {
                addChildScreenSeparator(root);
            }

            // The controller instance is looked up by the screen's osController key in
            // mainAct.viewControllers.
            BaseViewController vc = mainAct.viewControllers.get(screen.osController);
            childVC.add(vc);
            // The child renders into root and shares this screen's request and response objects;
            // its setup call follows so it can use them.
            vc.setNavigationController(navigationController, root);
            vc.urlRequest = urlRequest;
            vc.urlResponse = urlResponse;
            vc.setupScreenWithData(screen);
            root.setBackgroundColor(vc.backgroundColor);

            // Check to see whether or not the child view controller happens to have custom properties that tell us its top card
            if (vc.screenData.params.contains("TDScreenOptionIsTopCard")) {
                topCardVC = vc;

                // blurViewBackground exists only after an earlier layout pass, so on a rebuild the
                // blur source is pointed at the new top card image.
                if (blurViewBackground != null && vc.backgroundImage != null)
                    blurViewBackground.setSource(topCardVC.backgroundImage);

                for (Field field : topCardVC.screenData.fields) {
                    if (field.name.equals("requestConsultButton")) {
                        // Only the button reference is found here; the shadow clone and colors are
                        // set up in the layout listener.
                        if (field.view != null && field.view instanceof CallToActionButton) {
                            stickyButton = (CallToActionButton) field.view;
                        }
                    }
                }
            }

            // the first child screen gets its top padding adjusted depending on
            // whether the screen has a title
            if (i == 0) {
                // Example at density 2: an empty title gives −50 px, otherwise 180 px.
                int topPadding = Math.round((vc.screenData.title.isEmpty() ? -STICKY_BUTTON_SPACE : CARD_BUTTON_SPACE) * ApiInstance.density);
                vc.screenItemsContainer.setPadding(0, topPadding, 0, vc.screenItemsContainer.getPaddingBottom());
            }
        }
    }

    /**
     * We have some thicker separators between child screens
     */
    private void addChildScreenSeparator(FrameLayout root) {
        // The separator is added to the child's items container before the child controller is set
        // up.
        View separator = new View(mainAct);

        LinearLayout.LayoutParams separatorLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainAct.pixDimen(R.dimen.gardafen_general_separator));
        separator.setLayoutParams(separatorLp);
        separator.setBackgroundColor(mainAct.getResources().getColor(R.color.lightGrayColor));

        ViewGroup container = root.findViewById(R.id.gardafen_screen_items_container);
        container.addView(separator);
    }

    @Override
    public void onStartPopTransition() {
        // Hides the title with animation while this screen is being popped.
        navigationController.hideTitle(true);
    }

    @Override
    public void actionSuccessCompletion(URLResponse urlResponse) {
        // stop the refresh indicator
        swipeRefresh.setRefreshing(false);

        super.actionSuccessCompletion(urlResponse);
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        // stop the refresh indicator
        swipeRefresh.setRefreshing(false);

        super.actionFailureCompletion(error);
    }

    @Override
    public void onStart() {
        super.onStart();

        // returning from a push to this top level screen
        if (rootScrollView.getScrollY() <= pos0) {
            navigationController.showTitle(false);
        } else {
            navigationController.hideTitle(false);
        }

        // enable pull to refresh for this screen
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshEnabled(true);
            swipeRefresh.setBackgroundDark();
            // A pull runs screenActionRequested; the completion overrides above stop the indicator
            // on success or failure.
            swipeRefresh.setOnRefreshListener(this::screenActionRequested);
        }

        // move accessibility focus to the title when this screen is on top
        if (!mainAct.pinPromptShowing && !ApiInstance.videoConsultRunning && navigationController.getTopController() == this && !navigationController.isActionDisallowed()) {
            navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            if (!navigationController.progressBarTitle.isFocused()) {
                navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        // Rebuilds the blur source because the top card image changes with the new configuration.
        titleBarSourceChanged();
    }

    /**
     * Stores a runnable on mainAct that moves accessibility focus to the title; nothing is stored
     * during automated testing.
     */
    private void addAccessibilityPostPinAction() {
        if (ApiInstance.isAutomatedTesting)
            return;

        mainAct.postPinRunnable = new Runnable() {
            @Override
            public void run() {
                navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                if (!navigationController.progressBarTitle.isFocused()) {
                    navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        };
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();

        addAccessibilityPostPinAction();
    }

    @Override
    public void setScreenItemsContainerBottomPadding() {
        // Removes all padding, including the bottom padding the base class would otherwise apply.
        screenItemsContainer.setPadding(0, 0, 0, 0);
    }
}
