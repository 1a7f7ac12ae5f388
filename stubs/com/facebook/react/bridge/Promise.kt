/*
 * Stand-in for React Native's com.facebook.react.bridge.Promise (not React Native itself): how a
 * native method answers a JavaScript call, with the members this project calls.
 */
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
