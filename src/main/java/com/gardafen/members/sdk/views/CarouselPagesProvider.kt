/*
 * Declares one method that returns the views used as carousel pages.
 */
package com.gardafen.members.sdk.views

import android.view.View

interface CarouselPagesProvider {
    fun getPages(): ArrayList<View>
}
