/*
 * Shared test helpers. reactContext wraps the Robolectric application for modules. resolved runs
 * one bridge call against a RecordingPromise, fails the test if it was rejected, and turns
 * WritableMap and WritableArray into plain collections so rows can cast them. FakeBackend is a
 * local HTTP server that tells LocationHeartbeatService and flushOutbox whether each body was
 * accepted.
 */
package com.alrivel.biomarker

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/** Records what a bridge method answers. */
class RecordingPromise : Promise {
    var value: Any? = null
    var rejectedCode: String? = null

    override fun resolve(value: Any?) { this.value = value }

    /**
     * Only the code is kept; resolved fails on any code that is not null.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) { rejectedCode = code }
}

fun reactContext() = ReactApplicationContext(RuntimeEnvironment.getApplication())

/** Calls a bridge method and returns what it resolved, with maps and arrays as plain collections. */
fun resolved(call: (Promise) -> Unit): Any? {
    val promise = RecordingPromise()
    call(promise)
    assertNull("rejected", promise.rejectedCode)
    return when (val v = promise.value) {
        is WritableMap -> v.toHashMap()
        is WritableArray -> v.toArrayList()
        else -> v
    }
}

@Suppress("UNCHECKED_CAST")
fun rows(value: Any?) = value as List<Map<String, Any?>>

/** A backend on 127.0.0.1: answers {"estado": accept(body)} and records each body and X-API-KEY. */
class FakeBackend(accept: (String) -> Boolean) : AutoCloseable {
    val bodies = java.util.concurrent.CopyOnWriteArrayList<String>()
    val apiKeys = java.util.concurrent.CopyOnWriteArrayList<String?>()
    // Port 0 lets the system pick a free port, which url reads back once the server is bound.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            bodies.add(body)
            apiKeys.add(exchange.requestHeaders.getFirst("X-API-KEY"))
            // Every answer has status 200; acceptance is carried only by estado true or false.
            val answer = """{"estado":${accept(body)}}""".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/ubicacion"

    // stop(0) closes the server without waiting for exchanges still open.
    override fun close() = server.stop(0)
}
