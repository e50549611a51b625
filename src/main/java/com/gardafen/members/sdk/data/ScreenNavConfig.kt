/*
 * Mutable holder of a screen's navigation settings: a top bar with image, progress, titles and
 * left and right buttons, a bottom bar tied to a tab id, and an optional NavigationBarConfig. The
 * two bars exist with every ScreenNavConfig, but their parts start as null.
 */
package com.gardafen.members.sdk.data

import com.gardafen.members.sdk.data.navigationBar.NavigationBarConfig
import com.gardafen.members.sdk.ui.TextAlign

import java.util.Locale

class ScreenNavConfig {

    var topNavBar = TopNavBar()
    var bottomNavBar = BottomNavBar()
    var navigationBarConfig: NavigationBarConfig? = null

    class BottomNavBar {
        var show: Boolean = false
        var navTabId: String? = null
    }

    enum class ButtonType {
        CLASSIC_BACK, CLASSIC_CLOSE,
        TYPE2_BACK, TYPE2_CLOSE,
        ONEAPP_MENU, ONEAPP_BACK, ONEAPP_CLOSE;

        companion object {
            /**
             * The match ignores case by upper-casing with Locale.ROOT, which keeps the result the
             * same in every device locale. For example, "oneapp_menu" gives ONEAPP_MENU, and an
             * unknown name gives null.
             */
            fun fromString(nameString: String) : ButtonType? = values().firstOrNull { it.name == nameString.toUpperCase(Locale.ROOT)}
        }
    }

    class TopNavBar (){
        /**
         * This is nullable, so it can be absent, unlike the bottom bar's show flag, which defaults
         * to false.
         */
        var show            : Boolean? = null
        var backgroundColor : String? = null

        var image           : Image? = null
        var progressIndicator: ProgressIndicator? = null
        var title           : Title? = null
        var subTitle        : SubTitle? = null

        var leftButton      : NavButton? = null
        var rightButton     : NavButton? = null

        class Image {
            var imageResource: String? = null
            var show: Boolean = false
        }

        /**
         * Alignment defaults to CENTER when none is given.
         */
        class Title(val text: String, var horizontalAlignment: TextAlign = TextAlign.CENTER)

        class SubTitle (val text: String)

        /**
         * The value is an unsigned UInt and may be null even when show is true.
         */
        class ProgressIndicator (var show: Boolean = false, var value: UInt? = null)

        class NavButton () {
            var accessibility: Accessibility? = null
            var iconResource   : String? = null
            var action         : Action? = null
            var show           : Boolean   = false
            var buttonType     : ButtonType? = null
        }
    }
}
