package com.ralvibex.vpn

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralvibex.vpn.vpn.SingBoxConfigFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SingBoxConfigFactoryTest {
    private fun config(link: String) =
        JsonParser.parseString(SingBoxConfigFactory.fromVlessLink(link, "/data/singbox.log")).asJsonObject

    /**
     * Index 0 is the VLESS outbound and index 1 the direct one, as the first test asserts.
     */
    private fun proxy(link: String): JsonObject = config(link).getAsJsonArray("outbounds")[0].asJsonObject

    @Test
    fun realityLinkWithFlowMapsToVlessOutboundAndWholeConfig() {
        // sni goes to tls.server_name, fp to utls.fingerprint, and pbk and sid to reality.
        // type=tcp is expected to add no transport.
        val root = config("vless://uuid-1@r.test:8443?security=reality&sni=www.cdn.test&fp=firefox&pbk=PUBKEY&sid=ab12&flow=xtls-rprx-vision&type=tcp#Name")
        val proxy = root.getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("vless", proxy["type"].asString)
        assertEquals("r.test", proxy["server"].asString)
        assertEquals(8443, proxy["server_port"].asInt)
        assertEquals("uuid-1", proxy["uuid"].asString)
        assertEquals("xtls-rprx-vision", proxy["flow"].asString)
        val tls = proxy.getAsJsonObject("tls")
        assertEquals("www.cdn.test", tls["server_name"].asString)
        assertEquals("firefox", tls.getAsJsonObject("utls")["fingerprint"].asString)
        assertEquals("PUBKEY", tls.getAsJsonObject("reality")["public_key"].asString)
        assertEquals("ab12", tls.getAsJsonObject("reality")["short_id"].asString)
        assertFalse(proxy.has("transport"))

        assertEquals("/data/singbox.log", root.getAsJsonObject("log")["output"].asString)
        val tun = root.getAsJsonArray("inbounds")[0].asJsonObject
        assertEquals("tun", tun["type"].asString)
        // The TUN address and MTU are fixed values, since the link carries neither.
        assertEquals("172.19.0.1/30", tun.getAsJsonArray("address")[0].asString)
        assertEquals(1500, tun["mtu"].asInt)
        assertEquals("direct", root.getAsJsonArray("outbounds")[1].asJsonObject["type"].asString)
        // route.final sends unmatched traffic to the outbound tagged proxy.
        assertEquals("proxy", root.getAsJsonObject("route")["final"].asString)
        assertTrue(root.getAsJsonObject("route")["auto_detect_interface"].asBoolean)
    }

    @Test
    fun tlsWithWebSocketAndGrpcTransports() {
        // There is no sni here, so server_name falls back to the host. allowInsecure=1 becomes
        // insecure, alpn is split on commas, the percent-encoded path is decoded, and host goes
        // into the Host header.
        val ws = proxy("vless://u@ws.test:443?security=tls&alpn=h2,http/1.1&allowInsecure=1&type=ws&path=%2Fwspath&host=cdn.test")
        val tls = ws.getAsJsonObject("tls")
        assertEquals("ws.test", tls["server_name"].asString)
        assertTrue(tls["insecure"].asBoolean)
        assertEquals(listOf("h2", "http/1.1"), tls.getAsJsonArray("alpn").map { it.asString })
        assertFalse(tls.has("reality"))
        val transport = ws.getAsJsonObject("transport")
        assertEquals("ws", transport["type"].asString)
        assertEquals("/wspath", transport["path"].asString)
        assertEquals("cdn.test", transport.getAsJsonObject("headers")["Host"].asString)

        // security=none yields no tls object at all.
        val grpc = proxy("vless://u@g.test:2053?security=none&type=grpc&serviceName=svc")
        assertFalse(grpc.has("tls"))
        assertEquals("grpc", grpc.getAsJsonObject("transport")["type"].asString)
        assertEquals("svc", grpc.getAsJsonObject("transport")["service_name"].asString)
    }

    @Test
    fun portDefaultsTo443AndIpv6HostLosesBrackets() {
        assertEquals(443, proxy("vless://u@plain.test#x")["server_port"].asInt)
        // The brackets are stripped from server, while the port after them still parses.
        val v6 = proxy("vless://u@[2001:db8::1]:8443")
        assertEquals("2001:db8::1", v6["server"].asString)
        assertEquals(8443, v6["server_port"].asInt)
    }

    @Test
    fun invalidLinksAreRejectedWithClearMessage() {
        // The four links fail for different reasons: another scheme, no user before the @, an
        // empty host and a non-numeric port.
        for (link in listOf("trojan://u@h.test:443", "vless://h.test:443", "vless://u@:443", "vless://u@h.test:port")) {
            val error = assertThrows(IllegalArgumentException::class.java) { SingBoxConfigFactory.fromVlessLink(link, "log") }
            assertTrue(link, error.message!!.contains("VLESS"))
        }
    }
}
