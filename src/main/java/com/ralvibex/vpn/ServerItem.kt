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
    val s = items[index]
    // host:port when a positive port is set, the bare host otherwise, the VLESS link without a host
    val secondaryBase = s.host?.let { host ->
        s.port.takeIf { it > 0 }?.let { port -> "$host:$port" } ?: host
    } ?: s.vlessLink
    // Null when the id was never measured or the measurement failed; both show no latency suffix.
    val lat = serverLatencies[s.id]
    // For example "example.org:443 · 42 ms", or just "example.org:443" without a latency.
    val secondaryText = if (lat != null) "$secondaryBase · $lat ms" else secondaryBase
    ServerChoiceRow(
        title = s.title,
        secondary = secondaryText,
        flag = countryCodeToFlag(s.countryCode),
        isSelected = selectedServerId == s.id,
        onClick = { onSelectServer(s.id) },
        onTest = { onTestSingle(s.id, s.host, s.port) }
    )
}
