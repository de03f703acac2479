/*
 * Builds HTTP request descriptions through a fluent Builder that records a URL, one method,
 * headers and an optional body, then validates them in build(). The url and method setters accept
 * only one assignment each, and param rewrites the stored URL, so url must be called before any
 * param. build() falls back to GET when no method was chosen, checks the body against the method's
 * requiresBody flag, and wraps every failure in HttpRequestBuilderException. The copying Builder
 * constructor duplicates each header value list, so edits to the copy leave the source's lists
 * untouched.
 */
package com.prilano.core.http

import com.prilano.core.http.exception.HttpRequestBuilderException
import java.net.URL
import java.net.URLEncoder

data class HttpRequest(
    val url: String,
    val method: HttpMethod,
    val headers: Map<String, ArrayList<String>>,
    val body: Any
) {
    /**
     * Used only by build(), which has already set or checked url, method and body, so these
     * non-null assertions hold there.
     */
    private constructor(builder: Builder) : this(builder.url!!, builder.method!!, builder.headers, builder.body!!)

    open class Builder {
        internal var url: String? = null
        internal var method: HttpMethod? = null
        internal var body: Any? = null
        internal var headers: MutableMap<String, ArrayList<String>> = mutableMapOf()

        internal constructor()
        internal constructor(other: HttpRequest) {
            this.url = other.url
            this.method = other.method
            this.headers = other.headers.mapValuesTo(mutableMapOf()) { ArrayList(it.value) }
            this.body = other.body
        }

        @Throws(HttpRequestBuilderException::class)
        open fun url(value: String) = try {
            // An empty string counts as unset, so a url of "" may later be replaced.
            require(url.isNullOrEmpty()) { "url cannot be set more than once" }
            this.also { url = value }
        } catch (iae: IllegalArgumentException) {
            throw HttpRequestBuilderException(iae)
        }

        @Throws(HttpRequestBuilderException::class)
        open fun param(key: String, value: String) = try {
            // A blank key or value makes the call a no-op that leaves the URL unchanged.
            if (key.isNotEmpty() && value.isNotEmpty()) {
                require(url.isNullOrEmpty().not()) { "url cannot be null or empty when adding query parameters" }
                url?.let {
                    val url = URL(it)
                    val query = url.query ?: ""
                    val separator = if (query.isEmpty()) "?" else "&"
                    val encoded = URLEncoder.encode(value, Charsets.UTF_8.name())
                    // Keeps everything up to the host and port, then the path and existing query, then the new parameter.
                    this.url = it.substring(
                        0, it.indexOf(url.host) + url.host.length
                    ) + (if (url.port != -1) ":${url.port}" else "") + url.file + separator + "$key=$encoded"
                }
            }
            this
        } catch (iae: IllegalArgumentException) {
            throw HttpRequestBuilderException(iae)
        }

        // Trims the key and ignores the call when the trimmed key or the value is empty. Otherwise
        // it appends the value to that key's list only if an equal value is not already there;
        // keys match exactly, with case kept.
        @Throws(HttpRequestBuilderException::class)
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

        @Throws(HttpRequestBuilderException::class)
        open fun get() = method(HttpMethod.GET, null)

        @Throws(HttpRequestBuilderException::class)
        open fun post(body: String) = method(HttpMethod.POST, body)

        @Throws(HttpRequestBuilderException::class)
        open fun post(body: Map<String, List<String>>) = method(HttpMethod.POST, body)

        @Throws(HttpRequestBuilderException::class)
        @JvmOverloads
        open fun delete(body: String? = null) = method(HttpMethod.DELETE, body)

        @Throws(HttpRequestBuilderException::class)
        open fun put(body: String) = method(HttpMethod.PUT, body)

        @Throws(HttpRequestBuilderException::class)
        open fun patch(body: String) = method(HttpMethod.PATCH, body)

        @Throws(HttpRequestBuilderException::class)
        private fun method(method: HttpMethod, body: Any?) = try {
            // A second call to any verb method fails here, so get, post, delete, put and patch
            // exclude one another.
            require(this.method == null) { "Method already set to ${this.method}" }
            this.also {
                method.also { this.method = it }
                body.also { this.body = it }
            }
        } catch (iae: IllegalArgumentException) {
            throw HttpRequestBuilderException(iae)
        }

        @Throws(HttpRequestBuilderException::class)
        open fun build() = try {
            // With no verb called, the request defaults to GET with a null body.
            if (method == null) {
                get()
            }
            // A body must be a non-empty String or a non-empty Map. For methods without
            // requiresBody, any supplied body is replaced by an empty string.
            if (method!!.requiresBody) {
                requireNotNull(body) { "Required parameter body is not set" }

                when (val b = body!!) {
                    is String -> require(b.isNotEmpty()) { "Method $method must have a request body." }
                    is Map<*, *> -> require(b.isEmpty().not()) { "Method $method must have a request body." }
                    else -> throw IllegalArgumentException("Unsupported body type ${b.javaClass}")
                }
            } else {
                body = ""
            }
            require(url.isNullOrEmpty().not()) { "Required parameter url cannot be null or empty" }
            HttpRequest(this)
        } catch (thr: Throwable) {
            throw HttpRequestBuilderException(thr)
        }
    }
}
