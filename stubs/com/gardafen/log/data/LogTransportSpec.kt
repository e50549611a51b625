/*
 * Stand-in for the maker's logging library (com.gardafen.log), written from this tree's callers:
 * a transport and the least severe level it is given.
 */
package com.gardafen.log.data

import com.gardafen.log.transport.ILogTransport

data class LogTransportSpec(
    val logTransport: ILogTransport,
    val logLevel: LogLevel
)
