package com.gardafen.members.sdk.nav

/**
 * Keys of the metadata a screen transition hands to the started screen
 * ([com.gardafen.members.sdk.controllers.shared.BaseViewController.onStart]). No transition sets
 * any metadata yet, so the key set is empty.
 */
enum class ScreenTransitionDataKey
