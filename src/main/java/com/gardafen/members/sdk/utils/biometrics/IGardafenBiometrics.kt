package com.gardafen.members.sdk.utils.biometrics

/**
 * Provides biometric authentication.
 */
interface IGardafenBiometrics {
    /**
     * Supported biometrics on device.
     *
     * @return Comma separated list of [BiometricType]s.
     */
    fun supportedBiometrics(): String

    /**
     * Supported biometrics on device.
     *
     * @return [MULTIPLE] if more than one [BiometricType] is available, singular [BiometricType] if only one is, [NONE] otherwise.
     */
    fun supportedBiometricType(): BiometricType

    /**
     * Shows a biometric auth prompt and returns an [BiometricsResult] once completed.
     *
     * @param listener Responds with [IGardafenBiometrics.BiometricsResult.onResult] indicating the result of the auth.
     */
    fun showPrompt(listener: BiometricsResult)

    /**
     * Hides biometric auth prompt if showing and performs any cleanup.
     */
    fun hidePrompt()

    /**
     * Whether the biometric hardware is ready.
     */
    val isHardwareReady: Boolean

    /**
     * Whether biometrics are ready for use.
     */
    val isEverythingReady: Boolean

    /**
     * Callback interface for biometric authorization.
     */
    interface BiometricsResult {
        /**
         * Callback receiving whether the biometric auth was successfully completed or not.
         *
         * @param success Bool. True if auth and completion was successful.
         * @param errorCode Int representing a non-successful result.
         */
        fun onResult(success: Boolean, errorCode: Int)
    }
}
