/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments (not React Native itself): makes
 * the maps and arrays handed back to JavaScript. React Native's own need JNI libraries built for
 * Android; these hold their values in plain Java collections.
 */
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = HeldMap()

    @JvmStatic
    fun createArray(): WritableArray = HeldArray()
}

/** Holds what is put, in insertion order. */
private class HeldMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun putNull(key: String) { values[key] = null }

    override fun putInt(key: String, value: Int) { values[key] = value }

    override fun putDouble(key: String, value: Double) { values[key] = value }

    override fun putString(key: String, value: String?) { values[key] = value }

    override fun getInt(name: String): Int = (values[name] as Number).toInt()

    override fun toHashMap(): HashMap<String, Any?> = HashMap(values)

    override fun toString(): String = values.toString()
}

/** Holds what is pushed; maps are read back as HashMaps, as React Native's readers give them. */
private class HeldArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun pushMap(map: WritableMap?) { values.add(map) }

    override fun size(): Int = values.size

    override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { (it as? WritableMap)?.toHashMap() ?: it })

    override fun toString(): String = values.toString()
}
