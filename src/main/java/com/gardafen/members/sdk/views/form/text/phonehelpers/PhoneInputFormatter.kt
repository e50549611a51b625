/*
 * Declares a text-change listener that formats phone input for whichever country option is
 * currently assigned to it.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.AfterTextChangedListener

interface PhoneInputFormatter : AfterTextChangedListener {

    var selectedCountry: FieldOption?
}
