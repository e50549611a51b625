/*
 * Single-method callback that OAuthWebView uses to report a login result, with a second flag for
 * the change-password step.
 */
package com.gardafen.members.sdk.utils;

@FunctionalInterface
public interface OnOauthLogin {
    void onCompletion(boolean success, boolean changePassword);
}
