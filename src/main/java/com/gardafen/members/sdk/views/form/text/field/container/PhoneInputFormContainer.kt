/*
 * Form container contract that also exposes the currently selected country option, if any.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

internal interface PhoneInputFormContainer : FormContainer {
    val selectedCountry: FieldOption?
}
