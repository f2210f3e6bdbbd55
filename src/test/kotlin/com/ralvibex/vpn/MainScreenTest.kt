/*
 * Checks the main screen against fake backends, with real local sockets for latency: one server
 * points at a port that accepts connections, the other at a port that was bound and then released.
 * The tests cover list and flag display, fallback to the next address, the error bar, choosing a
 * server or Auto and how a refresh keeps the choice, latency text, opening a Telegram proxy link,
 * and the log upload's success and failure.
 */
package com.ralvibex.vpn

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.ralvibex.vpn.ui.MainViewModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    /**
     * Kept open for the whole test so connections to openPort succeed; the After method closes it.
     */
    private val openSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val openPort = openSocket.localPort
    /**
     * Bound and closed at once, so nothing listens there and connections fail.
     */
    private val closedPort = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    /**
     * security=none makes the config carry no TLS block.
     */
    private val alpha = "vless://11111111-1111-1111-1111-111111111111@127.0.0.1:$openPort?security=none#a"
    private val beta = "vless://22222222-2222-2222-2222-222222222222@127.0.0.1:$closedPort#b"
    /**
     * Wraps the entries as {"data":[...]}, while ConnectTest feeds a bare array.
     */
    private fun servers(vararg entries: String) = """{"data":[${entries.joinToString(",")}]}"""
    private val alphaJson = """{"title":"Alpha","country":"us","link":"$alpha"}"""
    /**
     * Uses the name, cc and vless keys instead of title, country and link, with an upper-case
     * country code.
     */
    private val betaJson = """{"name":"Beta","cc":"DE","vless":"$beta"}"""

    @get:Rule(order = 0)
    val primary = FakeBackend(
        "ralvibex.api.url",
        "getVless" to servers(alphaJson, betaJson),
        "getTGproxy" to """[{"title":"Proxy One","host":"127.0.0.1","port":1443}]"""
    )
    @get:Rule(order = 1)
    val fallback = FakeBackend("ralvibex.fallback.url")
    @get:Rule(order = 2)
    val fallback2 = FakeBackend("ralvibex.fallback2.url")
    @get:Rule(order = 3)
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun closeSocket() = openSocket.close()

    private fun refresh() {
        rule.onNodeWithText("Обновить").performClick()
        rule.waitForLoad()
    }

    /**
     * Returns the same MainViewModel the activity uses, since both come from the activity's
     * ViewModelStore.
     */
    private fun viewModel() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Test
    fun loadShowsServersWithFlagsAndTgProxies() {
        rule.waitForLoad()
        // The row's merged node holds the title, the flag and the host:port line together.
        rule.onNode(hasText("Alpha") and hasText("🇺🇸") and hasText("127.0.0.1:$openPort")).assertExists()
        rule.onNode(hasText("Beta") and hasText("🇩🇪") and hasText("127.0.0.1:$closedPort")).assertExists()
        rule.onNode(hasText("Proxy One") and hasText("127.0.0.1:1443")).assertExists()
    }

    @Test
    fun failingPrimaryFallsBackToNextAddress() {
        rule.waitForLoad()
        // The primary now answers 500 everywhere, so the refresh has to reach the fallback
        // address.
        primary.bodies.clear()
        fallback.bodies["getVless"] = servers("""{"title":"Gamma","link":"vless://u@127.0.0.1:$closedPort#g"}""")
        fallback.bodies["getTGproxy"] = "[]"
        refresh()
        rule.waitForText("Gamma")
        assertTrue(rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun everyAddressFailingShowsErrorUntilDismissed() {
        rule.waitForLoad()
        // The fallbacks have no bodies either, so all three addresses fail.
        primary.bodies.clear()
        refresh()
        val message = "Не удалось загрузить список серверов"
        rule.waitForText(message, substring = true)
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText(message, substring = true).assertDoesNotExist()
    }

    @Test
    fun tappingServerOrAutoSelectsIt() {
        rule.waitForLoad()
        rule.onNodeWithText("Beta").performClick()
        rule.onNodeWithText("Beta").assertIsSelected()
        assertEquals(beta, viewModel().resolveSelectedServer()?.vlessLink)

        rule.onNodeWithText("Авто").performClick()
        rule.onNodeWithText("Авто").assertIsSelected()
        // The default locale is en-US, so auto takes the US server.
        assertEquals(alpha, viewModel().resolveSelectedServer()?.vlessLink)
    }

    @Test
    fun refreshKeepsExplicitChoiceOnlyWhileListed() {
        rule.waitForLoad()
        rule.onNodeWithText("Beta").performClick()
        primary.bodies["getVless"] = servers(betaJson, """{"title":"Gamma","link":"vless://u@127.0.0.1:$closedPort#g"}""")
        refresh()
        rule.waitForText("Gamma")
        // Beta stays chosen while the new list still contains it.
        rule.onNodeWithText("Beta").assertIsSelected()

        primary.bodies["getVless"] = servers(alphaJson)
        refresh()
        // Once Beta is gone, the selection falls back to Auto.
        rule.onNodeWithText("Beta").assertDoesNotExist()
        rule.onNodeWithText("Авто").assertIsSelected()
        assertEquals(alpha, viewModel().resolveSelectedServer()?.vlessLink)
    }

    @Test
    fun latencyShowsMillisecondsOnlyForReachableServers() {
        rule.waitForLoad()
        // The Auto row has no test button, so the first "Тест" belongs to Alpha.
        rule.onAllNodesWithText("Тест")[0].performClick()
        // A reachable server's line gains " · " and the time after host:port.
        rule.waitForText("127.0.0.1:$openPort · ", substring = true)

        rule.onNodeWithText("Проверить все").performClick()
        // Latency runs on IO coroutines that waitForIdle does not track, so a fixed sleep gives
        // them time.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithText("127.0.0.1:$closedPort").assertExists()
        // The closed port's line stays plain host:port with no time.
        rule.onNodeWithText("127.0.0.1:$closedPort ·", substring = true).assertDoesNotExist()
    }

    @Test
    fun tappingTgProxyOpensItsLink() {
        rule.waitForLoad()
        rule.onNodeWithText("Proxy One").performClick()
        // The tap goes through startActivity, which Robolectric records instead of launching
        // anything.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tg://proxy?server=127.0.0.1&port=1443", intent.dataString)
    }

    @Test
    fun sendLogPostsReportAndShowsItsIdOrTheFailure() {
        rule.waitForLoad()
        // These contents must come back in the report's config and log fields.
        File(rule.activity.filesDir, "singbox_runtime_config.json").writeText("CONFIG")
        File(rule.activity.filesDir, "singbox.log").writeText("LOG")
        primary.bodies["getDebugLog"] = """{"status":"ok"}"""
        rule.onNodeWithText("Отправить лог").performClick()

        // Waits for the next getDebugLog request and skips the list loads.
        val request = primary.takeRequest("getDebugLog")
        assertEquals("POST", request.method)
        val report = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("CONFIG", report["singboxConfig"].asString)
        assertEquals("LOG", report["singboxLog"].asString)
        // The system info line carries SDK_INT, which this test expects to be 35.
        assertTrue(report["systemInfo"].asString.contains("SDK 35"))
        // The ID shown must equal the report's uniqueId field.
        rule.waitForText("Лог отправлен, ID: ${report["uniqueId"].asString}")

        primary.bodies.remove("getDebugLog")
        rule.onNodeWithText("Отправить лог").performClick()
        // With the body removed the server answers 500, and the status line shows that code after
        // the failure prefix.
        rule.waitForText("Не удалось отправить лог: Ошибка при отправке логов: 500", substring = true)
    }
}
