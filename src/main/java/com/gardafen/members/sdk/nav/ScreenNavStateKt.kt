/*
 * Works out the top and bottom navigation bar state for a screen from its BaseViewController:
 * progress, what is visible, button kinds, icons, title, colors and accessibility text. Each
 * property is a replaceable function value that first reads the screen's navConfig.topNavBar or
 * bottomNavBar and returns any value set there. Only when that value is absent does it fall back
 * to screenData.progress, the TDScreenOption strings in screenData.params, Misc.isSdk() and the
 * controller's type. The show*Button checks join showLeftButton or showRightButton with
 * leftButtonType or rightButtonType, and those in turn use the internal has* helpers, so all of
 * them read the same screen state and need no call order.
 */
package com.gardafen.members.sdk.nav

import android.graphics.Color
import com.gardafen.members.sdk.Gardafen
import com.gardafen.members.sdk.controllers.ChatViewController
import com.gardafen.members.sdk.controllers.MyGardafenViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Accessibility
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.ScreenNavConfig
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrDefault

/**
 * Returns the bar fill as a fraction. A configured value is a percent, so 75 gives 0.75.
 * Otherwise, a progress of -1 or an SDK home screen gives 1, or 0 when NavBarType2 is set. A
 * progress of 0 or HideNavBarContent gives 1. A positive progress p gives p/100, so 40 gives 0.4.
 * Any other negative progress gives 0.
 */
var progressIndicatorValue: (BaseViewController) -> Float = {
    if (it.screenData?.navConfig?.topNavBar?.progressIndicator?.value != null) {
        it.screenData?.navConfig?.topNavBar?.progressIndicator?.value?.toDouble()
            ?.toFloat()?.div(100) ?: 0.0f
    } else {
        if (it.screenData.progress == -1 || (Misc.isSdk() && it.screenData.params.contains(
                "TDScreenOptionIsHome"
            ))
        ) {
            if (it.screenData.params.contains(
                    "TDScreenOptionNavBarType2"
                )
            ) 0.0f else 1.0f
        } else {
            if (it.screenData.progress == 0 || it.screenData.params.contains("TDScreenOptionHideNavBarContent")) 1.0f else (if (it.screenData.progress > 0) it.screen.progress / 100.0f else 0.0f)
        }
    }
}

/**
 * A configured show flag wins; otherwise the bar is shown unless the HideProgressBar option is
 * present.
 */
var showProgressIndicator: (BaseViewController) -> Boolean = {
    if (it.screenData?.navConfig?.topNavBar?.progressIndicator?.show != null) {
        it.screenData.navConfig.topNavBar.progressIndicator!!.show
    } else {
        !it.screenData.params.contains("TDScreenOptionHideProgressBar")
    }
}

/**
 * Without a configured type, the left button is the one-app back button.
 */
var leftButtonType: (BaseViewController) -> ScreenNavConfig.ButtonType = {
    if (it.screenData?.navConfig?.topNavBar?.leftButton?.buttonType != null) {
        it.screenData.navConfig.topNavBar.leftButton!!.buttonType?: ScreenNavConfig.ButtonType.ONEAPP_BACK
    } else {
        ScreenNavConfig.ButtonType.ONEAPP_BACK
    }

}

/**
 * Kotlin's && binds tighter than ||, so on normal screens this is (progress nonzero and content
 * not hidden) or showTopNavBar. On -1 or SDK home screens it is true unless NavBarType2 is
 * present.
 */
var progressBarFillArea: (BaseViewController) -> Boolean = {
    if (it.screenData.progress == -1 || (Misc.isSdk() && it.screenData.params.contains("TDScreenOptionIsHome"))) {
        !it.screenData.params.contains("TDScreenOptionNavBarType2")
    } else it.screenData.progress != 0 && !it.screenData.params.contains("TDScreenOptionHideNavBarContent") || showTopNavBar(it)
}

/**
 * Without a configured flag, the bar is hidden by the global header setting, by
 * MyGardafenViewController or by the NoBar option.
 */
var showTopNavBar: (BaseViewController) -> Boolean = {
    if (it.screenData?.navConfig?.topNavBar?.show != null) {
        it.screenData.navConfig.topNavBar.show!!
    } else {
        !Gardafen.hideGardafenHeader() && it !is MyGardafenViewController && !it.screenData.params.contains("TDScreenOptionNoBar")
    }
}

/**
 * ChatViewController always gets white, even if a color is configured. Other controllers convert
 * the configured color string through ColorUtils, and an unset color gives transparent.
 */
var topNavBarBackground: (BaseViewController) -> Int = {
    if (it is ChatViewController) Color.WHITE else {
        if (it.screenData?.navConfig?.topNavBar?.backgroundColor != null) {
            ColorUtils.colorForColorString(
                it.context,
                it.screenData.navConfig.topNavBar.backgroundColor
            )
        } else {
            Color.TRANSPARENT
        }
    }
}

