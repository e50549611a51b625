/*
 * Merges two nav bar element transition types into one when screen transitions overlap, keeping
 * the stronger of the two by a fixed priority. Swapping the arguments never changes the result.
 */
package com.gardafen.members.sdk.nav

/**
 * How one nav bar element (title, subtitle, image, progress indicator) changes during a screen
 * transition: stays hidden or visible, appears or disappears over the whole transition or over
 * one half of it, or disappears in the first half and appears again in the second.
 */
enum class NavBarElementTransitionType {
    INVISIBLE_NO_CHANGE,
    VISIBLE_NO_CHANGE,
    FULL_LENGTH_APPEAR,
    FULL_LENGTH_DISAPPEAR,
    FIRST_HALF_DISAPPEAR,
    SECOND_HALF_APPEAR,
    BOTH_HALVES
}

/**
 * Define how to combine the transitions when the screens are overlapping
 */
internal fun maxOf(a: NavBarElementTransitionType, b: NavBarElementTransitionType): NavBarElementTransitionType {
    // A first half that disappears paired with a second half that appears, in either order, spans
    // the whole transition, so the pair becomes BOTH_HALVES.
    return if (a == NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
        && b == NavBarElementTransitionType.SECOND_HALF_APPEAR) {
            NavBarElementTransitionType.BOTH_HALVES
        } else if (a == NavBarElementTransitionType.SECOND_HALF_APPEAR
            && b == NavBarElementTransitionType.FIRST_HALF_DISAPPEAR) {
            NavBarElementTransitionType.BOTH_HALVES
        } else if (a == NavBarElementTransitionType.BOTH_HALVES
            || b == NavBarElementTransitionType.BOTH_HALVES) {
            // Beyond the pair checks, branch order is the priority: BOTH_HALVES, full-length
            // appear, full-length disappear, visible-no-change, second-half appear, then
            // first-half disappear; e.g. VISIBLE_NO_CHANGE with SECOND_HALF_APPEAR yields
            // VISIBLE_NO_CHANGE.
            NavBarElementTransitionType.BOTH_HALVES
        } else if (a == NavBarElementTransitionType.FULL_LENGTH_APPEAR
            || b == NavBarElementTransitionType.FULL_LENGTH_APPEAR) {
            NavBarElementTransitionType.FULL_LENGTH_APPEAR
        } else if (a == NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
            || b == NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR) {
            NavBarElementTransitionType.FULL_LENGTH_DISAPPEAR
        } else if (a == NavBarElementTransitionType.VISIBLE_NO_CHANGE
            || b == NavBarElementTransitionType.VISIBLE_NO_CHANGE) {
            NavBarElementTransitionType.VISIBLE_NO_CHANGE
        } else if (a == NavBarElementTransitionType.SECOND_HALF_APPEAR
            || b == NavBarElementTransitionType.SECOND_HALF_APPEAR) {
            NavBarElementTransitionType.SECOND_HALF_APPEAR
        } else if (a == NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
            || b == NavBarElementTransitionType.FIRST_HALF_DISAPPEAR) {
            NavBarElementTransitionType.FIRST_HALF_DISAPPEAR
        } else {
            // Reached only when both arguments are INVISIBLE_NO_CHANGE, so returning a is the same
            // as returning b.
            a
        }
}
