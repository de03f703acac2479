/*
 * Logging interface with one pair of methods per level: d, e, i, v and w. Each takes a tag and a
 * nullable message, and the second form also takes an optional throwable.
 */
package com.prilano.core.logging

/** A log sink with the five android.util.Log levels. */
interface Logger {
    fun d(tag: String, msg: String?)
    fun d(tag: String, msg: String?, throwable: Throwable?)
    fun e(tag: String, msg: String?)
    fun e(tag: String, msg: String?, throwable: Throwable?)
    fun i(tag: String, msg: String?)
    fun i(tag: String, msg: String?, throwable: Throwable?)
    fun v(tag: String, msg: String?)
    fun v(tag: String, msg: String?, throwable: Throwable?)
    fun w(tag: String, msg: String?)
    fun w(tag: String, msg: String?, throwable: Throwable?)
}
