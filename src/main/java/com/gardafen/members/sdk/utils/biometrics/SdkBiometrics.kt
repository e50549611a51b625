/*
 * Stub biometrics that always reports no support: the type is NONE, the supported list is just
 * "NONE", both readiness flags are false, and hidePrompt does nothing.
 */
package com.gardafen.members.sdk.utils.biometrics

class SdkBiometrics : IGardafenBiometrics {
    override fun supportedBiometrics(): String {
        return BiometricType.NONE.name
    }

    override fun supportedBiometricType(): BiometricType {
        return BiometricType.NONE
    }

    /**
     * The listener is called synchronously, before showPrompt returns, with failure and error code
     * 0.
     */
    override fun showPrompt(listener: IGardafenBiometrics.BiometricsResult) {
        // nothing done here
        listener.onResult(false, 0)
    }

    override fun hidePrompt() {
        // nothing to do here
    }

    override val isEverythingReady: Boolean
        get() {
            return false
        }

    override val isHardwareReady: Boolean
        get() {
            return false
        }

}
