/*
 * Wraps a Logger with a level filter and an optional in-memory copy of the messages. Each d, e, i,
 * v and w overload checks isLoggable against its own level, forwards to the wrapped logger when
 * allowed, and appends a line to a shared buffer while collection is on. startLog turns collection
 * on, stopLog turns it off, and log reads what was gathered.
 */
package com.prilano.advertising.logger

import com.prilano.advertising.config.LoggingLevel
import com.prilano.core.logging.Logger
import com.prilano.core.logging.LoggerFactory

/**
 * With the defaults, only levels not ordered below WARNING pass, and output goes to the logger
 * from LoggerFactory.createDefaultLogger.
 */
class AdLogger(
    private val loggingLevel: LoggingLevel = LoggingLevel.WARNING,
    private val logger: Logger = LoggerFactory.createDefaultLogger()
) :
    Logger {

    // When enabled, logged messages are also collected into logStr
    private var stringLogEnabled = false

    /**
     * Only clearLog or startLog empties it, so it keeps growing while collection is on.
     */
    private var logStr = StringBuilder()

    override fun d(tag: String, msg: String?) {
        if (isLoggable(LoggingLevel.DEBUG)) {
            logger.d(tag, msg)
            // A debug call with tag "Feed" and message "ok" adds " D/Feed: ok" and a newline; a
            // null message is written as the text null.
            if (stringLogEnabled) logStr.append(" D/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun d(tag: String, msg: String?, throwable: Throwable?) {
        if (isLoggable(LoggingLevel.DEBUG)) {
            logger.d(tag, msg, throwable)
            // The throwable goes only to the wrapped logger; the collected line holds just the tag
            // and the message.
            if (stringLogEnabled) logStr.append(" D/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun e(tag: String, msg: String?) {
        if (isLoggable(LoggingLevel.ERROR)) {
            logger.e(tag, msg)
            if (stringLogEnabled) logStr.append(" E/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun e(tag: String, msg: String?, throwable: Throwable?) {
        if (isLoggable(LoggingLevel.ERROR)) {
            logger.e(tag, msg, throwable)
            if (stringLogEnabled) logStr.append(" E/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun i(tag: String, msg: String?) {
        if (isLoggable(LoggingLevel.INFO)) {
            logger.i(tag, msg)
            if (stringLogEnabled) logStr.append(" I/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun i(tag: String, msg: String?, throwable: Throwable?) {
        if (isLoggable(LoggingLevel.INFO)) {
            logger.i(tag, msg, throwable)
            if (stringLogEnabled) logStr.append(" I/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun v(tag: String, msg: String?) {
        if (isLoggable(LoggingLevel.VERBOSE)) {
            logger.v(tag, msg)
            if (stringLogEnabled) logStr.append(" V/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun v(tag: String, msg: String?, throwable: Throwable?) {
        if (isLoggable(LoggingLevel.VERBOSE)) {
            logger.v(tag, msg, throwable)
            if (stringLogEnabled) logStr.append(" V/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun w(tag: String, msg: String?) {
        if (isLoggable(LoggingLevel.WARNING)) {
            logger.w(tag, msg)
            if (stringLogEnabled) logStr.append(" W/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    override fun w(tag: String, msg: String?, throwable: Throwable?) {
        if (isLoggable(LoggingLevel.WARNING)) {
            logger.w(tag, msg, throwable)
            if (stringLogEnabled) logStr.append(" W/").append(tag).append(": ").append(msg).append('\n');
        }
    }

    /**
     * Uses LoggingLevel's natural order: a call passes when its own level is not below the
     * configured one, and a dropped call reaches neither the wrapped logger nor the collected
     * text.
     */
    internal fun isLoggable(level: LoggingLevel) = loggingLevel <= level

    // Returns the messages collected so far
    internal val log: String
        get() = logStr.toString()

    // Clears the collected messages
    internal fun clearLog() = logStr.clear()

    // Enables collecting messages into the string log
    internal fun startLog() {
        // Clearing before enabling means log returns only messages from this session.
        clearLog()
        stringLogEnabled = true
    }

    // Disables collecting messages into the string log
    internal fun stopLog() {
        // The collected text stays readable through log until the next clearLog or startLog.
        stringLogEnabled = false
    }
}