/**
 * This accessor, like the alignment, subtitle, tab id and icon resource accessors below, returns
 * the configured value or null when it is unset.
 */
var titleString: (BaseViewController) -> String? = {
    if (it.screenData?.navConfig?.topNavBar?.title?.text != null) {
        it.screenData.navConfig.topNavBar.title!!.text
    } else {
        null
    }
}

var titleAlignment: (BaseViewController) -> TextAlign? = {
    if (it.screenData?.navConfig?.topNavBar?.title?.horizontalAlignment != null) {
        it.screenData.navConfig.topNavBar.title!!.horizontalAlignment
    } else {
        null
    }
}

var subTitleString: (BaseViewController) -> String? = {
    if (it.screenData?.navConfig?.topNavBar?.subTitle?.text != null) {
        it.screenData.navConfig.topNavBar.subTitle!!.text
    } else {
        null
    }
}

/**
 * The bottom bar is hidden unless navConfig explicitly shows it.
 */
var showBottomNavBar: (BaseViewController) -> Boolean = {
    if (it.screenData?.navConfig?.bottomNavBar?.show != null) {
        it.screenData.navConfig.bottomNavBar.show
    } else {
        false
    }
}

var navBarTabId: (BaseViewController) -> String? = {
    if (it.screenData?.navConfig?.bottomNavBar?.navTabId != null) {
        it.screenData.navConfig.bottomNavBar.navTabId
    } else {
        null
    }
}

/**
 * The four right-button checks share showRightButton and differ only in type. Because
 * rightButtonType yields a single value, at most one of them is true for a screen, and with no
 * configured type it is the one-app close button.
 */
var showCloseButtonClassic: (BaseViewController) -> Boolean = {
    showRightButton(it) && rightButtonType(
        it
    ) == ScreenNavConfig.ButtonType.CLASSIC_CLOSE
}

var showCloseButtonType2: (BaseViewController) -> Boolean = {
    showRightButton(it) && rightButtonType(
        it
    ) == ScreenNavConfig.ButtonType.TYPE2_CLOSE
}

var showCloseButtonOneApp: (BaseViewController) -> Boolean = {
    showRightButton(it) && rightButtonType(
        it
    ) == ScreenNavConfig.ButtonType.ONEAPP_CLOSE
}

var showSecMenuButton: (BaseViewController) -> Boolean = {
    showRightButton(it) && rightButtonType(
        it
    ) == ScreenNavConfig.ButtonType.ONEAPP_MENU
}

/**
 * Without a configured type, the right button is the one-app close button.
 */
var rightButtonType: (BaseViewController) -> ScreenNavConfig.ButtonType = {
    if (it.screenData?.navConfig?.topNavBar?.rightButton?.buttonType != null) {
        it.screenData.navConfig.topNavBar.rightButton!!.buttonType?:ScreenNavConfig.ButtonType.ONEAPP_CLOSE
    } else {
        ScreenNavConfig.ButtonType.ONEAPP_CLOSE
    }
}

var rightButtonResource: (BaseViewController) -> String? = {
    if (it.screenData?.navConfig?.topNavBar?.rightButton?.iconResource != null) {
        it.screenData.navConfig.topNavBar.rightButton!!.iconResource
    } else {
        null
    }
}

var leftButtonResource: (BaseViewController) -> String? = {
    if (it.screenData?.navConfig?.topNavBar?.leftButton?.iconResource != null) {
        it.screenData.navConfig.topNavBar.leftButton!!.iconResource
    } else {
        null
    }
}

/**
 * As on the right side, only one back style can match, and without a configured type it is the
 * one-app back button.
 */
var showBackButtonClassic: (BaseViewController) -> Boolean = {
    showLeftButton(it) && leftButtonType(it) == ScreenNavConfig.ButtonType.CLASSIC_BACK
}

var showBackButtonOneApp: (BaseViewController) -> Boolean = {
    showLeftButton(it) && leftButtonType(it) == ScreenNavConfig.ButtonType.ONEAPP_BACK
}

/**
 * Without a configured flag, visibility follows hasBackButton.
 */
var showLeftButton: (BaseViewController) -> Boolean = {
    if (it.screenData?.navConfig?.topNavBar?.leftButton?.show != null) {
        it.screenData.navConfig.topNavBar.leftButton!!.show
    } else {
        hasBackButton(it)
    }
}

/**
 * Without a configured flag, either close-button helper makes the button visible.
 */
var showRightButton: (BaseViewController) -> Boolean = {
    if (it.screenData?.navConfig?.topNavBar?.rightButton?.show != null) {
        it.screenData.navConfig.topNavBar.rightButton!!.show
    } else {
        hasCloseButton(it) || hasCloseButtonType2(it)
    }
}

