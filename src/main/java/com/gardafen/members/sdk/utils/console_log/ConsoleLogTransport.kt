/*
 * Writes LogEvent records to the SDK Logger, choosing the Logger call by level. log builds the
 * text with createLogMessage. CRITICAL and ERROR go to error output, with CRITICAL marked by a
 * prefix, and TRACE shares debug output with DEBUG; any other level is dropped.
 */
package com.gardafen.members.sdk.utils.console_log

import com.gardafen.log.data.LogEvent
import com.gardafen.log.data.LogLevel
import com.gardafen.log.transport.ILogTransport
import com.gardafen.members.sdk.utils.Logger

class ConsoleLogTransport : ILogTransport {

    override fun log(logEvent: LogEvent) {
        val logMessage = createLogMessage(logEvent)

        when (logEvent.level) {
            LogLevel.CRITICAL -> Logger.TDLogE(TAG, "CRITICAL: $logMessage")
            LogLevel.ERROR -> Logger.TDLogE(TAG, logMessage)
            LogLevel.WARN -> Logger.TDLogW(TAG, logMessage)
            LogLevel.INFO -> Logger.TDLogI(TAG, logMessage)
            LogLevel.DEBUG -> Logger.TDLogD(TAG, logMessage)
            LogLevel.TRACE -> Logger.TDLogD(TAG, logMessage)
            else -> {}
        }
    }

    private fun createLogMessage(logEvent: LogEvent): String {
        return createAttributes(logEvent.attributes) +
                "Message: ${logEvent.message}"
    }

    /**
     * For attributes {a=1} the result is a line holding one space, then Attributes:[ followed by a
     * tab-indented a: "1"] and a newline, because the mapped list prints with its brackets and
     * commas.
     */
    private fun createAttributes(attributes: Map<String, String>): String {
        return if (attributes.isNotEmpty()) {
            """
                | 
                |Attributes:${attributes.map { "\n\t${it.key}: \"${it.value}\"" }}
                |
            """.trimMargin()
        } else {
            // With no attributes only the Message line remains.
            String()
        }
    }

    companion object {
        val TAG: Any = ConsoleLogTransport::class.java
    }
}
