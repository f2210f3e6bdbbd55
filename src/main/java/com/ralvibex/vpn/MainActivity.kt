/*
 * Hosts the VPN screen by collecting the view model's UI state and the service's connected flag
 * and last error, then passing them with callbacks to RalviBexScreen. To connect, it resolves a
 * server from the view model and asks the system for VPN consent through VpnService.prepare. When
 * consent is still needed, the permission dialog's result resolves the server again before
 * starting GreenVpnService with its vlessLink. Disconnecting only stops the service.
 */
package com.ralvibex.vpn

import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import com.ralvibex.vpn.ui.MainViewModel
import com.ralvibex.vpn.ui.theme.MyApplicationTheme
import com.ralvibex.vpn.vpn.GreenVpnService

class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Registered in onCreate, before the activity starts, as the Activity Result API requires;
        // registering it inside the click callback would throw.
        val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // The server is resolved again after the dialog, and a null result shows a toast
                // instead of starting the service.
                val server = mainViewModel.resolveSelectedServer()
                if (server == null) {
                    Toast.makeText(this, "Серверы еще не загружены", Toast.LENGTH_SHORT).show()
                    return@registerForActivityResult
                }

                GreenVpnService.start(this, server.vlessLink)
            } else {
                Toast.makeText(this, "VPN permission is required", Toast.LENGTH_SHORT).show()
            }
        }

        setContent {
            MyApplicationTheme {
                val uiState = mainViewModel.uiState.collectAsState()
                // Connection status and errors come from the service class, not from the view
                // model.
                val isConnected = GreenVpnService.isConnected.collectAsState()
                val lastError = GreenVpnService.lastError.collectAsState()

                RalviBexScreen(
                    uiState = uiState.value,
                    isConnected = isConnected.value,
                    lastError = lastError.value,
                    onRefresh = mainViewModel::refreshRemoteData,
                    onSelectServer = mainViewModel::selectServer,
                    onSelectAutoServer = mainViewModel::selectAutoServer,
                    onConnectToggle = {
                        if (isConnected.value) {
                            GreenVpnService.stop(this)
                        } else {
                            val server = mainViewModel.resolveSelectedServer()
                            if (server == null) {
                                Toast.makeText(this, "Список серверов еще не загружен", Toast.LENGTH_SHORT).show()
                            } else {
                                // prepare returns null when consent is already granted, so the
                                // service starts at once; otherwise the returned intent opens the
                                // system dialog.
                                val prepareIntent = VpnService.prepare(this)
                                if (prepareIntent != null) {
                                    vpnPermissionLauncher.launch(prepareIntent)
                                } else {
                                    GreenVpnService.start(this, server.vlessLink)
                                }
                            }
                        }
                    },
                    onClearMessage = mainViewModel::clearError,
                    onClearServiceError = GreenVpnService.Companion::clearError
                )
            }
        }
    }
}
