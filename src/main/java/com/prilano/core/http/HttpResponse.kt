/*
 * Assembles an HTTP response record with a fluent Builder that pairs the originating HttpRequest
 * with a status code, message, headers and body. Setters overwrite freely and return the builder;
 * a null message or body becomes an empty string, and headers collect distinct values per trimmed
 * key. build() is the only validation step: it demands a request and a code from 100 to 599 and
 * wraps any failure in HttpResponseBuilderException. Copying an existing response duplicates each
 * header value list.
 */
package com.prilano.core.http

import com.prilano.core.http.exception.HttpResponseBuilderException

data class HttpResponse(
    val request: HttpRequest,
    val message: String,
    val code: Int,
    val headers: Map<String, ArrayList<String>>,
    val body: String
) {
    private constructor(builder: Builder) : this(
        builder.request!!,
        builder.message,
        builder.code,
        builder.headers,
        builder.body
    )

    open class Builder {
        internal var request: HttpRequest? = null
        internal var message = ""
        // -1 marks an unset code; build() rejects it, so code() must be called before building.
        internal var code = -1
        internal var headers: MutableMap<String, ArrayList<String>> = mutableMapOf()
        internal var body = ""

        internal constructor()
        internal constructor(other: HttpResponse) {
            this.request = other.request
            this.message = other.message
            this.code = other.code
            this.headers = other.headers.mapValuesTo(mutableMapOf()) { ArrayList(it.value) }
            this.body = other.body
        }

        @Throws(HttpResponseBuilderException::class)
        open fun request(value: HttpRequest) = this.also { request = value }

        @Throws(HttpResponseBuilderException::class)
        open fun body(value: String?) = this.also { body = value.orEmpty() }

        @Throws(HttpResponseBuilderException::class)
        open fun message(value: String?) = this.also { message = value.orEmpty() }

        @Throws(HttpResponseBuilderException::class)
        open fun code(value: Int) = this.also { code = value }

        @Throws(HttpResponseBuilderException::class)
        open fun header(key: String, value: String) = (key.trim().takeIf { it.isNotEmpty() && value.isNotEmpty() })
            ?.let { k ->
                headers[k].run {
                    if (this == null) {
                        ArrayList<String>().also {
                            headers[k] = it
                        }
                    } else this
                }.run {
                    if (this.contains(value).not()) {
                        this.add(value)
                    }
                }
            }.let {
                this
            }

        @Throws(HttpResponseBuilderException::class)
        open fun build() = try {
            requireNotNull(request) { "Required parameter request is not set" }
            // Keeping the default -1 or passing 600 fails here, while 100 and 599 both pass
            // because the range is inclusive.
            require(code in 100..599) { "Required parameter code must be >= 100 and <= 599" }
            HttpResponse(this)
        } catch (thr: Throwable) {
            throw HttpResponseBuilderException(thr)
        }
    }
}
