/*
 * The authentication overlay of the main activity.
 */
package com.gardafen.members.sdk

class AuthOverlay(private val mainActivity: MainActivity)
