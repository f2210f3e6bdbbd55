/*
 * Passes the four optional debug fields by name to VpnRepository.sendDebugLog and returns whatever
 * that suspend call returns.
 */
package com.ralvibex.vpn

import com.ralvibex.vpn.data.VpnRepository

suspend fun sendDebugLogResult(
    repository: VpnRepository,
    singboxConfig: String?,
    singboxLog: String?,
    lastError: String?,
    systemInfo: String?
) = repository.sendDebugLog(
    singboxConfig = singboxConfig,
    singboxLog = singboxLog,
    lastError = lastError,
    systemInfo = systemInfo
)
