/*
 * Runs an HttpRequest over java.net URL connections and turns the outcome into an HttpResponse.
 * execute moves the work onto Dispatchers.Default and gives each request a fresh Executor. The
 * Executor opens the connection and applies the options' timeouts, method, redirect setting and
 * headers. It writes any body in buffer-sized slices, then reads the normal or error stream into a
 * string and copies code, message and headers into the builder. Write and read loops compare
 * elapsed time with the options' limits between slices, and any throwable from the whole sequence
 * is wrapped in HttpResponseException.
 */
package com.prilano.core.http.implementation

import com.prilano.core.http.HttpClient
import com.prilano.core.http.HttpMethod
import com.prilano.core.http.HttpRequest
import com.prilano.core.http.HttpResponse
import com.prilano.core.http.exception.HttpResponseException
import com.prilano.core.logging.Logger
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultHttpClient(
  private val options: HttpClient.Options = HttpClient.Options.DEFAULT,
  private val log: Logger
) : HttpClient {

  companion object {
    private const val TAG = "DefaultHttpClient"
  }

  /**
   * Each call builds its own Executor, so its timer state is never shared between requests.
   */
  override suspend fun execute(request: HttpRequest): HttpResponse = withContext(Dispatchers.Default) {
    Executor(request).call()
  }

  inner class Executor(private val request: HttpRequest) {

    private val startTimeMillis by lazy { System.currentTimeMillis() }

    fun call(): HttpResponse {
      try {
        val url = URL(request.url)

        // Timeouts are set before anything else; if the connection is not an HttpURLConnection,
        // nothing more is configured or read, and the builder is built with nothing filled in.
        return with(url.openConnection()) {
          connectTimeout = options.connectTimeoutMillis.toInt()
          readTimeout = options.readTimeoutMillis.toInt()

          val response = HttpResponse.Builder()

          if (this is HttpURLConnection) {
            requestMethod = request.method.type
            instanceFollowRedirects = options.followRedirects
            log.d(TAG, "execute(/" + request.method.type + " " + request.url + ")")

            if (request.method == HttpMethod.POST) {
              // Chunked mode lets POST bodies stream without a Content-Length being worked out
              // first.
              setChunkedStreamingMode(0) // use default chunk size
            }

            // Each value is added with addRequestProperty, so a key with several values keeps all
            // of them rather than replacing earlier ones.
            request.headers.forEach { (key, values) ->
              values.forEach { addRequestProperty(key, it) }
            }

            if (request.method.requiresBody) {
              doOutput = true
              // A Map body is form-encoded by pairing each key with every element of its List
              // value, so {a=[1,2], b=[x]} becomes a=1&a=2&b=x; a value that is not a List fails
              // the cast and surfaces as HttpResponseException.
              val body = when (request.body) {
                is String -> request.body
                is Map<*, *> -> {
                  val builder = StringBuilder()
                  request.body.forEach { (key, value) ->
                    (value as List<*>).forEach {
                      // The ampersand goes before every pair except the first, so the result has
                      // no leading or trailing separator.
                      if (builder.isNotEmpty()) builder.append("&")
                      builder.append(URLEncoder.encode(key.toString(), Charsets.UTF_8.name()) + "=" + URLEncoder.encode(it.toString(), Charsets.UTF_8.name()))
                    }
                  }
                  builder.toString()
                }
                else -> throw IllegalArgumentException("Unrecognized body type ${request.body.javaClass}")
              }

              val bytes = body.toByteArray()
              with(BufferedOutputStream(outputStream)) {
                val byteCount = bytes.size

                // Larger bodies are written in slices so the write timeout can be checked between
                // them; with writeBufferSize 10 and 25 bytes, slices start at offsets 0, 10 and 20
                // with lengths 10, 10 and 5.
                if (byteCount <= options.writeBufferSize) {
                  write(bytes)
                } else {
                  var remaining = byteCount
                  while (remaining > 0) {
                    val bytesToWrite = min(options.writeBufferSize, remaining)
                    write(bytes, byteCount - remaining, bytesToWrite)
                    remaining -= bytesToWrite
                    checkWriteTimeout()
                  }
                }

                // Flushing pushes the buffered tail to the connection before the response streams
                // are read.
                flush()
              }
            }

            // HttpURLConnection throws IOException from inputStream for error statuses, which here
            // is logged and gives null; SocketTimeoutException is caught first because it is
            // itself an IOException and must abort the call instead.
            val input = try {
              stringFromStream(this.inputStream, contentLength)
            } catch (e: SocketTimeoutException) {
              throw e
            } catch (e: IOException) {
              log.e(TAG, e.localizedMessage)
              null
            }

            // errorStream is null when no error body exists, and stringFromStream then returns
            // null without reading.
            val error = try {
              stringFromStream(errorStream, contentLength)
            } catch (e: SocketTimeoutException) {
              throw e
            } catch (e: IOException) {
              log.e(TAG, e.localizedMessage)
              null
            }

            response.request(request)
                .code(responseCode)
                .message(responseMessage)
                // falls back to the error stream when the regular stream could not be read
                .body(input ?: error)

            // HttpURLConnection keeps the status line under a null key, which is why null keys are
            // left out of the response headers.
            headerFields.forEach { (key, values) ->
              if (key != null) {
                values.forEach {
                  response.header(key, it)
                }
              }
            }

            // Disconnecting comes only after both streams and the header fields have been read,
            // since those reads need the open connection.
            this.disconnect()
          }

          response.build()
        }
      } catch (e: Throwable) {
        throw HttpResponseException(e)
      }
    }

    /**
     * A null stream gives null; with a known length it fills an array of exactly contentLength
     * bytes in readBufferSize pieces, checking the read timeout after each, otherwise it reads to
     * end of stream, and the bytes are decoded as UTF-8.
     */
    private fun stringFromStream(source: InputStream?, contentLength: Int) = source?.let {
      val sourceBytes = if (contentLength != -1) {
        var bytesRemaining = contentLength
        ByteArray(contentLength).also { targetBuffer ->
          while (bytesRemaining > 0) {
            val byteBuffer = ByteArray(options.readBufferSize)
            val bytesRead = source.read(byteBuffer, 0, byteBuffer.size)
            if (bytesRead == -1) {
              break
            } else {
              // The destination offset equals the bytes already copied: with contentLength 100 and
              // 60 remaining, the next piece lands at index 40.
              byteBuffer.copyInto(
                  destination = targetBuffer,
                  destinationOffset = contentLength - bytesRemaining,
                  startIndex = 0,
                  endIndex = bytesRead
              )

              bytesRemaining -= bytesRead
              checkReadTimeout()
            }
          }
        }
      } else {
        source.readBytes()
      }

      source.close()
      checkReadTimeout()

      String(sourceBytes)
    }

    private fun checkWriteTimeout() = checkTimeout(startTimeMillis, options.writeTimeoutMillis, "write")

    private fun checkReadTimeout() = checkTimeout(startTimeMillis, options.readTimeoutMillis, "read")

    /**
     * A limit of zero or less turns the check off; otherwise elapsed time strictly above the limit
     * raises SocketTimeoutException, which call wraps like any other failure.
     */
    private fun checkTimeout(startTime: Long, timeoutMillis: Long, operation: String) {
      if (timeoutMillis > 0) {
        val elapsed = (System.currentTimeMillis() - startTime)

        if (elapsed > timeoutMillis) {
          val message = "Timed out while waiting for $operation to complete ($elapsed > $timeoutMillis)"

          throw SocketTimeoutException(message)
        }
      }
    }
  }
}
