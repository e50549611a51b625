/*
 * Callback that ScreenScrollView calls with no arguments on every scroll change.
 */
package com.gardafen.members.sdk.views;

public interface ScrollChangeListener {

    void onScroll();

}
