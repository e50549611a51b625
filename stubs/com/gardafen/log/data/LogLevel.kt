/*
 * Stand-in for the maker's logging library (com.gardafen.log), written from this tree's callers:
 * the levels of a log event, from the least to the most severe.
 */
package com.gardafen.log.data

enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    CRITICAL
}
