package com.prilano.core.http

import com.prilano.core.http.exception.HttpClientOptionsBuilderException
import com.prilano.core.http.exception.HttpRequestBuilderException
import com.prilano.core.http.exception.HttpResponseException
import com.prilano.core.logging.LoggerFactory
import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DefaultHttpClient (made by HttpClientFactory) against a local server. Under Robolectric although
 * it is plain JVM code: coroutines run outside the sandbox look for android.os.Build on the JVM's
 * own class path and break it for the Robolectric tests after them.
 */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val client = HttpClientFactory.createHttpClient(HttpClient.Options.DEFAULT, LoggerFactory.createEmptyLogger())

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers "METHOD query header body"; /missing answers 404 with a body.
        server.createContext("/") { exchange ->
            val code = if (exchange.requestURI.path == "/missing") 404 else 200
            val reply = if (code == 404) "no such thing" else listOf(
                exchange.requestMethod, exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("X-Test"), exchange.requestBody.readBytes().decodeToString()
            ).joinToString(" ")
            val bytes = reply.toByteArray()
            exchange.responseHeaders.add("Xreply", "yes")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    private fun send(build: HttpRequest.Builder.() -> HttpRequest.Builder, path: String = "/echo") =
        runBlocking { client.execute(HttpRequest.Builder().url(base + path).let(build).build()) }

    @Test
    fun sendsEachMethodWithItsBody() {
        val get = send({ param("q", "a b").header("X-Test", "hi").get() })
        assertEquals(200, get.code)
        assertEquals("GET q=a+b hi ", get.body)
        assertEquals(listOf("yes"), get.headers["Xreply"])
        assertEquals("POST null null text", send({ post("text") }).body)
        assertEquals("POST null null a=1&a=2&b=x", send({ post(mapOf("a" to listOf("1", "2"), "b" to listOf("x"))) }).body)
        assertEquals("POST null null q=a+b%26c%3Dd", send({ post(mapOf("q" to listOf("a b&c=d"))) }).body)
        assertEquals("PUT null null put", send({ put("put") }).body)
        assertEquals("DELETE null null ", send({ delete() }).body)
    }

    @Test
    fun errorStatusKeepsTheErrorBody() {
        val response = send({ get() }, "/missing")
        assertEquals(404, response.code)
        assertEquals("no such thing", response.body)
    }

    @Test
    fun failuresComeBackAsHttpResponseException() {
        server.stop(0)
        assertFailure(ConnectException::class.java) { send({ get() }) }
        // The JDK's HttpURLConnection, which Robolectric leaves in place, refuses the PATCH verb
        // (Android's accepts it); the client reports that as a failure too.
        startServer()
        assertFailure(ProtocolException::class.java) { send({ patch("patch") }) }
    }

    @Test
    fun buildersCheckTheirValues() {
        val options = HttpClient.Options.Builder().connectTimeout(5, TimeUnit.SECONDS).readBufferSize(1).build()
        assertEquals(5000L, options.connectTimeoutMillis)
        assertEquals(options, HttpClient.Options.Builder(options).build())
        // A builder made from a request or a response leaves that one's headers as they were.
        val request = HttpRequest.Builder().url("$base/a").header("X-Test", "one").build()
        HttpRequest.Builder(request).header("X-Test", "two")
        assertEquals(listOf("one"), request.headers["X-Test"])
        val response = HttpResponse.Builder().request(request).code(200).header("X-Test", "one").build()
        HttpResponse.Builder(response).header("X-Test", "two")
        assertEquals(listOf("one"), response.headers["X-Test"])
        for (bad in listOf<HttpClient.Options.Builder.() -> Unit>(
            { readTimeout(-1, TimeUnit.MILLISECONDS) }, { writeBufferSize(0) }, { readBufferSize(-5) })) {
            try {
                HttpClient.Options.Builder().apply(bad).build()
                fail("built bad options")
            } catch (e: HttpClientOptionsBuilderException) {
                assertTrue(e.cause is IllegalArgumentException)
            }
        }
        for (bad in listOf<HttpRequest.Builder.() -> Unit>(
            { url("$base/a").put("") }, { url("$base/a").url("$base/b") }, { get().post("x") }, { get() })) {
            try {
                HttpRequest.Builder().apply(bad).build()
                fail("built a bad request")
            } catch (e: HttpRequestBuilderException) {
            }
        }
    }

    private fun assertFailure(cause: Class<out Throwable>, call: () -> Unit) {
        try {
            call()
            fail("no failure")
        } catch (e: HttpResponseException) {
            // With assertions on (surefire's default) coroutines recover the stack trace by wrapping
            // the exception in a copy of itself, so the cause is looked for down the chain.
            assertTrue("cause ${e.cause}", generateSequence<Throwable>(e) { it.cause }.any { cause.isInstance(it) })
        }
    }
}
