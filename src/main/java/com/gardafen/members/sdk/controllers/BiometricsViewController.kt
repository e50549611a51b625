/*
 * Binds a biometrics switch on the "SignInSecurityPreferences" screen. The switch starts from the
 * stored preference, and each toggle saves that preference. While the main activity is resumed,
 * turning it on prompts for biometrics and turning it off disables them for the current user. A
 * successful prompt enables biometrics for the user and requests the screen action, and a failed
 * one unchecks the switch.
 */
package com.gardafen.members.sdk.controllers

import android.widget.CompoundButton
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormCellWithSwitch

class BiometricsViewController : BaseViewController() {

    companion object {
        @JvmField
		var NAME: String = "BiometricsViewController"
    }

    var biometricsSwitch: FormCellWithSwitch? = null

    override fun setupScreenWithData(screen: Screen?) {
        super.setupScreenWithData(screen)
        // On any other screen only the base setup runs, and biometricsSwitch keeps its previous
        // value.
        if (screen != null && screen.name == "SignInSecurityPreferences") {
            screen.fields.find { it.name == "username_password_container" }?.let { container ->
                biometricsSwitch = container.fieldLayouts[0].containerFields.find { it.name == "android_biometric" }?.view as FormCellWithSwitch?
                biometricsSwitch?.run {
                    removeBorders()
                    // The initial state comes from the stored preference, not from the user's own
                    // biometrics flag.
                    setChecked(GardafenSdkPreferences.getInstance().biometricsEnabled)
                    setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, isChecked ->
                        GardafenSdkPreferences.getInstance().biometricsEnabled = isChecked
                        biometricsSwitchDidChange(isChecked)
                    })
                }
            }
        }
    }

    private val isBiometricsEnabledForUser: Boolean get()
        = ApiInstance.data?.currentUser()?.fingerprintSI ?: false

    private fun biometricsSwitchDidChange(isChecked: Boolean) {
        // When the main activity is not resumed, the listener has already saved the preference,
        // but no prompt runs and the user is not updated.
        if (!MainActivity.isMainActResumed) {
            return
        }

        if (isChecked) promptBiometrics()
        else ApiInstance.data.currentUser()?.setFingerprintSI(false)
    }

    override fun onBiometricResult(success: Boolean, errorCode: Int) {
        if (success) enableBiometrics()
        else {
            biometricsSwitch?.setChecked(false)
            super.onBiometricResult(success, errorCode)
        }
    }

    override fun onActivityPaused() {
        navigationController.hideModalScreen()
    }

    private fun enableBiometrics() {
        ApiInstance.data.currentUser()?.setFingerprintSI(true)
        screenActionRequested()
    }
}
