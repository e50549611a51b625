/*
 * Hides the open modal screen when an action fires. The provider is re-read on every property
 * access, so the controllers used are whichever ones it returns at that moment.
 */
package com.gardafen.members.sdk.action

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider

class CloseModalScreenActionHandler(private val vcDataProvider: IVCDataProvider): IActionHandler {

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    private val navigationController: NavigationController
        get() = vcDataProvider.navigationController


    override fun handleAction() {

        val parentNavController = navigationController.getParentNavController()

        // Without a parent, falls back to the main activity's navigation controller.
        if (parentNavController != null){
            parentNavController.hideModalScreen()
        } else{
            mainAct.navigationController.hideModalScreen()
        }

    }

}
