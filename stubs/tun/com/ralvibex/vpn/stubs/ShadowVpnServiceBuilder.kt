// Stand-in for the TUN device under Robolectric, which has no VpnService.Builder shadow; Android's
// own addAddress, addRoute and addDnsServer need a method the JVM lacks, and addDisallowedApplication
// a package service that Robolectric does not run. It accepts them all and its
// establish() gives a descriptor over a temporary file. Registered in robolectric.properties.
package com.ralvibex.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    /**
     * The arguments are ignored, so a bad address or prefix length passes here, while Android's
     * builder throws IllegalArgumentException.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", ".fd"), ParcelFileDescriptor.MODE_READ_WRITE)
}
