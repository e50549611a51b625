/*
 * Detects unsaved edits on a screen by comparing field values against a snapshot taken at
 * construction. If anything differs, it shows a confirm alert instead of closing. The caller calls
 * noChanges before leaving. Leaving without saving hides the modal screen if one is showing, and
 * otherwise pops the current screen.
 */
package com.gardafen.members.sdk.data

import android.view.View

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.views.ClickActionListener

class CloseDialog(private val mainAct: MainActivity, private val fields: HashMap<String, View>) {
    /**
     * The snapshot is taken when the object is built, so the views must already hold their
     * starting values at that point.
     */
    private val originalSnapshot: HashMap<String, Any?> = makeSnapshot()

    fun showCloseAlert() {
        val actionItems: MutableList<Field> = ArrayList()
        val actionField = Field().apply {
            title = "Go back and save".localized()
            clickActionListener = ClickActionListener { mainAct.dismissAlertView(true, false) }
        }
        actionItems.add(actionField)
        // This callback runs when the user chooses to leave without saving.
        mainAct.showAlertView("Your settings weren't saved".localized(), null, "If you leave without saving, the new preferences you set will be lost.".localized(), "I don't want to save them".localized(), actionItems, false) {
            if (mainAct.navigationController.showingModalScreen()) mainAct.navigationController.hideModalScreen()
            else mainAct.navigationController.popScreen(true, false, null)
        }
    }

    /**
     * It returns true only when nothing changed. Otherwise it shows the alert and returns false,
     * so a caller can use it as a guard before closing.
     */
    fun noChanges(): Boolean {
        if (userDidMakeChanges()) {
            showCloseAlert()
            return false
        }
        return true
    }

    private fun makeSnapshot(): HashMap<String, Any?> {
        val snapshot: HashMap<String, Any?> = HashMap()
        for (tag in fields.keys) {
            val view = fields[tag]
            // Only views that implement FieldValueHandler and have a non-null value are recorded.
            // A field whose value becomes null drops out of the new snapshot, so the sizes differ.
            if (view is FieldValueHandler) {
                val fieldValue = view.fieldValue
                if (fieldValue != null) {
                    snapshot[tag] = fieldValue
                }
            }
        }
        return snapshot
    }

    fun userDidMakeChanges(): Boolean {
        val newSnapshot = makeSnapshot()
        // The entries are compared with value equality. For example, {"a"=1} against a new {"a"=2}
        // differs, so the result is true.
        return newSnapshot.size != originalSnapshot.size || newSnapshot.entries != originalSnapshot.entries
    }
}
