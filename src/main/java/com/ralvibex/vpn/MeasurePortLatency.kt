/*
 * Times a TCP connect to host and port, then stores the elapsed milliseconds, or null on bad input
 * or failure, under id in a shared latency map.
 */
package com.ralvibex.vpn

import androidx.compose.runtime.MutableState
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun measurePortLatency(host: String?, port: Int?, id: String, serverLatencies: MutableState<Map<String, Long?>>) {
    val latency = try {
        // A null port counts as 0, so it yields null just like a blank host.
        if (host.isNullOrBlank() || (port ?: 0) <= 0) null
        else {
            val socket = Socket()
            val t0 = System.nanoTime()
            socket.connect(InetSocketAddress(host, port ?: 0), 3000)
            socket.close()
            val t1 = System.nanoTime()
            (t1 - t0) / 1_000_000
        }
    } catch (_: Exception) { null }
    withContext(Dispatchers.Main) {
        serverLatencies.value = serverLatencies.value + (id to latency)
    }
}
