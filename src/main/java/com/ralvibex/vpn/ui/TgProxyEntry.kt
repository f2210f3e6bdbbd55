package com.ralvibex.vpn.ui

/**
 * A Telegram proxy; server and port are null when neither the entry nor its link names them.
 */
data class TgProxyEntry(
    val id: String,
    val title: String,
    val proxyLink: String,
    val server: String? = null,
    val port: Int? = null,
    val country: String? = null,
)
