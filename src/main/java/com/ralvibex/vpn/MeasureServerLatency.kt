/*
 * Times a TCP connect to the host and port of a ServerEntry, then writes the milliseconds, or
 * null, into the latency map on the main thread, keyed by server id.
 */
package com.ralvibex.vpn

import androidx.compose.runtime.MutableState
import com.ralvibex.vpn.ui.ServerEntry
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun measureServerLatency(
    server: ServerEntry,
    serverLatencies: MutableState<Map<String, Long?>>
) {
    val latency = try {
        val host = server.host
        val port = server.port
        if (host.isNullOrBlank() || port <= 0) null
        else {
            val socket = Socket()
            val t0 = System.nanoTime()
            // The connect gives up after 3000 ms; a timeout, an unresolvable host or a refused
            // connection falls into the catch and records null.
            socket.connect(InetSocketAddress(host, port), 3000)
            socket.close()
            val t1 = System.nanoTime()
            (t1 - t0) / 1_000_000
        }
    } catch (_: Exception) {
        null
    }
    withContext(Dispatchers.Main) {
        serverLatencies.value = serverLatencies.value + (server.id to latency)
    }
}
