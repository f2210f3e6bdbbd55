/*
 * Immutable server record; host and port are optional, and a port of 0 means unset.
 */
package com.ralvibex.vpn.ui

data class ServerEntry(
    val id: String,
    val title: String,
    val countryCode: String?,
    val vlessLink: String,
    val host: String? = null,
    val port: Int = 0,
)
