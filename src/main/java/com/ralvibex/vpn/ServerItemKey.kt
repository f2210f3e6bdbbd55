package com.ralvibex.vpn

// Lambda used as key
class ServerItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item at this index and returns its key.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
