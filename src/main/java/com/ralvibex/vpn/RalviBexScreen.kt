/*
 * Draws the main screen from MainUiState and passes every user action back through the callbacks,
 * except latency tests and log sending, which it runs itself. Latency results live in a map
 * remembered here and keyed by server id; the list rows read it on each recomposition. Sending the
 * log reads the engine's config and log from the app's files, posts them through a VpnRepository
 * and shows the outcome as a status line. The list puts the Auto choice first, then the servers,
 * then the Telegram proxies under a header that appears only when there are any.
 */
package com.ralvibex.vpn

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvibex.vpn.data.VpnRepository
import com.ralvibex.vpn.ui.AUTO_SERVER_ID
import com.ralvibex.vpn.ui.MainUiState
import com.ralvibex.vpn.ui.ServerEntry
import com.ralvibex.vpn.vpn.GreenVpnService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RalviBexScreen(
    uiState: MainUiState,
    isConnected: Boolean,
    lastError: String?,
    onRefresh: () -> Unit,
    onSelectServer: (String) -> Unit,
    onSelectAutoServer: () -> Unit,
    onConnectToggle: () -> Unit,
    onClearMessage: () -> Unit,
    onClearServiceError: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held in remembered state, so results survive recomposition but start empty each time the
    // screen enters the composition; values may be null.
    val serverLatencies = remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }
    // Remembered, so every log send during this composition goes through the same repository.
    val repository = remember { VpnRepository() }
    // Null hides the status line; it moves from the sending message to the result text.
    var debugLogStatus by remember { mutableStateOf<String?>(null) }
    val servers = uiState.servers

    // Each test runs in its own IO coroutine in the composition's scope, so leaving the screen
    // cancels tests still running.
    val onTestSingle: (String, String?, Int?) -> Unit = { id, host, port ->
        scope.launch(Dispatchers.IO) { measurePortLatency(host, port, id, serverLatencies) }
    }
    // Starts one coroutine per server at once, so all tests run in parallel rather than one after
    // another; with an empty list nothing happens.
    val onTestAll = {
        servers.forEach { server -> scope.launch(Dispatchers.IO) { measureServerLatency(server, serverLatencies) } }
    }
    val onSendLog: () -> Unit = {
        scope.launch {
            // Set on the main thread before the IO work begins, so the status shows while the
            // upload is still running.
            debugLogStatus = "Отправка лога…"
            val result = withContext(Dispatchers.IO) {
                // A missing file reads as null instead of throwing.
                fun read(name: String) = File(context.filesDir, name).takeIf { it.exists() }?.readText()
                // The upload's outcome comes back as a Result, so a failure arrives here as a
                // value and not as an exception.
                sendDebugLogResult(
                    repository,
                    read(GreenVpnService.SINGBOX_RUNTIME_CONFIG),
                    read(GreenVpnService.SINGBOX_LOG_FILE),
                    GreenVpnService.lastError.value,
                    "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}"
                )
            }
            // Back on the main context after withContext, so this state write happens on the UI
            // thread; a success with id abc shows "Лог отправлен, ID: abc".
            debugLogStatus = result.fold(
                onSuccess = { id -> "Лог отправлен, ID: $id" },
                onFailure = { error -> "Не удалось отправить лог: ${error.message}" }
            )
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(if (isConnected) "Статус: подключено" else "Статус: отключено")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) lets the connect button take the row's width left over after the
                // refresh button.
                Button(onClick = onConnectToggle, modifier = Modifier.weight(1f)) {
                    Text(if (isConnected) "Отключить" else "Подключить")
                }
                OutlinedButton(onClick = onRefresh) { Text("Обновить") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onTestAll) { Text("Проверить все") }
                OutlinedButton(onClick = onSendLog) { Text("Отправить лог") }
            }
            // The tests' waitForLoad watches for this indeterminate bar to go away.
            if (uiState.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Load errors and service errors use separate bars, each cleared by its own callback,
            // so both can show at once.
            uiState.errorMessage?.let { MessageBar(it, "Закрыть", onClearMessage) }
            lastError?.let { MessageBar(it, "Скрыть ошибку", onClearServiceError) }
            debugLogStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

            // weight(1f) gives the list the height left under the controls, so only the list
            // scrolls.
            LazyColumn(modifier = Modifier.weight(1f)) {
                item {
                    // Auto's secondary line names the server whose id matches autoServerId; with
                    // no match it uses a generic label, and countryCodeToFlag(null) gives the
                    // globe.
                    val autoServer = servers.firstOrNull { it.id == uiState.autoServerId }
                    ServerChoiceRow(
                        title = "Авто",
                        secondary = autoServer?.let { "Самый быстрый: ${it.title}" } ?: "Самый быстрый сервер",
                        flag = countryCodeToFlag(autoServer?.countryCode),
                        isSelected = uiState.selectedServerId == AUTO_SERVER_ID,
                        onClick = onSelectAutoServer
                    )
                }
                // LazyColumn wants a non-null key; every server has an id.
                val serverKey = ServerItemKey({ (it as ServerEntry).id }, servers)
                // Keys must be unique among the list's items; checkNotNull throws if the key for
                // an index comes back null. ServerItemNullContentType gives null for every item.
                items(
                    count = servers.size,
                    key = { index -> checkNotNull(serverKey(index)) },
                    contentType = ServerItemContentType(ServerItemNullContentType, servers)
                ) { index ->
                    ServerItem(index, servers, serverLatencies.value, uiState.selectedServerId, onSelectServer, onTestSingle)
                }
                // The header is an item of its own, so it scrolls with the list.
                if (uiState.tgProxies.isNotEmpty()) {
                    item {
                        Text("Telegram прокси", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
                    }
                }
                // Proxy ids are the keys, so two proxies with the same id would break the list,
                // because Compose requires unique keys.
                items(uiState.tgProxies, key = { it.id }) { proxy ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Opens the link in Telegram; without an app for it nothing happens.
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(proxy.proxyLink))) }
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Text(proxy.title, style = MaterialTheme.typography.bodyLarge)
                        Text(proxy.server?.let { "$it:${proxy.port ?: ""}" } ?: proxy.proxyLink, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Dismissing only calls onDismiss; the bar goes away once the caller's state drops the message.
 */
@Composable
private fun MessageBar(message: String, dismissText: String, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onClick = onDismiss) { Text(dismissText) }
        }
    }
}
