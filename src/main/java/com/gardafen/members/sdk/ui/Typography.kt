/*
 * Defines the SDK's fixed text styles, grouped by use: headings, body text, input fields, buttons
 * and large data figures. Each style is a shared TextTypography instance built from a Font
 * constant, a float size and an integer value.
 */
package com.gardafen.members.sdk.ui

/*
 * SDK Typography specification
 */
object Typography {

    /**
     * Heading sizes step down from XL (36) to XS (20). The weight drops from bold to medium at SM
     * and to regular at XS.
     */
    object Heading {
        val XL = TextTypography(Font.EFFRA_BOLD, 36f, 40)
        val LG = TextTypography(Font.EFFRA_BOLD, 32f, 36)
        val MD = TextTypography(Font.EFFRA_BOLD, 24f, 28)
        val SM = TextTypography(Font.EFFRA_MEDIUM, 22f, 24)
        val XS = TextTypography(Font.EFFRA_REGULAR, 20f, 24)
    }

    object Body {
        val DEFAULT = TextTypography(Font.EFFRA_REGULAR, 18f, 24)
        val STRONG = TextTypography(Font.EFFRA_BOLD, 18f, 24)
        val TEXT_LINK = TextTypography(Font.EFFRA_MEDIUM, 18f, 24)
        val SMALL = TextTypography(Font.EFFRA_REGULAR, 15f, 20)
        val SMALL_LINK = TextTypography(Font.EFFRA_MEDIUM, 15f, 20)
    }

    object Input {
        val DEFAULT = TextTypography(Font.EFFRA_REGULAR, 18f, 20)
        val STRONG = TextTypography(Font.EFFRA_MEDIUM, 18f, 20)
        /**
         * TEXT_LINK has the same font and values as STRONG.
         */
        val TEXT_LINK = TextTypography(Font.EFFRA_MEDIUM, 18f, 20)
    }

    object Button {
        val BOLD = TextTypography(Font.EFFRA_BOLD, 18f, 20)
        val MEDIUM = TextTypography(Font.EFFRA_MEDIUM, 18f, 20)
        /**
         * TERTIARY_HOVER has the same font and values as MEDIUM.
         */
        val TERTIARY_HOVER = TextTypography(Font.EFFRA_MEDIUM, 18f, 20)
    }

    object Data {
        val LG = TextTypography(Font.EFFRA_BOLD, 54f, 56)
        val MD = TextTypography(Font.EFFRA_BOLD, 42f, 44)
        val SM = TextTypography(Font.EFFRA_BOLD, 24f, 28)
        /**
         * XS is the only Data style that is not bold, and it is the smallest style in the set.
         */
        val XS = TextTypography(Font.EFFRA_MEDIUM, 12f, 12)
    }
}
