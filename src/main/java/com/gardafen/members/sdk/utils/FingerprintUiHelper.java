/*
 * Each sign-in attempt runs in a fixed order. startListening makes a fresh CancellationSignal,
 * clears the self-cancel flag and hands this object to FingerprintManager as the callback. The
 * manager then calls back with help, failure, error or success. stopListening sets the flag before
 * it cancels, so the error the cancel produces is dropped and not shown. Every outcome goes
 * through showStatus, red for trouble and green for success, and only success and errors reach the
 * Callback.
 */
package com.gardafen.members.sdk.utils;

import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;

/**
 * Listens for a fingerprint while the sign in prompt shows, and tells the prompt's icon and status
 * text how it goes: a recognized finger calls onAuthenticated, a lockout onTooManyAttempts and
 * any other error onError. Errors that come from stopListening itself are not reported.
 */
@SuppressWarnings("deprecation")
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();

        void onTooManyAttempts();
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView errorTextView;
    private final Callback callback;
    /**
     * Non-null only while a request started here is running; stopListening and a success set it
     * back to null.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Raised before the cancel so the cancel error delivered afterwards is ignored; each
     * startListening lowers it again.
     */
    private boolean selfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorTextView, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.errorTextView = errorTextView;
        this.callback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // With no manager no request can be made, so the caller hears onError at once and nothing
        // is listened for.
        if (fingerprintManager == null) {
            callback.onError();
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // Flags 0 and no handler; the cryptoObject is passed through as given.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        // A second call, or one after success, finds the signal null and does nothing.
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (selfCancelled) {
            return;
        }
        showStatus(errString, Color.RED);
        // Temporary and permanent lockout both count as too many attempts; every other error code
        // goes to onError.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            callback.onTooManyAttempts();
        } else {
            callback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help only updates the status; no callback runs, so the prompt keeps waiting for a
        // finger.
        showStatus(helpString, Color.RED);
    }

    @Override
    public void onAuthenticationFailed() {
        // An unmatched finger only shows the message; the request keeps running until an error or
        // a success.
        showStatus(ApiInstance.activityHelper.getLocalizedString("Fingerprint not recognized. Try again"), Color.RED);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Cleared so a later stopListening finds nothing to cancel for a request that has already
        // ended.
        cancellationSignal = null;
        showStatus(ApiInstance.activityHelper.getLocalizedString("Fingerprint recognized"), Color.GREEN);
        callback.onAuthenticated();
    }

    private void showStatus(CharSequence status, int color) {
        // Both views are optional, and a null one is skipped.
        if (errorTextView != null) {
            errorTextView.setText(status);
        }
        if (icon != null) {
            icon.setColorFilter(color);
        }
    }
}
