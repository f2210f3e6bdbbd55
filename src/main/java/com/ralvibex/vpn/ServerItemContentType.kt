/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.ralvibex.vpn

// Lambda used as itemContentType
class ServerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
