/*
 * Stand-in for React Native's com.facebook.react.bridge.NativeModule (not React Native itself):
 * JavaScript finds a module by its name.
 */
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
