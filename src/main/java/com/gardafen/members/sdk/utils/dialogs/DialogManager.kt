/*
 * Declares two file-private string constants, visible only within this file, and the DialogManager.
 * It shows a screen's dialog (TDDialog) over the main layout in the activity's dialog parent: a shade,
 * the dialog box with the dialog's fields, built by the showing controller, and a close button. A
 * dialog shown while another is visible replaces its layout with the dialog's transition.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.utils.ConnectedViewCallback

private const val DEFAULT_SCREEN_DIALOG_NAME = "screenDefault"
private const val DEFAULT_DIALOG_OPTIONS_KEY = "default_dialog_options"

class DialogManager(
    private val dialogParent: FrameLayout,
    private val mainLayoutContainer: View?
) {
    enum class State { HIDDEN, VISIBLE }

    var state = State.HIDDEN
        private set

    private var connectedViewCallback: ConnectedViewCallback? = null
    private var dialogData: TDDialog? = null
    private var layout: View? = null
    private val shade = View(dialogParent.context)
    private val dialog = FrameLayout(dialogParent.context)
    private val closeButton = TextView(dialogParent.context)
    private val styler = DialogStyler(shade, dialog, closeButton)
    private val transitionHelper = TransitionHelper(dialog)

    init {
        shade.setOnClickListener { dismissDialog(null) }
        closeButton.text = "\u2715"
        closeButton.contentDescription = "Close"
        closeButton.setOnClickListener { dismissDialog(null) }
    }

    fun setConnectedViewCallback(callback: ConnectedViewCallback?) {
        connectedViewCallback = callback
    }

    fun showDialog(controller: BaseViewController, tdDialog: TDDialog) {
        val newLayout = LinearLayout(dialogParent.context)
        newLayout.orientation = LinearLayout.VERTICAL
        tdDialog.fields.forEach { controller.createViewForField(newLayout, null, it) }

        val oldLayout = layout
        if (state == State.VISIBLE && oldLayout != null) {
            dialog.addView(newLayout, 0)
            transitionHelper.transition(oldLayout, newLayout, tdDialog)
        } else {
            dialogParent.removeAllViews()
            dialog.removeAllViews()
            dialog.addView(newLayout)
            dialog.addView(closeButton, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            dialogParent.addView(shade, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            dialogParent.addView(dialog, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            dialogParent.visibility = View.VISIBLE
            mainLayoutContainer?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        layout = newLayout
        dialogData = tdDialog
        styler.style(tdDialog)
        state = State.VISIBLE
        dialog.post { connectedViewCallback?.onShowView(dialogParent.id, dialog.height.toFloat(), tdDialog.duration) }
    }

    fun dismissDialog(completion: (() -> Unit)?) {
        if (state == State.VISIBLE) {
            dialogParent.removeAllViews()
            dialog.removeAllViews()
            dialogParent.visibility = View.GONE
            mainLayoutContainer?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            layout = null
            dialogData = null
            state = State.HIDDEN
            connectedViewCallback?.onHideView(dialogParent.id, null)
        }
        completion?.invoke()
    }

    fun onConfigurationChanged() {
        dialogData?.let { styler.style(it) }
    }
}
