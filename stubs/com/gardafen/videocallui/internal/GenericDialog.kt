/*
 * Stand-in for the maker's call UI (com.gardafen.videocallui), written from this tree's callers.
 * A plain two-button alert dialog, made either with a title or with a message. The texts come
 * already localized; a button closes the dialog and then runs its action.
 */
package com.gardafen.videocallui.internal

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.gardafen.localization.StringResource

class GenericDialog private constructor(
    private val context: Context,
    private val title: String?,
    private val message: String?,
    private val positiveLabel: String,
    private val negativeLabel: String,
    private val onPositive: (DialogInterface) -> Unit,
    private val onNegative: (DialogInterface) -> Unit,
) {

    private var dialog: AlertDialog? = null

    constructor(
        context: Context,
        title: String,
        positiveBtnLabel: String,
        negativeBtnLabel: String,
        onPositiveBtnClick: (DialogInterface) -> Unit,
        onNegativeBtnClick: (DialogInterface) -> Unit,
        stringResource: StringResource,
    ) : this(context, title, null, positiveBtnLabel, negativeBtnLabel, onPositiveBtnClick, onNegativeBtnClick)

    constructor(
        context: Context,
        message: String,
        positiveBtn: String,
        negativeBtn: String,
        stringResource: StringResource,
        onPositive: (DialogInterface) -> Unit,
        onNegative: (DialogInterface) -> Unit,
    ) : this(context, null, message, positiveBtn, negativeBtn, onPositive, onNegative)

    fun show() {
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveLabel) { dialogInterface, _ -> onPositive(dialogInterface) }
            .setNegativeButton(negativeLabel) { dialogInterface, _ -> onNegative(dialogInterface) }
            .show()
    }

    /** Lays the shown dialog out again for the new window size. */
    fun onSizeChanged() {
        dialog?.window?.decorView?.requestLayout()
    }
}
