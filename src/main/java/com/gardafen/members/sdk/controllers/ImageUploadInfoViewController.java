package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * The screen that Gardafen.imageUpload opens (from screens/image_upload_info); its fields and
 * actions are handled by the base controller.
 */
public class ImageUploadInfoViewController extends BaseViewController {
}
