package com.gardafen.members.sdk.data.message

import org.json.JSONObject

/**
 * Base for inbox entries whose equality and hash depend only on id; because id starts empty, two
 * entries whose id was never set compare equal.
 */
open class TDMessageBase(open val rawData: JSONObject) {
    open var updatedAt: String? = null
    var viewed: Boolean = false
    var id: String = ""

    override fun equals(other: Any?): Boolean {
        return if (other is TDMessageBase) {
            return id == other.id
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
