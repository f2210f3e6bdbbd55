/*
 * Runs a libbox VPN service entirely through reflection, so whichever of several candidate libbox
 * packages is on the classpath gets used. start tears down any earlier run, performs one-time
 * setup, validates the config text, builds a dynamic proxy for libbox's PlatformInterface, then
 * creates and starts the service; stop reverses this and unregisters network callbacks. The proxy
 * answers libbox's callbacks: it hands over the TUN descriptor, maps uids to package names and
 * back, reports the default interface from ConnectivityManager callbacks, and lists network
 * interfaces as iterator proxies. State shared across threads lives in volatile fields on this
 * singleton and in a concurrent map of callbacks, while invokeStatic, invokeInstance and
 * setProperty match members by name and argument count only.
 */
package com.ralvibex.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LibboxEngine : VpnEngine {

    private const val TAG = "LibboxEngine"

    /**
     * Codes written to each platform interface's "type" property by detectInterfaceType.
     */
    private const val INTERFACE_TYPE_WIFI = 0
    private const val INTERFACE_TYPE_CELLULAR = 1
    private const val INTERFACE_TYPE_ETHERNET = 2
    private const val INTERFACE_TYPE_OTHER = 3

    /**
     * locateClass tries these in order and the first that loads wins, so list order decides which
     * binding is used when several are present.
     */
    private val libboxClassNames = listOf(
        "com.tim.libbox.Libbox",
        "io.nekohasekai.libbox.Libbox",
        "io.nekohasekai.Libbox"
    )
    private val platformInterfaceClassNames = listOf(
        "com.tim.libbox.PlatformInterface",
        "io.nekohasekai.libbox.PlatformInterface"
    )

    /**
     * Becomes true only after the service's start call returns, and stop clears it first, so
     * isRunning is already false while teardown runs.
     */
    @Volatile
    private var started = false

    /**
     * Once true, libbox setup is never repeated for the life of the process, even across stop and
     * start.
     */
    @Volatile
    private var setupDone = false

    /**
     * Holds the object returned by newService; stop nulls it before closing, so a second stop
     * returns early.
     */
    @Volatile
    private var runtimeService: Any? = null

    /**
     * Cleared on each successful start and exposed through lastKnownFailureHint.
     */
    @Volatile
    private var lastError: String? = null

    /**
     * Captured at start; until then connectivityManager returns null, so monitor and notify calls
     * do nothing.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Maps each libbox listener passed to startDefaultInterfaceMonitor to the NetworkCallback
     * registered for it, so one listener gets at most one callback.
     */
    private val defaultInterfaceCallbacks = ConcurrentHashMap<Any, ConnectivityManager.NetworkCallback>()

    override fun isAvailable(context: Context): Boolean {
        // Only the runtime class and PlatformInterface are checked here; SetupOptions and the
        // iterator and interface classes are looked up later.
        return locateClass(libboxClassNames) != null && locateClass(platformInterfaceClassNames) != null
    }

    override suspend fun start(context: Context, tunInterface: ParcelFileDescriptor, configFile: File) {
        appContext = context.applicationContext
        // Calling stop before any lookup means a previous service is released even if this start
        // then throws.
        stop()

        val libboxClass = locateClass(libboxClassNames)
            ?: throw IllegalStateException("libbox runtime bridge not found in the installed AAR")
        val platformClass = locateClass(platformInterfaceClassNames)
            ?: throw IllegalStateException("libbox PlatformInterface not found in the installed AAR")

        // Any read failure is rethrown as IllegalStateException carrying the original cause.
        val configContent = runCatching { configFile.readText() }
            .getOrElse { throw IllegalStateException("Failed to read libbox config: ${it.message}", it) }

        ensureSetup(context, libboxClass)
        // rootMessage is used because reflective calls wrap libbox's own error in
        // InvocationTargetException, whose message is usually empty.
        runCatching { invokeStatic(libboxClass, "checkConfig", configContent) }
            .getOrElse { throw IllegalStateException("libbox config validation failed: ${it.rootMessage()}", it) }

        val platformProxy = createPlatformProxy(context, platformClass, tunInterface)
        val service = invokeStatic(libboxClass, "newService", configContent, platformProxy)
            ?: throw IllegalArgumentException("libbox newService returned null")

        // Assigned before start is invoked, so if start throws, a later stop can still close this
        // service; started stays false in that case.
        runtimeService = service
        invokeInstance(service, "start")
        started = true
        lastError = null
        Log.i(TAG, "libbox service started: ${configFile.name}")
    }

    override fun isRunning(): Boolean = started

    override fun stop() {
        started = false
        val service = runtimeService ?: return
        runtimeService = null

        // Callbacks are also unregistered here in case libbox never calls
        // closeDefaultInterfaceMonitor; each unregister failure is ignored.
        defaultInterfaceCallbacks.values.forEach { callback ->
            runCatching { connectivityManager()?.unregisterNetworkCallback(callback) }
        }
        defaultInterfaceCallbacks.clear()

        // Tries close first and falls back to stop if close is missing or throws; only a failure
        // of the fallback is logged.
        runCatching { invokeInstance(service, "close") }
            .recoverCatching { invokeInstance(service, "stop") }
            .onFailure { Log.w(TAG, "Failed to stop libbox service: ${it.rootMessage()}") }
    }

    override fun lastKnownFailureHint(): String? = lastError

    /**
     * Double-checked locking: the volatile flag skips the lock on later calls, and the second
     * check inside stops two threads running setup twice.
     */
    private fun ensureSetup(context: Context, libboxClass: Class<*>) {
        if (setupDone) return
        synchronized(this) {
            if (setupDone) return

            val setupOptionsClass = locateClass(
                listOf(
                    "com.tim.libbox.SetupOptions",
                    "io.nekohasekai.libbox.SetupOptions"
                )
            ) ?: throw IllegalStateException("libbox SetupOptions not found in the installed AAR")
            // Needs an accessible no-argument constructor; otherwise the exception escapes to
            // start.
            val options = setupOptionsClass.getDeclaredConstructor().newInstance()

            // setProperty ignores missing setters and fields, so an option absent from the loaded
            // libbox is left unset without error.
            setProperty(options, "basePath", context.filesDir.absolutePath)
            // getExternalFilesDir returns null when shared storage is unavailable, so the working
            // path then falls back to the internal files directory.
            setProperty(options, "workingPath", context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath)
            setProperty(options, "tempPath", context.cacheDir.absolutePath)
            setProperty(options, "fixAndroidStack", true)
            invokeStatic(libboxClass, "setup", options)
            setupDone = true
            Log.i(TAG, "libbox setup completed")
        }
    }

    private fun createPlatformProxy(
        context: Context,
        platformInterfaceClass: Class<*>,
        tunInterface: ParcelFileDescriptor
    ): Any {
        // The interface's loader is used so the proxy type matches what libbox expects; this
        // class's loader is the fallback when that loader is null.
        return Proxy.newProxyInstance(
            platformInterfaceClass.classLoader ?: javaClass.classLoader,
            arrayOf(platformInterfaceClass),
            PlatformProxyHandler(context, tunInterface)
        )
    }

    // Answers libbox PlatformInterface calls made through the dynamic proxy.
    private class PlatformProxyHandler(
        private val context: Context,
        private val tunInterface: ParcelFileDescriptor
    ) : InvocationHandler {
        /**
         * Dispatch is by method name alone and arguments are not type-checked; any unlisted name
         * gets defaultReturn, e.g. false for a boolean flag or an empty string for a String.
         */
        override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
            return when (method.name) {
                "localDNSTransport",
                "systemCertificates", "useProcFS", "findConnectionOwner" -> defaultReturn(method.returnType)
                "packageNameByUid" -> packageNameByUid(context, args?.getOrNull(0) as? Int)
                "uidByPackageName" -> packageUid(context, args?.getOrNull(0) as? String)
                "openTun" -> tunInterface.fd
                "usePlatformAutoDetectInterfaceControl", "autoDetectInterfaceControl", "writeLog",
                "usePlatformDefaultInterfaceMonitor", "useGetter", "underNetworkExtension", "includeAllNetworks",
                "usePlatformConnectionOwnerFinder", "usePlatformWIFIMonitor", "useCommandServer",
                "usePlatformLocalDNSTransport", "usePlatformNetworkInterfaceMonitor",
                "usePlatformNotification", "usePlatformSystemCertificatePool", "usePlatformClashMode",
                "close" -> defaultReturn(method.returnType)
                "readWIFIState" -> null
                "clearDNSCache" -> null
                "startDefaultInterfaceMonitor" -> {
                    // The first argument is the libbox listener and becomes the key for later
                    // closing.
                    startDefaultInterfaceMonitor(args?.getOrNull(0))
                    null
                }
                "closeDefaultInterfaceMonitor" -> {
                    closeDefaultInterfaceMonitor(args?.getOrNull(0))
                    null
                }
                "getInterfaces" -> networkInterfacesIterator(method.returnType)
                else -> defaultReturn(method.returnType)
            }
        }
    }

    /**
     * Every event re-reads the current active network instead of using the network passed in, so
     * the listener always gets the present default interface.
     */
    private class DefaultInterfaceCallback(
        private val listener: Any
    ) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = notifyDefaultInterface(listener)

        override fun onLost(network: Network) = notifyDefaultInterface(listener)

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            notifyDefaultInterface(listener)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: android.net.LinkProperties) {
            notifyDefaultInterface(listener)
        }
    }

    /**
     * Returns -1 for a null or blank name and when the package lookup throws, for example for an
     * uninstalled package.
     */
    private fun packageUid(context: Context, packageName: String?): Int {
        if (packageName.isNullOrBlank()) return -1
        return runCatching {
            context.packageManager.getApplicationInfo(packageName, 0).uid
        }.getOrDefault(-1)
    }

    /**
     * A null uid gives an empty string; when several packages share a uid, only the first listed
     * name is returned.
     */
    private fun packageNameByUid(context: Context, uid: Int?): String {
        if (uid == null) return ""
        return context.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
    }

    private fun connectivityManager(): ConnectivityManager? {
        val context = appContext ?: return null
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * Duplicate listeners are skipped; the map entry is added only after registration succeeds,
     * and the immediate notify gives the listener the current state before any callback fires.
     */
    private fun startDefaultInterfaceMonitor(listener: Any?) {
        if (listener == null || defaultInterfaceCallbacks.containsKey(listener)) return
        val connectivityManager = connectivityManager() ?: return
        val callback = DefaultInterfaceCallback(listener)
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
            defaultInterfaceCallbacks[listener] = callback
            notifyDefaultInterface(listener)
        }.onFailure {
            Log.w(TAG, "Failed to register default interface monitor: ${it.rootMessage()}")
        }
    }

    private fun closeDefaultInterfaceMonitor(listener: Any?) {
        if (listener == null) return
        // Removing from the map first means stop will not try to unregister this callback again.
        val callback = defaultInterfaceCallbacks.remove(listener) ?: return
        runCatching { connectivityManager()?.unregisterNetworkCallback(callback) }
    }

    /**
     * When any lookup along this chain yields null, the listener receives no update at all.
     */
    private fun notifyDefaultInterface(listener: Any) {
        val connectivityManager = connectivityManager() ?: return
        val network = connectivityManager.activeNetwork ?: return
        val linkProperties = connectivityManager.getLinkProperties(network) ?: return
        val interfaceName = linkProperties.interfaceName ?: return
        // Index 0 is sent when the interface cannot be found by name or the lookup throws.
        val interfaceIndex = runCatching {
            NetworkInterface.getByName(interfaceName)?.index ?: 0
        }.getOrDefault(0)
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val isExpensive = connectivityManager.isActiveNetworkMetered
        // Constrained is true only on API 28 and later when capabilities exist and lack
        // NOT_CONGESTED; null capabilities give false.
        val isConstrained = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED) == false

        // Matched by name and four parameters, and called with interface name, index, metered flag
        // and constrained flag in that order.
        val updateMethod = listener.javaClass.methods.firstOrNull {
            it.name == "updateDefaultInterface" && it.parameterTypes.size == 4
        } ?: return
        runCatching {
            updateMethod.invoke(listener, interfaceName, interfaceIndex, isExpensive, isConstrained)
        }.onFailure {
            Log.w(TAG, "Failed to publish default interface: ${it.rootMessage()}")
        }
    }

    /**
     * The interface list is built once per call, and the captured index advances on each next;
     * past the end, next returns the type's default.
     */
    private fun networkInterfacesIterator(returnType: Class<*>): Any? {
        if (!returnType.isInterface) return defaultReturn(returnType)
        val interfaces = buildPlatformNetworkInterfaces()
        var index = 0
        return Proxy.newProxyInstance(
            returnType.classLoader,
            arrayOf(returnType),
            InvocationHandler { _, method, _ ->
                when (method.name) {
                    "hasNext" -> index < interfaces.size
                    "next" -> if (index < interfaces.size) interfaces[index++] else defaultReturn(method.returnType)
                    "len" -> interfaces.size
                    else -> defaultReturn(method.returnType)
                }
            }
        )
    }

    /**
     * Returns an empty list when no libbox NetworkInterface class loads.
     */
    private fun buildPlatformNetworkInterfaces(): List<Any> {
        val networkInterfaceClass = locateClass(
            listOf(
                "com.tim.libbox.NetworkInterface",
                "io.nekohasekai.libbox.NetworkInterface"
            )
        ) ?: return emptyList()

        val connectivityManager = connectivityManager()
        val activeNetwork = connectivityManager?.activeNetwork
        val linkProperties = activeNetwork?.let { connectivityManager?.getLinkProperties(it) }
        val capabilities = activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        val activeInterfaceName = linkProperties?.interfaceName

        // DNS servers of the active link as address strings; they are attached only to the
        // interface whose name matches the active one.
        val nameServers = linkProperties?.dnsServers
            ?.mapNotNull { it.hostAddress }
            .orEmpty()

        // Down and loopback interfaces are dropped; if enumeration throws, the result is empty.
        val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
            .filter { it.isUp && !it.isLoopback }

        // A failure building one interface drops only that entry through getOrNull.
        return interfaces.mapNotNull { nif ->
            runCatching {
                val platformInterface = networkInterfaceClass.getDeclaredConstructor().newInstance()
                // Scope ids after '%' are stripped and the prefix length appended, e.g.
                // fe80::1%wlan0 with prefix 64 becomes fe80::1/64; duplicates are removed.
                val addresses = nif.interfaceAddresses
                    ?.mapNotNull { addr ->
                        addr.address?.hostAddress?.substringBefore('%')?.let { "$it/${addr.networkPrefixLength}" }
                    }
                    ?.distinct()
                    .orEmpty()
                val dnsServers = if (nif.name == activeInterfaceName) nameServers else emptyList()

                setProperty(platformInterface, "index", nif.index)
                setProperty(platformInterface, "mtu", nif.mtu)
                setProperty(platformInterface, "name", nif.name)
                setProperty(platformInterface, "addresses", stringIteratorProxy(addresses))
                // Always 1 in practice, since the list was already filtered to interfaces that are
                // up.
                setProperty(platformInterface, "flags", if (nif.isUp) 1 else 0)
                // Only the active interface is classified with capabilities; every other interface
                // relies on its name prefix.
                setProperty(platformInterface, "type", detectInterfaceType(nif.name, capabilities.takeIf { nif.name == activeInterfaceName }))
                setProperty(platformInterface, "dNSServer", stringIteratorProxy(dnsServers))
                setProperty(
                    platformInterface,
                    "metered",
                    nif.name == activeInterfaceName && connectivityManager?.isActiveNetworkMetered == true
                )
                platformInterface
            }.getOrNull()
        }
    }

    /**
     * Categories are tested in the order Wi-Fi, cellular, Ethernet, each by transport then name
     * prefix; e.g. rmnet_data0 with null capabilities gives 1, while eth0 as the active interface
     * on a Wi-Fi transport gives 0.
     */
    private fun detectInterfaceType(name: String, capabilities: NetworkCapabilities?): Int {
        val lower = name.lowercase(Locale.ROOT)
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true || lower.startsWith("wlan") || lower.startsWith("wifi") ->
                INTERFACE_TYPE_WIFI
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true || lower.startsWith("rmnet") || lower.startsWith("ccmni") ->
                INTERFACE_TYPE_CELLULAR
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true || lower.startsWith("eth") ->
                INTERFACE_TYPE_ETHERNET
            else -> INTERFACE_TYPE_OTHER
        }
    }

    /**
     * Returns null when no StringIterator class loads, and setProperty then passes null to the
     * setter.
     */
    private fun stringIteratorProxy(values: List<String>): Any? {
        val interfaceClass = locateClass(
            listOf(
                "com.tim.libbox.StringIterator",
                "io.nekohasekai.libbox.StringIterator"
            )
        ) ?: return null
        var index = 0
        return Proxy.newProxyInstance(
            interfaceClass.classLoader,
            arrayOf(interfaceClass),
            InvocationHandler { _, method, _ ->
                when (method.name) {
                    "hasNext" -> index < values.size
                    "next" -> if (index < values.size) values[index++] else ""
                    "len" -> values.size
                    else -> defaultReturn(method.returnType)
                }
            }
        )
    }

    /**
     * Builds an iterator that reports no elements and a length of zero; a non-interface type gets
     * its plain default.
     */
    private fun emptyIteratorProxy(returnType: Class<*>): Any? {
        if (!returnType.isInterface) return defaultReturn(returnType)
        return Proxy.newProxyInstance(
            returnType.classLoader,
            arrayOf(returnType),
            InvocationHandler { _, method, _ ->
                when (method.name) {
                    "hasNext" -> false
                    "next" -> defaultReturn(method.returnType)
                    "len" -> 0
                    else -> defaultReturn(method.returnType)
                }
            }
        )
    }

    /**
     * A null receiver makes this a static call; exceptions thrown inside the target arrive wrapped
     * in InvocationTargetException.
     */
    private fun invokeStatic(targetClass: Class<*>, methodName: String, vararg args: Any?): Any? {
        val method = findCompatibleMethod(targetClass, methodName, args)
        method.isAccessible = true
        return method.invoke(null, *args)
    }

    private fun invokeInstance(target: Any, methodName: String, vararg args: Any?): Any? {
        val method = findCompatibleMethod(target.javaClass, methodName, args)
        method.isAccessible = true
        return method.invoke(target, *args)
    }

    /**
     * Public methods, inherited ones included, are searched before the class's own declared ones;
     * when overloads share an argument count, whichever reflection lists first is used.
     */
    private fun findCompatibleMethod(targetClass: Class<*>, methodName: String, args: Array<out Any?>): Method {
        return targetClass.methods.firstOrNull {
            it.name == methodName && it.parameterTypes.size == args.size
        } ?: targetClass.declaredMethods.firstOrNull {
            it.name == methodName && it.parameterTypes.size == args.size
        } ?: throw IllegalStateException(
            "Method $methodName(${args.size}) not found on ${targetClass.name}"
        )
    }

    private fun setProperty(target: Any, propertyName: String, value: Any?) {
        // Uppercases only the first letter, so "basePath" becomes "setBasePath" and "dNSServer"
        // becomes "setDNSServer".
        val setterName = "set${propertyName.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }}"
        val setter = target.javaClass.methods.firstOrNull { it.name == setterName && it.parameterTypes.size == 1 }
            ?: target.javaClass.declaredMethods.firstOrNull { it.name == setterName && it.parameterTypes.size == 1 }
        if (setter != null) {
            // Failures from the setter or from coercion are swallowed.
            runCatching {
                setter.isAccessible = true
                val targetType = setter.parameterTypes.first()
                val arg = coerceValue(value, targetType)
                setter.invoke(target, arg)
            }
            // Returns even when the setter failed; the field fallback runs only when no setter
            // exists.
            return
        }

        // Only fields declared directly on the target's class are found, not inherited ones.
        val field = runCatching {
            target.javaClass.getDeclaredField(propertyName)
        }.getOrNull()
        if (field != null) {
            runCatching {
                field.isAccessible = true
                field.set(target, coerceValue(value, field.type))
            }
        }
    }

    /**
     * Null passes through and matching instances are returned as-is; numbers are converted, e.g. a
     * Long 5 for an int parameter becomes 5, while a non-number yields null and a non-Boolean for
     * a boolean yields false.
     */
    private fun coerceValue(value: Any?, targetType: Class<*>): Any? {
        if (value == null) return null
        if (targetType.isInstance(value)) return value
        return when (targetType) {
            Int::class.javaPrimitiveType, Int::class.java -> (value as? Number)?.toInt()
            Long::class.javaPrimitiveType, Long::class.java -> (value as? Number)?.toLong()
            Short::class.javaPrimitiveType, Short::class.java -> (value as? Number)?.toShort()
            Byte::class.javaPrimitiveType, Byte::class.java -> (value as? Number)?.toByte()
            Float::class.javaPrimitiveType, Float::class.java -> (value as? Number)?.toFloat()
            Double::class.javaPrimitiveType, Double::class.java -> (value as? Number)?.toDouble()
            Boolean::class.javaPrimitiveType, Boolean::class.java -> value as? Boolean ?: false
            String::class.java -> value.toString()
            else -> value
        }
    }

    /**
     * Load failures of any kind, not only a missing class, become null and the next candidate is
     * tried.
     */
    private fun locateClass(candidates: List<String>): Class<*>? {
        return candidates.firstNotNullOfOrNull { name ->
            runCatching { Class.forName(name) }.getOrNull()
        }
    }

    /**
     * Zero or false for primitives, an empty string for String, and null for void and every other
     * type.
     */
    private fun defaultReturn(returnType: Class<*>): Any? {
        return when (returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Short::class.javaPrimitiveType -> 0.toShort()
            Byte::class.javaPrimitiveType -> 0.toByte()
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            Char::class.javaPrimitiveType -> '\u0000'
            Void.TYPE -> null
            String::class.java -> ""
            else -> null
        }
    }

    /**
     * Follows the cause chain to its deepest throwable and uses its message; when that has none,
     * the toString of the original throwable is returned.
     */
    private fun Throwable.rootMessage(): String {
        return generateSequence(this) { it.cause }.last().message ?: toString()
    }
}
