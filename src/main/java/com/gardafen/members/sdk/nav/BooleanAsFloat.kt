/*
 * A flag as a transition value: true is 1f, false is 0f.
 */
package com.gardafen.members.sdk.nav

fun Boolean.asFloat(): Float = if (this) 1f else 0f
