/*
 * Maps a spinner position index to the string value for that position.
 */
package com.gardafen.members.sdk.views

interface SpinnerValueProvider {
    fun provideValueFor(index: Int): String
}
