/*
 * Immutable screen state: the defaults describe an idle screen with no data and automatic server
 * selection, and updates use copy().
 */
package com.ralvibex.vpn.ui

data class MainUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val servers: List<ServerEntry> = emptyList(),
    val tgProxies: List<TgProxyEntry> = emptyList(),
    // "AUTO" means the server is picked automatically
    val selectedServerId: String = "AUTO",
    val selectedServerLink: String? = null,
    val autoServerId: String? = null
)
