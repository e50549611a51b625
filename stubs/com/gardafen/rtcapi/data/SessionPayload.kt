/*
 * Stand-in for the maker's call data types (com.gardafen.rtcapi), written from this tree's callers:
 * the credentials of a call session as the screen data holds them, kept as given.
 */
package com.gardafen.rtcapi.data

import org.json.JSONObject

class SessionPayload private constructor(val json: JSONObject) {

    companion object {
        fun parse(json: JSONObject): SessionPayload = SessionPayload(json)
    }
}
