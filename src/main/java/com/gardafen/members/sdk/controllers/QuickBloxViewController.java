package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Screen mapped under this name by ViewControllers; its fields and actions are handled by the
 * base controller.
 */
public class QuickBloxViewController extends BaseViewController {
}
