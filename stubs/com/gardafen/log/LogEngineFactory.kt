/*
 * Stand-in for the maker's logging library (com.gardafen.log), written from this tree's callers.
 * provideLogEngine builds an engine over the given transport specs; createLogger gives a logger
 * whose events carry its attributes and go to every transport whose level they reach.
 */
package com.gardafen.log

import com.gardafen.log.data.LogEvent
import com.gardafen.log.data.LogLevel
import com.gardafen.log.data.LogTransportSpec

interface ILogger {

    fun log(level: LogLevel, message: String)
}

interface ILogEngine {

    fun createLogger(attributes: Map<String, String> = emptyMap()): ILogger
}

object LogEngineFactory {

    fun provideLogEngine(vararg transportSpecs: LogTransportSpec): ILogEngine = LogEngine(transportSpecs.toList())

    private class LogEngine(private val transportSpecs: List<LogTransportSpec>) : ILogEngine {

        override fun createLogger(attributes: Map<String, String>): ILogger = object : ILogger {
            override fun log(level: LogLevel, message: String) {
                val event = LogEvent(level, message, attributes)
                transportSpecs
                    .filter { level >= it.logLevel }
                    .forEach { it.logTransport.log(event) }
            }
        }
    }
}
