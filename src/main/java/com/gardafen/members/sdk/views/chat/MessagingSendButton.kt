/*
 * Shows the send icon and tints it with the caller's active colour when enabled, or a fixed gray
 * when disabled. Overriding setEnabled keeps the tint in step with every enable call. The button
 * starts disabled, and its accessibility delegate announces either a hint to type a message or a
 * send action, depending on the current state.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.views.TDImageButton

/**
 * Messaging's send button
 *
 * It changed color between values defined to 'activeColor' and 'inactiveColor'
 * according with who is called the method 'setEnabled()'
 */
@Suppress("ViewConstructor")
class MessagingSendButton(context: Context, private val activeColor: Int): TDImageButton(context) {

    /**
     * This is declared before the init block, so it is already set when init calls isEnabled =
     * false, which applies this colour.
     */
    private val inactiveColor: Int = ContextCompat.getColor(context, R.color.messaging_gray)

    init {
        setImageResource(R.drawable.ic_send)
        // This goes through the setEnabled override below, so the button starts gray.
        isEnabled = false
        val paddingValue = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(paddingValue, paddingValue, paddingValue, paddingValue)

        ViewCompat.setAccessibilityDelegate(this, MessagingSendButtonAccessibilityDelegate(this))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            setButtonColor(activeColor)
        } else {
            setButtonColor(inactiveColor)
        }
    }


    private class MessagingSendButtonAccessibilityDelegate(view: MessagingSendButton) : BaseAccessibilityDelegate<MessagingSendButton>(view) {

        override fun getTitlePrefix(): String = "${accessibleView.contentDescription} ${localized("button")}"

        override fun getTitleSuffix(): String? {
            // The typing hint is added only while the button is disabled.
            return if (!accessibleView.isEnabled) localized("Disabled. Type message to enable") else null
        }

        override fun getLocalizedActionDescription(): String? {
            return if (accessibleView.isEnabled) localized("Double tap to send") else null
        }
    }
}
