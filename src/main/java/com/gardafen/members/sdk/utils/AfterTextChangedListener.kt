/*
 * A TextWatcher that reacts only after the text has changed; the two other callbacks do nothing.
 */
package com.gardafen.members.sdk.utils

import android.text.TextWatcher

interface AfterTextChangedListener : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
