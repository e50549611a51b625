/*
 * Stand-in for the maker's logging library (com.gardafen.log), written from this tree's callers:
 * one log record, with the attributes of the logger that made it.
 */
package com.gardafen.log.data

data class LogEvent(
    val level: LogLevel,
    val message: String,
    val attributes: Map<String, String>
)
