/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * who joins which conference as a patient, and how long (ms) to wait for the provider.
 */
package com.gardafen.commclient.data

import com.gardafen.rtcapi.data.member.MemberManagerConfig

data class PatientJoinData(
    val conferenceId: String,
    val attendeeId: Long,
    val attendeeToken: String,
    val memberManagerConfig: MemberManagerConfig,
    val globalTimeout: Long
)
