/*
 * Keeps the tunnel backend apart from the service: start is a suspend function, so it must be
 * called from a coroutine, while the checks and stop are plain calls.
 */
package com.ralvibex.vpn.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The tunnel backend GreenVpnService drives: it runs the config over the given TUN descriptor.
 */
interface VpnEngine {
    fun isAvailable(context: Context): Boolean

    suspend fun start(context: Context, tunInterface: ParcelFileDescriptor, configFile: File)

    fun isRunning(): Boolean

    fun stop()

    /** The reason of the last failure, when the engine knows one. */
    fun lastKnownFailureHint(): String?
}
