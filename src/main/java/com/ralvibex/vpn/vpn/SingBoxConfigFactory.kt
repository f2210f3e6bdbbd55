package com.ralvibex.vpn.vpn

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLDecoder

/**
 * Turns a vless:// share link into the sing-box config that GreenVpnService hands to the engine.
 */
object SingBoxConfigFactory {

    fun fromVlessLink(link: String, logPath: String): String {
        val trimmed = link.trim()
        require(trimmed.startsWith("vless://", ignoreCase = true)) { "Ссылка не VLESS: ожидается vless://" }
        // vless://UUID@HOST:PORT?QUERY#NAME; the name is only a label and is dropped.
        val body = trimmed.substring("vless://".length).substringBefore('#')
        val authority = body.substringBefore('?')
        // Without '?' the query is empty, and parseQuery returns an empty map.
        val query = parseQuery(body.substringAfter('?', ""))
        // Without '@' the UUID is empty and the require fails; percent escapes in it are decoded.
        val uuid = decode(authority.substringBefore('@', "")).trim()
        require(uuid.isNotEmpty()) { "В ссылке VLESS нет UUID" }
        val hostPort = authority.substringAfter('@')
        // A bracketed IPv6 authority "[::1]:443" gives host "::1" and port "443"; with no "]:" the
        // port text is empty.
        val (host, portText) = if (hostPort.startsWith("[")) {
            hostPort.substringAfter('[').substringBefore(']') to hostPort.substringAfter("]:", "")
        } else {
            // "example.com:8443" splits at the first colon; with no colon the port text is empty.
            hostPort.substringBefore(':') to hostPort.substringAfter(':', "")
        }
        require(host.isNotBlank()) { "В ссылке VLESS нет адреса сервера" }
        // Empty port text means 443. Anything else must parse into 1..65535, so "0", "70000" or
        // "443/" throw.
        val port = if (portText.isEmpty()) 443 else portText.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw IllegalArgumentException("Неверный порт в ссылке VLESS: $portText")

        // The tag "proxy" is what the remote DNS server's detour and the route's final outbound
        // refer to.
        val proxy = JsonObject().apply {
            addProperty("type", "vless")
            addProperty("tag", "proxy")
            addProperty("server", host)
            addProperty("server_port", port)
            addProperty("uuid", uuid)
            // parseQuery drops blank values, so "flow=" adds no flow field.
            query["flow"]?.let { addProperty("flow", it) }
            tlsOptions(query, host)?.let { add("tls", it) }
            transportOptions(query)?.let { add("transport", it) }
        }

        val config = JsonObject().apply {
            add("log", JsonObject().apply {
                addProperty("level", "info")
                addProperty("output", logPath)
                addProperty("timestamp", true)
            })
            // Two DNS servers: "remote" is DNS over TLS reached through the proxy, and "local" is
            // the system resolver reached directly.
            add("dns", JsonObject().apply {
                add("servers", jsonArray(
                    JsonObject().apply {
                        addProperty("tag", "remote")
                        addProperty("address", "tls://1.1.1.1")
                        addProperty("detour", "proxy")
                    },
                    JsonObject().apply {
                        addProperty("tag", "local")
                        addProperty("address", "local")
                        addProperty("detour", "direct")
                    }
                ))
                // The proxy server's own name is looked up outside the tunnel.
                add("rules", jsonArray(JsonObject().apply {
                    add("outbound", jsonArray("any"))
                    addProperty("server", "local")
                }))
                // Queries that no rule matches go to the remote server, so ordinary lookups travel
                // inside the tunnel.
                addProperty("final", "remote")
            })
            // Matches the TUN that GreenVpnService.establishTunInterface sets up.
            add("inbounds", jsonArray(JsonObject().apply {
                addProperty("type", "tun")
                addProperty("tag", "tun-in")
                // One IPv4 /30 and one IPv6 /126 address for the TUN side.
                add("address", jsonArray("172.19.0.1/30", "fdfe:dcba:9876::1/126"))
                addProperty("mtu", 1500)
                addProperty("auto_route", true)
                addProperty("stack", "mixed")
            }))
            // The "direct" outbound exists for the local DNS server's detour.
            add("outbounds", jsonArray(proxy, JsonObject().apply {
                addProperty("type", "direct")
                addProperty("tag", "direct")
            }))
            add("route", JsonObject().apply {
                // With final set to proxy and no route rules, all traffic goes through the proxy.
                addProperty("final", "proxy")
                addProperty("auto_detect_interface", true)
            })
        }
        // Pretty printing puts a space after each colon, and the connect test's string checks
        // depend on that.
        return GsonBuilder().setPrettyPrinting().create().toJson(config)
    }

