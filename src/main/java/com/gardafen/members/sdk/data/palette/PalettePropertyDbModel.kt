/*
 * Holds one ActiveAndroid row of the palette_property table: a property key, its value and the id
 * of the palette that owns it, all strings.
 */
package com.gardafen.members.sdk.data.palette

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "palette_property")
class PalettePropertyDbModel() : Model() {

    @Column(name = "key")
    var key: String = ""

    @Column(name = "value")
    var value: String = ""

    @Column(name = "palette_id")
    var paletteId: String = ""

    /**
     * Fills all three columns at once, while the no-argument constructor remains for ActiveAndroid
     * to build rows.
     */
    constructor(
        key: String,
        value: String,
        paletteId: String
    ) : this() {
        this.key = key
        this.value = value
        this.paletteId = paletteId
    }

}
