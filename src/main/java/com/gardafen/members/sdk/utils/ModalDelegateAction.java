package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.HashMap;

/**
 * Returns the resulting {@link HashMap} when a modal is dismissed
 *
 */
public interface ModalDelegateAction {
    
    /**
     * Called when the modal has been dismissed; may be used to communicate the result of the modal.
     * The data may be null if none has been specified.
     * @param context the controller the modal belonged to
     * @param eventData the result of the modal
     */
    void onModalDismissed(final BaseViewController context, final HashMap eventData);
}
