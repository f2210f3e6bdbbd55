/*
 * Serves canned JSON for one backend address from a local MockWebServer that starts before each
 * test and shuts down after it. Tests change bodies between requests to switch the answers, and
 * read what the app sent with takeRequest.
 */
package com.ralvibex.vpn

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * One of the app's backend addresses for a test: a MockWebServer on 127.0.0.1 that NetworkModule's
 * setting (the system property) points at. Each path answers its body from [bodies], or 500.
 */
class FakeBackend(private val property: String, vararg initial: Pair<String, String>) : ExternalResource() {
    private val server = MockWebServer()
    /**
     * Concurrent because the server's dispatcher threads read it while the test thread changes it.
     */
    val bodies = ConcurrentHashMap(initial.toMap())

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The key is the request path without its leading '/', so "/getVless" looks up
                // "getVless"; a missing key gives 500.
                val body = bodies[request.path.orEmpty().trimStart('/')] ?: return MockResponse().setResponseCode(500)
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The URL ends in '/', as a Retrofit base URL must, and NetworkModule reads the property
        // on every use, so the app needs no restart.
        System.setProperty(property, server.url("/").toString())
    }

    override fun after() = server.shutdown()

    /** The next request to [path], skipping others. */
    fun takeRequest(path: String): RecordedRequest {
        while (true) {
            // Skipped requests are consumed; after 10 seconds with no request, checkNotNull fails
            // with the path in its message.
            val request = checkNotNull(server.takeRequest(10, TimeUnit.SECONDS)) { "no request to $path" }
            if (request.path == "/$path") return request
        }
    }
}
