/*
 * Enumerates the kinds of biometric authentication a device can offer and maps each kind to a
 * user-facing label through StringUtils.localizedOrEmpty.
 */
package com.gardafen.members.sdk.utils.biometrics

import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty

/**
 * Biometric type constants.
 */
enum class BiometricType {
    /**
     * A User has fingerprint auth.
     */
    FINGERPRINT,

    /**
     * A User has facial auth.
     */
    FACE,

    /**
     * A User has iris auth registered.
     */
    IRIS,

    /**
     * A User has no biometric auth.
     */
    NONE,

    /**
     * A User has biometric support, but multiple types available.
     */
    MULTIPLE;

    /**
     * Returns a Localized Display name for the Biometric Type.
     */
    fun localizedDisplayName(): String =
        when (this) {
            // Each branch passes a fixed English key, and the when is exhaustive, so a new
            // constant needs its own branch here.
            FINGERPRINT -> "Fingerprint".localizedOrEmpty()
            FACE -> "Face".localizedOrEmpty()
            IRIS -> "Iris".localizedOrEmpty()
            // NONE and MULTIPLE share one generic label because neither names a single kind of
            // sensor.
            NONE -> "Biometric Auth".localizedOrEmpty()
            MULTIPLE -> "Biometric Auth".localizedOrEmpty()
        }
}
