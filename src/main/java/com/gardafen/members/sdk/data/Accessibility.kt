/*
 * What a screen reader says for a navigation button: a label and an optional hint.
 */
package com.gardafen.members.sdk.data

class Accessibility {
    var label: String = ""
    var hint: String? = null
}
