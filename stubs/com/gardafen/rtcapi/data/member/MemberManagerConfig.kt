/*
 * Stand-in for the maker's call data types (com.gardafen.rtcapi), written from this tree's callers:
 * the conference and attendee token a patient joins the member manager with.
 */
package com.gardafen.rtcapi.data.member

data class MemberManagerConfig(
    val conferenceId: String,
    val attendeeToken: String
)
