/*
 * Stand-in for the maker's logging library (com.gardafen.log), written from this tree's callers:
 * where log events are written to.
 */
package com.gardafen.log.transport

import com.gardafen.log.data.LogEvent

interface ILogTransport {

    fun log(logEvent: LogEvent)
}
