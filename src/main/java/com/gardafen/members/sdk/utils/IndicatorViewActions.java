/*
 * Two callbacks an implementer uses to start and stop its activity indicator view.
 */
package com.gardafen.members.sdk.utils;

public interface IndicatorViewActions {
    void startActivityIndicatorView();

    void stopActivityIndicatorView();
}
