/*
 * Checks, under Robolectric, how VpnRepository reads the backend's JSON into servers and TG
 * proxies, how MainViewModel's automatic choice ranks servers, and how countryCodeToFlag maps
 * codes. Tests fill primary's bodies by endpoint name before they create the repository or view
 * model. autoPick changes the JVM-wide default locale, and restoreLocale puts it back after each
 * test. The auto test uses real loopback sockets, one listening and one closed.
 */
package com.ralvibex.vpn

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvibex.vpn.data.VpnRepository
import com.ralvibex.vpn.ui.MainViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: how the repository reads the backend's JSON and how auto picks. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:Rule
    val primary = FakeBackend("ralvibex.api.url")
    @get:Rule
    val fallback = FakeBackend("ralvibex.fallback.url")
    @get:Rule
    val fallback2 = FakeBackend("ralvibex.fallback2.url")

    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun repositoryExtractsNestedServersAndTgProxies() = runBlocking {
        // The test expects the padded title trimmed and Copy dropped, because its link repeats the
        // first one. It also expects "not a link" skipped, which leaves two servers.
        primary.bodies["getVless"] = """{"group":{"items":[
            {"title":" One ","country":"de","link":"vless://u@one.test?security=none#1"},
            "vless://u@two.test:8443#2",
            {"name":"Copy","link":"vless://u@one.test?security=none#1"},
            "not a link"
        ]}}"""
        primary.bodies["getTGproxy"] = """{"list":[{"title":"P","host":"tg.test","port":"443"},
            "tg://proxy?server=q.test&port=88&secret=s"]}"""
        val repository = VpnRepository()

        val servers = repository.loadServers().getOrThrow()
        // The bare link has no title, so its host stands in.
        assertEquals(listOf("One", "two.test"), servers.map { it.title })
        assertEquals(listOf("DE", null), servers.map { it.countryCode })
        // one.test's link names no port, so 443 is expected.
        assertEquals(listOf(443, 8443), servers.map { it.port })

        val proxies = repository.loadTgProxies().getOrThrow()
        // The object's link is built from host and the port string, while the string entry is kept
        // as given.
        assertEquals(listOf("tg://proxy?server=tg.test&port=443", "tg://proxy?server=q.test&port=88&secret=s"), proxies.map { it.proxyLink })
        assertEquals(listOf("tg.test" to 443, "q.test" to 88), proxies.map { it.server to it.port })
    }

    private fun autoPick(locale: Locale, vararg servers: Pair<String, Int>): String? {
        Locale.setDefault(locale)
        primary.bodies["getVless"] = servers.joinToString(",", "[", "]") { (country, port) ->
            """{"title":"$country-$port","country":"$country","link":"vless://u@127.0.0.1:$port#$country$port"}"""
        }
        val viewModel = MainViewModel(VpnRepository())
        // Each round runs what is queued on the main looper, then waits 25 ms. After 200 rounds,
        // about five seconds, it gives up.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!viewModel.uiState.value.isLoading) return viewModel.resolveSelectedServer()?.title
            Thread.sleep(25)
        }
        error("load did not finish")
    }

    @Test
    fun autoPrefersLocaleCountryThenReachableServers() {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { open ->
            val closed = ServerSocket(0).use { it.localPort }
            val reachable = open.localPort
            // The locale country outranks reachability: US wins even though its port is closed.
            assertEquals("US-$closed", autoPick(Locale.US, "DE" to reachable, "US" to closed))
            // There is no French server, so the reachable DE entry beats the closed NL one.
            assertEquals("DE-$reachable", autoPick(Locale.FRANCE, "NL" to closed, "DE" to reachable))
        }
    }

    @Test
    fun countryCodeBecomesFlagOrNeutralMark() {
        assertEquals("🇺🇸", countryCodeToFlag("us"))
        for (code in listOf(null, "", "USA", "1A")) assertEquals("🌐", countryCodeToFlag(code))
    }
}
