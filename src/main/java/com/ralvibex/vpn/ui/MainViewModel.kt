/*
 * Holds the main screen's server list and proxy list in one state flow, and tracks the selected
 * server: either a fixed server or the automatic choice. The constructor starts a refresh. Each
 * refresh loads both lists and picks an automatic server, preferring the device's country and then
 * the fastest TCP connect. It then writes everything in one state copy. The select and resolve
 * methods only read the servers and automatic id saved by the last refresh, so they see an empty
 * list until a refresh finishes.
 */
package com.ralvibex.vpn.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvibex.vpn.data.VpnRepository
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Sentinel selected id that means the automatic choice is used, not a listed server.
 */
internal const val AUTO_SERVER_ID = "AUTO"

class MainViewModel(
    private val repository: VpnRepository = VpnRepository(),
) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        refreshRemoteData()
    }

    fun refreshRemoteData() {
        viewModelScope.launch {
            // Clears the old error so it is not shown while new data loads.
            _uiState.update { current -> current.copy(isLoading = true, errorMessage = null) }

            // The two loads run one after the other, and each one falls back to an empty list on
            // its own, so one failure keeps the other's data.
            val serversResult = repository.loadServers()
            val tgResult = repository.loadTgProxies()

            val servers = serversResult.getOrElse { emptyList() }
            val tgProxies = tgResult.getOrElse { emptyList() }

            val autoSelected = if (servers.isNotEmpty()) resolveAutoServer(servers) else null
            // Joins the non-blank failure messages with a newline; with no failures, or only blank
            // messages, the error is null.
            val errorMessage = listOfNotNull(
                serversResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() },
                tgResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() },
            ).joinToString("\n").ifBlank { null }

            _uiState.update { current ->
                val selectedServerId = current.selectedServerId
                // A manual choice is kept only if its id is still in the new list; otherwise
                // selection goes back to automatic, and the link comes from the auto server or the
                // first server.
                val selectedServer = servers.firstOrNull { it.id == selectedServerId && selectedServerId != AUTO_SERVER_ID }
                val fallbackServer = selectedServer ?: autoSelected ?: servers.firstOrNull()

                current.copy(
                    isLoading = false,
                    errorMessage = errorMessage,
                    servers = servers,
                    tgProxies = tgProxies,
                    selectedServerId = selectedServer?.id ?: AUTO_SERVER_ID,
                    selectedServerLink = fallbackServer?.vlessLink,
                    autoServerId = autoSelected?.id,
                )
            }
        }
    }

    /**
     * An unknown id switches to automatic mode with a null link, while selectAutoServer would fill
     * in a link.
     */
    fun selectServer(serverId: String) {
        _uiState.update { current ->
            val server = current.servers.firstOrNull { it.id == serverId }
            current.copy(
                selectedServerId = server?.id ?: AUTO_SERVER_ID,
                selectedServerLink = server?.vlessLink,
                errorMessage = null,
            )
        }
    }

    fun selectAutoServer() {
        _uiState.update { current ->
            val autoServer = current.servers.firstOrNull { it.id == current.autoServerId }
                ?: current.servers.firstOrNull()
            current.copy(
                selectedServerId = AUTO_SERVER_ID,
                selectedServerLink = autoServer?.vlessLink,
                errorMessage = null,
            )
        }
    }

    /**
     * With an unknown fixed id or auto id this returns the first server; it returns null only when
     * the list is empty.
     */
    fun resolveSelectedServer(): ServerEntry? {
        val state = _uiState.value
        if (state.selectedServerId == AUTO_SERVER_ID) {
            val autoId = state.autoServerId
            return state.servers.firstOrNull { it.id == autoId } ?: state.servers.firstOrNull()
        }
        return state.servers.firstOrNull { it.id == state.selectedServerId } ?: state.servers.firstOrNull()
    }

    fun clearError() {
        _uiState.update { current -> current.copy(errorMessage = null) }
    }

    /**
     * Runs on IO because each candidate gets a blocking connect in turn, up to about 900 ms each.
     */
    private suspend fun resolveAutoServer(servers: List<ServerEntry>): ServerEntry? = withContext(Dispatchers.IO) {
        if (servers.isEmpty()) return@withContext null

        // A locale with no region gives an empty string, which becomes null, so no country filter
        // is applied.
        val countryCode = Locale.getDefault().country
            .trim()
            .uppercase(Locale.ROOT)
            .takeIf { it.isNotEmpty() }

        val countryFiltered = if (countryCode != null) {
            servers.filter { it.countryCode == countryCode }
        } else {
            emptyList()
        }

        // When no server matches the country, every server is probed.
        val candidates = countryFiltered.ifEmpty { servers }
        // Failed probes sort as Long.MAX_VALUE; the sort is stable, so times [null, 40, 25] pick
        // the third server, and all-null keeps the first.
        return@withContext candidates
            .map { server -> server to measureConnectionTime(server) }
            .sortedBy { (_, responseTime) -> responseTime ?: Long.MAX_VALUE }
            .firstOrNull()?.first ?: candidates.firstOrNull()
    }

    /**
     * Returns the connect time in whole milliseconds, or null when there is no host or the connect
     * throws or times out after 900 ms.
     */
    internal fun measureConnectionTime(server: ServerEntry): Long? {
        val host = server.host ?: return null
        val port = if (server.port > 0) server.port else 443
        return runCatching {
            val startTime = SystemClock.elapsedRealtimeNanos()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 900)
            }
            val elapsedNanos = SystemClock.elapsedRealtimeNanos() - startTime
            TimeUnit.NANOSECONDS.toMillis(elapsedNanos)
        }.getOrNull()
    }
}
