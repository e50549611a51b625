/*
 * Models a dialog kept in the "dialogs" table, storing its name, transition, duration, layout and
 * owning screen as columns, while parsed JSON, shade color, padding and fields live only in
 * memory. Stored fields are read through dbFields by their "dialog" key, and deepCopy builds a
 * copy under a given screen.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.gardafen.members.sdk.views.Padding
import org.json.JSONException
import org.json.JSONObject

@Table(name = "dialogs")
class TDDialog: Model() {
    @Column(name = "data")
    var dbData: ByteArray = byteArrayOf()

    var data: JSONObject? = null

    @Column(name = "name")
    var name: String = ""

    @Column(name = "transition")
    var transition: String = "none"

    @Column(name = "duration")
    var duration: Long = 200

    @Column(name = "layout")
    var layout: Layout? = null

    var shadeColor: String? = null

    var padding: Padding? = null

    var fields = mutableListOf<Field>()

    fun dbFields(): List<Field> {
        return getMany(Field::class.java, "dialog")
    }

    @Column(name = "screen")
    var screen: Screen? = null

    fun deepCopy(screen: Screen?): TDDialog {
        val dialog = TDDialog()
        data?.let {
            try {
                // Rebuilding from the string gives the copy its own JSON object; if parsing fails,
                // the copy's data stays null.
                dialog.data = JSONObject(it.toString())
            } catch (_: JSONException) {
            }
        }
        dialog.name = name
        dialog.transition = transition
        dialog.duration = duration
        dialog.screen = screen
        // Each copied field gets the new dialog as its owner, so no copied field points back to
        // this one.
        for (field in fields) dialog.fields.add(field.deepCopy(dialog.fields, null, null, null, null).apply { this.dialog = dialog })
        layout?.let { dialog.layout = it.deepCopy(null, dialog) }
        return dialog
    }
}

fun dialogByName(screen: Screen, name: String): TDDialog? {
    return screen.dialogs.find { it.name == name }
}
