// Stand-in for libbox, the sing-box engine's Android library (an AAR that no registry serves).
// It holds only what LibboxEngine looks up by name and calls, and it moves no traffic: it checks
// the config, opens the TUN through the platform interface and writes to the config's log file.
// It is on the class path of the tests and the start only, never in the app.
package io.nekohasekai.libbox

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
}

interface PlatformInterface {
    /** Hands over the TUN device's file descriptor. */
    fun openTun(): Int
}

object Libbox {
    @Volatile
    private var options: SetupOptions? = null

    @JvmStatic
    fun setup(options: SetupOptions) {
        this.options = options
    }

    @JvmStatic
    fun checkConfig(config: String) {
        parse(config)
    }

    @JvmStatic
    fun newService(config: String, platform: PlatformInterface): BoxService {
        checkNotNull(options) { "libbox: setup was not called" }
        return BoxService(parse(config), platform)
    }

    /**
     * This only checks that the text is a JSON object with non-empty inbounds and outbounds
     * arrays. sing-box's own check decodes every option and requires neither list.
     */
    private fun parse(config: String): JsonObject {
        val root = JsonParser.parseString(config)
        require(root.isJsonObject) { "libbox: the config is not a JSON object" }
        val obj = root.asJsonObject
        for (section in listOf("inbounds", "outbounds")) {
            val list = obj.get(section)
            require(list != null && list.isJsonArray && list.asJsonArray.size() > 0) { "libbox: no $section in the config" }
        }
        return obj
    }
}

class BoxService internal constructor(
    private val config: JsonObject,
    private val platform: PlatformInterface
) {
    @Volatile
    private var running = false

    fun start() {
        check(!running) { "libbox: service already started" }
        val fd = platform.openTun()
        check(fd >= 0) { "libbox: openTun gave no descriptor" }
        val outbound = config.getAsJsonArray("outbounds")[0].asJsonObject
        log("started on tun fd $fd, outbound ${outbound.get("type")?.asString} " +
            "${outbound.get("server")?.asString}:${outbound.get("server_port")?.asInt}")
        running = true
    }

    fun close() {
        if (!running) return
        running = false
        log("stopped")
    }

    private fun log(line: String) {
        val output = config.getAsJsonObject("log")?.get("output")?.asString ?: return
        File(output).appendText("libbox stand-in: $line\n")
    }
}
