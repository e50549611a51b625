package com.gardafen.members.sdk.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.MenuBackgroundView;
import com.gardafen.members.sdk.views.MenuButton;
import com.gardafen.members.sdk.views.ScreenScrollView;

/**
 * Drives the slide-in menu: opening, closing and finger drags all write draggedMenuPos and move
 * menuContainer and menuBackgroundView together, the background always at the opposite offset so
 * it appears to stay in place.
 */
public final class MenuHandler {

	/**
	 * menuIsAnimating blocks new show/hide calls until the running animation ends; menuIsDragged
	 * makes the next show/hide start from draggedMenuPos instead of a rest position.
	 */
	private boolean menuIsAnimating, menuIsOpen, menuIsDragged;
	public boolean menuWasReset;
	private float density, draggedMenuPos;
	private ValueAnimator menuAnim;
	private final int MENU_ANIM_DURATION = 250;
	private MainActivity mainAct;
	private Interpolator accelerateInterpolator = new AccelerateInterpolator(2);
	private MenuViewController menuVC;

	public ViewGroup menuContainer, menuContentContainer;
	private MenuBackgroundView menuBackgroundView;
	public ScreenScrollView currentScrollView;
	public ContentRelativeLayout cfl;

	public MenuHandler(MainActivity REFenclosingAct, ViewGroup menuContainer) {
		this.mainAct = REFenclosingAct;
		this.density = mainAct.getResources().getDisplayMetrics().density;
		this.menuContainer = (ViewGroup) menuContainer
				.findViewById(R.id.main_menu);
		// Starts fully hidden at the closed position, the same one setMenuHidden restores.
		this.menuContainer.setTranslationX(-mainAct.getResources()
				.getDimensionPixelSize(
						R.dimen.gardafen_menu_width_plus_overshoot));
		this.menuBackgroundView = (MenuBackgroundView) menuContainer
				.findViewById(R.id.main_menu_background);
		this.cfl = (ContentRelativeLayout) mainAct.navigationController
				.getRootView().findViewById(
						R.id.gardafen_id_root_content_relative_layout);
		cfl.setContentRendererView(menuBackgroundView, mainAct);
		this.menuContentContainer = (ViewGroup) menuContainer
				.findViewById(R.id.menu_content_container);
	}

	public void setMenuDragged(boolean menuIsDragged) {
		this.menuIsDragged = menuIsDragged;
	}

	public boolean isMenuAnimating() {
		return menuIsAnimating;
	}

	public boolean isMenuDragged() {
		return menuIsDragged;
	}

	public boolean isMenuOpen() {
		return menuIsOpen;
	}

