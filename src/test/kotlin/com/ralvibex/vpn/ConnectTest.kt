/*
 * Drives the connect flow end to end under Robolectric: three fake backends serve the server list,
 * the compose rule starts MainActivity, and AndroidHost plays consent and service delivery after
 * each tap. The first test checks the sing-box config written to disk, the foreground notification
 * and the disconnect. The others check that a non-VLESS link leaves an error bar, and that refused
 * consent or an empty list only shows a toast without starting the service.
 */
package com.ralvibex.vpn

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvibex.vpn.vpn.GreenVpnService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ConnectTest {
    private val uuid = "5a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"

    /**
     * Rule order makes every backend start and set its property before the activity launches and
     * loads the list; the link's port 2443 and TLS options are what the config checks look for.
     */
    @get:Rule(order = 0)
    val primary = FakeBackend(
        "ralvibex.api.url",
        "getVless" to """[{"title":"Main","country":"us","link":"vless://$uuid@127.0.0.1:2443?security=tls&sni=main.test#m"}]""",
        "getTGproxy" to "[]"
    )
    @get:Rule(order = 1)
    val fallback = FakeBackend("ralvibex.fallback.url")
    @get:Rule(order = 2)
    val fallback2 = FakeBackend("ralvibex.fallback2.url")
    @get:Rule(order = 3)
    val rule = createAndroidComposeRule<MainActivity>()

    private val host = AndroidHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Destroying also clears the service's static error, so a failure here does not show in the
     * next test.
     */
    @After
    fun stopService() = host.destroy()

    /** Taps a control, then plays Android's part: the consent answer and the service's start. */
    private fun tap(text: String, consent: Boolean = true) {
        rule.onNodeWithText(text).performClick()
        // Idling between the steps lets the main looper run what each step queued before the next
        // one looks for it.
        rule.waitForIdle()
        host.answerVpnConsent(rule.activity, consent)
        rule.waitForIdle()
        host.deliverServiceIntents()
    }

    @Test
    fun connectRunsEngineOverTunAndDisconnectStopsIt() {
        rule.waitForLoad()
        tap("Подключить")
        rule.waitForText("Статус: подключено", substring = true)
        assertTrue(GreenVpnService.isConnected.value)

        val config = File(app.filesDir, "singbox_runtime_config.json").readText()
        // Matches pretty-printed Gson output, which puts a space after each colon.
        assertTrue(config.contains("\"server\": \"127.0.0.1\""))
        assertTrue(config.contains("\"server_port\": 2443"))
        assertTrue(config.contains(uuid))
        val service = checkNotNull(host.serviceInstance())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must be posted; its title sits in the extras under
        // "android.title".
        assertEquals("VPN подключен", notifications.single().extras.getString("android.title"))

        tap("Отключить")
        rule.waitForText("Статус: отключено", substring = true)
        assertFalse(GreenVpnService.isConnected.value)
    }

    @Test
    fun nonVlessLinkShowsErrorUntilDismissed() {
        rule.waitForLoad()
        // Only the primary's list changes; the trojan link is rejected by the config factory when
        // connecting.
        primary.bodies["getVless"] = """[{"title":"Other","link":"trojan://secret@127.0.0.1:2443"}]"""
        rule.onNodeWithText("Обновить").performClick()
        rule.waitForLoad()
        tap("Подключить")
        rule.waitForText("vless://", substring = true)
        assertFalse(GreenVpnService.isConnected.value)
        rule.onNodeWithText("Скрыть ошибку").performClick()
        rule.onNodeWithText("vless://", substring = true).assertDoesNotExist()
    }

    @Test
    fun refusedConsentOrNoServerOnlyToasts() {
        rule.waitForLoad()
        tap("Подключить", consent = false)
        assertEquals("VPN permission is required", ShadowToast.getTextOfLatestToast())
        // The refused consent must leave no service start queued.
        assertTrue(shadowOf(app).nextStartedService == null)

        // With every path answering 500 on all three backends, the refresh yields no servers.
        primary.bodies.clear()
        rule.onNodeWithText("Обновить").performClick()
        rule.waitForLoad()
        tap("Подключить")
        assertEquals("Список серверов еще не загружен", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).nextStartedService == null)
    }
}
