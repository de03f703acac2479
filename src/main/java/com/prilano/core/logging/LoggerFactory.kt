/*
 * Supplies two shared Logger objects. One forwards each level to the android.util.Log method of
 * the same letter, and the other discards everything. Both are Kotlin objects, so every call of a
 * factory method returns the same instance, and callers hold them only through the Logger
 * interface.
 */
package com.prilano.core.logging

import android.util.Log

object LoggerFactory {
    /** Writes to android.util.Log; a null message is written as "null". */
    fun createDefaultLogger(): Logger = AndroidLogger

    /** Drops every message. */
    fun createEmptyLogger(): Logger = EmptyLogger

    private object AndroidLogger : Logger {
        /**
         * The throwable forms pass throwable straight to Log together with the message.
         */
        override fun d(tag: String, msg: String?) { Log.d(tag, msg.toString()) }
        override fun d(tag: String, msg: String?, throwable: Throwable?) { Log.d(tag, msg.toString(), throwable) }
        override fun e(tag: String, msg: String?) { Log.e(tag, msg.toString()) }
        override fun e(tag: String, msg: String?, throwable: Throwable?) { Log.e(tag, msg.toString(), throwable) }
        override fun i(tag: String, msg: String?) { Log.i(tag, msg.toString()) }
        override fun i(tag: String, msg: String?, throwable: Throwable?) { Log.i(tag, msg.toString(), throwable) }
        override fun v(tag: String, msg: String?) { Log.v(tag, msg.toString()) }
        override fun v(tag: String, msg: String?, throwable: Throwable?) { Log.v(tag, msg.toString(), throwable) }
        override fun w(tag: String, msg: String?) { Log.w(tag, msg.toString()) }
        override fun w(tag: String, msg: String?, throwable: Throwable?) { Log.w(tag, msg.toString(), throwable) }
    }

    /**
     * Every method has an empty body, so code given this logger runs the same calls with no
     * output.
     */
    private object EmptyLogger : Logger {
        override fun d(tag: String, msg: String?) {}
        override fun d(tag: String, msg: String?, throwable: Throwable?) {}
        override fun e(tag: String, msg: String?) {}
        override fun e(tag: String, msg: String?, throwable: Throwable?) {}
        override fun i(tag: String, msg: String?) {}
        override fun i(tag: String, msg: String?, throwable: Throwable?) {}
        override fun v(tag: String, msg: String?) {}
        override fun v(tag: String, msg: String?, throwable: Throwable?) {}
        override fun w(tag: String, msg: String?) {}
        override fun w(tag: String, msg: String?, throwable: Throwable?) {}
    }
}
