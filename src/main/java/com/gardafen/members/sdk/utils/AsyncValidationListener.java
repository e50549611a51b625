package com.gardafen.members.sdk.utils;

/**
 * Interface for receiving notifications of asynchronous validation events
 */

public interface AsyncValidationListener {
    /**
     * Called when an async validation begins; the token identifies this validation run.
     */
    public void onValidationStarted(long token, String stringUpperCase);

    public void onValidationCompleted(long token, String displayStringUppercased);

    public void onInputChanged();
}