var showImage: (BaseViewController) -> Boolean = {
    if (it.screenData?.navConfig?.topNavBar?.image?.show != null) {
        it.screenData.navConfig.topNavBar.image!!.show
    }else{
       it.screenData.params.contains("TDScreenOptionNavBarLogo")
    }
}

const val DEFAULT_IMAGE_RESOURCE_NAME = "ic_header_logo"
/**
 * Returns null whenever showImage is false. A shown image with no configured resource uses the
 * default logo name.
 */
var imageResource: (BaseViewController) -> String? = {
    if(showImage(it)) {
        if (it.screenData?.navConfig?.topNavBar?.image?.imageResource != null) {
            it.screenData.navConfig.topNavBar.image!!.imageResource
        } else {
            DEFAULT_IMAGE_RESOURCE_NAME
        }
    } else{
        null
    }
}

/**
 * On normal screens (progress not -1 and not an SDK home screen), a progress of 0 or
 * HideNavBarContent needs a legacy right button config. Otherwise the result is true for a
 * negative progress or when that config exists. For example, progress 50 with no config gives
 * false, and progress -5 gives true. On -1 or home screens it is true unless NavBarType2 is set.
 */
internal fun hasCloseButton(it: BaseViewController): Boolean {
    return if (it.screenData.progress != -1
            && (!Misc.isSdk() || !it.screenData.params.contains("TDScreenOptionIsHome"))) {
        if (it.screenData.progress == 0 || it.screenData.params.contains("TDScreenOptionHideNavBarContent")) {
            hasRightButton(it.screenData)
        } else it.screenData.progress <= 0 || hasRightButton(it.screenData)
    } else {
        !it.screenData.params.contains("TDScreenOptionNavBarType2")
    }
}

/**
 * On normal screens, progress != 0 together with <= 0 means strictly negative, so a progress of -5
 * without HideNavBarContent gives true. On -1 or home screens it is exactly the NavBarType2
 * option, the complement of hasCloseButton there.
 */
internal fun hasCloseButtonType2(it: BaseViewController): Boolean {
    return if (it.screenData.progress != -1 && (!Misc.isSdk() || !it.screenData.params.contains("TDScreenOptionIsHome"))) {
        it.screenData.progress != 0 && !it.screenData.params.contains("TDScreenOptionHideNavBarContent")
                && it.screenData.progress <= 0
    } else {
        it.screenData.params.contains("TDScreenOptionNavBarType2")
    }
}

/**
 * Checks only the legacy navigationBarConfig, not topNavBar.rightButton.
 */
private fun hasRightButton(it: Screen): Boolean {
    return it.navConfig.navigationBarConfig?.rightButtonConfig != null
}

/**
 * True only on normal screens whose progress is nonzero and whose nav bar content is not hidden.
 */
internal fun hasBackButton(it: BaseViewController): Boolean {
    return it.screenData.progress != -1 && (!Misc.isSdk() || !it.screenData.params.contains("TDScreenOptionIsHome")) &&
            (it.screenData.progress != 0 && !it.screenData.params.contains("TDScreenOptionHideNavBarContent"))
}
 const val LEFT_BUTTON_DEFAULT_DESCRIPTION = "Back Button. Double tap to go back. Double tap and hold to return to start."
 const val RIGHT_BUTTON_DEFAULT_DESCRIPTION = "Close Button. Double tap to dismiss current screen."

/**
 * Priority is the topNavBar accessibility label and hint, then the legacy accessibilityLabel, then
 * the default English text, passed through localized() unless localized is false.
 */
fun leftButtonDescription(vc: BaseViewController, localized: Boolean = true): String {
     return vc.screenData.navConfig.topNavBar.leftButton?.accessibility?.let {
         description(it)
     } ?: vc.screenData.navConfig.navigationBarConfig?.leftButtonConfig?.accessibilityLabel ?: if (localized) {
       LEFT_BUTTON_DEFAULT_DESCRIPTION.localizedOrDefault()
     } else LEFT_BUTTON_DEFAULT_DESCRIPTION
 }

/**
 * Uses the same fallback order as leftButtonDescription, applied to the right button.
 */
fun rightButtonDescription(vc: BaseViewController, localized: Boolean = true): String {
               return vc.screenData.navConfig.topNavBar.rightButton?.accessibility?.let {
               description(it)
             } ?: vc.screenData.navConfig.navigationBarConfig?.rightButtonConfig?.accessibilityLabel ?: if (localized) {
                 RIGHT_BUTTON_DEFAULT_DESCRIPTION.localizedOrDefault()
               } else RIGHT_BUTTON_DEFAULT_DESCRIPTION
}

/**
 * Uses the label alone when the hint is null or empty. Otherwise it joins label and hint with one
 * space, so "Back" and "Returns home" become "Back Returns home".
 */
private fun description(it: Accessibility): String  =
          if (it.hint.isNullOrEmpty()) {
            it.label
          } else {
            "${it.label} ${it.hint}"
          }
