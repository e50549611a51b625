/*
 * Contract for applying a TDDialog's appearance to views each implementation holds.
 */
package com.gardafen.members.sdk.utils.dialogs

import com.gardafen.members.sdk.data.TDDialog

interface IDialogStyler {
    fun style(dialogData: TDDialog)
}
