/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableArray (not React Native itself):
 * an array for JavaScript, with the push and size calls this project makes.
 */
package com.facebook.react.bridge

interface WritableArray {
    fun pushMap(map: WritableMap?)

    fun size(): Int

    fun toArrayList(): ArrayList<Any?>
}
