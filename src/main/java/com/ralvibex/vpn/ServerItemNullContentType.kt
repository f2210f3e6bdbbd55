package com.ralvibex.vpn

// Lambda used as itemContentType
object ServerItemNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every input, so all items share one value.
     */
    override fun invoke(p1: Any?): Any? = null
}
