@file:JvmName("AutomationTestingUtilKt")

package com.gardafen.members.sdk.views.form.text.utils

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer

// region Extensions
internal fun Field.screenName() = screen?.name ?: ""
// endregion Extensions

internal fun FormContainer.setUpAutomationHelpers(field: Field) {
}
