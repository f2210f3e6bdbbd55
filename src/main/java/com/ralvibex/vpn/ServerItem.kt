/*
 * Renders one lazy-list server row: it finds the entry by index, builds a secondary line from its
 * address plus any measured latency, and passes selection and single-server testing to the
 * callbacks.
 */
package com.ralvibex.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralvibex.vpn.ui.ServerEntry

// Lambda used as itemContent
@Composable
fun LazyItemScope.ServerItem(
    index: Int,
    items: List<ServerEntry>,
    serverLatencies: Map<String, Long?>,
    selectedServerId: String,
    onSelectServer: (String) -> Unit,
    onTestSingle: (id: String, host: String?, port: Int?) -> Unit
) {
    val server = items[index]
    // host:port when a positive port is set, the bare host otherwise, the VLESS link without a host
    val secondaryBase = server.host?.let { host ->
        server.port.takeIf { it > 0 }?.let { port -> "$host:$port" } ?: host
    } ?: server.vlessLink
    val latency = serverLatencies[server.id]
    // Latency is appended only when one is stored, so a null value or a missing id shows the
    // address alone, e.g. "host:443 · 85 ms" versus "host:443".
    val secondaryText = if (latency != null) "$secondaryBase · $latency ms" else secondaryBase
    ServerChoiceRow(
        title = server.title,
        secondary = secondaryText,
        flag = countryCodeToFlag(server.countryCode),
        isSelected = selectedServerId == server.id,
        onClick = { onSelectServer(server.id) },
        onTest = { onTestSingle(server.id, server.host, server.port) }
    )
}
