package com.prilano.core.http

import com.prilano.core.http.exception.HttpClientOptionsBuilderException
import java.util.concurrent.TimeUnit

interface HttpClient {
    suspend fun execute(request: HttpRequest): HttpResponse

    data class Options(
        val connectTimeoutMillis: Long,
        val readTimeoutMillis: Long,
        val writeTimeoutMillis: Long,
        val readBufferSize: Int,
        val writeBufferSize: Int,
        val followRedirects: Boolean
    ) {
        /**
         * This copies the builder's values as they are. The checks run in Builder.build before
         * this constructor is called.
         */
        private constructor(
            builder: Builder
        ) : this(
            builder.connectTimeoutMillis,
            builder.readTimeoutMillis,
            builder.writeTimeoutMillis,
            builder.readBufferSize,
            builder.writeBufferSize,
            builder.followRedirects
        )

        /**
         * Setters only store values and return this builder for chaining. Nothing is checked until
         * build, so call order does not matter and the last call for a field wins.
         */
        open class Builder {
            internal var connectTimeoutMillis: Long = DEFAULT_NETWORK_TIMEOUT_MILLIS

            internal var writeTimeoutMillis: Long = DEFAULT_NETWORK_TIMEOUT_MILLIS

            internal var readTimeoutMillis: Long = DEFAULT_NETWORK_TIMEOUT_MILLIS

            internal var readBufferSize = DEFAULT_READ_BUFFER_SIZE_BYTES

            internal var writeBufferSize = DEFAULT_WRITE_BUFFER_SIZE_BYTES

            internal var followRedirects = true

            constructor()

            /**
             * Creates a builder pre-populated with existing [HttpClient.Options]
             */
            constructor(
                other: Options
            ) {
                // All six fields are copied, so Builder(options).build() yields an Options equal
                // to the source, provided its values pass the checks in build.
                this.connectTimeoutMillis = other.connectTimeoutMillis
                this.writeTimeoutMillis = other.writeTimeoutMillis
                this.readTimeoutMillis = other.readTimeoutMillis
                this.readBufferSize = other.readBufferSize
                this.writeBufferSize = other.writeBufferSize
                this.followRedirects = other.followRedirects
            }


            /**
             * Sets the default connect timeout for new connections. Must not be negative when
             * converted to milliseconds.
             */
            open fun connectTimeout(
                value: Long,
                timeUnit: TimeUnit
            ) = apply {
                // TimeUnit.toMillis truncates and saturates. For example, 5 SECONDS stores 5000,
                // 999 MICROSECONDS stores 0, and an overflow clamps to Long.MAX_VALUE. A negative
                // input stays negative, and build rejects it.
                this.connectTimeoutMillis = timeUnit.toMillis(value)
            }

            /**
             * Set's the default read timeout in milliseconds for new connections. Must not be
             * negative when converted to milliseconds.
             */
            open fun readTimeout(
                value: Long,
                timeUnit: TimeUnit
            ) = apply {
                this.readTimeoutMillis = timeUnit.toMillis(value)
            }

            /**
             * Set's the default write timeout in milliseconds for new connections. Must not be
             * negative when converted to milliseconds.
             */
            open fun writeTimeout(
                value: Long,
                timeUnit: TimeUnit
            ) = apply {
                this.writeTimeoutMillis = timeUnit.toMillis(value)
            }

            /**
             * Set the read IO buffer size in bytes. Must be greater than 0.
             */
            open fun readBufferSize(
                value: Int
            ) = apply {
                this.readBufferSize = value
            }

            /**
             * Set the write IO buffer size in bytes. Must be greater than 0.
             */
            open fun writeBufferSize(
                value: Int
            ) = apply {
                this.writeBufferSize = value
            }

            /**
             * Set if we should follow redirects. Default is true.
             */
            open fun followRedirects(
                value: Boolean
            ) = apply {
                this.followRedirects = value
            }

            /**
             * Validates the configured values and creates the [HttpClient.Options] instance.
             *
             * Any throwable raised while validating or constructing the [HttpClient.Options]
             * is wrapped in a [HttpClientOptionsBuilderException] and re-thrown.
             */
            open fun build(): Options {
                return try {
                    // A zero timeout passes these checks, but a zero buffer size does not. A
                    // failed require throws IllegalArgumentException, which the catch below wraps.
                    require(connectTimeoutMillis >= 0) {
                        "connectTimeoutMillis cannot be < 0"
                    }
                    require(readTimeoutMillis >= 0) {
                        "readTimeoutMillis ${readTimeoutMillis} cannot be < 0"
                    }
                    require(writeTimeoutMillis >= 0) {
                        "writeTimeoutMillis ${writeTimeoutMillis} cannot be < 0"
                    }
                    require(readBufferSize > 0) {
                        "readBufferSize ${readBufferSize} cannot be <= 0"
                    }
                    require(writeBufferSize > 0) {
                        "writeBufferSize ${writeBufferSize} cannot be <= 0"
                    }
                    Options(
                        builder = this
                    )
                } catch (throwable: Throwable) {
                    // Any Throwable, including one from the Options constructor, surfaces as
                    // HttpClientOptionsBuilderException with the original as its cause.
                    throw HttpClientOptionsBuilderException(
                        cause = throwable
                    )
                }
            }
        }

        companion object {
            /**
             * This is built from the defaults: 10000 ms for all three timeouts, 2048-byte buffers
             * and redirects followed. These values pass every check in build.
             */
            val DEFAULT = Builder().build()
        }
    }

    companion object {
        //
        // Network
        //

        const val DEFAULT_NETWORK_TIMEOUT_MILLIS = 10000L

        //
        // Buffers
        //

        const val DEFAULT_READ_BUFFER_SIZE_BYTES = 2048

        const val DEFAULT_WRITE_BUFFER_SIZE_BYTES = 2048
    }
}
