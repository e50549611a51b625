/*
 * Pairs a ConsoleLogTransport with LogLevel.DEBUG in one shared LogTransportSpec for the SDK.
 */
package com.gardafen.members.sdk.utils.console_log

import com.gardafen.log.data.LogLevel
import com.gardafen.log.data.LogTransportSpec

object LogTransportSDK {
    val logCat = LogTransportSpec(
        logTransport = ConsoleLogTransport(),
        logLevel = LogLevel.DEBUG
    )
}
