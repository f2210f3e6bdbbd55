/*
 * Loads VLESS server lists and Telegram proxy lists from a primary API with two fallback
 * endpoints, and uploads debug logs the same way. Each load tries the endpoints in order. A thrown
 * call, a non-success status or a missing body becomes null, which moves on to the next endpoint.
 * Only when all three give null does the Result carry an exception. Response JSON of any shape is
 * walked recursively to find links, and the entries are then deduplicated by link.
 */
package com.ralvibex.vpn.data

import android.net.Uri
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ralvibex.vpn.ui.ServerEntry
import com.ralvibex.vpn.ui.TgProxyEntry
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

class VpnRepository(
    private val apiService: ApiService = NetworkModule.api
) {
    companion object {
        /**
         * Only the primary server-list call is bounded by this timeout; the fallback loads have
         * none.
         */
        private const val SERVER_PRIMARY_TIMEOUT_MS = 5_000L
        private const val DEBUG_LOG_TIMEOUT_MS = 10_000L
    }

    /**
     * Holds exactly the keys that extractServers reads as title, country or link, so the nested
     * search skips them and never turns a link it already used into a second entry.
     */
    private val metadataKeys = setOf(
        "title",
        "name",
        "label",
        "server_name",
        "country_name",
        "country",
        "country_code",
        "cc",
        "region",
        "vless",
        "link",
        "url",
        "uri",
        "value",
        "server",
        "config"
    )

    /**
     * Holds the keys that extractTgProxies reads directly; the nested search skips them when
     * descending.
     */
    private val tgMetadataKeys = setOf(
        "title", "name", "label", "proxy_name",
        "country", "country_code", "cc", "region",
        "host", "server", "ip",
        "port",
        "tg", "tg_proxy", "proxy", "link", "url", "uri", "value"
    )

    suspend fun loadServers(): Result<List<ServerEntry>> {
        return runCatching {
            // withTimeoutOrNull returns null on timeout, so a slow primary is handled like a
            // failed one.
            val primary = withTimeoutOrNull(SERVER_PRIMARY_TIMEOUT_MS) {
                loadServersFromApi(apiService)
            }
            // The Elvis chain moves on only for null; a successful response that yields an empty
            // list stops here and returns that empty list.
            primary
                ?: loadServersFromApi(NetworkModule.fallbackApi)
                ?: loadServersFromApi(NetworkModule.fallbackApi2)
                ?: throw IllegalStateException("Не удалось загрузить список серверов ни с основного, ни с fallback-адреса")
        }
    }

    suspend fun loadTgProxies(): Result<List<TgProxyEntry>> {
        return runCatching {
            // Unlike loadServers, the primary call here has no timeout.
            loadTgProxiesFromApi(apiService)
                ?: loadTgProxiesFromApi(NetworkModule.fallbackApi)
                ?: loadTgProxiesFromApi(NetworkModule.fallbackApi2)
                ?: throw IllegalStateException("Не удалось загрузить список TG proxy ни с основного, ни с fallback-адреса")
        }
    }

    private suspend fun loadServersFromApi(api: ApiService): List<ServerEntry>? {
        // runCatching turns an exception from the call into null, so the caller tries the next
        // endpoint.
        val response = runCatching { api.getVless() }.getOrNull() ?: return null
        if (!response.isSuccessful) return null
        val root = response.body() ?: return null
        // distinctBy keeps the first entry for each trimmed link and preserves document order.
        return extractServers(root).distinctBy { it.vlessLink }
    }

    private suspend fun loadTgProxiesFromApi(api: ApiService): List<TgProxyEntry>? {
        val response = runCatching { api.getTgProxy() }.getOrNull() ?: return null
        if (!response.isSuccessful) return null
        val root = response.body() ?: return null
        return extractTgProxies(root).distinctBy { it.proxyLink }
    }

    private fun extractServers(element: JsonElement): List<ServerEntry> {
        return when {
            element.isJsonNull -> emptyList()
            element.isJsonPrimitive -> {
                val text = element.asString.trim()
                if (text.startsWith("vless://", ignoreCase = true)) {
                    listOf(buildServerEntry(text, title = null, country = null))
                } else emptyList()
            }
            element.isJsonArray -> element.asJsonArray.flatMap { extractServers(it) }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                val title = obj.firstString("title", "name", "label", "server_name", "country_name")
                val country = obj.firstString("country", "country_code", "cc", "region")?.uppercase()
                val explicitLink = obj.firstString("vless", "link", "url", "uri", "value", "server", "config")
                val direct = buildList {
                    if (!explicitLink.isNullOrBlank()) {
                        add(buildServerEntry(explicitLink, title, country))
                    }
                }
                val nested = obj.entrySet()
                    .asSequence()
                    .filterNot { (key, _) -> key in metadataKeys }
                    .flatMap { (_, value) -> extractServers(value).asSequence() }
                    .toList()
                direct + nested
            }
            else -> emptyList()
        }
    }

    private fun buildServerEntry(link: String, title: String?, country: String?): ServerEntry {
        val parsed = Uri.parse(link)
        val host = parsed.host
        // Uri.getPort is -1 when the link has no port, so 443 is used instead.
        val port = if (parsed.port > 0) parsed.port else 443
        val normalizedCountry = country?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
        // The title falls back step by step: a blank title with country "de" gives "DE"; with
        // neither, the host is used; with no host, the fixed label.
        val finalTitle = title?.trim()?.takeIf { it.isNotEmpty() }
            ?: normalizedCountry
            ?: host?.takeIf { it.isNotEmpty() }
            ?: "Сервер"

        return ServerEntry(
            id = UUID.nameUUIDFromBytes(link.toByteArray(Charsets.UTF_8)).toString(),
            title = finalTitle,
            countryCode = normalizedCountry,
            vlessLink = link.trim(),
            host = host,
            port = port
        )
    }

    /**
     * Any non-blank string is taken as a proxy link, with no scheme check. An object yields one
     * entry if it has a link, or both a host and a port; otherwise the search moves into its
     * non-metadata values. Once an object yields an entry, its nested values are not searched.
     */
    private fun extractTgProxies(element: JsonElement): List<TgProxyEntry> {
        return when {
            element.isJsonNull -> emptyList()
            element.isJsonPrimitive -> {
                val text = element.asString.trim()
                if (text.isNotBlank()) listOf(buildTgProxyEntry(text, null, null, null, null)) else emptyList()
            }
            element.isJsonArray -> element.asJsonArray.flatMap { extractTgProxies(it) }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                val title = obj.firstString("title", "name", "label", "proxy_name")
                val country = obj.firstString("country", "country_code", "cc", "region")?.uppercase()
                val host = obj.firstString("host", "server", "ip")
                val port = obj.firstInt("port")
                val link = obj.firstString("tg", "tg_proxy", "proxy", "link", "url", "uri", "value")

                if (link.isNullOrBlank() && (host.isNullOrBlank() || port == null)) {
                    // Пробуем разобрать вложенные объекты
                    obj.entrySet().asSequence()
                        .filterNot { it.key in tgMetadataKeys }
                        .flatMap { extractTgProxies(it.value).asSequence() }
                        .toList()
                } else {
                    listOf(buildTgProxyEntry(link ?: "tg://proxy?server=$host&port=$port", title, country, host, port))
                }
            }
            else -> emptyList()
        }
    }

    private fun buildTgProxyEntry(link: String, title: String?, country: String?, host: String?, port: Int?): TgProxyEntry {
        val parsed = runCatching { Uri.parse(link) }.getOrNull()
        val resolvedHost = host ?: parsed?.getQueryParameter("server") ?: parsed?.host
        val resolvedPort = port ?: parsed?.getQueryParameter("port")?.toIntOrNull() ?: parsed?.port?.takeIf { it > 0 }
        val normalizedCountry = country?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
        val finalTitle = title?.trim()?.takeIf { it.isNotEmpty() }
            ?: normalizedCountry
            ?: resolvedHost
            ?: "TG Proxy"

        return TgProxyEntry(
            id = UUID.nameUUIDFromBytes(link.toByteArray(Charsets.UTF_8)).toString(),
            title = finalTitle,
            proxyLink = link.trim(),
            server = resolvedHost,
            port = resolvedPort,
            country = normalizedCountry
        )
    }

    /**
     * Only JSON string values count, so numbers are skipped. The trim and empty check run after a
     * key is chosen, so {"title":"  ","name":"X"} gives null rather than X.
     */
    private fun JsonObject.firstString(vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key ->
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * The first key holding a usable number wins. Numeric values go through asInt, and strings
     * through toIntOrNull, so "443" gives 443 and "abc" gives null.
     */
    private fun JsonObject.firstInt(vararg keys: String): Int? {
        return keys.firstNotNullOfOrNull { key ->
            val el = get(key) ?: return@firstNotNullOfOrNull null
            if (!el.isJsonPrimitive) return@firstNotNullOfOrNull null
            val prim = el.asJsonPrimitive
            when {
                prim.isNumber -> prim.asInt
                prim.isString -> prim.asString.toIntOrNull()
                else -> null
            }
        }
    }

    /**
     * Отправляет диагностические логи. Сначала пробуем основной сервер с таймаутом,
     * при неудаче — резервные. Генерирует UUID для идентификации.
     */
    suspend fun sendDebugLog(
        singboxConfig: String?,
        singboxLog: String?,
        lastError: String?,
        systemInfo: String?
    ): Result<String> = runCatching {
        // The id is created before sending so that the same payload goes to every endpoint, and it
        // is returned on success.
        val uuid = UUID.randomUUID().toString()
        val payload = DebugLogPayload(uuid, singboxConfig, singboxLog, lastError, systemInfo)
        // Each of the first two attempts is limited to the timeout; a timeout gives null and hands
        // over to the next endpoint.
        val response = withTimeoutOrNull(DEBUG_LOG_TIMEOUT_MS) {
            apiService.postDebugLog(payload)
        } ?: withTimeoutOrNull(DEBUG_LOG_TIMEOUT_MS) {
            NetworkModule.fallbackApi.postDebugLog(payload)
        } ?: run {
            // Последняя попытка с резервным 2, уже без таймаута
            NetworkModule.fallbackApi2.postDebugLog(payload)
        }
        // A non-success status from whichever endpoint answered fails the Result without trying
        // any further endpoint.
        if (!response.isSuccessful) {
            throw IllegalStateException("Ошибка при отправке логов: ${response.code()} ${response.message()}")
        }
        uuid
    }
}