    private fun tlsOptions(query: Map<String, String>, host: String): JsonObject? {
        val security = query["security"]?.lowercase()
        // Any other security, including "none" or none given, means no tls block at all.
        if (security != "tls" && security != "reality") return null
        return JsonObject().apply {
            addProperty("enabled", true)
            // Without sni, the server host doubles as the TLS server name.
            addProperty("server_name", query["sni"] ?: host)
            // Only "1" or "true" turn off certificate checks; any other value leaves them on.
            if (query["allowInsecure"] == "1" || query["allowInsecure"] == "true") {
                addProperty("insecure", true)
            }
            // "h2, http/1.1," becomes ["h2", "http/1.1"]: the parts are trimmed and empty ones
            // dropped.
            query["alpn"]?.let { alpn ->
                add("alpn", jsonArray(*alpn.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()))
            }
            // sing-box needs uTLS for reality, so a reality link without fp gets a common one.
            val fingerprint = query["fp"] ?: if (security == "reality") "chrome" else null
            fingerprint?.let { fp ->
                add("utls", JsonObject().apply {
                    addProperty("enabled", true)
                    addProperty("fingerprint", fp)
                })
            }
            if (security == "reality") {
                add("reality", JsonObject().apply {
                    addProperty("enabled", true)
                    // A missing pbk or sid becomes an empty string instead of leaving the field
                    // out.
                    addProperty("public_key", query["pbk"].orEmpty())
                    addProperty("short_id", query["sid"].orEmpty())
                })
            }
        }
    }

    private fun transportOptions(query: Map<String, String>): JsonObject? {
        // The type is lowercased before matching, so "WS" selects websocket as well.
        return when (query["type"]?.lowercase()) {
            "ws" -> JsonObject().apply {
                addProperty("type", "ws")
                // A ws link without a path gets "/".
                addProperty("path", query["path"] ?: "/")
                query["host"]?.let { add("headers", JsonObject().apply { addProperty("Host", it) }) }
            }
            "grpc" -> JsonObject().apply {
                addProperty("type", "grpc")
                addProperty("service_name", query["serviceName"].orEmpty())
            }
            "http" -> JsonObject().apply {
                addProperty("type", "http")
                query["path"]?.let { addProperty("path", it) }
                // The host list is split on commas without trimming.
                query["host"]?.let { add("host", jsonArray(*it.split(',').toTypedArray())) }
            }
            // tcp, or no type at all, needs no transport block.
            else -> null
        }
    }

    /**
     * Keys and values are decoded separately; a part without '=' gets an empty value and is then
     * dropped, and a repeated key keeps its last value. Example: "security=tls&sni=a.test&flow="
     * yields only security and sni.
     */
    private fun parseQuery(query: String): Map<String, String> = query.split('&')
        .filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        .filterValues { it.isNotBlank() }

    /**
     * URLDecoder turns '+' into a space and throws IllegalArgumentException on a broken percent
     * escape.
     */
    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8.name())

    private fun jsonArray(vararg items: Any): JsonArray = JsonArray().apply {
        // JsonObjects go in as objects; every other item goes in as its toString, so numbers end
        // up as strings.
        items.forEach { if (it is JsonObject) add(it) else add(it.toString()) }
    }
}