	/**
	 * action runs when menu has animated out
	 * 
	 * @param action
	 */
	public void hideMenu(final MainActivity.MenuPostAction action) {
		final int menuWidthPlusOvershoot = mainAct.getResources()
				.getDimensionPixelSize(
						R.dimen.gardafen_menu_width_plus_overshoot);

		// A running open or close animation is never interrupted by a hide request.
		if (menuIsAnimating) {// nothing to do
			return;
		}
		float animFrom;

		// if the menu is currently being dragged, we'll use its position as the
		// the animationFrom position,
		// otherwise, set animationFrom to be the open (overshoot) position
		if (menuIsDragged) {
			// Continues from where the finger left the menu, so the close has no jump.
			animFrom = draggedMenuPos;
		} else if (menuIsOpen) {
			// drop the menuOvershoot, because that feature should only show
			// when the menu is being opened
			animFrom = -mainAct.getResources().getDimensionPixelSize(
					R.dimen.gardafen_menu_overshoot);
		} else {
			// nothing to do
			return;
		}

		// Cleared before the animation starts, because draggedMenuPos has already been read into
		// animFrom.
		menuIsDragged = false;// the drag is complete, set this to be false,
								// because the value in draggedMenuPos is now
								// used as the animation start

		if (menuAnim != null && menuAnim.isRunning()) {// cancel a menu
														// animation that is
														// still running
			menuAnim.cancel();
			menuAnim = null;
		}

		// Animates to -(width + overshoot), the position setMenuHidden sets at the end, so the
		// final frame matches the hidden state.
		menuAnim = ValueAnimator.ofFloat(animFrom, -menuWidthPlusOvershoot);
		menuAnim.setDuration(MENU_ANIM_DURATION);
		menuAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(final ValueAnimator anim) {
				draggedMenuPos = (Float) anim.getAnimatedValue();
				setContentShadeAlpha();
				menuContainer.setTranslationX(draggedMenuPos);
				menuBackgroundView.setTranslationX(-draggedMenuPos);
			}

		});

		// User interaction stays disabled until onAnimationEnd re-enables it; onAnimationCancel
		// does nothing, so a cancelled animation leaves menuIsAnimating true and interaction off.
		menuAnim.start();
		menuIsAnimating = true;
		ApiInstance.userInteractionEnabled = false;

		menuAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Resets every flag and view state before the caller's action runs, so the action
				// sees a closed menu.
				setMenuHidden();
				if (action != null) {
					action.run();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	public boolean showMenu() {
		// Refuses to open while the navigation controller is animating or the activity is not
		// resumed; a false return means nothing changed.
		if (menuIsAnimating || mainAct.navigationController.isAnimating
				|| !MainActivity.isMainActResumed) {
			return false;
		}

		// This holds the menu width without the overshoot.
		final int menuWidth = mainAct.getResources()
				.getDimensionPixelSize(R.dimen.gardafen_menu_width);

		float animFrom;

		// if the menu is currently being dragged, we'll use its position as the
		// the animationFrom position,
		// otherwise, set animationFrom to be the closed position (-MENU_WIDTH)
		if (menuIsDragged) {
			animFrom = draggedMenuPos;
		} else if (menuIsOpen) {
			// nothing to do
			return false;
		} else {
			animFrom = -menuWidth;
		}

		menuIsDragged = false;// the drag is complete, set this to be false,
								// because the value in draggedMenuPos is now
								// used as the animation start
		menuContainer.setTranslationX(-menuWidth);
		menuContainer.setVisibility(View.VISIBLE);
		menuContainer
				.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		mainAct.navigationController.getContentShade().setVisibility(
				View.VISIBLE);
		// kill the scrolling that might still be active
		mainAct.navigationController.getTopController().getRootScrollView()
				.stopScroll();
		// cancel current menu anim
		if (menuAnim != null && menuAnim.isRunning()) {
			menuAnim.cancel();
			menuAnim = null;
		}

		// Opens to -overshoot, not to 0, so the extra overshoot width stays off screen at rest.
		menuAnim = ValueAnimator.ofFloat(
				animFrom,
				-mainAct.getResources().getDimensionPixelSize(
						R.dimen.gardafen_menu_overshoot));
		menuAnim.setInterpolator(new DecelerateInterpolator());
		menuAnim.setDuration(MENU_ANIM_DURATION);
		menuAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(final ValueAnimator anim) {
				draggedMenuPos = (Float) anim.getAnimatedValue();
				setContentShadeAlpha();
				menuContainer.setTranslationX(draggedMenuPos);
				menuBackgroundView.setTranslationX(-draggedMenuPos);
			}

		});

		menuAnim.start();
		menuIsAnimating = true;
		ApiInstance.userInteractionEnabled = false;

		menuAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				menuIsAnimating = false;
				ApiInstance.userInteractionEnabled = true;
				// menuIsOpen is set only when the open animation finishes, so a hide requested
				// during the animation returns early.
				menuIsOpen = true;
				mainAct.mainLayoutContainer
						.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				mainAct.mainLayoutContainer
						.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				mainAct.navigationController.expandGestureOverlay();

				if (!ApiInstance.isAutomatedTesting
						&& ApiInstance.isTalkbackEnabled()) {
					// The second focus call after 700 ms repeats the first one, in case the first
					// is lost while TalkBack handles the announcement.
					menuContainer.announceForAccessibility("Menu Open");
					menuVC.focusFirstMenuButton();

					// focus again after a short delay
					mainAct.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							menuVC.focusFirstMenuButton();
						}
					}, 700);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		if (mainAct.mcIndicatorsHelper != null
				&& mainAct.mcIndicatorsHelper.isNewMessageIndicatorShowing()) {
			mainAct.mcIndicatorsHelper.hideNewMessageMenuIndicator();
		}

		return true;
	}

	public float getDraggedMenuPos() {
		return draggedMenuPos;
	}

	private void setContentShadeAlpha() {
		// Fraction of the closing distance: 0 when fully open at -overshoot, and 1 at -(width +
		// overshoot), the closed position. Dragging into the overshoot gives a negative
		// value, which is clamped to 0.
		float partial = (-draggedMenuPos - mainAct.getResources()
				.getDimensionPixelSize(R.dimen.gardafen_menu_overshoot))
				/ (mainAct.getResources().getDimensionPixelSize(
						R.dimen.gardafen_menu_width_plus_overshoot) - mainAct
						.getResources().getDimensionPixelSize(
								R.dimen.gardafen_menu_overshoot));
		if (partial < 0) {
			partial = 0;
		}
		float alpha = 1 - partial;
		// apply accelerate interpolation (emphases the menu swipe)
		alpha = accelerateInterpolator.getInterpolation(alpha);
		menuContentContainer.setAlpha(alpha);
		mainAct.navigationController.getContentShade().setAlpha(1 - partial);
	}

	public void setMenuHidden() {
		menuIsAnimating = false;
		menuIsDragged = false;
		ApiInstance.userInteractionEnabled = true;

		mainAct.mainLayoutContainer
				.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		mainAct.mainLayoutContainer
				.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		menuIsOpen = false;
		final int menuWidthPlusOvershoot = mainAct.getResources()
				.getDimensionPixelSize(
						R.dimen.gardafen_menu_width_plus_overshoot);
		menuContainer.setTranslationX(-menuWidthPlusOvershoot);
		// The background view is moved by the opposite amount so it stays fixed on screen.
		menuBackgroundView.setTranslationX(menuWidthPlusOvershoot);
		mainAct.navigationController.getContentShade().setAlpha(0);
		// Made invisible and focus-blocked so TalkBack and key focus skip the closed menu.
		menuContainer.setVisibility(View.INVISIBLE);
		menuContainer
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		mainAct.navigationController.getContentShade().setVisibility(View.GONE);

		// collapse the gesture overlay
		mainAct.navigationController.contractGestureOverlay();

		if (currentScrollView != null) {
			currentScrollView.scrollingBlockedByMenu = false;
		}
	}

	/**
	 * while dragging, we want resistance to kick in just before the menu hits
	 * rest (open and closed) <p>
	 * 
	 * Also, we'll reveal the menuBackgroundView when the drag goes beyond the
	 * menuContainers space (beyond its width) <p>
	 * 
	 * @param offset
	 */
	public void dragMenu(final float offset) {
		final int menuOvershoot = mainAct.getResources().getDimensionPixelSize(
				R.dimen.gardafen_menu_overshoot);
		if (!MainActivity.isMainActResumed) {
			return;
		}
		// subtract the overshoot
		float virtualOff = offset - menuOvershoot;

		menuIsDragged = true;
		menuContainer.setVisibility(View.VISIBLE);
		menuContainer
				.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		mainAct.navigationController.getContentShade().setVisibility(
				View.VISIBLE);

		// True only when the drag passes the open rest position; that part of the drag runs
		// through calcResistance.
		if (virtualOff > -menuOvershoot) {
			// the resistance is set to get harder and harder to drag the menu
			// (as if it were elastic)
			// this is calculated with: f(x) = (1 - (1 / (REF_VELOCITY_X *
			// offset / 30 + 1)) * 30

			// calculate the actual drag position (with resistance applied to the
			// overshoot portion of the drag)
			// todo: the elasticity value below can be moved to dimens.xml
			virtualOff += menuOvershoot;
			// The resistance is computed in dp so it feels the same on every density; with density
			// 2, an excess of 20px becomes 10dp, about 7.2dp after resistance, about 14.4px.
			virtualOff = calcResistance(virtualOff / density) * density;
			virtualOff -= menuOvershoot;

			draggedMenuPos = virtualOff;

			menuContainer.setTranslationX(virtualOff);
			// now move the metallic background's x position to match the x
			// position of the menu
			menuBackgroundView.setTranslationX(-virtualOff);
		} else {

			// this is the regular drag, outside of the menuOvershoot

			if (-virtualOff >= mainAct.getResources().getDimensionPixelSize(
					R.dimen.gardafen_menu_width_plus_overshoot)) {// use width +
																	// overshoot
																	// so that
																	// the menu
																	// overshoot
																	// doesn't
																	// run past
																	// the left
																	// 0
				// don't allow it to slide past the menuContainer's width, ie.,
				// do not reveal the menuBackgroundView
				draggedMenuPos = -mainAct.getResources()
						.getDimensionPixelSize(
								R.dimen.gardafen_menu_width_plus_overshoot);
				menuContainer.setTranslationX(draggedMenuPos);
				menuBackgroundView.setTranslationX(-draggedMenuPos);
			} else {
				draggedMenuPos = virtualOff;
				menuContainer.setTranslationX(virtualOff);
				menuBackgroundView.setTranslationX(-draggedMenuPos);

			}
		}
		setContentShadeAlpha();
	}

	public FormTextLabelTextView getNewMessagesLabel() {
		// use the menuContentContainer to find the MenuButtons,
		// then use MenuButton.getNewMessageIndicator to get the FormTextLabel

		if (menuContentContainer.getChildCount() == 0) {
			return null;
		}

		FormTextLabelTextView newMsgView = null;

		// Searches only when the first child is the screen root scroll view; otherwise this
		// returns null.
		if (menuContentContainer.getChildAt(0).getId() == R.id.gardafen_screen_root_scroll_view) {
			newMsgView = findMenuButtonNewMessage(menuContentContainer);
		}

		return newMsgView;
	}

	/**
	 * Searches recursively for a MenuButton with a new message indicator and
	 * returns its newMessageIndicator FormTextLabel
	 * 
	 * @param parent
	 * @return the indicator, or null if none was found
	 */
	private FormTextLabelTextView findMenuButtonNewMessage(ViewGroup parent) {
		View tmpView;

		for (int i = 0; i < parent.getChildCount(); i++) {
			tmpView = parent.getChildAt(i);
			// Stops at the first MenuButton with an indicator; MenuButtons are not searched
			// further inside.
			if (tmpView instanceof MenuButton) {
				// TODO
				// this needs to check for the "new messages" button either id
				// or another by
				// action.value
				FormTextLabelTextView newMsgFTL = ((MenuButton) tmpView)
						.getNewMessageIndicator();
				if (newMsgFTL != null) {
					return newMsgFTL;
				}
			} else if (tmpView instanceof ViewGroup) {
				FormTextLabelTextView curView = findMenuButtonNewMessage((ViewGroup) tmpView);
				if (curView != null) {
					return curView;
				}
			}
		}
		return null;
	}

	public void handleMenuButtons(final String ID) {

		if (menuVC == null) {
			return;
		}

		ViewGroup tmpContainer;
		View tmpView;
		Field field;

		// get the items_container
		tmpContainer = (ViewGroup) menuContentContainer
				.findViewById(R.id.gardafen_screen_items_container);

		// Only direct children of the items container are checked, and only actions of type
		// "screen". The first matching button is activated. With no match, nothing changes.
		for (int i = 0; i < tmpContainer.getChildCount(); i++) {
			tmpView = tmpContainer.getChildAt(i);
			if (tmpView instanceof MenuButton) {
				field = ((MenuButton) tmpView).getField();
				if (field != null && field.action != null
						&& field.action.type.equals("screen")) {
					if (field.action.value.equals(ID)) {
						menuVC.setMenuButtonActive(tmpView);
						return;
					}
				}
			}
		}

	}

	public void setMenuController(MenuViewController menuVC) {
		this.menuVC = menuVC;
	}

	public void onConfigurationChanged() {
		if (menuVC == null) {
			return;
		}
		menuVC.onConfigurationChanged();
	}

	/**
	 * Elastic curve f(x) = 30 * (1 - 1 / (0.95x / 30 + 1)): it starts with slope 0.95 and never
	 * reaches 30. For example, x = 30 gives about 14.6.
	 */
	private float calcResistance(float x) {

		double max = 30f;
		double slope = 0.95;

		double resistance = (1 - 1 / (x * slope / max + 1)) * max;

		return (float) resistance;
	}

}
