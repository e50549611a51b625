/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * how a call client is set up. The caller leaves the ninth value null.
 */
package com.gardafen.commclient.data

data class ClientConfigurationParameters(
    val appName: String?,
    val appVersion: String,
    val role: AppRole,
    val deviceType: String,
    val secretGuidJoinApiKey: String,
    val secretGuid: String,
    val moduleKeys: ModuleKeys,
    val proxyUrlInfo: ProxyUrlInfo,
    val extras: Map<String, String>?,
    val endPoints: EndPoints
)
