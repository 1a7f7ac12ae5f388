/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableMap (not React Native itself): a
 * map for JavaScript, with the put and get calls this project makes.
 */
package com.facebook.react.bridge

interface WritableMap {
    fun putNull(key: String)

    fun putInt(key: String, value: Int)

    fun putDouble(key: String, value: Double)

    fun putString(key: String, value: String?)

    fun getInt(name: String): Int

    fun toHashMap(): HashMap<String, Any?>
}
