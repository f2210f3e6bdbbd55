/*
 * Request body for the debug-log POST; only uniqueId is required, and the other fields default to
 * null.
 */
package com.ralvibex.vpn.data

data class DebugLogPayload(
    val uniqueId: String,
    val singboxConfig: String? = null,
    val singboxLog: String? = null,
    val lastError: String? = null,
    val systemInfo: String? = null
)
