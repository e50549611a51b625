/*
 * File-private constants for a fade alpha, a full-opacity alpha and two 250-unit animation
 * durations; being private top-level values, they are visible only inside this file.
 */
package com.gardafen.members.sdk.controllers.shared

private val PROGRESS_BAR_SHADE_SEMI_TRANSPARENT = 0.1F  // alpha of child views that must appear to fade
private val PROGRESS_BAR_SHADE_OPAQUE = 1.0F            // without fade
private val PROGRESS_BAR_TITLE_ANIM_DURATION = 250L     // entry/exit animation duration
private val MODAL_SCREEN_ANIM_DURATION = 250L           // modal screen - entry/exit animation duration
