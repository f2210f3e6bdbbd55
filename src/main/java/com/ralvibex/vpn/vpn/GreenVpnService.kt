/*
 * A foreground VPN service that turns a server link into a sing-box config file, opens a TUN
 * interface that captures all IPv4 and IPv6 traffic, and hands both to the VPN engine. Callers use
 * the companion start and stop, which send intents to onStartCommand. Connecting runs on an IO
 * coroutine, and a request while one is pending or a tunnel exists is ignored. Connection state
 * and the last error are published through companion StateFlows, and any failed step tears
 * everything down through disconnect.
 */
package com.ralvibex.vpn.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GreenVpnService : VpnService() {

    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private val vpnEngine: VpnEngine = LibboxEngine

    private var tunInterface: ParcelFileDescriptor? = null
    private var currentServerLink: String? = null
    /**
     * Volatile because it is set on the main thread in onStartCommand and cleared on an IO thread
     * after connect finishes.
     */
    @Volatile
    private var isStarting: Boolean = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // The link is replaced on every connect intent, but if a tunnel already exists
                // connectAsync ignores the request, so the new link only takes effect after a
                // disconnect.
                currentServerLink = intent.getStringExtra(EXTRA_SERVER_LINK)
                VpnNotificationHelper.ensureChannel(this)
                val notification = VpnNotificationHelper.buildConnectedNotification(this)
                // The service is started with startForegroundService, so startForeground must be
                // called promptly; Q and later also pass the special-use foreground type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(1001, notification)
                }
                connectAsync()
            }

            ACTION_DISCONNECT -> disconnect()
        }
        // On a sticky restart the intent is null, which matches neither branch, so nothing is
        // reconnected.
        return START_STICKY
    }

    private fun connectAsync() {
        if (isStarting || tunInterface != null) {
            return
        }
        isStarting = true

        serviceScope.launch {
            connect()
            // Runs whether connect succeeded or failed, because connect catches every Throwable.
            isStarting = false
        }
    }

    private suspend fun connect() {
        if (tunInterface != null) return
        try {
            ensureEngineSupported()
            val link = currentServerLink ?: throw IllegalStateException("Сервер не выбран")
            val singBoxLog = File(filesDir, SINGBOX_LOG_FILE)
            val config = SingBoxConfigFactory.fromVlessLink(link, singBoxLog.absolutePath)
            val configPath = writeRuntimeConfig(config)

            // The config is built and written first, so a bad link fails before any interface
            // exists; the interface is stored before the engine starts so that disconnect in the
            // catch block can close it.
            tunInterface = establishTunInterface()
            vpnEngine.start(this, checkNotNull(tunInterface) { "TUN не создан" }, configPath)
            ensureRuntimeProcesses()

            _isConnected.value = true
            _lastError.value = null
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to start VPN", error)
            // disconnect stops the service, but the error below is still kept because the flows
            // live in the companion object.
            disconnect()
            _isConnected.value = false
            _lastError.value = error.message ?: "Ошибка запуска VPN"
        }
    }

    private fun establishTunInterface(): ParcelFileDescriptor {
        val builder = Builder()
            .setSession("GreenWorld VPN")
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addAddress("fdfe:dcba:9876::1", 126)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .addDnsServer("2606:4700:4700::1111")
            .addDnsServer("2001:4860:4860::8888")
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)

        // Keeps this app's own traffic out of the tunnel; if the package lookup fails, only a
        // warning is logged and every app is routed.
        try {
            builder.addDisallowedApplication(packageName)
        } catch (error: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Failed to disallow app package for VPN")
        }

        // establish returns null when the VPN permission has not been granted, which becomes an
        // error here.
        return builder.establish() ?: throw IllegalStateException("Не удалось создать TUN интерфейс")
    }

    private fun writeRuntimeConfig(config: String): File {
        val file = File(filesDir, SINGBOX_RUNTIME_CONFIG)
        file.writeText(config)
        return file
    }

    /**
     * Throws when the engine is no longer running after the 350 ms wait, so connect reports the
     * failure instead of a false connected state.
     */
    private suspend fun ensureRuntimeProcesses() {
        // Give the backend a moment to fail early before reporting it as running.
        delay(350)
        if (!vpnEngine.isRunning()) {
            throw IllegalStateException(mapSingBoxFailureReason())
        }
    }

    private fun mapSingBoxFailureReason(): String {
        return vpnEngine.lastKnownFailureHint() ?: "VPN backend exited immediately"
    }

    private fun ensureEngineSupported() {
        if (!vpnEngine.isAvailable(this)) {
            throw IllegalStateException(
                "libbox runtime bridge not available in this build. " +
                    "The VPN backend requires the Android platform-interface path " +
                    "instead of a standalone sing-box process."
            )
        }
    }

    private fun stopBackend() {
        vpnEngine.stop()
    }

    private fun disconnect() {
        // Clearing the flag here lets a later connect proceed after a failed or stopped attempt.
        isStarting = false

        tunInterface?.close()
        tunInterface = null

        stopBackend()
        _isConnected.value = false

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the teardown because the service can be destroyed without a disconnect intent;
     * cancelling the scope also stops a connect still waiting in its delay.
     */
    override fun onDestroy() {
        super.onDestroy()
        tunInterface?.close()
        tunInterface = null

        stopBackend()
        serviceScope.cancel()
        _isConnected.value = false
    }

    companion object {
        private const val TAG = "GreenVpnService"
        private const val ACTION_CONNECT = "com.ralvibex.vpn.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "com.ralvibex.vpn.vpn.DISCONNECT"
        private const val EXTRA_SERVER_LINK = "extra_server_link"
        internal const val SINGBOX_RUNTIME_CONFIG = "singbox_runtime_config.json"
        internal const val SINGBOX_LOG_FILE = "singbox.log"

        /**
         * Process-wide state, so UI can observe it without binding to the service.
         */
        private val _isConnected = MutableStateFlow(false)
        val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

        private val _lastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = _lastError.asStateFlow()

        fun start(context: Context, serverLink: String?) {
            val intent = Intent(context, GreenVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_SERVER_LINK, serverLink)
            }
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, GreenVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            context.startService(intent)
        }

        fun clearError() {
            _lastError.value = null
        }
    }
}
