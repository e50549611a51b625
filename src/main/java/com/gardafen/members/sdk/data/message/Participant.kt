/*
 * Holds a message participant's display details, parsed leniently from JSON by its companion
 * factory. It is not a data class, so equality is by reference.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

class Participant(
    val firstName: String,
    val lastName: String,
    val salutation: String,
    val specialityName: String
) {
    companion object Factory : JsonDeserializable<Participant> {

        private const val FIRST_NAME_KEY = "first_name"
        private const val LAST_NAME_KEY = "last_name"
        private const val SALUTATION_KEY = "salutation"
        /**
         * The JSON key is spelled specialty_name while the property is specialityName. Keep the
         * two spellings apart when editing either one.
         */
        private const val SPECIALTY_NAME_KEY = "specialty_name"
        /**
         * Every field uses optString, so missing keys yield a default string rather than throwing.
         */
        override fun fromJson(rawData: JSONObject): Participant = with(rawData) {
            Participant(
                firstName = optString(FIRST_NAME_KEY),
                lastName = optString(LAST_NAME_KEY),
                salutation = optString(SALUTATION_KEY),
                specialityName = optString(SPECIALTY_NAME_KEY)
            )
        }
    }
}
